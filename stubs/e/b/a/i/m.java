// Stand-in for the Auth0 SDK's sign-in in progress (e.b.a.i.m), and for the tenant's redirect: the tokens
// come back in the redirect's fragment or query, with the state that was sent.
package e.b.a.i;

import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class m extends r {
    public final e.b.a.a_2 a;
    private final d_2 callback;
    public final Map<String, String> c;
    public final e.b.a.f.b d;
    public boolean e_4;
    public boolean f;
    public int g;
    public n h;
    public Bundle i;
    public String j;
    public String k;

    public m(e.b.a.a_2 account, d_2 callback, Map<String, String> parameters) {
        a = account;
        this.callback = callback;
        c = new HashMap<>(parameters);
        d = new e.b.a.f.b(account);
    }

    /** True when SHA-256 is available for PKCE. */
    public boolean a() {
        try {
            MessageDigest.getInstance("SHA-256");
            return true;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    public void a(String message) {
        Log.d("m", message);
    }

    /** The value, or a new random URL-safe string when it is null. */
    public static String b(String value) {
        if (value != null) {
            return value;
        }
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        return Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Override
    public void a(Uri redirect) {
        String values = redirect.getEncodedFragment() != null ? redirect.getEncodedFragment() : redirect.getEncodedQuery();
        Uri answer = new Uri.Builder().encodedQuery(values).build();
        if (answer.getQueryParameter("error") != null) {
            callback.onFailure(new e.b.a.f.c_2(answer.getQueryParameter("error"), answer.getQueryParameter("error_description")));
        } else if (!c.get("state").equals(answer.getQueryParameter("state"))) {
            callback.onFailure(new e.b.a.f.c_2("access_denied", "The received state is invalid."));
        } else {
            callback.onSuccess(new e.b.a.k.a_2(answer.getQueryParameter("access_token"),
                    answer.getQueryParameter("id_token"), answer.getQueryParameter("refresh_token")));
        }
    }
}
