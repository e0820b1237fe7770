// Stand-in for Cloud Storage: objects are files under <java.io.tmpdir>/firebase-storage.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage I = new FirebaseStorage();

    public static FirebaseStorage getInstance() { return I; }

    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty("java.io.tmpdir"), "firebase-storage"));
    }
}
