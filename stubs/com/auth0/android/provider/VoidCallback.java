// Stand-in for the Auth0 SDK's sign-out callback.
package com.auth0.android.provider;

import com.auth0.android.Auth0Exception;
import com.auth0.android.callback.BaseCallback;

public interface VoidCallback extends BaseCallback<Void, Auth0Exception> {
}
