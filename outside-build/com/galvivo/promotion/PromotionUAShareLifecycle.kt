/*
 * Shows a share dialog for as long as its host activity lives. When the user dismisses it, the
 * code reports a fresh ResultAPI to the share listener and finishes the activity. On a
 * configuration change it detaches the dismiss listener, closes the dialog without reporting and
 * rebuilds it from the same constructor values. On destroy it dismisses the dialog only when
 * finish has not already been called.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.ui.OnActivityLifecycle

internal class PromotionUAShareLifecycle(
        private val inviteMessage: String,
        private val inviteLink: String,
        private val isIdentifier : Boolean,
        private val listener: Promotion.PromotionShareListener
): OnActivityLifecycle() {

    /**
     * This is assigned in onCreate, so later callbacks require onCreate to have run first or they
     * throw.
     */
    lateinit var promotionUAShareDialog: PromotionUAShareDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        promotionUAShareDialog = PromotionUAShareDialog(activity, inviteMessage, inviteLink, isIdentifier).apply {
            setOnDismissListener {
                listener.onPromotionShare(ResultAPI())
                activity.finish()
            }
        }
        promotionUAShareDialog.show()
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        super.onConfigurationChanged(activity, newConfig)
        // Replace the dialog silently so it is laid out for the new configuration
        promotionUAShareDialog.setOnDismissListener(null)
        promotionUAShareDialog.dismiss()

        promotionUAShareDialog = PromotionUAShareDialog(activity, inviteMessage, inviteLink, isIdentifier).apply {
            setOnDismissListener {
                listener.onPromotionShare(ResultAPI())
                activity.finish()
            }
        }
        promotionUAShareDialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // When finish was already called, the dialog is left as is and not dismissed again here.
        if (!isCalledFinish)
            promotionUAShareDialog.dismiss()
        super.onDestroy(activity)
    }
}
