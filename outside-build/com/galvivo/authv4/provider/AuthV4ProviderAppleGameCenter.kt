/*
 * Answers the APPLE provider type with refusals: login, the one-argument logout, profile and
 * friend requests each log a warning and report NOT_SUPPORTED with AuthV4NotSupportedProviderType.
 * No state is read or written, so calls can come in any order. Login and logout results go out
 * through toMainThread, while profile and friend results are posted to mainThreadHandler.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.LoggerImpl

internal object AuthV4ProviderAppleGameCenter : AuthV4ProviderAdapter(
    AuthV4.ProviderType.APPLE
) {
    /**
     * Always true, whatever is configured, unlike the Sign in with Apple and Google providers,
     * which derive this flag from an identifier their SDK module supplies.
     */
    override val isProvisionalKey: Boolean
        get() = true

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.w(AuthV4.TAG, "[Login] Apple is not supported provider.")
        ResultAPI(ResultAPI.NOT_SUPPORTED,
            ResultAPI.Code.AuthV4NotSupportedProviderType,
            "[Login] Apple is not supported provider."
        ).toMainThread(listener)
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.w(AuthV4.TAG, "[Logout] Apple is not supported provider.")
        ResultAPI(ResultAPI.NOT_SUPPORTED,
            ResultAPI.Code.AuthV4NotSupportedProviderType,
            "[Logout] Apple is not supported provider."
        ).toMainThread(listener)
    }

    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
    }

    override fun getProfile() {
        this.getProfile(null)
    }

    /**
     * The no-argument getProfile passes null here, so in that case only the warning is logged and
     * the posted task does nothing.
     */
    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.w(AuthV4.TAG, "[getProfile] Apple is not supported provider.")
        mainThreadHandler.post {
            listener?.onProviderGetProfileListener(
                ResultAPI(ResultAPI.NOT_SUPPORTED,
                    ResultAPI.Code.AuthV4NotSupportedProviderType,
                    "[getProfile] Apple is not supported provider."
                )
            )
        }
    }

    /**
     * The friend list argument is always null because nothing is fetched.
     */
    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[getFriends] Apple is not supported provider.")
        mainThreadHandler.post {
            listener.onProviderFriendsListener(
                ResultAPI(ResultAPI.NOT_SUPPORTED,
                    ResultAPI.Code.AuthV4NotSupportedProviderType,
                    "[getFriends] Apple is not supported provider."
                ), null
            )
        }
    }
}
