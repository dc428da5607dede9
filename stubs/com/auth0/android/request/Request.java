// Stand-in for the Auth0 SDK's request.
package com.auth0.android.request;

import com.auth0.android.Auth0Exception;
import com.auth0.android.callback.BaseCallback;

public interface Request<T, U extends Auth0Exception> {
    void start(BaseCallback<T, U> callback);
}
