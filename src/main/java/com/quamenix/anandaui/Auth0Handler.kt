/*
 * Signs a user in to Auth0 from MainActivity and hands the result to AnandaVpnService. login
 * either reuses credentials kept in shared preferences or builds the authorize URL step by step
 * and opens it in a browser or web view. The handler is the callback for both paths, so each
 * outcome ends in one of its onSuccess or onFailure overrides. On success it saves credentials
 * that carry a refresh token, fetches the user profile and starts the VPN service with the tokens,
 * the user name and the remaining lifetime of the ID token. logout opens the logout URL and
 * broadcasts a logged-out intent whether or not that succeeds.
 */
package com.quamenix.anandaui

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.auth0.android.Auth0
import com.auth0.android.Auth0Exception
import com.auth0.android.authentication.AuthenticationAPIClient
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.authentication.storage.CredentialsManager
import com.auth0.android.authentication.storage.CredentialsManagerException
import com.auth0.android.authentication.storage.SharedPreferencesStorage
import com.auth0.android.callback.BaseCallback
import com.auth0.android.jwt.Claim
import com.auth0.android.jwt.JWT
import com.auth0.android.provider.AuthCallback
import com.auth0.android.provider.AuthenticationActivity
import com.auth0.android.provider.CallbackHelper
import com.auth0.android.provider.LogoutManager
import com.auth0.android.provider.OAuthManager
import com.auth0.android.provider.PKCE
import com.auth0.android.provider.VoidCallback
import com.auth0.android.provider.WebAuthProvider
import com.auth0.android.request.Request
import com.auth0.android.result.Credentials
import com.auth0.android.result.UserProfile

import com.squareup.okhttp.HttpUrl

import java.util.Locale

class Auth0Handler(private val activity: MainActivity) : AuthCallback, BaseCallback<Credentials, CredentialsManagerException> {
    /**
     * Assigned in the init block; apiClient and manager are built from it, so init must set it
     * first.
     */
    private var auth0: Auth0
    private var apiClient: AuthenticationAPIClient
    private var manager: CredentialsManager

