/*
 * Receives the WeChat SDK replies passed in through handleIntent and turns them into the outcome
 * of the pending login. Only an authorization reply with ERR_OK whose state equals the one login()
 * stored moves on to the code exchange. Every other reply ends a pending login with a failure and
 * frees the listener slot.
 */
package com.galvivo.authv4.provider

import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderWeChat.getAccessTokenListener
import com.galvivo.authv4.provider.AuthV4ProviderWeChat.mWeChatAccessToken
import com.galvivo.authv4.provider.AuthV4ProviderWeChat.providerLoginListener
import com.galvivo.authv4.provider.AuthV4ProviderWeChat.setProviderLoginListener
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

internal class WeChatLoginResponseHandler : IWXAPIEventHandler {
    /**
     * Requests started from the WeChat side are ignored.
     */
    override fun onReq(baseReq: BaseReq) {
    }

    override fun onResp(baseResp: BaseResp) {
        if (baseResp is SendAuth.Resp) {
            val code = baseResp.code
            val state = baseResp.state
            when (baseResp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    val expectedState = AuthV4ProviderWeChat.loginState
                    // The state must match exactly. A null on either side, such as a reply
                    // arriving after loginState was already consumed, counts as a mismatch.
                    if (state != null && expectedState != null && state == expectedState) { //login
                        // Consumed before the exchange, so a repeated reply carrying the same
                        // state is rejected.
                        AuthV4ProviderWeChat.loginState = null
                        mWeChatAccessToken.getAccessToken(code, getAccessTokenListener)
                        return
                    }

                    providerLoginListener?.let {
                        AuthV4ProviderAdapter.toMainThread(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailLogin, "Response's state error"), it)
                        setProviderLoginListener(null)
                    }
                }

                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    providerLoginListener?.let {
                        AuthV4ProviderAdapter.toMainThread(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailLogin, "User Canceled"), it)
                        setProviderLoginListener(null)
                    }
                }

                else -> {
                    // Any other error code gets the same generic login failure with an empty
                    // message.
                    providerLoginListener?.let {
                        AuthV4ProviderAdapter.toMainThread(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailLogin, ""), it)
                        setProviderLoginListener(null)
                    }
                }
            }
        } else {
            // Any reply that is not an authorization response also ends a pending login, with a
            // not-supported code.
            providerLoginListener?.let {
                AuthV4ProviderAdapter.toMainThread(ResultAPI(ResultAPI.Code.AuthV4WechatNotSupportedRequest, "Response is Not a member of SendAuth."), it)
                setProviderLoginListener(null)
            }
        }
    }

}
