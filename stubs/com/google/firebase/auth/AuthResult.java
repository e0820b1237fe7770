// Stand-in for Firebase Auth's sign-in result.
package com.google.firebase.auth;

public class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser u) { user = u; }

    public FirebaseUser getUser() { return user; }
}
