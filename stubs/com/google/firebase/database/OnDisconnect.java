// Stand-in for the Firebase Realtime Database SDK: writes that run when the handle goes offline.
package com.google.firebase.database;

import java.util.List;

public class OnDisconnect {
    private final FirebaseDatabase database;
    private final List<String> path;

    OnDisconnect(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public void removeValue() {
        database.onDisconnect(() -> MemoryTree.set(path, null));
    }
}
