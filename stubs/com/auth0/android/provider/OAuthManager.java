// Stand-in for the Auth0 SDK's sign-in in progress, and for the tenant's redirect: the tokens come
// back in the redirect's fragment or query, with the state that was sent.
package com.auth0.android.provider;

import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.result.Credentials;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class OAuthManager extends ResumableManager {
    public final Auth0 account;
    private final AuthCallback callback;
    public final Map<String, String> parameters;
    public final AuthenticationAPIClient apiClient;
    public boolean useFullScreen;
    public boolean useBrowser;
    public int requestCode;
    public PKCE pkce;
    public Bundle customTabsOptions;
    public Integer idTokenVerificationLeeway;
    public String idTokenVerificationIssuer;

    public OAuthManager(Auth0 account, AuthCallback callback, Map<String, String> parameters) {
        this.account = account;
        this.callback = callback;
        this.parameters = new HashMap<>(parameters);
        apiClient = new AuthenticationAPIClient(account);
    }

    /** True when SHA-256 is available for PKCE. */
    public boolean shouldUsePKCE() {
        // Checks only for SHA-256; the SDK also needs a code response type.
        try {
            MessageDigest.getInstance("SHA-256");
            return true;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    public void logDebug(String message) {
        Log.d("OAuthManager", message);
    }

    /** The value, or a new random URL-safe string when it is null. */
    public static String getRandomString(String value) {
        if (value != null) {
            return value;
        }
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        return Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Override
    public void resume(Uri redirect) {
        // Takes the tokens straight from the redirect and ignores pkce and both verification
        // fields; the SDK exchanges the code and verifies the id token.
        String values = redirect.getEncodedFragment() != null ? redirect.getEncodedFragment() : redirect.getEncodedQuery();
        Uri answer = new Uri.Builder().encodedQuery(values).build();
        if (answer.getQueryParameter("error") != null) {
            callback.onFailure(new AuthenticationException(answer.getQueryParameter("error"), answer.getQueryParameter("error_description")));
        } else if (!parameters.get("state").equals(answer.getQueryParameter("state"))) {
            callback.onFailure(new AuthenticationException("access_denied", "The received state is invalid."));
        } else {
            callback.onSuccess(new Credentials(answer.getQueryParameter("access_token"),
                    answer.getQueryParameter("id_token"), answer.getQueryParameter("refresh_token")));
        }
    }
}
