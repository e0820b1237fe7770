// Stand-in for Cloud Storage's upload: only its finished-upload snapshot.
package com.google.firebase.storage;

public class UploadTask {
    public static class TaskSnapshot {
        private final StorageMetadata m;

        TaskSnapshot(StorageMetadata m) { this.m = m; }

        public StorageMetadata getMetadata() { return m; }
    }
}
