/*
 * Finishes a showProfile flow after the follow-up profile fetch. The fetch result is only logged,
 * and the listener always receives a success carrying the web view finish message, posted on the
 * main looper.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.LoggerImpl

class WebViewFinishProfileListener(
    private val logMsg: String,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ShowProfileListener): AuthV4.AuthV4GetProfileListener{
    override fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<AuthV4.ProfileInfo>?){
        LoggerImpl.d(AuthV4.TAG, "[showProfile] getProfile me: $result")
        val webviewFinishResult = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, logMsg)
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, webviewFinishResult.toString())
            listener.onAuthV4ShowProfile(webviewFinishResult)

        }
    }
}
