// Stand-in for Cloud Firestore: a document store held in the process.
package com.google.firebase.firestore;

public class FirebaseFirestore {
    private static final FirebaseFirestore I = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() { return I; }

    public CollectionReference collection(String name) { return new CollectionReference(name); }
}
