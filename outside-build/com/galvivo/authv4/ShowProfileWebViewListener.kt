/*
 * Handles the end of a profile web view. If the profile shown belongs to the signed-in player, it
 * is fetched again through AuthV4Impl.getProfile, and WebViewFinishProfileListener delivers the
 * final success. For any other player, success is posted at once. A load error is reported as a
 * network-level web view dialog error. Every path finishes the hosting activity.
 */
package com.galvivo.authv4

import android.app.Activity
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.webviewflow.AuthV4WebView
import com.galvivo.base.LoggerImpl

class ShowProfileWebViewListener(
    private val playerInfo: AuthV4.PlayerInfo,
    private val targetPlayerId: Long,
    private val activity: Activity,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ShowProfileListener): AuthV4WebView.AuthV4WebViewListener{
    override fun onWebViewFinish(select: String?){
        val webFinishResult = "[showProfile] webView finish: $select"
        LoggerImpl.d(AuthV4.TAG,webFinishResult)
        // Example: playerId 100 with targetPlayerId 100 requests the profile for the list [100]; a
        // targetPlayerId of 200 posts success straight away.
        if(playerInfo.playerId == targetPlayerId){
            val targetPlayerIdList = ArrayList<Long>()
            targetPlayerIdList.add(targetPlayerId)
            AuthV4Impl.getProfile(targetPlayerIdList, WebViewFinishProfileListener(webFinishResult, fApiName, listener))
        }
        else{
            val webviewFinishResult = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, webFinishResult)
            AuthV4Impl.mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, webviewFinishResult.toString())
                listener.onAuthV4ShowProfile(webviewFinishResult)
            }
        }
        // The activity is finished right after the fetch or post starts, without waiting for the
        // listener call.
        activity.finish()
    }

    override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?){
        val webErrorResult = "[showProfile] webView Error : errorCode : $errorCode decsription : $description failingURL : $failingUrl"
        LoggerImpl.dL(AuthV4.TAG,webErrorResult)
        LoggerImpl.dR(AuthV4.TAG, "[showProfile] webView Error : errorCode : $errorCode decsription : $description failingURL")
        val webviewFinishResult = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4WebviewDialogError, webErrorResult)
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, webviewFinishResult.toString())
            listener.onAuthV4ShowProfile(webviewFinishResult)

        }
        activity.finish()
    }

}
