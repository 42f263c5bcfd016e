package com.galvivo.iapv4.repayment.ui.source

import com.galvivo.iapv4.repayment.ui.model.RepaymentItem
import com.galvivo.iapv4.repayment.ui.model.RepaymentState

/**
 * The data the repayment screen shows: a guide, the refunded purchases to repay and where to ask
 * for help.
 */
interface RepaymentSource {
    val guideTitle: String
    val guideContent: String
    val csCode: String
    val inquiryUrl: String
    val items: List<RepaymentItem>

    val fullCount: Int
        get() = items.size

    val completeCount: Int
        get() = items.count { it.state == RepaymentState.COMPLETE }

    fun isFullComplete(): Boolean = completeCount == fullCount
}
