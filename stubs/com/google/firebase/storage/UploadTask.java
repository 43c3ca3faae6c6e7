// Part of the Firebase Storage stand-in: one upload, copied in chunks on the main looper from the
// app's ContentResolver into the store, with progress, pause, resume, success and failure.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class UploadTask {

    private static final int CHUNK = 64 * 1024;

    final StorageReference mReference;
    private final Uri mSource;
    private final File mPartial;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super TaskSnapshot>> mSuccess = new ArrayList<>();
    private final List<OnFailureListener> mFailure = new ArrayList<>();
    private final List<OnProgressListener<? super TaskSnapshot>> mProgress = new ArrayList<>();
    private final List<OnPausedListener<? super TaskSnapshot>> mPausedListeners = new ArrayList<>();

    private InputStream mIn;
    private OutputStream mOut;
    private long mTotal = -1;
    private long mSent;
    private boolean mPaused;
    private boolean mDone;
    private StorageMetadata mMetadata;

    private final Runnable mStep = new Runnable() {
        @Override
        public void run() {
            step();
        }
    };

    UploadTask(StorageReference reference, Uri source, Uri session) {
        mReference = reference;
        mSource = source;
        File target = reference.file();
        mPartial = session != null ? new File(session.getPath())
                : new File(target.getPath() + "." + System.nanoTime() + ".part");
        synchronized (reference.mStorage.mActive) {
            reference.mStorage.mActive.add(this);
        }
        mMain.post(mStep);
    }

    public class TaskSnapshot {
        private final long mBytes = mSent;

        public long getBytesTransferred() {
            return mBytes;
        }

        public long getTotalByteCount() {
            return mTotal;
        }

        public Uri getUploadSessionUri() {
            // This is a file URI for the local partial file, not a server session URI as Firebase
            // Storage returns. Passing it back to putFile resumes from that file's current length.
            return Uri.fromFile(mPartial);
        }

        public StorageMetadata getMetadata() {
            return mMetadata;
        }
    }

    /**
     * Each chunk is read and written on the main looper. Firebase Storage does its upload work off
     * the main thread and only calls the listeners on it.
     */
    private void step() {
        if (mPaused || mDone) return;
        try {
            if (mIn == null) {
                ParcelFileDescriptor fd = mReference.mStorage.mApp.getContentResolver().openFileDescriptor(mSource, "r");
                mTotal = fd.getStatSize();
                fd.close();
                mPartial.getParentFile().mkdirs();
                mSent = mPartial.length();
                mIn = mReference.mStorage.mApp.getContentResolver().openInputStream(mSource);
                for (long skipped = 0; skipped < mSent; ) skipped += mIn.skip(mSent - skipped);
                mOut = new FileOutputStream(mPartial, true);
            }
            byte[] buffer = new byte[CHUNK];
            int n = mIn.read(buffer);
            if (n > 0) {
                mOut.write(buffer, 0, n);
                mSent += n;
                TaskSnapshot snapshot = new TaskSnapshot();
                for (OnProgressListener<? super TaskSnapshot> l : new ArrayList<>(mProgress)) l.onProgress(snapshot);
                mMain.post(mStep);
                return;
            }
            close();
            File target = mReference.file();
            if (!mPartial.renameTo(target)) throw new IOException("Can't store " + target);
            mMetadata = new StorageMetadata.Builder().setDownloadUrl(Uri.fromFile(target)).build();
            finish();
            TaskSnapshot snapshot = new TaskSnapshot();
            for (OnSuccessListener<? super TaskSnapshot> l : new ArrayList<>(mSuccess)) l.onSuccess(snapshot);
        } catch (Exception e) {
            close();
            finish();
            for (OnFailureListener l : new ArrayList<>(mFailure)) l.onFailure(e);
        }
    }

    private void close() {
        try {
            if (mIn != null) mIn.close();
            if (mOut != null) mOut.close();
        } catch (IOException ignored) {
        }
        mIn = null;
        mOut = null;
    }

    private void finish() {
        mDone = true;
        synchronized (mReference.mStorage.mActive) {
            mReference.mStorage.mActive.remove(this);
        }
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        // A listener added after the task has ended is never called, and the same holds for the
        // other add methods. A Play services Task instead calls a late listener at once with the
        // result.
        mSuccess.add(listener);
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        mFailure.add(listener);
        return this;
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        mProgress.add(listener);
        return this;
    }

    public UploadTask addOnPausedListener(OnPausedListener<? super TaskSnapshot> listener) {
        mPausedListeners.add(listener);
        return this;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public boolean isInProgress() {
        return !mDone && !mPaused;
    }

    /** Nothing cancels an upload here. */
    public boolean isCanceled() {
        return false;
    }

    public boolean pause() {
        if (!isInProgress()) return false;
        mPaused = true;
        mMain.removeCallbacks(mStep);
        final TaskSnapshot snapshot = new TaskSnapshot();
        mMain.post(new Runnable() {
            @Override
            public void run() {
                for (OnPausedListener<? super TaskSnapshot> l : new ArrayList<>(mPausedListeners)) l.onPaused(snapshot);
            }
        });
        return true;
    }

    public boolean resume() {
        if (!mPaused) return false;
        mPaused = false;
        mMain.post(mStep);
        return true;
    }
}
