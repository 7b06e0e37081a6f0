// Stand-in for Firebase Authentication's GoogleAuthProvider (plain stand-in): wraps a Google token in
// a credential for the FirebaseAuth stand-in.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken, accessToken);
    }
}
