/*
 * Turns the pay-process result code into a success flag and a status word, and always hands back
 * the order id this listener was built with.
 */
package com.example.thirdpartysdkwrapper.iapv4

import com.xiaomi.gamecenter.sdk.OnPayProcessListener

class IAPv4ProviderOppoPurchaseByAmountTestListener(private val listener: (Boolean, String, String) -> Unit, private val cpOrderId: String) : OnPayProcessListener {

    override fun finishPayProcess(code: Int) {
        // Each branch invokes the listener exactly once; unlisted codes fall to other_failure with
        // the flag false.
        when (code) {
            0 -> // 支付成功
                listener.invoke(true, "success", cpOrderId)
            -18003 ->{ // 支付失败
                listener.invoke(false, "failure", cpOrderId)  // 失败
            }
            -18004 -> // 支付取消
                listener.invoke(false, "cancel", cpOrderId)
            -18006 -> // 操作已执行
               listener.invoke(false, "action_executed", cpOrderId)
            else ->{
                listener.invoke(false, "other_failure", cpOrderId) //其他失败
            }
        }
    }
}
