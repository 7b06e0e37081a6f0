// Stand-in for Firebase Authentication's AuthCredential (plain stand-in): the token a provider hands
// to FirebaseAuth.signInWithCredential; one account per token.
package com.google.firebase.auth;

public class AuthCredential {
    private final String idToken;
    private final String accessToken;

    AuthCredential(String idToken, String accessToken) {
        this.idToken = idToken;
        this.accessToken = accessToken;
    }

    /** The token that names the account: the id token, else the access token. */
    String token() {
        return idToken != null ? idToken : accessToken;
    }
}
