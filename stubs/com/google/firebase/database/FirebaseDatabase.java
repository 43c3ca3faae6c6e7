// Stand-in for the Firebase Realtime Database client and its server: a small in-memory database
// that lives as long as the app's process (one per Application instance).
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;

public class FirebaseDatabase {

    private static FirebaseDatabase sInstance;
    private static Application sOwner;

    final Tree mTree = new Tree();

    public static synchronized FirebaseDatabase getInstance() {
        Application app = ActivityThread.currentApplication();
        if (sInstance == null || sOwner != app) {
            sInstance = new FirebaseDatabase();
            sOwner = app;
        }
        return sInstance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(mTree, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }
}
