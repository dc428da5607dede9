// Stand-in for the Auth0 SDK's PKCE (e.b.a.i.n): d is the code challenge of a random verifier.
package e.b.a.i;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class n {
    public final String d;

    public n(e.b.a.f.b apiClient, String redirectUri) {
        String verifier = m.b(null);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            d = Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
