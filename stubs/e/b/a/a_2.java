// Stand-in for the Auth0 SDK's account (e.b.a.a_2): the client id and the tenant's address.
package e.b.a;

import e.e.a.p;

public class a_2 {
    /** The client's description, sent to the tenant as auth0Client. */
    public static class t {
        public String b;
    }

    public final String a;
    public final p b;
    /** Null: this stand-in describes no client. */
    public t c;
    public boolean d;

    public a_2(String clientId, String domain, String configurationDomain) {
        a = clientId;
        b = new p("https://" + domain + "/");
    }
}
