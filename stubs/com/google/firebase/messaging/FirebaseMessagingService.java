// Stand-in for Firebase messaging's FirebaseMessagingService: the service that Firebase hands new
// push tokens and data messages to. Firebase can't be had here; a run calls these two itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
