package com.quamenix.anandaui

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, with Robolectric as the OS and a browser installed: README's start command runs
 * it, and the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val os = Os()
        os.installBrowser()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // No prepare result was set, so MainActivity's first start is the VPN consent.
        val consent = shadowOf(os.app).nextStartedActivity
        println("MainActivity asks for VPN consent: $consent")
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null)
        os.run()
        println("AnandaVpnService started: ${os.vpn!!.get().state}")
        // The app finishes when no browser is found or sign-in fails.
        if (main.isFinishing) {
            println("The app finished.")
        } else {
            println("The app opened in the browser: ${os.browsed()}")
        }
    }
}
