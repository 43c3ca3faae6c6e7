// Part of the Firebase Realtime Database stand-in: what a failed read or write throws.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
