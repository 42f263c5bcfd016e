/*
 * Signs a player in and out of Weverse through a lazily created ProviderWeverse module. Login runs
 * three checks in order: the module must exist, its client id must be non-blank, and no other
 * login may be running. The isLoginProgress flag enforces the last check. A successful login
 * stores the user id and token and marks the provider logged in. Logout always clears that state
 * and reports success, and profile and friend requests are reported as unsupported.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.base.LoggerImpl
import com.galvivo.module.interfaces.authv4.provider.ProviderWeverse

internal object AuthV4ProviderWeverse : AuthV4ProviderAdapter(AuthV4.ProviderType.WEVERSE) {
    private val weverse: ProviderWeverse? by lazy { createWeverse() }
    /**
     * The flag is set just before the module login and cleared only inside its callback, so if
     * that callback never arrives, every later login reports in progress.
     */
    private var isLoginProgress: Boolean = false

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.i("[AuthV4ProviderWeverse] Weverse Login")

        if (weverse == null) {
            LoggerImpl.w("[AuthV4ProviderWeverse] login - Weverse does not exist.")
            listener.onProviderLoginListener(
                ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "Weverse does not exist.")
            )
            return
        }

        // check the provisional key for this provider.
        if(!isProvisionalKey()) {
            toMainThread(
                ResultAPI(-1, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist"),
                listener
            )
            return
        }

        // For example, a second login started before the first one's callback returns gets the
        // IN_PROGRESS result, and the first login keeps running.
        if (isLoginProgress) {
            LoggerImpl.w("[AuthV4ProviderWeverse] login in progress")
            toMainThread(
                ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4WeverseInProgressLoginLogout, "[AuthV4ProviderWeverse] login in progress"),
                listener
            )
            return
        }

        isLoginProgress = true

        weverse?.let {
            it.login(HiveActivity.recentActivity) { result, userId, token ->
                isLoginProgress = false
                if (result.isSuccess) {
                    // A null user id is stored as an empty string, while the token is stored
                    // exactly as returned.
                    myProviderInfo.providerUserId = userId ?: ""
                    setUserToken(token)
                    isLogIn = true
                }
                listener.onProviderLoginListener(result)
            }

        } ?: listener.onProviderLoginListener(
            ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "Weverse does not exist.")
        )
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.i("[AuthV4ProviderWeverse] Weverse Logout")

        // The module's logout is fire-and-forget, and local fields are cleared whatever it does
        // and even when the module is absent.
        weverse?.logout()

        myProviderInfo.providerUserId = ""
        setUserToken(null)
        isLogIn = false

        toMainThread(ResultAPI(), listener)
    }

    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        val msg = "[AuthV4ProviderWeverse] getProfile() - not supported."
        LoggerImpl.w(msg)

        mainThreadHandler.post {
            // The listener is nullable, so nothing is delivered when it is null.
            listener?.onProviderGetProfileListener(
                ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4WeverseNotSupported, msg)
            )
        }
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        val msg = "[AuthV4ProviderWeverse] getFriends() - not supported."
        LoggerImpl.w(msg)

        mainThreadHandler.post {
            listener.onProviderFriendsListener(
                ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4WeverseNotSupported, msg), null
            )
        }
    }

    /**
     * Returns false when the module is missing or its Weverse client id is null or blank.
     */
    override fun isProvisionalKey(): Boolean = weverse?.weverseClientId?.isNotBlank() ?: false

}
