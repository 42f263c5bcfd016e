package com.galvivo.iapv4.repayment.ui.model

/**
 * What the repayment screen reports: a refresh or inquiry touch, the start-game touch once every
 * item is repaid, and the screen closing by any other way.
 */
interface RepaymentListener {
    fun onRefresh()
    fun onInquiry(url: String)
    fun onStartGame()
    fun onDestroy()
}
