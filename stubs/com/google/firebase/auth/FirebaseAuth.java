// Stand-in for Firebase Auth: signs in the user a Google ID token names (JWT claims, no server), one per process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.Base64;

public class FirebaseAuth {
    private static final FirebaseAuth I = new FirebaseAuth();
    private static FirebaseUser user;

    public static FirebaseAuth getInstance() { return I; }

    public FirebaseUser getCurrentUser() { return user; }

    public String getUid() { return user == null ? null : user.getUid(); }

    public Task<AuthResult> signInWithCredential(AuthCredential c) {
        try {
            // Takes the user straight from the token's payload claims, while Firebase sends the
            // credential to its server to sign in.
            JsonObject o = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(c.idToken.split("\\.")[1]), "UTF-8")).getAsJsonObject();
            String uid = s(o, "sub");
            if (uid == null) throw new IllegalArgumentException("no sub");
            user = new FirebaseUser(uid, s(o, "name"), s(o, "email"), s(o, "picture"));
            return Tasks.forResult(new AuthResult(user));
        } catch (Exception e) {
            return Tasks.forException(new Exception("The supplied auth credential is malformed", e));
        }
    }

    public void signOut() { user = null; }

    private static String s(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
