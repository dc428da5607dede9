// Stand-in for the Auth0 SDK's manager that waits for the browser's answer (e.b.a.i.r): the sign-in (m)
// or the sign-out (l) in progress.
package e.b.a.i;

import android.net.Uri;

public abstract class r {
    /** Takes the address that the browser redirected back to. */
    public abstract void a(Uri redirect);
}
