/*
 * Receives the QQ SDK's answer to a user-info request and turns it into a profile result. Every
 * callback posts its work to the handler from AuthV4ProviderAdapter.getMainThreadHandler. On
 * success it writes the picture URL and nickname into AuthV4ProviderQQ and lets superGetProfile
 * report. Every other outcome sends a RESPONSE_FAIL ResultAPI straight to the listener, and a null
 * listener turns those direct reports into no-ops.
 */
package com.galvivo.authv4.provider

import com.galvivo.ResultAPI
import com.galvivo.base.LoggerImpl
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError
import org.json.JSONException
import org.json.JSONObject

class AuthV4ProviderQQGetProfileUiListener(private val listener: AuthV4ProviderAdapter.ProviderGetProfileListener?) :
    IUiListener {

    /**
     * The response is cast to JSONObject. A "ret" of 0 means the request succeeded, while a
     * missing or non-numeric "ret" ends with a failure result and no further parsing.
     */
    override fun onComplete(response: Any) {
        val mainThreadHandler = AuthV4ProviderAdapter.getMainThreadHandler()
        mainThreadHandler.post(Runnable {
            var ret = false
            val obj = response as JSONObject

            try {
                ret = obj.getInt("ret") == 0
            } catch (e: JSONException) {
                e.printStackTrace()
                val msg = "[ProviderQQ] Failed to upload profile. $e"
                listener?.onProviderGetProfileListener(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.AuthV4QQResponseFailUploadProfile,
                        msg
                    )
                )
                return@Runnable
            }

            // api 응답 성공
            if (ret && obj.has("figureurl")) {
                // Success requires "ret" 0 and a "figureurl" key, but the image stored is the
                // "figureurl_qq_2" value. A missing "figureurl_qq_2" or "nickname" lands in the
                // catch below as a failure.
                try {
                    AuthV4ProviderQQ.setUserProfileImage(obj.getString("figureurl_qq_2"))
                    AuthV4ProviderQQ.setUserName(obj.getString("nickname"))
                    // 어댑터 기본 getProfile 처리로 결과 전달
                    AuthV4ProviderQQ.superGetProfile(listener)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    listener?.onProviderGetProfileListener(
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.AuthV4QQResponseFailUploadProfile,
                            e.toString()
                        )
                    )
                }
            } else {
                // api 응답 실패
                lateinit var msg: String
                // Uses the server's "msg" as the failure text, or the parse error text when "msg"
                // is missing.
                try {
                    msg = obj.getString("msg")
                } catch (e: JSONException) {
                    msg = e.toString()
                }

                listener?.onProviderGetProfileListener(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.AuthV4QQResponseFailUploadProfile,
                        msg
                    )
                )
            }
        })
    }

    /**
     * SDK errors are reported with the network-error code and the SDK's own error message.
     */
    override fun onError(uiError: UiError) {
        LoggerImpl.w("[Provider QQ] getProfile failed.")
        val mainThreadHandler = AuthV4ProviderAdapter.getMainThreadHandler()
        mainThreadHandler.post(Runnable {
            listener?.onProviderGetProfileListener(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.AuthV4QQNetworkErrorUploadProfile,
                    uiError.errorMessage
                )
            )
        })
    }

    /**
     * Cancellation is reported as RESPONSE_FAIL with the cancel code, not as ResultAPI.CANCELED.
     */
    override fun onCancel() {
        LoggerImpl.w("[Provider QQ] getProfile cancled.")
        val mainThreadHandler = AuthV4ProviderAdapter.getMainThreadHandler()
        mainThreadHandler.post(Runnable {
            listener?.onProviderGetProfileListener(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.AuthV4QQCancelUploadProfile,
                    "[Provider QQ] getProfile cancled."
                )
            )
        })
    }

}
