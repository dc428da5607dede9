/*
 * Keeps the VPN session and talks to the app's screens only through local broadcasts. onCreate
 * builds the core with its log folder and registers one receiver for the logout, stats, foreground
 * and push actions. onStartCommand either logs in, when the intent carries LOGIN_TOKEN, or reports
 * the current state. login, logout and putLoginData share state and anandaIpAddress. A main-looper
 * handler holds the single loginRequired callback: login schedules it, and logout and onDestroy
 * cancel it.
 */
package com.quamenix.anandaui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.TrafficStats
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.Process

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.quamenix.anandacore.AnandaCore

import java.io.File

/**
 * Holds the VPN session. It logs in to the core with the tokens that Auth0Handler passes, answers
 * the screens' requests, and asks for a new login when the token expires.
 */
class AnandaVpnService : VpnService() {
    enum class State {
        SERVICE_STARTED,
        SERVICE_LOGGEDIN
    }

    /**
     * Starts as SERVICE_STARTED. login moves it to SERVICE_LOGGEDIN and logout moves it back; the
     * tests read it directly.
     */
    var state = State.SERVICE_STARTED
    private lateinit var core: AnandaCore
    private var anandaIpAddress: String? = null
    /**
     * Stays false until an APP_FOREGROUND_INTENT arrives. handleLoginRequired uses it to choose
     * between a broadcast and starting MainActivity.
     */
    private var appForeground = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One shared Runnable instance, so removeCallbacks cancels exactly the callback that
     * postDelayed scheduled.
     */
    private val loginRequired = Runnable { handleLoginRequired() }

