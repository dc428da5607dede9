// Stand-in for the Auth0 SDK's web sign-in: the builders for sign-in and sign-out, and the manager
// that waits for the browser's answer.
package com.auth0.android.provider;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.auth0.android.Auth0;

import java.util.HashMap;
import java.util.Map;

public class WebAuthProvider {
    public static final String TAG = "WebAuthProvider";
    public static ResumableManager managerInstance;

    public static Builder login(Auth0 account) {
        return new Builder(account);
    }

    public static LogoutBuilder logout(Auth0 account) {
        return new LogoutBuilder(account);
    }

    /** True when some activity can show a web page. */
    public static boolean isBrowserAvailable(PackageManager packageManager) {
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"));
        return !packageManager.queryIntentActivities(browser, 0).isEmpty();
    }

    /**
     * Unlike the SDK's builder, this only holds values: no setters and no start().
     */
    public static final class Builder {
        public final Auth0 account;
        public final Map<String, String> values = new HashMap<>();
        public boolean useBrowser = true;
        public boolean useFullscreen;
        public String scheme;
        public String redirectUri;

        Builder(Auth0 account) {
            this.account = account;
        }
    }

    public static final class LogoutBuilder {
        public final Auth0 account;
        public String scheme;
        public String returnToUrl;

        LogoutBuilder(Auth0 account) {
            this.account = account;
        }
    }
}
