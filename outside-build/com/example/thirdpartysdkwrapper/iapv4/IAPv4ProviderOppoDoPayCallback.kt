/*
 * Adapts SinglePayCallback to a (code, message) listener: success reports 0, and failures pass the
 * SDK's result code through unchanged.
 */
package com.example.thirdpartysdkwrapper.iapv4

import android.util.Log

import com.nearme.game.sdk.callback.SinglePayCallback
import com.nearme.game.sdk.common.model.biz.PayInfo

class IAPv4ProviderOppoDoPayCallback(private val listener: (Int, String) -> Unit) : SinglePayCallback {

    // 支付成功回调
    override fun onSuccess(resultMsg: String?) {
        Log.d(IAPv4ProviderOppo.TAG, "Pay success: $resultMsg")
        listener.invoke(0, "success")
    }

    // 支付失败回调
    override fun onFailure(resultMsg: String?, resultCode: Int) {
        Log.e(IAPv4ProviderOppo.TAG, "Pay failed: $resultMsg")
        // Only 1004 is labelled cancel; any other failure code is labelled failed.
        when(resultCode) {
            1004 -> listener.invoke(resultCode,"cancel" )
            else -> listener.invoke(resultCode, "failed")
        }
    }

    // 进入点卡支付回调
    override fun onCallCarrierPay(payInfo: PayInfo?, bySelectSMSPay: Boolean) {
    }
}
