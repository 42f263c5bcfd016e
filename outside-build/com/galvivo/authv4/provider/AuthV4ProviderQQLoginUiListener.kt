/*
 * Receives the QQ SDK's login answer and updates the shared login state held on AuthV4ProviderQQ.
 * A JSON reply with "ret" 0 stores the token, the openid as user id and QQ_ID as app id, marks the
 * login, and reports success. Errors and cancellation clear the ids and the login flag. Every
 * outcome is handed to AuthV4ProviderQQ.listener, which is read at callback time, so it must hold
 * the caller's listener before the login starts.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.LoggerImpl
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError
import org.json.JSONException
import org.json.JSONObject

class AuthV4ProviderQQLoginUiListener : IUiListener {

    override fun onComplete(response: Any) {

        // ret stays false unless "ret" parses as 0, so a malformed reply takes the failure branch.
        var ret = false
        var openId = ""
        try {
            val obj = response as JSONObject
            ret = obj.getInt("ret") == 0
            openId = obj.getString("openid")

            // The token is read in its own try, so a reply without "access_token" can still count
            // as a successful login.
            try {
                AuthV4ProviderQQ.setUserToken(obj.getString("access_token")) // access_token
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }
        if (ret) {
            val msg = "[Provider QQ] login succeeded\nplayerId: $openId"
            LoggerImpl.d(AuthV4.TAG, msg)

            // userid 저장
            AuthV4ProviderQQ.myProviderInfo.providerUserId = openId
            // 채널 id 저장
            AuthV4ProviderQQ.myProviderInfo.providerAppId = AuthV4ProviderQQ.QQ_ID
            AuthV4ProviderQQ.setLogIn(true)
            val api = ResultAPI(
                ResultAPI.SUCCESS,
                ResultAPI.Code.Success,
                msg
            )
            api.toMainThread(AuthV4ProviderQQ.listener)
        } else {
            LoggerImpl.d(AuthV4.TAG, "[Provider QQ] login Failed")
            val msg = "[Provider QQ] login Failed"
            val api = ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.AuthV4QQInvalidResponseData,
                msg
            )
            api.toMainThread(AuthV4ProviderQQ.listener)
        }
    }

    override fun onError(uiError: UiError) {
        val msg = "[Provider QQ] login Failed\n${uiError.errorMessage}"
        LoggerImpl.w(AuthV4.TAG, msg)
        // Clears the stored user and app ids and the login flag, so a failed attempt leaves no
        // earlier identity marked as logged in.
        AuthV4ProviderQQ.myProviderInfo.providerUserId = ""
        AuthV4ProviderQQ.myProviderInfo.providerAppId = null
        AuthV4ProviderQQ.setLogIn(false)
        val api = ResultAPI(
            ResultAPI.RESPONSE_FAIL,
            ResultAPI.Code.AuthV4QQInvalidResponseData,
            msg
        )
        api.toMainThread(AuthV4ProviderQQ.listener)
    }

    override fun onCancel() {
        AuthV4ProviderQQ.myProviderInfo.providerUserId = ""
        AuthV4ProviderQQ.myProviderInfo.providerAppId = null
        AuthV4ProviderQQ.setLogIn(false)
        // Cancellation reports ResultAPI.CANCELED, unlike the generic failure used by onError.
        val api = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4QQCancel, "Canceled.")
        api.toMainThread(AuthV4ProviderQQ.listener)
    }
}
