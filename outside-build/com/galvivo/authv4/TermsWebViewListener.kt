/*
 * Reports the outcome of the terms web view to an AuthV4ShowTermsListener and closes the hosting
 * activity. A normal finish hands over a default-constructed ResultAPI. A load error hands over a
 * NETWORK result, posted to the main looper.
 */
package com.galvivo.authv4

import android.app.Activity
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.webviewflow.AuthV4WebView
import com.galvivo.base.LoggerImpl

class TermsWebViewListener(
    private val listener: AuthV4.AuthV4ShowTermsListener,
    private val activity: Activity,
    private val fApiName: String
) : AuthV4WebView.AuthV4WebViewListener {

    override fun onWebViewFinish(select: String?) {
        LoggerImpl.d(AuthV4.TAG, "[showTerms] webView finish: $select")
        // select is only logged. Any finish, including a null one, produces the same default
        // result.
        val result = ResultAPI()
        listener.onAuthV4ShowTerms(result)
        activity.finish()
    }

    override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
        val infoMsg = "[showTerms] webView Error : errorCode : $errorCode decsription : $description failingURL : $failingUrl"
        val errMsg = "[showTerms] webView Error : errorCode : $errorCode decsription : $description failingURL"

        LoggerImpl.dL(AuthV4.TAG, infoMsg)
        LoggerImpl.dR(AuthV4.TAG, errMsg)

        val result = ResultAPI(ResultAPI.NETWORK,
            ResultAPI.Code.AuthV4WebviewDialogError,
            infoMsg
        )
        // Posting defers the callback until after this method returns, so activity.finish() below
        // is requested before the listener runs.
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener.onAuthV4ShowTerms(result)
        }
        activity.finish()
    }
}
