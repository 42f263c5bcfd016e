package com.galvivo.iapv4.repayment.ui.model

/** Whether a refunded purchase has been repaid. */
enum class RepaymentState {
    INCOMPLETE,
    COMPLETE,
}
