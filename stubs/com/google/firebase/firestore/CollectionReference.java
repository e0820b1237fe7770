// Stand-in for a Cloud Firestore collection.
package com.google.firebase.firestore;

public class CollectionReference {
    private final String path;

    CollectionReference(String p) { path = p; }

    public DocumentReference document(String id) { return new DocumentReference(path + "/" + id); }
}
