package com.quamenix.anandaui

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.auth0.android.provider.AuthenticationActivity

import e.b.a.f.c_2
import e.b.a.f.f.g_2
import e.b.a.f.f.h_2
import e.b.a.g.b
import e.b.a.h.e_2
import e.b.a.i.d_2
import e.b.a.i.f_2
import e.b.a.i.l
import e.b.a.i.m
import e.b.a.i.n
import e.b.a.i.t
import e.b.a.i.u
import e.b.a.k.a_2
import e.e.a.p

import java.util.Locale

/**
 * Drives login and logout through the browser, stores credentials, and starts the VPN service once
 * a user name is known.
 */
class Auth0Handler(private val activity: MainActivity) : d_2, b<a_2, e.b.a.f.f.a_2> {
    private var auth0: e.b.a.a_2
    private var apiClient: e.b.a.f.b
    private var manager: g_2

    private fun startService(credentials: a_2, userName: String) {
        val serviceIntent = Intent(activity, AnandaVpnService::class.java)

        // Stays -1 if decoding the token throws, and null if the token or its exp claim is absent.
        var expiration: Long? = null
        try {
            expiration = getExpiredIn(credentials.c)
        }
        catch(e: Exception) {
            expiration = -1
        }

        serviceIntent.putExtra(AnandaVpnService.EXPIRATION_DATE, expiration)
        serviceIntent.putExtra(AnandaVpnService.LOGIN_TOKEN, credentials.c)
        serviceIntent.putExtra(AnandaVpnService.REFRESH_TOKEN, credentials.d)
        serviceIntent.putExtra(AnandaVpnService.USER_NAME, userName)

        activity.startService(serviceIntent)
    }
    fun login(usePrompt: Boolean) {

        auth0.d = true
        // Saved credentials are reused unless a prompt is forced; onSuccess or onFailure receives
        // the outcome either way.
        if (manager.b() && !usePrompt) {
            manager.a(this)
        } else {
            val webLogin = u.a(auth0)
            val scheme = "ananda"
            // The scheme is a lowercase literal, so this warning never fires as written.
            if (scheme != scheme.toLowerCase(Locale.ROOT)) {
                Log.w(u.a, "Please provide the scheme in lowercase and make sure it's the same configured in the intent filter. Android expects the scheme to be lowercase.")
            }
            webLogin.e = scheme
            var audience = activity.getString(R.string.auth0_url)
            webLogin.b.put("audience", audience)
            webLogin.b.put("scope", "openid offline_access email")

            val context: Activity = activity
            val issuer: String? = null
            // Cleared before the browser check so an early failure leaves no earlier provider
            // behind.
            u.b = null
            if (webLogin.c_4 && !u.a(context.packageManager)) {
                onFailure(c_2("a0.browser_not_available",
                        "No Browser application installed to perform web authentication."))
                return
            }

            val provider = m(webLogin.a, this, webLogin.b)
            provider.e_4 = webLogin.d
            provider.f = webLogin.c_4
            provider.i = null
            provider.h = null
            provider.j = null
            provider.k = if (TextUtils.isEmpty(issuer)) provider.d.a.b.h else issuer
            // Held so the browser result can later be delivered to this provider.
            u.b = provider

            if (webLogin.f == null) {
                webLogin.f = f_2.a(webLogin.e, context.applicationContext.packageName, webLogin.a.b.h)
            }
            val redirectUri = webLogin.f

            // PKCE code challenge, when the device supports it
            val pkceParameters = provider.c
            // When PKCE cannot be set up, the request is still sent without a code challenge.
            if (provider.a()) {
                try {
                    if (provider.h == null) {
                        provider.h = n(provider.d, redirectUri)
                    }
                    pkceParameters.put("code_challenge", provider.h.d)
                    pkceParameters.put("code_challenge_method", "S256")
                    Log.v("m", "Using PKCE authentication flow")
                } catch (e: IllegalStateException) {
                    Log.e("m", "Some algorithms aren't available on this device and PKCE can't be used. Defaulting to token response_type.", e)
                }
            }

            val requestParameters = provider.c
            val clientInfo = provider.a.c
            if (clientInfo != null) {
                requestParameters.put("auth0Client", clientInfo.b)
            }
            requestParameters.put("client_id", provider.a.a)
            requestParameters.put("redirect_uri", redirectUri)

            val authorizeParameters = provider.c
            // Always sets a state value, and a nonce only when the response type asks for an id
            // token or a code.
            authorizeParameters.put("state", m.b(authorizeParameters.get("state")))
            if (authorizeParameters.containsKey("response_type")
                    && (authorizeParameters.get("response_type")!!.contains("id_token")
                    || authorizeParameters.get("response_type")!!.contains("code"))) {
                authorizeParameters.put("nonce", m.b(authorizeParameters.get("nonce")))
            }

            val builder: p.b = provider.a.b.e()
            builder.a("authorize")

            val authorizeUri = Uri.parse(builder.a().h).buildUpon()
            // Every collected parameter becomes a query parameter, so all puts must happen before
            // this loop.
            for ((key, value) in provider.c) {
                authorizeUri.appendQueryParameter(key, value)
            }
            val builtUri = authorizeUri.build()
            provider.a("Using the following Authorize URI: " + builtUri.toString())
            // Request code 110 must match the one passed to AuthenticationActivity below when the
            // result comes back.
            provider.g = 110
            if (provider.f) {
                AuthenticationActivity.a(context, builtUri, provider.i)
            } else {
                AuthenticationActivity.a(context, builtUri, 110, provider.c.get("connection"), provider.e_4)
            }
        }
    }

