// Stand-in for a Cloud Firestore snapshot: a copy of the document's fields when taken.
package com.google.firebase.firestore;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class DocumentSnapshot {
    private final DocumentReference ref;
    private final JsonObject data;

    DocumentSnapshot(DocumentReference r, JsonObject d) { ref = r; data = d; }

    public boolean exists() { return data != null; }

    public DocumentReference getReference() { return ref; }

    public String getString(String f) {
        JsonElement e = data == null ? null : data.get(f);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /**
     * Maps by Gson field names, not Firestore's own class mapper.
     */
    public <T> T toObject(Class<T> c) { return data == null ? null : DocumentReference.G.fromJson(data, c); }
}
