// Stand-in for the Auth0 SDK's profile request, and for the tenant's userinfo answer: the profile is
// named by the access token's "name" claim.
package com.auth0.android.request.internal;

import com.auth0.android.Auth0Exception;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.callback.BaseCallback;
import com.auth0.android.jwt.Claim;
import com.auth0.android.jwt.JWT;
import com.auth0.android.request.Request;
import com.auth0.android.result.UserProfile;

public class ProfileRequest implements Request<UserProfile, AuthenticationException> {
    private final String accessToken;

    public ProfileRequest(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public void start(BaseCallback<UserProfile, AuthenticationException> callback) {
        Claim name;
        try {
            name = new JWT(accessToken).payload.claims.get("name");
        } catch (Auth0Exception e) {
            // Opaque access tokens fail here; the SDK sends them to userinfo.
            callback.onFailure(new AuthenticationException("invalid_token", e.getMessage()));
            return;
        }
        callback.onSuccess(new UserProfile(name == null ? null : name.asString()));
    }
}
