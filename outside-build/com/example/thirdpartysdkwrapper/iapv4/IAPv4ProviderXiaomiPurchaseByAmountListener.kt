/*
 * Reports a finished purchase-by-amount flow to a listener as a success flag, a status word and
 * the order id fixed at construction.
 */
package com.example.thirdpartysdkwrapper.iapv4

import com.xiaomi.gamecenter.sdk.OnPayProcessListener

class IAPv4ProviderXiaomiPurchaseByAmountListener(private val listener: (Boolean, String, String) -> Unit, private val cpOrderId: String) : OnPayProcessListener {

    override fun finishPayProcess(code: Int) {
        // Only code 0 sets the flag true; every other code gives false with its own status word.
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
