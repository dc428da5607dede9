// Stand-in for the Auth0 SDK's authentication error.
package com.auth0.android.authentication;

import com.auth0.android.Auth0Exception;

public class AuthenticationException extends Auth0Exception {
    public AuthenticationException(String code, String description) {
        super(code + ": " + description, null);
    }
}
