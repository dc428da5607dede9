// Stand-in for the Auth0 SDK's credentials manager (e.b.a.f.f.g_2). Saved credentials count as valid
// while their id token's exp lies ahead, or while a refresh token could renew them; this stand-in has
// no tenant to renew them with, so getting expired ones fails.
package e.b.a.f.f;

import android.content.Context;
import android.content.SharedPreferences;

import e.b.a.h.e_2;

public class g_2 {
    private final SharedPreferences storage;

    public g_2(Context context, e.b.a.f.b apiClient, h_2 storage) {
        this.storage = storage.a;
    }

    public void a(e.b.a.k.a_2 credentials) {
        storage.edit().putString("access_token", credentials.a).putString("id_token", credentials.c)
                .putString("refresh_token", credentials.d).apply();
    }

    public void a() {
        storage.edit().clear().apply();
    }

    public boolean b() {
        String idToken = storage.getString("id_token", null);
        return idToken != null && (storage.getString("refresh_token", null) != null || !expired(idToken));
    }

    private static boolean expired(String idToken) {
        try {
            e.b.a.h.b exp = new e_2(idToken).d.f.get("exp");
            Long seconds = exp == null ? null : exp.b();
            return seconds == null || seconds * 1000 <= System.currentTimeMillis();
        } catch (e.b.a.b e) {
            return true;
        }
    }

    public void a(e.b.a.g.b<e.b.a.k.a_2, a_2> callback) {
        String idToken = storage.getString("id_token", null);
        if (idToken == null) {
            callback.onFailure(new a_2("No credentials were previously saved."));
        } else if (expired(idToken)) {
            callback.onFailure(new a_2("The credentials expired and can't be renewed here."));
        } else {
            callback.onSuccess(new e.b.a.k.a_2(storage.getString("access_token", null), idToken,
                    storage.getString("refresh_token", null)));
        }
    }
}
