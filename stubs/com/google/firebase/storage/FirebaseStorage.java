// Stand-in for Firebase Storage (a server): keeps the uploaded objects as files in the folder
// firebase-storage under the app's files dir, one store per Application instance.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.app.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FirebaseStorage {

    private static FirebaseStorage sInstance;

    final Application mApp;
    final File mRoot;
    final List<UploadTask> mActive = new ArrayList<>();

    private FirebaseStorage(Application app) {
        mApp = app;
        mRoot = new File(app.getFilesDir(), "firebase-storage");
    }

    public static synchronized FirebaseStorage getInstance() {
        Application app = ActivityThread.currentApplication();
        if (sInstance == null || sInstance.mApp != app) sInstance = new FirebaseStorage(app);
        return sInstance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
