// Stand-in for the Auth0 SDK's credentials storage on SharedPreferences.
package com.auth0.android.authentication.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesStorage {
    final SharedPreferences preferences;

    public SharedPreferencesStorage(Context context) {
        preferences = context.getSharedPreferences("com.auth0.authentication.storage", Context.MODE_PRIVATE);
    }
}
