// Stand-in for the Auth0 SDK's credentials manager. Saved credentials count as valid while their id
// token's exp lies ahead, or while a refresh token could renew them; this stand-in has no tenant to
// renew them with, so getting expired ones fails.
package com.auth0.android.authentication.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.auth0.android.Auth0Exception;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.callback.BaseCallback;
import com.auth0.android.jwt.Claim;
import com.auth0.android.jwt.JWT;
import com.auth0.android.result.Credentials;

public class CredentialsManager {
    private final SharedPreferences storage;

    /**
     * The context and API client are ignored in this stub. The SDK's manager uses the client to
     * renew expired credentials with the refresh token.
     */
    public CredentialsManager(Context context, AuthenticationAPIClient apiClient, SharedPreferencesStorage storage) {
        this.storage = storage.preferences;
    }

    public void saveCredentials(Credentials credentials) {
        storage.edit().putString("access_token", credentials.accessToken).putString("id_token", credentials.idToken)
                .putString("refresh_token", credentials.refreshToken).apply();
    }

    public void clearCredentials() {
        storage.edit().clear().apply();
    }

    public boolean hasValidCredentials() {
        String idToken = storage.getString("id_token", null);
        return idToken != null && (storage.getString("refresh_token", null) != null || !expired(idToken));
    }

    private static boolean expired(String idToken) {
        try {
            Claim exp = new JWT(idToken).payload.claims.get("exp");
            Long seconds = exp == null ? null : exp.asLong();
            return seconds == null || seconds * 1000 <= System.currentTimeMillis();
        } catch (Auth0Exception e) {
            return true;
        }
    }

    public void getCredentials(BaseCallback<Credentials, CredentialsManagerException> callback) {
        String idToken = storage.getString("id_token", null);
        if (idToken == null) {
            callback.onFailure(new CredentialsManagerException("No credentials were previously saved."));
        } else if (expired(idToken)) {
            callback.onFailure(new CredentialsManagerException("The credentials expired and can't be renewed here."));
        } else {
            callback.onSuccess(new Credentials(storage.getString("access_token", null), idToken,
                    storage.getString("refresh_token", null)));
        }
    }
}
