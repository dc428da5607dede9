// Stand-in for the Auth0 SDK's web sign-in (e.b.a.i.u): the builders for sign-in and sign-out, and the
// manager that waits for the browser's answer.
package e.b.a.i;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class u {
    public static final String a = "u";
    public static r b;

    public static c a(e.b.a.a_2 account) {
        return new c(account);
    }

    public static d b(e.b.a.a_2 account) {
        return new d(account);
    }

    /** True when some activity can show a web page. */
    public static boolean a(PackageManager packageManager) {
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"));
        return !packageManager.queryIntentActivities(browser, 0).isEmpty();
    }

    /** Sign-in: the account, parameters, use the browser, full screen, scheme and redirect URI. */
    public static final class c {
        public final e.b.a.a_2 a;
        public final Map<String, String> b = new HashMap<>();
        public boolean c_4 = true;
        public boolean d;
        public String e;
        public String f;

        c(e.b.a.a_2 account) {
            a = account;
        }
    }

    /** Sign-out: the account, scheme and return-to URL. */
    public static final class d {
        public final e.b.a.a_2 a;
        public String b;
        public String c;

        d(e.b.a.a_2 account) {
            a = account;
        }
    }
}
