/*
 * Robolectric tests drive the whole app through Os, which starts services, activities and
 * redirects as the system would, and through Traffic, which supplies the traffic counters. Most
 * tests first reach a logged-in state with os.loggedIn: a browser is installed, MainActivity is
 * launched with consent, the sign-in redirect arrives and LogOutActivity opens. A test then acts
 * on a menu item, a timer or a result and checks the views, the service's state or the lines the
 * core wrote to its log. Broadcasts and handler timers run only when the main looper is advanced
 * with idle or idleFor.
 */
package com.quamenix.anandaui

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Traffic::class])
class AppTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh Os, whose init resets the
     * broadcast manager's singleton.
     */
    private val os = Os()

    /**
     * Invokes a toolbar menu item as if tapped; the result is true when the activity handled it.
     */
    private fun menu(logOut: LogOutActivity, id: Int) =
        logOut.findViewById<Toolbar>(R.id.app_bar).menu.performIdentifierAction(id, 0)

    @Test
    fun startAsksVpnConsentThenStartsTheService() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Before consent, the connecting animation runs and the progress bar stays hidden.
        assertTrue((main.findViewById<ImageView>(R.id.animation).drawable as AnimationDrawable).isRunning)
        assertEquals(View.GONE, main.findViewById<View>(R.id.progressBar).visibility)
        // No service is started until the consent activity answers.
        assertNull(shadowOf(os.app).nextStartedService)
        val consent = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals(AnandaVpnService::class.java.name, shadowOf(os.app).nextStartedService.component!!.className)

        val declined = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A cancelled consent finishes the app without starting the service.
        shadowOf(declined).receiveResult(shadowOf(declined).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(os.app).nextStartedService)
        assertTrue(declined.isFinishing)

        // A null prepare result means consent is already held, so no consent activity is shown and
        // the service starts at once.
        ShadowVpnService.setPrepareResult(null)
        val granted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(granted).nextStartedActivityForResult)
        assertEquals(AnandaVpnService::class.java.name, shadowOf(os.app).nextStartedService.component!!.className)
    }

    @Test
    fun serviceAnswersItsStateAndOnceLoggedInAStartOpensLogOutActivity() {
        val (main, _) = os.loggedIn() // the first start answered "not logged in", which led to the login
        // A plain start without LOGIN_TOKEN, with startId 2, answers SERVICE_LOGGEDIN with the
        // login data, which makes MainActivity open LogOutActivity carrying the address.
        os.vpn!!.withIntent(Intent(os.app, AnandaVpnService::class.java)).startCommand(0, 2)
        os.idle()
        val started = shadowOf(os.app).nextStartedActivity
        assertEquals(LogOutActivity::class.java.name, started.component!!.className)
        assertEquals("10.8.0.1", started.getStringExtra(MainActivity.ANANDA_IP_ADDRESS_DATA))
    }

    @Test
    fun loggedInShowsAddressAndAboutShowsVersions() {
        val (_, logOut) = os.loggedIn()
        assertEquals("10.8.0.1", logOut.get().findViewById<TextView>(R.id.ip_edit_text).text)
        assertEquals(listOf("login alice 10.8.0.1"), os.coreLog())

        assertTrue(menu(logOut.get(), R.id.about))
        val popup = shadowOf(os.app).latestPopupWindow.contentView
        // The popup shows the versions that putLoginData sent as CORE_VERSION_DATA and
        // APP_VERSION_DATA.
        assertEquals("0.1-stand-in", popup.findViewById<TextView>(R.id.core_edit_text).text)
        assertEquals("1.0", popup.findViewById<TextView>(R.id.app_edit_text).text)
    }

    @Test
    fun statisticsAreAskedEveryFiveSecondsAndShownFloored() {
        val (_, logOut) = os.loggedIn()
        val down = logOut.get().findViewById<TextView>(R.id.edit_text_download)
        val up = logOut.get().findViewById<TextView>(R.id.edit_text_upload)
        // The values show flooring. 2,567,890,000 bytes gives 2.56 GB, where rounding would give
        // 2.57. 999,999,999 bytes gives 999.99 MB, where rounding would give 1000.00.
        Traffic.received = 2_567_890_000
        Traffic.sent = 999_999_999
        // At 4 seconds no request has gone out yet, so the field still shows 0.00 MB. The first
        // request comes at 5 seconds.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals("0.00 MB", down.text)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("2.56 GB", down.text)
        assertEquals("999.99 MB", up.text)
        // 1,000,000,001 bytes floors to a whole gigabyte and is shown without decimals.
        Traffic.sent = 1_000_000_001
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("1 GB", up.text)
    }

    @Test
    fun logoutSignsOutInTheBrowserAndLogsInAgain() {
        val (main, logOut) = os.loggedIn()
        assertTrue(menu(logOut.get(), R.id.logout))
        // LogOutActivity finished; its result now goes to MainActivity, as the system would
        // deliver it.
        os.returnResult(main, logOut)
        assertTrue(main.findViewById<ImageView>(R.id.animation).drawable === main.disconnectingAnimation)
        assertTrue(main.disconnectingAnimation!!.isRunning)
        assertEquals(AnandaVpnService.State.SERVICE_STARTED, os.vpn!!.get().state)
        assertEquals("logout", os.coreLog().last())

        // The browser gets the tenant's logout page, with the client id and a returnTo that leads
        // back to the app's callback.
        val logoutPage = os.browsed()
        assertEquals("/v2/logout", logoutPage.path)
        assertEquals("anandaui", logoutPage.getQueryParameter("client_id"))
        assertEquals("ananda://localhost/android/com.quamenix.anandaui/callback", logoutPage.getQueryParameter("returnTo"))
        // An empty redirect back from the logout page starts a fresh authorize request, and the
        // app stays open.
        os.redirect("")
        assertEquals("/authorize", os.browsed().path)
        assertFalse(main.isFinishing)
    }

    @Test
    fun quitLogsOutAndFinishes() {
        val (main, logOut) = os.loggedIn()
        // Quit logs the core out and finishes MainActivity without opening anything else.
        assertTrue(menu(logOut.get(), R.id.quit))
        os.returnResult(main, logOut)
        assertEquals("logout", os.coreLog().last())
        assertTrue(main.isFinishing)
        assertNull(shadowOf(main.application).nextStartedActivity)
    }

    @Test
    fun backOnLogOutActivityFinishesTheApp() {
        val (main, logOut) = os.loggedIn()
        // Back finishes the app but leaves the service logged in.
        logOut.get().onBackPressed()
        os.returnResult(main, logOut)
        assertTrue(main.isFinishing)
        assertEquals(AnandaVpnService.State.SERVICE_LOGGEDIN, os.vpn!!.get().state)
    }

    @Test
    fun sendLogsAttachesEachAnandaLogReadableThroughTheProvider() {
        val (_, logOut) = os.loggedIn()
        // A file in the logs folder with another name is not attached; only ananda.log is shared,
        // through the file provider's content URI.
        File(os.app.filesDir, "logs/other.txt").writeText("no")
        assertTrue(menu(logOut.get(), R.id.send_logs))
        val mail = shadowOf(os.app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.action)
        val uris = mail.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(listOf(Uri.parse("content://com.quamenix.fileprovider/logs/ananda.log")), uris)
        val text = os.app.contentResolver.openInputStream(uris[0])!!.use { it.reader().readText() }
        assertEquals("login alice 10.8.0.1\n", text)

        // With no logs folder, no mail intent is sent at all.
        File(os.app.filesDir, "logs").deleteRecursively()
        assertTrue(menu(logOut.get(), R.id.send_logs))
        assertNull(shadowOf(os.app).nextStartedActivity)
    }

    @Test
    fun expiredLoginInForegroundReturnsToLogin() {
        val (main, logOut) = os.loggedIn(seconds = 1)
        // Lets the wall clock pass the token's exp, which Os.signIn and the credentials check
        // measure on real time. idleFor then moves the looper's clock so the expiry callback
        // fires.
        Thread.sleep(1000)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Login required", ShadowToast.getTextOfLatestToast())
        // LogOutActivity passes LOGIN_EXIT_CODE to MainActivity in the result intent's flags.
        assertEquals(LogOutActivity.LOGIN_EXIT_CODE, shadowOf(logOut.get()).resultIntent.flags)
        os.returnResult(main, logOut)
        assertEquals("logout", os.coreLog().last())
        assertEquals("/authorize", os.browsed().path)
    }

    @Test
    fun expiredLoginAfterLogOutActivityPausedStartsMainActivityStraightToLogin() {
        val (_, logOut) = os.loggedIn(seconds = 1)
        // Once LogOutActivity is paused, the service starts MainActivity instead of broadcasting
        // to it.
        logOut.pause()
        Thread.sleep(1000)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val started = shadowOf(os.app).nextStartedActivity
        assertTrue(started.hasExtra(MainActivity.LOGIN_REQUIRED_DATA))
        assertEquals(AnandaVpnService.State.SERVICE_STARTED, os.vpn!!.get().state)

        Robolectric.buildActivity(MainActivity::class.java, started).setup()
        assertEquals("/authorize", os.browsed().path)
        assertNull(shadowOf(os.app).nextStartedService) // straight to login, not to the service
    }

    @Test
    fun pushTokenAndMessagesReachTheCore() {
        // The push service is built before the app, so its token reaches the core before any
        // login.
        val push = Robolectric.buildService(AnandaPushService::class.java).create().get()
        os.installBrowser()
        val main = os.launch()
        push.onNewToken("t1")
        os.idle()
        assertEquals(listOf("push token t1"), os.coreLog())

        os.signIn()
        // A second login reuses the saved credentials without the browser. The core gets the push
        // token again first and then gives the new address 10.8.0.2.
        main.auth0Handler!!.login(false) // a second login, with the saved credentials
        os.run()
        assertEquals(listOf("push token t1", "login alice 10.8.0.1", "push token t1", "login alice 10.8.0.2"), os.coreLog())

        val extras = Bundle()
        extras.putString("msg", "hello")
        extras.putString("e814Topic", "news")
        extras.putString("google.sent_time", "1")
        extras.putInt("count", 1)
        // message.data keeps only the two string entries: the google.sent_time key and the int
        // count are left out. The core receives the topic and then the text.
        val message = RemoteMessage(extras)
        push.onMessageReceived(message)
        os.idle()
        assertEquals("push message news hello", os.coreLog().last())
        assertEquals(mapOf("msg" to "hello", "e814Topic" to "news"), message.data)
    }
}
