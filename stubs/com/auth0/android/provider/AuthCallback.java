// Stand-in for the Auth0 SDK's sign-in callback.
package com.auth0.android.provider;

import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.result.Credentials;

public interface AuthCallback {
    void onSuccess(Credentials credentials);

    void onFailure(AuthenticationException error);
}