    private fun startService(credentials: Credentials, userName: String) {
        val serviceIntent = Intent(activity, AnandaVpnService::class.java)

        // getExpiredIn throws when the ID token cannot be parsed as a JWT, and the catch then
        // stores -1; a null ID token gives a null extra.
        var expiration: Long? = null
        try {
            expiration = getExpiredIn(credentials.idToken)
        }
        catch(e: Exception) {
            expiration = -1
        }

        serviceIntent.putExtra(AnandaVpnService.EXPIRATION_DATE, expiration)
        serviceIntent.putExtra(AnandaVpnService.LOGIN_TOKEN, credentials.idToken)
        serviceIntent.putExtra(AnandaVpnService.REFRESH_TOKEN, credentials.refreshToken)
        serviceIntent.putExtra(AnandaVpnService.USER_NAME, userName)

        activity.startService(serviceIntent)
    }
    /**
     * usePrompt = true skips the stored credentials and always opens the web login; the failure
     * handlers pass true so they do not loop back into the same stored credentials.
     */
    fun login(usePrompt: Boolean) {

        auth0.oidcConformant = true
        if (manager.hasValidCredentials() && !usePrompt) {
            // Reports to onSuccess(Credentials) or onFailure(CredentialsManagerException) of this
            // handler.
            manager.getCredentials(this)
        } else {
            val webLogin = WebAuthProvider.login(auth0)
            val scheme = "ananda"
            if (scheme != scheme.toLowerCase(Locale.ROOT)) {
                Log.w(WebAuthProvider.TAG, "Please provide the scheme in lowercase and make sure it's the same configured in the intent filter. Android expects the scheme to be lowercase.")
            }
            webLogin.scheme = scheme
            var audience = activity.getString(R.string.auth0_url)
            webLogin.values.put("audience", audience)
            // offline_access requests a refresh token, which onSuccess requires before it saves
            // the credentials.
            webLogin.values.put("scope", "openid offline_access email")

            val issuer: String? = null
            // Cleared before the browser check, so no earlier manager stays registered if this
            // method returns early.
            WebAuthProvider.managerInstance = null
            if (webLogin.useBrowser && !WebAuthProvider.isBrowserAvailable(activity.packageManager)) {
                onFailure(AuthenticationException("a0.browser_not_available",
                        "No Browser application installed to perform web authentication."))
                return
            }

            // This handler is the provider's AuthCallback, so the web login result arrives at
            // onSuccess(Credentials) or one of the onFailure overloads.
            val provider = OAuthManager(webLogin.account, this, webLogin.values)
            provider.useFullScreen = webLogin.useFullscreen
            provider.useBrowser = webLogin.useBrowser
            provider.customTabsOptions = null
            provider.pkce = null
            provider.idTokenVerificationLeeway = null
            // issuer is always null here, so the ID token issuer is checked against the tenant's
            // domain URL.
            provider.idTokenVerificationIssuer = if (TextUtils.isEmpty(issuer)) provider.apiClient.auth0.domainUrl.toString() else issuer
            // Registered so the result returned to the app is handed to this provider.
            WebAuthProvider.managerInstance = provider

            if (webLogin.redirectUri == null) {
                // The default redirect is built from the "ananda" scheme, the package name and the
                // domain; the app's intent filter must accept it for the login result to come
                // back.
                webLogin.redirectUri = CallbackHelper.getCallbackUri(webLogin.scheme, activity.applicationContext.packageName, webLogin.account.domainUrl.toString())
            }
            val redirectUri = webLogin.redirectUri

            // PKCE code challenge, when the device supports it
            // When PKCE cannot be set up, the request is still sent without a code challenge.
            if (provider.shouldUsePKCE()) {
                try {
                    // Created only when not already set; the same PKCE object holds the verifier
                    // that matches the code challenge sent below.
                    if (provider.pkce == null) {
                        provider.pkce = PKCE(provider.apiClient, redirectUri)
                    }
                    provider.parameters.put("code_challenge", provider.pkce.codeChallenge)
                    provider.parameters.put("code_challenge_method", "S256")
                    Log.v("OAuthManager", "Using PKCE authentication flow")
                } catch (e: IllegalStateException) {
                    Log.e("OAuthManager", "Some algorithms aren't available on this device and PKCE can't be used. Defaulting to token response_type.", e)
                }
            }

            val clientInfo = provider.account.telemetry
            if (clientInfo != null) {
                provider.parameters.put("auth0Client", clientInfo.value)
            }
            provider.parameters.put("client_id", provider.account.clientId)
            provider.parameters.put("redirect_uri", redirectUri)

            // A state value is produced for each request; getRandomString receives any state
            // already present in the parameters.
            provider.parameters.put("state", OAuthManager.getRandomString(provider.parameters.get("state")))
            // A nonce is added only when a response_type is present and asks for an id_token or a
            // code; with no response_type key, no nonce is sent.
            if (provider.parameters.containsKey("response_type")
                    && (provider.parameters.get("response_type")!!.contains("id_token")
                    || provider.parameters.get("response_type")!!.contains("code"))) {
                provider.parameters.put("nonce", OAuthManager.getRandomString(provider.parameters.get("nonce")))
            }

            val builder: HttpUrl.Builder = provider.account.domainUrl.newBuilder()
            builder.addPathSegment("authorize")

            val authorizeUri = Uri.parse(builder.build().toString()).buildUpon()
            // Every accumulated parameter, including audience, scope, the PKCE values, client_id
            // and redirect_uri, becomes a query parameter of the authorize URL.
            for ((key, value) in provider.parameters) {
                authorizeUri.appendQueryParameter(key, value)
            }
            val builtUri = authorizeUri.build()
            provider.logDebug("Using the following Authorize URI: " + builtUri.toString())
            // The request code that the result of the web view sign-in comes back with.
            provider.requestCode = 110
            // The browser path does not use the request code; the web view path passes 110 and the
            // "connection" parameter, which is null when none was set.
            if (provider.useBrowser) {
                AuthenticationActivity.authenticateUsingBrowser(activity, builtUri, provider.customTabsOptions)
            } else {
                AuthenticationActivity.authenticateUsingWebView(activity, builtUri, provider.requestCode, provider.parameters.get("connection"), provider.useFullScreen)
            }
        }
    }

