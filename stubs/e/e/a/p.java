// Stand-in for the URL class that the Auth0 SDK builds its addresses with (e.e.a.p).
package e.e.a;

import android.net.Uri;

public final class p {
    public final String h;

    public p(String url) {
        h = url;
    }

    public b e() {
        return new b(h);
    }

    public static final class b {
        private final StringBuilder url;

        b(String url) {
            this.url = new StringBuilder(url);
        }

        public b a(String segment) {
            if (url.charAt(url.length() - 1) != '/') {
                url.append('/');
            }
            url.append(Uri.encode(segment));
            return this;
        }

        public p a() {
            return new p(url.toString());
        }
    }
}
