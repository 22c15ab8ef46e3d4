// Stand-in for the Firebase Realtime Database SDK: a path in the in-memory tree (MemoryTree).
package com.google.firebase.database;

import java.util.List;
import java.util.Map;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String childPath) {
        return new DatabaseReference(database, MemoryTree.split(path, childPath));
    }

    public void setValue(Object value) {
        MemoryTree.set(path, value);
    }

    public void updateChildren(Map<String, Object> values) {
        MemoryTree.update(path, values);
    }

    public void removeValue() {
        MemoryTree.set(path, null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        MemoryTree.listen(path, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        MemoryTree.listen(path, listener, true);
    }

    /**
     * This drops the listener at every path it was added to, whereas Firebase removes it only from
     * this location.
     */
    public void removeEventListener(ValueEventListener listener) {
        MemoryTree.unlisten(listener);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(database, path);
    }
}
