/*
 * Tests the sign-in path. They check the authorize page that MainActivity opens, how redirects
 * with tokens, a wrong state or an error are handled, and the token extras that reach the service.
 * They also cover Auth0Handler.getExpiredIn on tokens built with Os.jwt. Each test drives the app
 * through Os, which installs the browser, launches MainActivity and feeds back redirects.
 */
package com.quamenix.anandaui

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val os = Os()

    @Test
    fun loginOpensTheAuthorizePage() {
        os.installBrowser()
        os.launch()
        val page = os.browsed()
        // The base address comes from the domain localhost, with its query removed for the
        // comparison.
        assertEquals("https://localhost/authorize", page.buildUpon().clearQuery().build().toString())
        assertEquals("https://localhost/api", page.getQueryParameter("audience"))
        assertEquals("openid offline_access email", page.getQueryParameter("scope"))
        assertEquals("S256", page.getQueryParameter("code_challenge_method"))
        // With S256, the challenge is a SHA-256 digest in unpadded base64url: 32 bytes give 43
        // characters.
        assertEquals(43, page.getQueryParameter("code_challenge")!!.length)
        assertEquals("anandaui", page.getQueryParameter("client_id"))
        assertEquals("ananda://localhost/android/com.quamenix.anandaui/callback", page.getQueryParameter("redirect_uri"))
        assertEquals(43, page.getQueryParameter("state")!!.length)
    }

    @Test
    fun redirectWithTokensStartsTheServiceAndTheNextLoginReusesThem() {
        os.installBrowser()
        val main = os.launch()
        os.signIn("bob", 3600)
        // The service controller keeps the intent of the last start, which here is the login.
        val login = os.vpn!!.intent
        assertEquals("bob", login.getStringExtra(AnandaVpnService.USER_NAME))
        assertEquals("r1", login.getStringExtra(AnandaVpnService.REFRESH_TOKEN))
        // getExpiredIn on LOGIN_TOKEN gives an hour, so LOGIN_TOKEN holds the id token with the
        // exp claim. The access token carries only the name.
        assertTrue(Auth0Handler.getExpiredIn(login.getStringExtra(AnandaVpnService.LOGIN_TOKEN))!! > 3590_000)
        val expiration = login.getSerializableExtra(AnandaVpnService.EXPIRATION_DATE) as Long
        // An exp 3600 seconds ahead leaves at most 3,600,000 ms, less the time the test takes.
        assertTrue(expiration in 3590_000..3600_000)
        assertEquals(LogOutActivity::class.java.name, shadowOf(os.app).nextStartedActivity.component!!.className)

        // The second login uses the stored credentials without the browser, and the core hands out
        // 10.8.0.2.
        main.auth0Handler!!.login(false)
        os.run()
        assertEquals(LogOutActivity::class.java.name, shadowOf(os.app).nextStartedActivity.component!!.className)
        assertEquals("login bob 10.8.0.2", os.coreLog().last())
    }

    @Test
    fun noBrowserOrAFailedAnswerFinishesTheApp() {
        // With no browser to open the authorize page, the app finishes.
        assertTrue(os.launch().isFinishing)

        os.installBrowser()
        val wrongState = os.launch()
        os.browsed()
        // A redirect whose state differs from the one sent is rejected, and the app finishes.
        os.redirect("access_token=a&id_token=b&state=other")
        assertTrue(wrongState.isFinishing)

        val error = os.launch()
        os.browsed()
        os.redirect("error=access_denied&error_description=no")
        assertTrue(error.isFinishing)
        // Neither failed answer started the service.
        assertNull(shadowOf(os.app).nextStartedService)
    }

    @Test
    fun unreadableProfileLogsInAgainWithTheBrowser() {
        os.installBrowser()
        val main = os.launch()
        val state = os.browsed().getQueryParameter("state")
        // An access token that yields no profile sends the app back to the authorize page. The app
        // stays open and the service stays in SERVICE_STARTED.
        os.redirect("access_token=opaque&id_token=${Os.jwt("{}")}&refresh_token=r1&state=$state")
        assertEquals("/authorize", os.browsed().path)
        assertFalse(main.isFinishing)
        assertEquals(AnandaVpnService.State.SERVICE_STARTED, os.vpn!!.get().state)
    }

    @Test
    fun expiredInIsTheTimeLeftOnTheExpClaim() {
        val exp = System.currentTimeMillis() / 1000 + 100
        val left = Auth0Handler.getExpiredIn(Os.jwt("{\"exp\":$exp}"))!!
        // exp is whole seconds, so the time left is between 99,000 and 100,000 ms.
        assertTrue(left in 99_000..100_000)
        // A token without exp, or no token at all, gives null. A string that is not a JWT throws.
        assertNull(Auth0Handler.getExpiredIn(Os.jwt("{\"name\":\"x\"}")))
        assertNull(Auth0Handler.getExpiredIn(null))
        try {
            Auth0Handler.getExpiredIn("not-a-token")
            fail()
        } catch (e: RuntimeException) {
        }

        os.installBrowser()
        os.launch()
        val state = os.browsed().getQueryParameter("state")
        // An unreadable id token does not stop the login; EXPIRATION_DATE carries -1 instead.
        os.redirect("access_token=${Os.jwt("{\"name\":\"a\"}")}&id_token=bad&state=$state")
        assertEquals(-1L, os.vpn!!.intent.getSerializableExtra(AnandaVpnService.EXPIRATION_DATE))
        assertEquals("logout", os.coreLog().last()) // the login is required again at once
    }
}
