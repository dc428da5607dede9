// Stand-in for Firebase messaging's RemoteMessage (e.c.b.q.p): the message's extras, and its data
// map once that is built.
package e.c.b.q;

import android.os.Bundle;

import java.util.Map;

public class p {
    public final Bundle b;
    public Map<String, String> c;

    public p(Bundle extras) {
        b = extras;
    }
}
