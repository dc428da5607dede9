// Stand-in for the Auth0 SDK's sign-out in progress.
package com.auth0.android.provider;

import android.net.Uri;
import android.os.Bundle;

import com.auth0.android.Auth0;

import java.util.HashMap;
import java.util.Map;

public class LogoutManager extends ResumableManager {
    public final Auth0 account;
    private final VoidCallback callback;
    public final Map<String, String> parameters = new HashMap<>();
    public Bundle customTabsOptions;

    public LogoutManager(Auth0 account, VoidCallback callback, String returnToUrl) {
        this.account = account;
        this.callback = callback;
        parameters.put("returnTo", returnToUrl);
    }

    @Override
    public void resume(Uri redirect) {
        // Succeeds whatever the redirect holds; the SDK reports a closed browser as a failure.
        callback.onSuccess(null);
    }
}
