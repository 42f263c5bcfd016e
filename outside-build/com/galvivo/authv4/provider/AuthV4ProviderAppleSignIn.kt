/*
 * Backs the SIGNIN_APPLE provider type with an optional ProviderAppleSignIn module that is
 * resolved lazily. Login goes through three gates in order: the module must exist, its service id
 * must be non-blank, and an existing non-blank token short-circuits to success; otherwise the
 * module's own login runs against the most recent activity. Logout only resets the shared
 * userToken, providerUserId and isLogIn state inherited from the adapter. Profile and friends are
 * unsupported. getTokenWithAuthCode hands an authorization code to AuthV4Network for a token
 * exchange.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Network
import com.galvivo.base.LoggerImpl
import com.galvivo.module.interfaces.authv4.provider.ProviderAppleSignIn

internal object AuthV4ProviderAppleSignIn : AuthV4ProviderAdapter(
    AuthV4.ProviderType.SIGNIN_APPLE
) {
    /**
     * False both when the module is absent and when its service id is blank; for example, a
     * service id of "  " gives false.
     */
    override val isProvisionalKey: Boolean
        get() = signInApple?.getAppleSignInServiceId()?.isNotBlank() ?: false

    /**
     * Kotlin's lazy also caches a null result, so a missing module stays null for the life of this
     * object.
     */
    private val signInApple: ProviderAppleSignIn? by lazy {
        signInApple()
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d("[AuthV4ProviderSignInApple] SignInApple Login")

        // This check must come before the key check: a missing module also makes isProvisionalKey
        // false, which would report -1 AuthV4ProviderMissingKey instead of -13
        // CommonLibraryMissing. These failures reach the listener synchronously on the calling
        // thread.
        if (signInApple == null) {
            LoggerImpl.w("[AuthV4ProviderSignInApple] login - SignInApple does not exist.")
            listener.onProviderLoginListener(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "SignInApple does not exist."
                )
            )
            return
        }

        if (!isProvisionalKey) {
            LoggerImpl.w("[AuthV4ProviderSignInApple] login - Provisional key does not exist.")
            listener.onProviderLoginListener(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4ProviderMissingKey,
                    "Provisional key does not exist"
                )
            )
            return
        }

        // Reuses an earlier login only if both the flag and a non-blank token are present; isLogIn
        // true with a token of "" falls through to a fresh module login.
        if (userToken != null && isLogIn && userToken.isNullOrBlank().not()) {
            LoggerImpl.d("[AuthV4ProviderSignInApple] login userToken exist.")
            ResultAPI().toMainThread(listener)
            return
        }

        signInApple?.login(HiveActivity.getRecentActivity(), signInAppleLoginCallback(listener))
            ?: listener.onProviderLoginListener(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "SignInApple does not exist."
                )
            )
    }

    /**
     * Clears only local state and never calls into signInApple, so any session the module itself
     * keeps is left as it is.
     */
    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.w(AuthV4.TAG, "[Provider SignInApple] Logout")

        userToken = null
        myProviderInfo.providerUserId = ""
        isLogIn = false

        mainThreadHandler.post {
            LoggerImpl.d(AuthV4.TAG, "[Provider SignInApple] logout success.")
            ResultAPI().toMainThread(listener)
        }
    }


    /**
     * The flag is ignored, so both logout overloads behave the same.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

    override fun getProfile() {
        this.getProfile(null)
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.w(AuthV4.TAG, "[Provider SignInApple] GetProfile - not supported provider.")
        mainThreadHandler.post {
            listener?.onProviderGetProfileListener(
                ResultAPI(ResultAPI.NOT_SUPPORTED,
                    ResultAPI.Code.AuthV4NotSupportedProviderType,
                    "[Provider SignInApple] GetProfile - not supported provider."
                )
            )
        }
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[Provider SignInApple] GetFriends - not supported provider.")
        mainThreadHandler.post {
            listener.onProviderFriendsListener(
                ResultAPI(ResultAPI.NOT_SUPPORTED,
                    ResultAPI.Code.AuthV4NotSupportedProviderType,
                    "[Provider SignInApple] GetFriends - not supported provider."
                ),
                null
            )
        }
    }

    /**
     * idpType is forwarded as given rather than fixed to SIGNIN_APPLE. The network response goes
     * through getTokenWithAuthCodeCallback, which gets both the original code and the caller's
     * callback.
     */
    fun getTokenWithAuthCode(
        idpType: AuthV4.ProviderType,
        code: String,
        redirectUri: String,
        callback: (ResultAPI) -> Unit
    ) {
        LoggerImpl.d("[AuthV4ProviderSignInApple] getTokenWithAuthCode")
        AuthV4Network.getAuthIdpToken(
            idpType,
            code,
            redirectUri,
            getTokenWithAuthCodeCallback(code, callback)
        )
    }
}
