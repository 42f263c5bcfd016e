/*
 * Relays offerwall dialog events to the caller's PromotionViewListener, mapping each callback to a
 * PromotionViewResultType and logging most of them. Both close callbacks wait 100 ms on the main
 * thread, then clear the offerwall state shared through PromotionImpl and finish the hosting
 * activity. Open and playback-start events only report to the listener. Playback-finish reports
 * and then finishes the activity at once.
 */
package com.galvivo.promotion

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.base.LoggerImpl

class OfferwallDialogListener(private val activity: Activity, private val apiName: String, private val listener: Promotion.PromotionViewListener?) : PromotionDialog.PromotionDialogListener {
    override fun needDialogClosed(result: ResultAPI, scheme: String) {
        // Teardown runs 100 ms later on the main looper. The activity is finished even when no
        // dialog is stored, but the listener hears about it only if a dialog was present.
        Handler(Looper.getMainLooper()).postDelayed({
            PromotionImpl.mPromotionDialog?.let { dialog ->
                dialog.dismissOfferwall()
                PromotionImpl.mPromotionDialogOfferwallListener = null
                PromotionImpl.mShowingOfferwall = false
                LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, result.toString())
                listener?.onPromotionView(
                        result,
                        Promotion.PromotionViewResultType.GOBACK
                )
            }
            // This is cleared after the let block, so a second close call finds no dialog and
            // skips the dismiss and the listener report.
            PromotionImpl.mPromotionDialog = null
            activity.finish()
        }, 100)
    }

    /**
     * This overload does the same teardown as the one above but reports CLOSED instead of GOBACK.
     */
    override fun needDialogClosed(result: ResultAPI) {
        Handler(Looper.getMainLooper()).postDelayed({
            PromotionImpl.mPromotionDialog?.let { dialog ->
                dialog.dismissOfferwall()
                PromotionImpl.mPromotionDialogOfferwallListener = null
                PromotionImpl.mShowingOfferwall = false
                LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, result.toString())
                listener?.onPromotionView(
                        result,
                        Promotion.PromotionViewResultType.CLOSED
                )
            }
            PromotionImpl.mPromotionDialog = null
            activity.finish()
        }, 100)
    }

    override fun onDialogShow() {
        val result = ResultAPI()
        LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, result.toString())
        listener?.onPromotionView(
                result,
                Promotion.PromotionViewResultType.OPENED
        )
    }

    override fun onPlaybackStart(result: ResultAPI) {
        listener?.onPromotionView(
                result,
                Promotion.PromotionViewResultType.START_PLAYBACK
        )
    }

    override fun onPlaybackFinish(result: ResultAPI) {
        listener?.onPromotionView(
                result,
                Promotion.PromotionViewResultType.FINISH_PLAYBACK
        )
        // Unlike the close paths, this finishes the activity immediately and leaves the dialog
        // state in PromotionImpl untouched.
        activity.finish()
    }
}
