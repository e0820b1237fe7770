// Stand-in for Cloud Firestore: a document store held in the process.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseFirestore {
    private static final FirebaseFirestore I = new FirebaseFirestore();
    /** While the network is disabled, reads from the server fail. */
    static boolean offline;

    public static FirebaseFirestore getInstance() { return I; }

    public CollectionReference collection(String name) { return new CollectionReference(name); }

    public Task<Void> disableNetwork() { offline = true; return Tasks.forResult(null); }

    public Task<Void> enableNetwork() { offline = false; return Tasks.forResult(null); }
}
