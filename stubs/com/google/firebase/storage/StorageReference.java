// Part of the Firebase Storage stand-in: an object's place in the store.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageReference {

    final FirebaseStorage mStorage;
    private final String mPath;

    StorageReference(FirebaseStorage storage, String path) {
        mStorage = storage;
        mPath = path;
    }

    public StorageReference child(String path) {
        StringBuilder sb = new StringBuilder(mPath);
        for (String s : path.split("/")) {
            if (!s.isEmpty()) sb.append('/').append(s);
        }
        return new StorageReference(mStorage, sb.toString());
    }

    public String getPath() {
        return mPath.isEmpty() ? "/" : mPath;
    }

    File file() {
        return new File(mStorage.mRoot, mPath);
    }

    public UploadTask putFile(Uri uri) {
        return new UploadTask(this, uri, null);
    }

    /** Continues the upload that sessionUri names, from the bytes it already holds. */
    public UploadTask putFile(Uri uri, StorageMetadata metadata, Uri sessionUri) {
        return new UploadTask(this, uri, sessionUri);
    }

    /** The unfinished uploads to this place or below it. */
    public List<UploadTask> getActiveUploadTasks() {
        List<UploadTask> tasks = new ArrayList<>();
        synchronized (mStorage.mActive) {
            for (UploadTask task : mStorage.mActive) {
                String path = task.mReference.mPath;
                if (path.equals(mPath) || path.startsWith(mPath + "/")) tasks.add(task);
            }
        }
        return tasks;
    }
}