    private val broadCastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            val action = intent.action
            if (action == LOGOUT_INTENT) {
                logout()
                // The core session ends first, then MainActivity is asked to clear its Auth0
                // sign-in too.
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent(MainActivity.LOGOUT_AUTH0_INTENT))
            } else if (action == STATS_REQUEST_INTENT) {
                sendStats()
            } else if (action == APP_FOREGROUND_INTENT) {
                appForeground = intent.getBooleanExtra(FOREGROUND_DATA, false)
            } else if (action == PUSH_INTENT) {
                core.pushToken(intent.getStringExtra(PUSH_TOKEN))
            } else if (action == PUSH_MESSAGE_INTENT) {
                core.pushMessage(intent.getStringExtra(PUSH_TOPIC_DATA), intent.getStringExtra(PUSH_MSG_DATA))
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The core keeps its logs in filesDir/logs; the tests read ananda.log from there.
        core = AnandaCore(File(filesDir, "logs"))
        val intentFilter = IntentFilter(LOGOUT_INTENT)
        intentFilter.addAction(STATS_REQUEST_INTENT)
        intentFilter.addAction(APP_FOREGROUND_INTENT)
        intentFilter.addAction(PUSH_INTENT)
        intentFilter.addAction(PUSH_MESSAGE_INTENT)
        // The receiver is registered only after core is set, so its core calls never reach the
        // lateinit uninitialised.
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(broadCastReceiver, intentFilter)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a pending expiry so it cannot fire after the service is gone.
        handler.removeCallbacks(loginRequired)
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(broadCastReceiver)
    }

    /**
     * A start with LOGIN_TOKEN logs in. Any other start answers with the state, and with the login
     * data when logged in, so MainActivity can open LogOutActivity at once.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart by the system delivers a null intent, which is treated as a state query
        // rather than a login.
        if (intent != null && intent.hasExtra(LOGIN_TOKEN)) {
            login(intent)
        } else {
            val startedIntent = Intent(MainActivity.SERVICE_STARTED_INTENT)
            startedIntent.putExtra(MainActivity.SERVICE_STATE, state.toString())
            if (state == State.SERVICE_LOGGEDIN) {
                putLoginData(startedIntent)
            }
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(startedIntent)
        }
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return START_STICKY
    }

    /**
     * EXPIRATION_DATE holds the milliseconds left on the token, -1 when they could not be read, so
     * the login is required again at once.
     */
    private fun login(intent: Intent) {
        // The address the core returns is kept and sent with every later login-data broadcast.
        anandaIpAddress = core.login(
            intent.getStringExtra(LOGIN_TOKEN),
            intent.getStringExtra(REFRESH_TOKEN),
            intent.getStringExtra(USER_NAME)
        )
        state = State.SERVICE_LOGGEDIN
        val loggedInIntent = Intent(MainActivity.LOGGEDIN_SERVICE_INTENT)
        putLoginData(loggedInIntent)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(loggedInIntent)
        // Clears any earlier timer first, so after two logins only one expiry is pending.
        handler.removeCallbacks(loginRequired)
        (intent.getSerializableExtra(EXPIRATION_DATE) as Long?)?.let {
            handler.postDelayed(loginRequired, it)
        }
    }

    private fun putLoginData(intent: Intent) {
        intent.putExtra(MainActivity.ANANDA_IP_ADDRESS_DATA, anandaIpAddress)
        intent.putExtra(MainActivity.CORE_VERSION_DATA, core.version())
        intent.putExtra(
            MainActivity.APP_VERSION_DATA,
            packageManager.getPackageInfo(packageName, 0).versionName
        )
    }

    private fun logout() {
        handler.removeCallbacks(loginRequired)
        core.logout()
        state = State.SERVICE_STARTED
    }

    /**
     * In the foreground LogOutActivity hears of it; otherwise MainActivity starts straight with the
     * login.
     */
    private fun handleLoginRequired() {
        // logout also cancels the timer and resets the state before any screen is told.
        logout()
        if (appForeground) {
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent(LogOutActivity.LOGIN_REQUIRED_INTENT))
        } else {
            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra(MainActivity.LOGIN_REQUIRED_DATA, true)
            startActivity(intent)
        }
    }

    private fun sendStats() {
        // Counts are for this app's uid only. TrafficStats returns UNSUPPORTED (-1) where the
        // device keeps no such counters.
        val uid = Process.myUid()
        val intent = Intent(STATS_INTENT)
        intent.putExtra(STATS_DOWNLOAD_DATA, TrafficStats.getUidRxBytes(uid))
        intent.putExtra(STATS_UPLOAD_DATA, TrafficStats.getUidTxBytes(uid))
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    companion object {
        /**
         * Action names carry the package prefix. Extra keys are plain names that both sides read
         * through these same constants.
         */
        var LOGOUT_INTENT = "com.quamenix.anandaui.LOGOUT_INTENT"
        var STATS_REQUEST_INTENT = "com.quamenix.anandaui.STATS_REQUEST_INTENT"
        var STATS_INTENT = "com.quamenix.anandaui.STATS_INTENT"
        var STATS_DOWNLOAD_DATA = "STATS_DOWNLOAD_DATA"
        var STATS_UPLOAD_DATA = "STATS_UPLOAD_DATA"
        var APP_FOREGROUND_INTENT = "com.quamenix.anandaui.APP_FOREGROUND_INTENT"
        var FOREGROUND_DATA = "FOREGROUND_DATA"
        var PUSH_INTENT = "com.quamenix.anandaui.PUSH_INTENT"
        var PUSH_TOKEN = "PUSH_TOKEN"
        var PUSH_MESSAGE_INTENT = "com.quamenix.anandaui.PUSH_MESSAGE_INTENT"
        var PUSH_MSG_DATA = "PUSH_MSG_DATA"
        var PUSH_TOPIC_DATA = "PUSH_TOPIC_DATA"

        var LOGIN_TOKEN = "LOGIN_TOKEN"
        var REFRESH_TOKEN = "REFRESH_TOKEN"
        var USER_NAME = "USER_NAME"
        var EXPIRATION_DATE = "EXPIRATION_DATE"
    }
}
