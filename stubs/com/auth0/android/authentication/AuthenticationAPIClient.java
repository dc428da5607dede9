// Stand-in for the Auth0 SDK's authentication API client.
package com.auth0.android.authentication;

import com.auth0.android.Auth0;
import com.auth0.android.request.Request;
import com.auth0.android.request.internal.ProfileRequest;
import com.auth0.android.result.UserProfile;

public class AuthenticationAPIClient {
    public final Auth0 auth0;

    public AuthenticationAPIClient(Auth0 account) {
        auth0 = account;
    }

    /** The request for the profile of the user that the access token was given to. */
    public Request<UserProfile, AuthenticationException> userInfo(String accessToken) {
        return new ProfileRequest(accessToken);
    }
}
