// Stand-in for the Auth0 SDK's sign-out in progress (e.b.a.i.l).
package e.b.a.i;

import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class l extends r {
    public final e.b.a.a_2 a;
    private final t callback;
    public final Map<String, String> c = new HashMap<>();
    public Bundle d;

    public l(e.b.a.a_2 account, t callback, String returnToUrl) {
        a = account;
        this.callback = callback;
        c.put("returnTo", returnToUrl);
    }

    @Override
    public void a(Uri redirect) {
        callback.onSuccess(null);
    }
}
