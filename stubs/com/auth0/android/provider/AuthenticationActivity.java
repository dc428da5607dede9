// Stand-in for the Auth0 SDK's AuthenticationActivity: opens the sign-in or sign-out page in the browser,
// and takes the browser's redirect back to the app to the manager that waits for it.
package com.auth0.android.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class AuthenticationActivity extends Activity {
    public static void authenticateUsingBrowser(Context context, Uri uri, Bundle options) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (options != null) {
            intent.putExtras(options);
        }
        context.startActivity(intent);
    }

    public static void authenticateUsingWebView(Activity activity, Uri uri, int requestCode, String connection, boolean fullscreen) {
        // Connection and fullscreen are ignored here; the SDK honours both in its WebView.
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, uri), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResumableManager manager = WebAuthProvider.managerInstance;
        WebAuthProvider.managerInstance = null;
        if (manager != null) {
            manager.resume(getIntent().getData());
        }
        finish();
    }
}
