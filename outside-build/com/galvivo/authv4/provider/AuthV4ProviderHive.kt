/*
 * Routes Hive membership login, logout, session and profile requests to a ProviderHiveMembership
 * module that is created lazily once. Login passes the module the most recent activity, the
 * current player info and the stored device id, and forwards only the module's result. The token
 * reported by getUserToken and the profile name and image are read from the module, not kept here.
 * No provisional key is needed, and friend lists are reported as unsupported.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.base.Property
import com.galvivo.base.LoggerImpl
import com.galvivo.module.interfaces.authv4.provider.ProviderHiveMembership

internal object AuthV4ProviderHive : AuthV4ProviderAdapter(AuthV4.ProviderType.HIVE) {
    private var userToken: String? = null
    private val hiveMembership: ProviderHiveMembership? by lazy { createHiveMembership() }

    override fun setUserToken(userToken: String?) {
        this.userToken = userToken
    }

    override fun getUserToken(): String? {
        // The token comes from the module's current Hive session, so it is null whenever the
        // module is absent.
        return hiveMembership?.hiveSession
    }

    fun getMembershipSession() = hiveMembership?.memberSession

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d("[Provider Hive] Login")

        if (hiveMembership == null) {
            LoggerImpl.w("[Provider Hive] login - HiveMembership does not exist.")
            listener.onProviderLoginListener(
                ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveMembership does not exist.")
            )
            return
        }

        // The device id is read from stored properties under the DID key and passed to the module
        // with the player info.
        val deviceId = Property.INSTANCE.getValue(AuthV4Keys.DID)

        hiveMembership?.let {
            it.login(HiveActivity.recentActivity, AuthV4Impl.getPlayerInfo(), deviceId) { result, _, _ ->
                listener.onProviderLoginListener(result)
            }

        } ?: listener.onProviderLoginListener(
            ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveMembership does not exist.")
        )
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.d("[Provider Hive] logout")

        // The module's logout is skipped silently when the module is absent, yet the local login
        // state is still cleared.
        hiveMembership?.logout()

        myProviderInfo.providerUserId = ""
        isLogIn = false

        // Success is reported from inside a post to mainThreadHandler and then handed to
        // toMainThread.
        mainThreadHandler.post {
            LoggerImpl.d("[Provider Hive] logout success.")
            toMainThread(ResultAPI(), listener)
        }
    }

    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

    override fun getProfile() = getProfile(null)

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i("[Provider $idpType] getProfile.")

        // Empty strings stand in for a missing module or missing values, so the base getProfile
        // always receives non-null fields.
        userProfileImage = hiveMembership?.profileImg ?: ""
        userName = hiveMembership?.profileName ?: ""

        super.getProfile(listener)
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        val msg = "[Provider $idpType] [getFriends] Hive is not supported provider."
        LoggerImpl.w(msg)

        mainThreadHandler.post {
            listener.onProviderFriendsListener(
                ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4ProviderNotSupportGetFriends, msg),
                null
            )
        }
    }

    /**
     * No client key is needed for Hive, so the check always passes.
     */
    override fun isProvisionalKey() = true

    /**
     * Only the result of the session fetch reaches the listener, and a missing module produces the
     * library-missing result.
     */
    fun getMembershipSessionFromPlayerInfo(playerInfo: AuthV4.PlayerInfo, listener: (ResultAPI) -> Unit) {
        hiveMembership?.getSession(playerInfo) { result, _, _ ->
            listener.invoke(result)
        } ?: listener.invoke(
            ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveMembership does not exist.")
        )
    }
}
