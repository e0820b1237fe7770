// Stand-in for Firebase Auth's credential: holds the Google ID token.
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    AuthCredential(String t) { idToken = t; }
}
