/*
 * Turns the outcome of the sign-in web view into either a provider sign-in or a failed sign-in
 * result. onWebViewFinish reads the returned scheme string. A blank value counts as a cancel.
 * Otherwise the "idp" query parameter picks the provider and "t" is handed to AuthV4Impl.signIn.
 * Parse failures and unknown providers go through AuthV4Impl.onSignInFinish. onReceivedError
 * reports a NETWORK result the same way. Both callbacks finish the hosting activity last.
 */
package com.galvivo.authv4

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.webviewflow.AuthV4WebView
import com.galvivo.base.LoggerImpl

class SignInWebViewListener(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener,
    private val activity: Activity
) : AuthV4WebView.AuthV4WebViewListener {

    override fun onWebViewFinish(select: String?) {
        LoggerImpl.d(AuthV4.TAG, "showSignIn scheme: $select")

        // Null, empty or whitespace-only select is treated as the user cancelling, not as an
        // error.
        if (select.isNullOrBlank()) {
            LoggerImpl.w(AuthV4.TAG, "[showSignIn] webView select error (canceled)")
            val result = ResultAPI(ResultAPI.CANCELED,
                ResultAPI.Code.AuthV4CancelDialog,
                "[showSignIn] webView select error (canceled)"
            )
            AuthV4Impl.onSignInFinish(result, null, fApiName, listener)
        } else {
            try {
                val uri = Uri.parse(select)
                val signProvider = uri.getQueryParameter("idp") ?: throw Exception("idp is null")
                val social = uri.getQueryParameter("t")
                val providerType = AuthV4.ProviderType.getProviderType(signProvider)
                LoggerImpl.d(AuthV4.TAG, "showSignIn providerType: $providerType")

                // An idp value that getProviderType does not match yields null, and throwing sends
                // it to the same not-supported result as a parse error.
                if (providerType == null) {
                    throw Exception("provider type is null")
                }
                when (providerType) {
                    AuthV4.ProviderType.LINE -> {
                        // LINE sign-in is started after a 500 ms delay on the main looper
                        AuthV4Impl.isInProgressSign = false
                        val tempListener = listener
                        Handler(Looper.getMainLooper()).postDelayed({
                            AuthV4Impl.signIn(providerType, social, tempListener)
                        }, 500)
                    }
                    else -> {
                        // The in-progress flag is cleared right before signIn is called, in both
                        // branches.
                        AuthV4Impl.isInProgressSign = false
                        AuthV4Impl.signIn(providerType, social, listener)
                    }
                }
            } catch (e: Exception) {
                val errorMessage = "[showSignIn] webView scheme parse error: $select Exception: $e"
                LoggerImpl.w(AuthV4.TAG, errorMessage)
                val result = ResultAPI(ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.AuthV4NotSupportedProviderType,
                    errorMessage
                )
                AuthV4Impl.onSignInFinish(result, null, fApiName, listener)
            }
        }
        // Runs on every branch, so for LINE the activity is finished before the delayed signIn
        // fires.
        activity.finish()
    }

    override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
        val infoMsg = "[showSignIn] webView Error : errorCode : $errorCode decsription : $description failingURL : $failingUrl"
        // errMsg drops the failing URL. The result and the dL log keep it in infoMsg.
        val errMsg = "[showSignIn] webView Error : errorCode : $errorCode decsription : $description"
        LoggerImpl.dL(AuthV4.TAG, infoMsg)
        LoggerImpl.dR(AuthV4.TAG, errMsg)

        val result = ResultAPI(ResultAPI.NETWORK,
            ResultAPI.Code.AuthV4WebviewDialogError,
            infoMsg
        )
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        // Called directly on the current thread, unlike the terms listener, which posts its
        // callback.
        AuthV4Impl.onSignInFinish(result, null, fApiName, listener)
        activity.finish()
    }
}
