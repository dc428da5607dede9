// Stand-in for the Auth0 SDK's JWT payload: the claims by name.
package com.auth0.android.jwt;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JWTPayload {
    public final Map<String, Claim> claims = new HashMap<>();

    JWTPayload(JSONObject payload) {
        for (Iterator<String> names = payload.keys(); names.hasNext(); ) {
            String name = names.next();
            claims.put(name, new Claim(payload.opt(name)));
        }
    }
}
