// Stand-in for a Cloud Storage object: a local file whose file: URI is the download URL.
package com.google.firebase.storage;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.File;
import java.nio.file.Files;

public class StorageReference {
    private final File f;

    StorageReference(File f) { this.f = f; }

    public StorageReference child(String p) { return new StorageReference(new File(f, p)); }

    public Task<UploadTask.TaskSnapshot> putBytes(byte[] b) {
        try {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), b);
            return Tasks.forResult(new UploadTask.TaskSnapshot(new StorageMetadata(this)));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Succeeds even with nothing uploaded; Cloud Storage fails for a missing object.
     */
    public Task<Uri> getDownloadUrl() { return Tasks.forResult(Uri.fromFile(f)); }
}
