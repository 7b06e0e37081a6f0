// Stand-in for Firebase Authentication's AuthResult (plain stand-in): the result type of the sign-in
// Tasks of the FirebaseAuth stand-in. The app reads nothing from it; it reads getCurrentUser() instead.
package com.google.firebase.auth;

public final class AuthResult {
    AuthResult() {
    }
}
