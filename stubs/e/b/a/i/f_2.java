// Stand-in for the Auth0 SDK's callback address (e.b.a.i.f_2).
package e.b.a.i;

import android.net.Uri;

public class f_2 {
    /** <scheme>://<domain>/android/<packageName>/callback */
    public static String a(String scheme, String packageName, String domainUrl) {
        return scheme + "://" + Uri.parse(domainUrl).getHost() + "/android/" + packageName + "/callback";
    }
}
