/*
 * Builds and manages an exit popup from a MoreGames response, passing the button, cancel and show
 * events to an optional listener. When Configuration.ageGateU13 is set, the popup has only a
 * cancel button and an exit button. Otherwise it also has a "more" button that can open the
 * response URL. The dialog is built once at construction and rebuilt for a new activity on
 * configuration change, and show() posts the display to the main looper.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import com.galvivo.core.Configuration
import com.galvivo.core.startActivityCatching
import com.galvivo.promotion.ui.PromotionPopupDialog
import com.galvivo.protocol.promotionv2.MoreGames
import com.galvivo.base.Resource
import com.galvivo.ui.view.HiveTextView

class PromotionExitDialog(
    activity: Activity,
    private val responseApiMoreGames: MoreGames.MoreGamesResponse,
    private val listener: PromotionExitDialogListener?
) {
    interface PromotionExitDialogListener {
        fun onCancel()
        fun onDialogShow()
        fun onExit()
        fun onMoreGames()
    }

    private var exitDialog = createDialog(activity)

    private fun createDialog(activity: Activity): PromotionPopupDialog {
        val dialogBuilder = PromotionPopupDialog.Builder(activity).apply {
            setTitle(responseApiMoreGames.labelMsg)
            setCloseButton(responseApiMoreGames.labelCancel) { listener?.onCancel() }
            // Under the age gate the more-games path is left out and the main button becomes exit,
            // reusing labelClose.
            if (!Configuration.ageGateU13) {
                setSubButton(responseApiMoreGames.labelClose) { listener?.onExit() }
                setMainButton(responseApiMoreGames.labelMore) {
                    // A blank URL skips the browser intent, but onMoreGames is still reported.
                    if (responseApiMoreGames.url.isNotBlank()) {
                        (Intent(Intent.ACTION_VIEW, Uri.parse(responseApiMoreGames.url)).apply {
                            // NEW_TASK is set because the intent is started from outside the
                            // normal task flow of the popup.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }).also { activity.startActivityCatching(it) { } }
                    }
                    listener?.onMoreGames()
                }
            } else {
                setMainButton(responseApiMoreGames.labelClose) { listener?.onExit() }
            }
        }
        return dialogBuilder.create().apply {
            setCancelable(true)
            setOnCancelListener { listener?.onCancel() }
            setOnShowListener { listener?.onDialogShow() }

            // The title view is looked up by resource name and allowed up to three centered lines
            // with no end margin.
            findViewById<HiveTextView>(Resource.getViewId(activity, "hive_default_popup_dialog_title")).apply {
                maxLines = 3
                gravity = Gravity.CENTER
                setForceLineBreak(true)
                (layoutParams as ViewGroup.MarginLayoutParams).marginEnd = 0
            }
        }
    }

    fun show() {
        // isShowing is read at call time, before the posted show runs.
        if (exitDialog.isShowing) {
            return
        }
        Handler(Looper.getMainLooper()).post {
            exitDialog.show()
        }
    }

    fun onConfigurationChanged(activity: Activity, newConfig: android.content.res.Configuration) {
        // The old dialog is tied to the previous activity, so it is dismissed and replaced.
        exitDialog.dismiss()

        exitDialog = createDialog(activity)
        // The show listener is cleared so that re-showing after a rebuild does not report
        // onDialogShow a second time.
        exitDialog.setOnShowListener(null)
        show()
    }

    fun cancel() {
        exitDialog.cancel()
    }

    fun dismiss() {
        exitDialog.dismiss()
    }
}
