// Stand-in for the Auth0 SDK's JWT payload (e.b.a.h.d): f the claims by name.
package e.b.a.h;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class d {
    public final Map<String, b> f = new HashMap<>();

    d(JSONObject payload) {
        for (Iterator<String> names = payload.keys(); names.hasNext(); ) {
            String name = names.next();
            f.put(name, new b(payload.opt(name)));
        }
    }
}
