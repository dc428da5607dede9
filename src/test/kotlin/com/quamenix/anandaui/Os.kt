package com.quamenix.anandaui

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.TrafficStats
import android.net.Uri
import android.os.Looper
import android.util.Base64
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Plays the OS's part for a test or a run: starts what the app asks for and lets broadcasts run. */
class Os {
    val app = RuntimeEnvironment.getApplication()
    var vpn: ServiceController<AnandaVpnService>? = null

    init {
        // Each test has a new app, but the broadcast manager would keep the last one's.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts each service that the app asked for, once created, as the OS would. */
    fun run() {
        idle()
        // Starting one service can lead the app to ask for another start, so this loops until none
        // is queued.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // Only one service is ever built. Later starts go to the running one, as Android
            // delivers them.
            val service = vpn ?: Robolectric.buildService(AnandaVpnService::class.java).create()
            vpn = service
            service.withIntent(intent).startCommand(0, 1)
            idle()
        }
    }

    fun installBrowser() {
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        // Without an activity for https views the app has no browser to sign in with and finishes.
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        val filter = IntentFilter(Intent.ACTION_VIEW)
        filter.addDataScheme("https")
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, filter)
    }

    /** Launches MainActivity with VPN consent already given, and starts the service it asks for. */
    fun launch(intent: Intent? = null): MainActivity {
        ShadowVpnService.setPrepareResult(null)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        run()
        return main
    }

    /** The next page the app opened in the browser. */
    fun browsed(): Uri = shadowOf(app).nextStartedActivity.also { assert(it.action == Intent.ACTION_VIEW) }.data!!

    /** The browser's redirect back to the app, as the tenant sends it. */
    fun redirect(answer: String) {
        val uri = Uri.parse("ananda://localhost/android/com.quamenix.anandaui/callback#$answer")
        val intent = Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
        // The callback's target comes from the manifest's intent filters, not from a class named
        // here.
        val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        Robolectric.buildActivity(Class.forName(target).asSubclass(Activity::class.java), intent).setup()
        run()
    }

    /** Signs in at the authorize page that the app opened; the id token holds for [seconds]. */
    fun signIn(name: String = "alice", seconds: Long = 3600) {
        val state = browsed().getQueryParameter("state")
        // exp is in whole seconds, as JWT requires. For example, seconds = 3600 gives now + 3600.
        val exp = System.currentTimeMillis() / 1000 + seconds
        // state must repeat the authorize page's value; any other value makes the app finish.
        redirect("access_token=${jwt("{\"name\":\"$name\"}")}&id_token=${jwt("{\"exp\":$exp}")}&refresh_token=r1&state=$state")
    }

    /** Launches, signs in and opens LogOutActivity as MainActivity asks. */
    fun loggedIn(seconds: Long = 3600): Pair<MainActivity, ActivityController<LogOutActivity>> {
        installBrowser()
        val main = launch()
        signIn(seconds = seconds)
        return main to open(main)
    }

    /** Opens the activity that [from] started for a result last. */
    fun open(from: Activity): ActivityController<LogOutActivity> {
        // Empties MainActivity's for-result queue so later checks see only new starts.
        shadowOf(from).nextStartedActivityForResult
        val started = shadowOf(app).nextStartedActivity
        assert(started.component!!.className == LogOutActivity::class.java.name)
        return Robolectric.buildActivity(LogOutActivity::class.java, started).setup()
    }

    /** Finishes LogOutActivity's result back to MainActivity, as the OS does. */
    fun returnResult(main: MainActivity, logOut: ActivityController<LogOutActivity>) {
        assert(logOut.get().isFinishing)
        val shadow = shadowOf(logOut.get())
        shadowOf(main).receiveResult(logOut.intent, shadow.resultCode, shadow.resultIntent)
        logOut.pause().stop().destroy()
        run()
    }

    fun coreLog() = File(app.filesDir, "logs/ananda.log").readLines()

    companion object {
        // Each segment is URL-safe base64 with no padding or line breaks, as JWT segments are.
        fun jwt(payload: String) = "e30." + Base64.encodeToString(
            payload.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) + ".sig"
    }
}

/** The OS's traffic counts for this app, which Robolectric leaves at -1. */
@Implements(TrafficStats::class)
object Traffic {
    /**
     * These are held in a singleton object, so values set by one test stay for later tests in the
     * same process.
     */
    var received = 0L
    var sent = 0L

    @JvmStatic @Implementation
    fun getUidRxBytes(uid: Int) = received

    @JvmStatic @Implementation
    fun getUidTxBytes(uid: Int) = sent
}
