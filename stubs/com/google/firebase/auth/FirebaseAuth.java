// Stand-in for Firebase Auth (a sign-in service): one signed-in account from the setting
// "stubs.account" (a Java system property), "user@localhost" by default; an empty value means
// that nobody is signed in.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth sInstance = new FirebaseAuth();

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public static FirebaseAuth getInstance() {
        return sInstance;
    }

    public FirebaseUser getCurrentUser() {
        String account = System.getProperty("stubs.account", "user@localhost");
        if (account.isEmpty()) return null;
        String uid = UUID.nameUUIDFromBytes(account.getBytes()).toString().replace("-", "");
        return new FirebaseUser(uid, account);
    }

    /** The listener hears the current state at once, on the main looper. */
    public void addAuthStateListener(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
    }
}
