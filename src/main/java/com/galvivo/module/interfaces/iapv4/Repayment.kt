package com.galvivo.module.interfaces.iapv4

import android.app.Activity
import com.galvivo.module.HiveModule

/**
 * The IAPV4 repayment module: shows the signed-in member's refunded purchases until they are
 * repaid; onFinish runs when the screen is left.
 */
interface Repayment : HiveModule {
    override fun getHiveModuleName(): String = Repayment::class.java.name

    fun showRepayment(activity: Activity, onFinish: () -> Unit)
}
