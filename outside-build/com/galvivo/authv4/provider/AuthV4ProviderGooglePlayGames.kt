/*
 * Signs a player in through Google Play Games by getting a server auth code from the Play Games
 * module and exchanging it with AuthV4Network for an identity-provider user id and token. Both
 * login and getPlayerId take the same path: isAuthenticated on the module, then signInSuccessful
 * for the exchange. login passes on only the result, while getPlayerId also hands over the user id
 * and token. A single lazily created module instance is shared by every call, and when it is
 * absent the calls report a library-missing result. Logout only clears local provider fields, and
 * friend lists are reported as unsupported.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Network
import com.galvivo.base.LoggerImpl
import com.galvivo.module.interfaces.authv4.provider.ProviderGooglePlayGames
import java.util.Properties

internal object AuthV4ProviderGooglePlayGames: AuthV4ProviderAdapter(AuthV4.ProviderType.GOOGLE_PLAY_GAMES) {
    /**
     * Kotlin's lazy runs createGooglePlayGames once on first access and caches the value,
     * including null, so a missing module is not looked up again.
     */
    private val googlePlayGames: ProviderGooglePlayGames? by lazy { createGooglePlayGames() }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d("[AuthV4GooglePlayGames] login()")

        if (googlePlayGames == null) {
            LoggerImpl.w("[AuthV4GooglePlayGames] login - GooglePlayGames does not exist.")
            listener.onProviderLoginListener(
                ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "GooglePlayGames does not exist.")
            )
            return
        }

        // The key check passes only when the module exposes a non-blank server client id (see
        // isProvisionalKey).
        if (!isProvisionalKey()) {
            LoggerImpl.w("[AuthV4GooglePlayGames] login - Provisional key does not exist.")
            listener.onProviderLoginListener(
                ResultAPI(-1, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist")
            )
            return
        }

        googlePlayGames?.let {
            // A failed authentication, or a success with no auth code, is forwarded to the
            // listener as the module's own result.
            it.isAuthenticated { result, authCode ->
                if (result.isSuccess && authCode != null) {
                    // The user id and token from the exchange are dropped here; login reports only
                    // success or failure.
                    signInSuccessful(authCode) { signInResult, _, _ ->
                        listener.onProviderLoginListener(signInResult)
                    }
                } else {
                    listener.onProviderLoginListener(result)
                }
            }
            return
        }

        LoggerImpl.w("[AuthV4GooglePlayGames] login - Create the Google Api Client failed.")
        listener.onProviderLoginListener(
            ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, "Create the Google Api Client failed.")
        )
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.d("[AuthV4GooglePlayGames] logout()")

        // Fields are reset only when the provider is marked logged in, but the listener gets a
        // success result either way.
        if (isLogIn) {
            myProviderInfo.providerUserId = ""
            myProviderInfo.providerAppId = null
            userName = null
            userProfileImage = null
            setUserToken(null)
            isLogIn = false
        }
        listener.onProviderLogoutListener(ResultAPI())
    }

    /**
     * The removal flag has no effect here; this behaves exactly like the single-argument logout.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        val msg = "[AuthV4GooglePlayGames] getFriends() - Google is not supported provider."
        LoggerImpl.w(msg)

        // The unsupported result goes out through mainThreadHandler, not inline inside this call.
        mainThreadHandler.post {
            listener.onProviderFriendsListener(
                ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4ProviderNotSupportGetFriends, msg),
                null
            )
        }
    }

    /**
     * The callback receives the result, then the user id and token from the server exchange, or
     * two nulls on any failure.
     */
    fun getPlayerId(callback: (ResultAPI, String?, String?) -> Unit) {
        googlePlayGames?.let {
            it.isAuthenticated { result, authCode ->
                if (result.isSuccess && authCode != null) {
                    signInSuccessful(authCode, callback)
                } else {
                    callback.invoke(result, null, null)
                }
            }
            return
        }

        LoggerImpl.w("[AuthV4GooglePlayGames] getPlayerId - Create the Google Api Client failed.")
        callback.invoke(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "GooglePlayGames does not exist."), null, null)
    }

    /**
     * Returns false when the module is missing or its client id is null or blank.
     */
    override fun isProvisionalKey(): Boolean = googlePlayGames?.playGamesServerClientId?.isNotBlank() ?: false

    override fun getAuthSDKVersion(): String {
        try {
            val properties = Properties().apply {
                // Any failure here, such as a missing resource or a load error, is swallowed so
                // the class probe below can run.
                Configuration.getContext().classLoader.getResourceAsStream("play-services-games-v2.properties").use { load(it) }
            }
            return properties.getProperty("version")
        } catch (e: Throwable) {}

        // Without a version file, only report whether the Play Games classes are present.
        try {
            Class.forName("com.google.android.gms.games.PlayGames")
            return "imported"
        } catch (e: Throwable) {
            return "not imported"
        }
    }

    private fun signInSuccessful(authCode: String, callback: (ResultAPI, String?, String?) -> Unit) {
        LoggerImpl.dL("[AuthV4ProviderGooglePlayGames] signInSuccessful()")
        LoggerImpl.dR("[AuthV4ProviderGooglePlayGames] signInSuccessful()")

        val redirectUri = googlePlayGames?.playGamesRedirectUri
        if (authCode.isNotBlank() && !redirectUri.isNullOrBlank()) {
            // The IdP type, auth code and redirect URI are sent to the server, and its result,
            // user id and token go straight to the callback.
            AuthV4Network.getAuthIdpToken(idpType, authCode, redirectUri) { result, userId, token ->
                callback.invoke(result, userId, token)
            }

        } else {
            // This failure result is also used when only the redirect URI is missing.
            callback.invoke(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ProviderLoginError, "Auth Code is empty."), null, null)
        }
    }
}
