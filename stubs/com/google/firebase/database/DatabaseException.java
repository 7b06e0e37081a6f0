// Stand-in for Firebase Realtime Database, written for this project (the real one is not served here).
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