    fun logout() {
        val logout =  u.b(auth0)
        val scheme = "ananda"
        if (scheme != scheme.toLowerCase(Locale.ROOT)) {
            Log.w(u.a, "Please provide the scheme in lowercase and make sure it's the same configured in the intent filter. Android expects the scheme to be lowercase.")
        }
        logout.b = scheme

        val context: Context = activity
        val cb = object: t {
            // Saved credentials are cleared only on success, yet the logged-out broadcast is sent
            // on both paths.
            override fun onSuccess(payload: Void?) {
                manager.a()
                sendLoggedoutIntent()
            }

            override fun onFailure(error: e.b.a.b) {
              sendLoggedoutIntent()
            }
        }

        u.b = null
        // Without a browser, logout fails at once through the same callback, which still
        // broadcasts logged out.
        if (!u.a(context.packageManager)) {
            val exception = ActivityNotFoundException("No Browser application installed.")
            cb.onFailure(e.b.a.b("Cannot perform web log out", exception))
            return
        }

        if (logout.c == null) {
            logout.c = f_2.a(logout.b, context.applicationContext.packageName, logout.a.b.h)
        }

        val wLP = l(logout.a, cb, logout.c)
        wLP.d = null
        u.b = wLP
        val requestParameters = wLP.c

        val clientInfo = wLP.a.c
        if (clientInfo != null) {
            requestParameters.put("auth0Client", clientInfo.b)
        }
        requestParameters.put("client_id", wLP.a.a)

        val builder = wLP.a.b.e()
        // Segments are appended in order, giving the path v2/logout.
        builder.a("v2")
        builder.a("logout")

        val logoutUri = Uri.parse(builder.a().h).buildUpon()
        for ((key, value) in wLP.c) {
            logoutUri.appendQueryParameter(key, value)
        }
        logoutUri.build().toString()
        val builtUri = logoutUri.build()
            if (wLP.a == null) {
                throw NullPointerException()
            } else {
                AuthenticationActivity.a(context, builtUri, wLP.d)
                return
            }
    }

    override fun onFailure(error: e.b.a.f.f.a_2) {
        // The saved credentials could not be had or renewed, log in again
        login(true)
    }

    override fun onSuccess(credentials: a_2) {
        // Credentials are stored only when a refresh token is present.
        if (credentials.d != null) {
            manager.a(credentials)
        }

        val accessToken = credentials.a
        if (accessToken != null) {
            val request: e.b.a.j.b<e.b.a.k.b, c_2> = apiClient.b(accessToken)
            val callback = object : b<e.b.a.k.b, c_2> {

                override fun onSuccess(userProfile: e.b.a.k.b) {
                    val userName = userProfile.b
                    // The service starts only once the profile has a user name; a null name stops
                    // silently.
                    if (userName != null) {
                        startService(credentials, userName)
                    }
                }

                override fun onFailure(error: c_2) {
                    // Could not fetch the user profile, log in again
                    login(true)
                }
            }

            (request as e.b.a.j.c.c_2).a(callback)
        }
    }

    override fun onFailure(exception: c_2) {
        //Todo: Show the error
        activity.finish()
    }

    fun onFailure(dialog: Dialog) {
        //Todo: Show the error
    }
    fun sendLoggedoutIntent() {
        val intent=Intent(MainActivity.LOGGEDOUT_AUTH0_INTENT)
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
    }

    init {
        auth0 = e.b.a.a_2(activity.getString(R.string.com_auth0_client_id),
                activity.getString(R.string.com_auth0_domain), "cdn.us.auth0.com")
        apiClient = e.b.a.f.b(auth0)
        manager = g_2(activity,
                apiClient,
                h_2(activity))
    }


    companion object {
        /**
         * Returns the time left until the token's exp claim, in milliseconds, negative once
         * expired. For exp 1000 seconds and a clock of 400000 ms, the result is 1000 * 1000 -
         * 400000 = 600000.
         */
        fun getExpiredIn(idToken: String?): Long? {
            var expiresIn: Long? = null

            if (idToken != null) {
                val jwt = e_2(idToken)
                val claims: Map<String, e.b.a.h.b> = jwt.d.f

                val exp: e.b.a.h.b? = claims["exp"]
                if (exp != null) {
                    expiresIn = exp.b()
                }

                if (expiresIn != null) {
                    expiresIn = expiresIn * 1000 - System.currentTimeMillis()
                }
            }

            return expiresIn
        }
    }
}
