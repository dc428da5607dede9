// Stand-in for the Auth0 SDK's manager that waits for the browser's answer: the sign-in or the
// sign-out in progress.
package com.auth0.android.provider;

import android.net.Uri;

public abstract class ResumableManager {
    /** Takes the address that the browser redirected back to. */
    public abstract void resume(Uri redirect);
}
