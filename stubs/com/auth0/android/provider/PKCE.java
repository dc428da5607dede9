// Stand-in for the Auth0 SDK's PKCE: the code challenge of a random verifier.
package com.auth0.android.provider;

import android.util.Base64;

import com.auth0.android.authentication.AuthenticationAPIClient;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PKCE {
    public final String codeChallenge;

    /**
     * Ignores both arguments and keeps no verifier, unlike the SDK's PKCE.
     */
    public PKCE(AuthenticationAPIClient apiClient, String redirectUri) {
        String verifier = OAuthManager.getRandomString(null);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            codeChallenge = Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
