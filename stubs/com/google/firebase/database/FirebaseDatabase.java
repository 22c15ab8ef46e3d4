// Stand-in for the Firebase Realtime Database SDK: each getInstance() is its own connection to the
// one in-memory tree (MemoryTree); going offline runs the onDisconnect writes it registered.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseDatabase {
    private final List<Runnable> onDisconnectWrites = new ArrayList<>();

    /**
     * This gives a new handle on each call, while the SDK returns one per app.
     */
    public static FirebaseDatabase getInstance() {
        return new FirebaseDatabase();
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, MemoryTree.split(Collections.emptyList(), path));
    }

    void onDisconnect(Runnable write) {
        synchronized (onDisconnectWrites) {
            onDisconnectWrites.add(write);
        }
    }

    public void goOffline() {
        List<Runnable> writes;
        synchronized (onDisconnectWrites) {
            writes = new ArrayList<>(onDisconnectWrites);
            onDisconnectWrites.clear();
        }
        for (Runnable write : writes) write.run();
    }

    public void goOnline() {
    }
}
