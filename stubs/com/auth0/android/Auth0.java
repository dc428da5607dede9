// Stand-in for the Auth0 SDK's account: the client id and the tenant's address.
package com.auth0.android;

import com.squareup.okhttp.HttpUrl;

public class Auth0 {
    /** The client's description, sent to the tenant as auth0Client. */
    public static class Telemetry {
        public String value;
    }

    public final String clientId;
    public final HttpUrl domainUrl;
    /** Null: this stand-in describes no client. */
    public Telemetry telemetry;
    public boolean oidcConformant;

    public Auth0(String clientId, String domain, String configurationDomain) {
        this.clientId = clientId;
        domainUrl = HttpUrl.parse("https://" + domain + "/");
    }
}
