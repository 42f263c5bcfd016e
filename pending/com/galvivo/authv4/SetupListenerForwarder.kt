package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4SetupListener
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.base.LoggerImpl

private class SetupListenerForwarder(
    private val fApiName: String,
    private val setupListener: AuthV4SetupListener?
): AuthV4SetupListener {

    override fun onAuthV4Setup(
        result: ResultAPI,
        isAutoSignIn: Boolean,
        did: String?,
        providerTypeList: ArrayList<ProviderType>?
    ) {
        // Cleared before the post so a new setup can start before the callback reaches the caller.
        AuthV4Impl.isInProgressSetup = false

        // Setup results always reach the caller on the main looper, whatever thread completed
        // setup.
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())

            setupListener?.onAuthV4Setup(result, isAutoSignIn, did, providerTypeList)
        }
    }
}