    fun logout() {
        val logout =  WebAuthProvider.logout(auth0)
        val scheme = "ananda"
        if (scheme != scheme.toLowerCase(Locale.ROOT)) {
            Log.w(WebAuthProvider.TAG, "Please provide the scheme in lowercase and make sure it's the same configured in the intent filter. Android expects the scheme to be lowercase.")
        }
        logout.scheme = scheme

        // Both outcomes broadcast the logged-out intent, but only success clears the stored
        // credentials, so after a failed logout, login(false) can still sign in silently from
        // them.
        val cb = object: VoidCallback {
            override fun onSuccess(payload: Void?) {
                manager.clearCredentials()
                sendLoggedoutIntent()
            }

            override fun onFailure(error: Auth0Exception) {
              sendLoggedoutIntent()
            }
        }

        WebAuthProvider.managerInstance = null
        // Without a browser, the callback fails at once, which still sends the logged-out intent.
        if (!WebAuthProvider.isBrowserAvailable(activity.packageManager)) {
            val exception = ActivityNotFoundException("No Browser application installed.")
            cb.onFailure(Auth0Exception("Cannot perform web log out", exception))
            return
        }

        if (logout.returnToUrl == null) {
            // The default return URL uses the same scheme and package as the login redirect, so
            // the browser returns to the app after logging out.
            logout.returnToUrl = CallbackHelper.getCallbackUri(logout.scheme, activity.applicationContext.packageName, logout.account.domainUrl.toString())
        }

        val logoutManager = LogoutManager(logout.account, cb, logout.returnToUrl)
        logoutManager.customTabsOptions = null
        // Registered so that the browser's return to the app is delivered to cb.
        WebAuthProvider.managerInstance = logoutManager

        val clientInfo = logoutManager.account.telemetry
        if (clientInfo != null) {
            logoutManager.parameters.put("auth0Client", clientInfo.value)
        }
        logoutManager.parameters.put("client_id", logoutManager.account.clientId)

        val builder = logoutManager.account.domainUrl.newBuilder()
        builder.addPathSegment("v2")
        builder.addPathSegment("logout")

        val logoutUri = Uri.parse(builder.build().toString()).buildUpon()
        for ((key, value) in logoutManager.parameters) {
            logoutUri.appendQueryParameter(key, value)
        }
        val builtUri = logoutUri.build()
            if (logoutManager.account == null) {
                throw NullPointerException()
            } else {
                AuthenticationActivity.authenticateUsingBrowser(activity, builtUri, logoutManager.customTabsOptions)
                return
            }
    }

    override fun onFailure(error: CredentialsManagerException) {
        // The saved credentials could not be had or renewed, log in again
        login(true)
    }

    /**
     * Reached from both the credentials manager and the web login. Credentials are saved only when
     * they include a refresh token. When there is no access token, no profile is fetched and the
     * service is not started.
     */
    override fun onSuccess(credentials: Credentials) {
        if (credentials.refreshToken != null) {
            manager.saveCredentials(credentials)
        }

        val accessToken = credentials.accessToken
        if (accessToken != null) {
            val request: Request<UserProfile, AuthenticationException> = apiClient.userInfo(accessToken)
            val callback = object : BaseCallback<UserProfile, AuthenticationException> {

                override fun onSuccess(userProfile: UserProfile) {
                    val userName = userProfile.name
                    // A profile without a name leaves the service unstarted and reports nothing.
                    if (userName != null) {
                        startService(credentials, userName)
                    }
                }

                override fun onFailure(error: AuthenticationException) {
                    // Could not fetch the user profile, log in again
                    login(true)
                }
            }

            request.start(callback)
        }
    }

    /**
     * Reached when the web login fails, including when no browser is installed; the activity is
     * closed instead of retrying.
     */
    override fun onFailure(exception: AuthenticationException) {
        //Todo: Show the error
        activity.finish()
    }

    fun onFailure(dialog: Dialog) {
        //Todo: Show the error
    }
    /**
     * Sent through LocalBroadcastManager, so only receivers in this app that are registered for
     * LOGGEDOUT_AUTH0_INTENT get it.
     */
    fun sendLoggedoutIntent() {
        val intent=Intent(MainActivity.LOGGEDOUT_AUTH0_INTENT)
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
    }

    /**
     * Runs after the property declarations. SharedPreferencesStorage keeps credentials across app
     * restarts, and login checks them through hasValidCredentials.
     */
    init {
        auth0 = Auth0(activity.getString(R.string.com_auth0_client_id),
                activity.getString(R.string.com_auth0_domain), "cdn.us.auth0.com")
        apiClient = AuthenticationAPIClient(auth0)
        manager = CredentialsManager(activity,
                apiClient,
                SharedPreferencesStorage(activity))
    }


    companion object {
        /**
         * Returns the milliseconds left until the token's "exp" claim, which is given in seconds.
         * For example, if exp is 3600 seconds after now, the result is exp*1000 minus the current
         * time, about 3,600,000. An expired token gives a negative result, and a null token or a
         * missing claim gives null. JWT throws on a malformed token, and startService catches
         * that.
         */
        fun getExpiredIn(idToken: String?): Long? {
            var expiresIn: Long? = null

            if (idToken != null) {
                val jwt = JWT(idToken)
                val claims: Map<String, Claim> = jwt.payload.claims

                val exp: Claim? = claims["exp"]
                if (exp != null) {
                    expiresIn = exp.asLong()
                }

                if (expiresIn != null) {
                    expiresIn = expiresIn * 1000 - System.currentTimeMillis()
                }
            }

            return expiresIn
        }
    }
}
