// Stand-in for Cloud Storage object metadata.
package com.google.firebase.storage;

public class StorageMetadata {
    private final StorageReference ref;

    StorageMetadata(StorageReference r) { ref = r; }

    public StorageReference getReference() { return ref; }
}
