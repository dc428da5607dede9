// Stand-in for Firebase messaging's RemoteMessage: the message's extras, and its data map once that
// is built.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Map;

public class RemoteMessage {
    public final Bundle bundle;
    public Map<String, String> data;

    public RemoteMessage(Bundle extras) {
        bundle = extras;
    }
}
