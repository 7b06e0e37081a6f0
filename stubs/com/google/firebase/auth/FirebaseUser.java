// Stand-in for Firebase Authentication's FirebaseUser (plain stand-in): an account of the in-memory
// FirebaseAuth stand-in, with the id the app reads.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;
    final boolean anonymous;

    FirebaseUser(String uid, boolean anonymous) {
        this.uid = uid;
        this.anonymous = anonymous;
    }

    public String getUid() {
        return uid;
    }
}
