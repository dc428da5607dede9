// Stand-in for the Auth0 SDK's JWT (e.b.a.h.e_2): decodes a token's payload; it checks no signature.
package e.b.a.h;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class e_2 {
    public final d d;

    /** Throws e.b.a.b for a token that is not three parts with a JSON payload. */
    public e_2(String token) {
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) {
            throw new e.b.a.b("The token was expected to have 3 parts, but got " + parts.length + ".", null);
        }
        try {
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            d = new d(new JSONObject(new String(payload, StandardCharsets.UTF_8)));
        } catch (IllegalArgumentException | JSONException e) {
            throw new e.b.a.b("The token's payload could not be decoded.", e);
        }
    }
}
