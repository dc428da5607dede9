// Stand-in for the Auth0 SDK's callback address.
package com.auth0.android.provider;

import android.net.Uri;

public class CallbackHelper {
    /** <scheme>://<domain>/android/<packageName>/callback */
    public static String getCallbackUri(String scheme, String packageName, String domainUrl) {
        return scheme + "://" + Uri.parse(domainUrl).getHost() + "/android/" + packageName + "/callback";
    }
}
