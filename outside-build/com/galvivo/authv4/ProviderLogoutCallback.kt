/*
 * Runs after a conflicting provider has logged out during conflict resolution. It clears the
 * cached conflict player and custom sign-in key, ends the in-progress sign flag, and reports
 * success to the resolve-conflict listener on the main thread. The logout result itself is only
 * logged, so any result leads to success.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4ResolveConflictListener
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter.ProviderLogoutListener
import com.galvivo.base.Android
import com.galvivo.base.LoggerImpl

private class ProviderLogoutCallback(
    private val conflictProviderType: ProviderType,
    private val fApiName: String,
    private val listener: AuthV4ResolveConflictListener
) : ProviderLogoutListener {

    override fun onProviderLogoutListener(result: ResultAPI) {
        LoggerImpl.w(AuthV4.TAG, "$conflictProviderType logout: $result")

        AuthV4Impl.recentConflictPlayerInfo = null
        AuthV4Impl.recentCustomSignInAuthKey = null

        // Reset before the callback is posted, so the flag is already false when the listener
        // runs.
        AuthV4Impl.isInProgressSign = false

        val message = "[resolveConflict] $conflictProviderType Success"
        LoggerImpl.w(AuthV4.TAG, message)

        val conflictResult = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, message)

        Android.runOnMainThread {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, conflictResult.toString())

            listener.onAuthV4ResolveConflict(conflictResult)
        }
    }
}
