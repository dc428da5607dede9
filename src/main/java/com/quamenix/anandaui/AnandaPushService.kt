/*
 * Relays Firebase Cloud Messaging events to the rest of the app through local broadcasts. A new
 * push token is broadcast as soon as it arrives. It is broadcast once more the first time the
 * login broadcast is received, so a token that arrived before login still reaches its receivers.
 * Each incoming message is reduced to its "msg" and "e814Topic" data values and broadcast as a
 * push-message intent.
 */
package com.quamenix.anandaui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.collection.ArrayMap
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class AnandaPushService : FirebaseMessagingService() {
    private var pushToken: String? = null
    val tag = "AnandaPushService"
    /**
     * Set after the first login broadcast, so the receiver resends the token only once per service
     * instance; onNewToken broadcasts whatever its value.
     */
    private var isTokenSent: Boolean = false

    override fun onNewToken(token: String) {
        // Inside the receiver, `this` is the receiver itself, so onNewToken and onReceive lock the
        // same object and a token update cannot interleave with the login-triggered resend.
        synchronized(broadCastReceiver) {
            pushToken = token
            sendRegistrationIntent()
        }
    }

    private fun sendRegistrationIntent() {
        val intent = Intent()
        intent.action = AnandaVpnService.PUSH_INTENT
        // pushToken is still null if no token has reached this instance, and the extra is then
        // null.
        intent.putExtra(AnandaVpnService.PUSH_TOKEN, pushToken)

        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }


    private val broadCastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            synchronized(this) {
                if (!isTokenSent) {
                    sendRegistrationIntent()
                    isTokenSent =  true;
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        val filter = IntentFilter(MainActivity.LOGGEDIN_SERVICE_INTENT)
        // Registered here and unregistered in onDestroy, so the login signal is heard only while
        // the service exists.
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(broadCastReceiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()

        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(broadCastReceiver)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Get the data, building it from the extras bundle on first access
        if (remoteMessage.data == null) {
            val bundle = remoteMessage.bundle
            val dataMap = ArrayMap<String, String>()
            for (key in bundle.keySet()) {
                val value = bundle.get(key)
                if (value is String) {
                    // Keeps only String values and drops keys with the "google." or "gcm."
                    // prefixes as well as "from", "message_type" and "collapse_key", so only the
                    // sender's own payload remains.
                    if (!key.startsWith("google.") && !key.startsWith("gcm.") && key != "from"
                            && key != "message_type" && key != "collapse_key") {
                        dataMap.put(key, value)
                    }
                }
            }
            remoteMessage.data = dataMap
        }
        val data: Map<String, String> = remoteMessage.data
        val intent = Intent()
        intent.action = AnandaVpnService.PUSH_MESSAGE_INTENT
        // A missing "msg" or "e814Topic" key puts a null extra.
        intent.putExtra(AnandaVpnService.PUSH_MSG_DATA, data.get("msg"))
        intent.putExtra(AnandaVpnService.PUSH_TOPIC_DATA, data.get("e814Topic"))
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }
}
