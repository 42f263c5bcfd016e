/*
 * One refundable purchase row for the repayment UI; only state is mutable.
 */
package com.galvivo.iapv4.repayment.ui.model

data class RepaymentItem(
    val refundIndex: Int,
    val marketId: Int,
    val marketName: String,
    val marketPid: String,
    val title: String,
    val displayPrice: String,
    val refundTime: String,
    var state: RepaymentState,
)
