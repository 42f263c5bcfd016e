package com.galvivo.iapv4.repayment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.startup.Initializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.startActivityCatching
import com.galvivo.iapv4.repayment.ui.RepaymentUi
import com.galvivo.iapv4.repayment.ui.model.RepaymentListener
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.iapv4.Repayment

/**
 * The Repayment module: androidx.startup registers it at app start. showRepayment asks the server
 * for the signed-in member's refunded purchases and shows them on the repayment screen; onFinish
 * runs once the screen is left, by start game or any other way.
 */
class RepaymentInitializer : Initializer<RepaymentInitializer>, Repayment {

    override fun create(context: Context): RepaymentInitializer {
        HiveModuleManager.discover(this)
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(HiveCoreInitializer::class.java)

    override fun showRepayment(activity: Activity, onFinish: () -> Unit) {
        val source = RepaymentServerSource()
        source.load { loaded ->
            // Without the member's purchases there is no screen to show; the caller goes on.
            if (!loaded) {
                onFinish()
                return@load
            }
            val ui = RepaymentUi(activity, source)
            ui.show(object : RepaymentListener {
                override fun onRefresh() = source.load { ui.refresh() }

                override fun onInquiry(url: String) =
                    (ui.lunchActivity ?: activity).startActivityCatching(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

                override fun onStartGame() = onFinish()

                override fun onDestroy() = onFinish()
            })
        }
    }
}
