// Stand-in for Cloud Firestore's error.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    public FirebaseFirestoreException(String m) { super(m); }
}
