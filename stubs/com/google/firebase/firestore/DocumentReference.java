// Stand-in for a Cloud Firestore document: field maps kept in a static store, listeners told on the main thread.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentReference {
    static final Gson G = new Gson();
    private static final Map<String, JsonObject> DOCS = new HashMap<>();
    private static final Map<String, List<EventListener<DocumentSnapshot>>> LS = new HashMap<>();
    private final String path;

    DocumentReference(String p) { path = p; }

    /**
     * Returns an already finished task, while Firestore's get completes later.
     */
    public Task<DocumentSnapshot> get() { return Tasks.forResult(snap()); }

    public Task<DocumentSnapshot> get(Source s) {
        if (s == Source.SERVER && FirebaseFirestore.offline)
            return Tasks.forException(new FirebaseFirestoreException("UNAVAILABLE: the client is offline"));
        return get();
    }

    public Task<Void> set(Object o) { return put(G.toJsonTree(o).getAsJsonObject()); }

    public Task<Void> update(String f, Object v) {
        JsonObject d = DOCS.get(path);
        if (d == null) return Tasks.forException(new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path));
        d.add(f, G.toJsonTree(v));
        return put(d);
    }

    /**
     * Gives back nothing to remove the listener with, unlike Firestore's ListenerRegistration, so
     * the listener stays for the life of the store.
     */
    public void addSnapshotListener(EventListener<DocumentSnapshot> l) {
        LS.computeIfAbsent(path, k -> new ArrayList<>()).add(l);
        post(l);
    }

    private Task<Void> put(JsonObject d) {
        DOCS.put(path, d);
        for (EventListener<DocumentSnapshot> l : LS.getOrDefault(path, List.of())) post(l);
        return Tasks.forResult(null);
    }

    private void post(EventListener<DocumentSnapshot> l) {
        DocumentSnapshot s = snap();
        new Handler(Looper.getMainLooper()).post(() -> l.onEvent(s, null));
    }

    private DocumentSnapshot snap() {
        JsonObject d = DOCS.get(path);
        return new DocumentSnapshot(this, d == null ? null : d.deepCopy());
    }
}
