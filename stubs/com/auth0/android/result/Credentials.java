// Stand-in for the Auth0 SDK's credentials.
package com.auth0.android.result;

public class Credentials {
    public final String accessToken;
    public final String idToken;
    public final String refreshToken;

    /**
     * Lacks the SDK's token type, expiry and scope.
     */
    public Credentials(String accessToken, String idToken, String refreshToken) {
        this.accessToken = accessToken;
        this.idToken = idToken;
        this.refreshToken = refreshToken;
    }
}
