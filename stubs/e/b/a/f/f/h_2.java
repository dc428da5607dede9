// Stand-in for the Auth0 SDK's credentials storage on SharedPreferences (e.b.a.f.f.h_2).
package e.b.a.f.f;

import android.content.Context;
import android.content.SharedPreferences;

public class h_2 {
    final SharedPreferences a;

    public h_2(Context context) {
        a = context.getSharedPreferences("com.auth0.authentication.storage", Context.MODE_PRIVATE);
    }
}
