/*
 * Drives start-up and the session flow between the VPN service, login handling and the statistics
 * screen. onCreate shows a connecting animation, falling back to a progress bar, registers a local
 * receiver, then either starts login directly or runs VPN consent before starting the service. The
 * service's broadcasts decide the next step: a logged-in state opens LogOutActivity, otherwise
 * login starts. When LogOutActivity returns a logout or quit code, the activity plays a
 * disconnecting animation, records in quitApplication whether to exit and broadcasts
 * LOGOUT_INTENT. The later logout broadcasts then either finish the activity or restart login.
 */
package com.quamenix.anandaui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.AnimationDrawable
import android.net.VpnService
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class MainActivity : AppCompatActivity() {
    /**
     * Non-null only when the connecting animation couldn't be loaded, so it also acts as the flag
     * for which progress indicator is in use.
     */
    var progressBar: ProgressBar? = null
    var connectingAnimation: AnimationDrawable? = null
    var disconnectingAnimation: AnimationDrawable? = null
    var animationImage: ImageView? = null
    var auth0Handler: Auth0Handler? = null
    /**
     * Set from the LogOutActivity result and read when logout broadcasts arrive, to choose between
     * finishing and logging in again.
     */
    var quitApplication: Boolean = false
    /**
     * Registered in onCreate for four actions and unregistered in onDestroy.
     */
    private val broadCastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            val action = intent.action
            if (action == LOGOUT_AUTH0_INTENT) {
                handleLogOutAuth0Intent()
            } else if (action == SERVICE_STARTED_INTENT) {
                onServiceStarted(intent)
            } else if (action == LOGGEDOUT_AUTH0_INTENT) {
                handleLoggedOutAuth0Intent()
            } else if (action == LOGGEDIN_SERVICE_INTENT) {
                startLogoutActivity(intent)
            }
        }
    }

    /**
     * On LOGOUT_AUTH0_INTENT: when quitting, the activity just finishes; otherwise auth0Handler
     * performs its logout.
     */
    private fun handleLogOutAuth0Intent() {
        if(quitApplication) {
            finish()
        }
        else {
            this.auth0Handler?.logout()
        }
    }

    /**
     * On LOGGEDOUT_AUTH0_INTENT: when quitting, the activity finishes; otherwise login starts
     * again, returning the app to the sign-in step.
     */
    private fun handleLoggedOutAuth0Intent() {
        if(quitApplication) {
            finish()
        }
        else {
            this.auth0Handler?.login(false)
        }
    }

    /**
     * The state extra is compared with the string form of SERVICE_LOGGEDIN, and any other or
     * missing value starts login. The same intent supplies the extras that startLogoutActivity
     * copies.
     */
    private fun onServiceStarted(intent: Intent) {
        val serviceState = intent.getStringExtra(SERVICE_STATE)
        if (serviceState == AnandaVpnService.State.SERVICE_LOGGEDIN.toString()) {
            startLogoutActivity(intent)
        } else {
            // start the authentication.
            this.auth0Handler?.login(false)
        }
    }

    /**
     * VpnService.prepare returns null when consent is already granted, so the service starts at
     * once; otherwise the consent activity is launched and onActivityResult continues the flow.
     */
    private fun prepareService() {
        val intent = VpnService.prepare(this)
        if (intent != null) {
            startActivityForResult(intent, vpnActivityRequestCode)
        } else {
            startService()
        }
    }

    private fun sendLogoutIntent() {
        val intent = Intent(AnandaVpnService.LOGOUT_INTENT)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * Copies the address and version extras; missing ones are forwarded as null.
     */
    private fun startLogoutActivity(loggedInIntent: Intent) {
        val intent = Intent(applicationContext, LogOutActivity::class.java)
        intent.putExtra(ANANDA_IP_ADDRESS_DATA, loggedInIntent.getStringExtra(ANANDA_IP_ADDRESS_DATA))
        intent.putExtra(CORE_VERSION_DATA, loggedInIntent.getStringExtra(CORE_VERSION_DATA))
        intent.putExtra(
            APP_VERSION_DATA,
            loggedInIntent.getStringExtra(APP_VERSION_DATA)
        )
        startActivityForResult(intent, logoutActivityRequestCode)
    }

    private fun startService() {
        startService(Intent(this, AnandaVpnService::class.java))
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // the VPN preparation activity has returned: start the service if consent was given, else quit.
        if (requestCode == vpnActivityRequestCode) {
            if (resultCode == Activity.RESULT_OK) startService() else finish()
        } else if (requestCode == logoutActivityRequestCode) {
            // RESULT_CANCELED, as when LogOutActivity is left without setting a result, closes
            // this activity too.
            if(resultCode == Activity.RESULT_CANCELED) {
                finish()
            }
            else {
                // A null result intent is ignored and leaves the screen as it is.
                data?.let {
                    if (data.flags == LogOutActivity.LOGIN_EXIT_CODE) {
                        this.auth0Handler?.login(false)
                    }
                    else {
                        // Switches to the disconnecting animation only when animations are in use
                        // rather than the progress bar.
                        if (progressBar == null) {
                            this.connectingAnimation?.stop()
                            this.animationImage?.setImageDrawable(
                                resources.getDrawable(
                                    R.drawable.disconnecting_animation
                                )
                            )
                            // The drawable is read back from the image view to get the
                            // AnimationDrawable instance it now holds.
                            this.disconnectingAnimation =
                                this.animationImage?.getDrawable() as AnimationDrawable?
                            this.disconnectingAnimation!!.start()
                        }
                        // Only QUIT_EXIT_CODE sets quitting; a logout code leaves it false, so the
                        // later logout broadcasts lead back to login.
                        quitApplication = data.flags == LogOutActivity.QUIT_EXIT_CODE
                        sendLogoutIntent()
                    }
                }
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Animation setup errors are caught broadly, and any failure switches to the progress bar.
        var usedProgress = false
        val animationImage = findViewById(R.id.animation) as ImageView
        try {
            // set the connecting image.
            animationImage.setImageDrawable(animationImage.resources.getDrawable(R.drawable.connecting_animation))
            connectingAnimation = animationImage.getDrawable() as AnimationDrawable
        }
        catch (e: Throwable) {
            usedProgress = true
        }
        this.animationImage = animationImage
        if(usedProgress) {
            progressBar = (findViewById(R.id.progressBar) as ProgressBar).apply {
                visibility = View.VISIBLE
            }
        }
        this.auth0Handler = Auth0Handler(this)
        // Registered before the service or login can start, so their first broadcasts are not
        // missed.
        val intentFilter = IntentFilter(LOGOUT_AUTH0_INTENT)
        intentFilter.addAction(SERVICE_STARTED_INTENT)
        intentFilter.addAction(LOGGEDOUT_AUTH0_INTENT)
        intentFilter.addAction(LOGGEDIN_SERVICE_INTENT)
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(broadCastReceiver, intentFilter)
        // When launched with the LOGIN_REQUIRED_DATA extra, VPN preparation is skipped and login
        // starts directly.
        if(intent.hasExtra(LOGIN_REQUIRED_DATA)) {
            this.auth0Handler!!.login(false)
        }
        else {
            prepareService()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(broadCastReceiver)
    }

    override fun onStart() {
        super.onStart()
        // Elvis operator: the animation starts only when progressBar is null.
        progressBar ?: this.connectingAnimation?.start()
    }

    companion object {
        /**
         * Request codes let onActivityResult tell the consent result apart from the LogOutActivity
         * result.
         */
        var vpnActivityRequestCode = 1
        var logoutActivityRequestCode = 2

        var LOGGEDIN_SERVICE_INTENT = "com.quamenix.anandaui.LOGGEDIN_SERVICE_INTENT"
        var ANANDA_IP_ADDRESS_DATA = "ANANDA_IP_ADDRESS_DATA"
        var CORE_VERSION_DATA = "CORE_VERSION_DATA"
        var APP_VERSION_DATA = "APP_VERSION_DATA"
        var LOGIN_REQUIRED_DATA = "LOGIN_REQUIRED_DATA"

        var LOGGEDOUT_AUTH0_INTENT: String =
            "com.quamenix.anandaui.LOGGEDOUT_AUTH0_COMMAND"
        var LOGOUT_AUTH0_INTENT: String =
            "com.quamenix.anandaui.LOGOUT_AUTH0_COMMAND"
        var SERVICE_STARTED_INTENT: String =
            "com.quamenix.anandaui.SERVICE_STARTED_INTENT"
        /**
         * Extra key holding the service state as the string form of an AnandaVpnService.State
         * value.
         */
        var SERVICE_STATE = "SERVICE_STATE"
    }
}
