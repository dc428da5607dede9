// Stand-in for the Auth0 SDK's JWT: decodes a token's payload; it checks no signature.
package com.auth0.android.jwt;

import android.util.Base64;

import com.auth0.android.Auth0Exception;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class JWT {
    public final JWTPayload payload;

    /** Throws Auth0Exception for a token that is not three parts with a JSON payload. */
    public JWT(String token) {
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) {
            // Bad tokens throw Auth0Exception here; the library throws DecodeException.
            throw new Auth0Exception("The token was expected to have 3 parts, but got " + parts.length + ".", null);
        }
        try {
            byte[] decoded = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            payload = new JWTPayload(new JSONObject(new String(decoded, StandardCharsets.UTF_8)));
        } catch (IllegalArgumentException | JSONException e) {
            throw new Auth0Exception("The token's payload could not be decoded.", e);
        }
    }
}
