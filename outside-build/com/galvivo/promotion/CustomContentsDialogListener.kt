/*
 * Passes a promotion dialog's lifecycle events on to an optional PromotionViewListener, giving
 * each event a PromotionViewResultType, and tears down shared PromotionImpl state when the dialog
 * asks to close. Both close paths wait 100 ms on the main looper. They then dismiss the dialog
 * stored in PromotionImpl.mPromotionDialog, clear the stored dialog listener, release the
 * mShowingPromotion flag, null the dialog reference and finish the host activity. When playback
 * finishes, the activity's requested orientation goes back to the value captured at construction.
 */
package com.galvivo.promotion

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.base.LoggerImpl

class CustomContentsDialogListener(activity: Activity, fApiName: String, listener: Promotion.PromotionViewListener?, originalOrientation: Int) : PromotionDialog.PromotionDialogListener {
    private val activity = activity
    private val fApiName = fApiName
    private val listener = listener
    private val orientation = originalOrientation

    /**
     * A close caused by a scheme is reported as GOBACK, and the scheme argument is not read.
     * Dismissal, logging and the callback happen only if a dialog is still stored, but the
     * reference is nulled and the activity finished either way.
     */
    override fun needDialogClosed(result: ResultAPI, scheme: String) {
        Handler(Looper.getMainLooper()).postDelayed({
            PromotionImpl.mPromotionDialog?.apply {
                dismissMercury()
                PromotionImpl.mPromotionDialogListener = null
                PromotionImpl.mShowingPromotion.set(false)
                LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
                listener?.onPromotionView(result, Promotion.PromotionViewResultType.GOBACK)
            }
            PromotionImpl.mPromotionDialog = null
            activity.finish()
        }, 100)
    }

    /**
     * A plain close follows the same teardown but reports CLOSED.
     */
    override fun needDialogClosed(result: ResultAPI) {
        Handler(Looper.getMainLooper()).postDelayed({
            PromotionImpl.mPromotionDialog?.apply {
                dismissMercury()
                PromotionImpl.mPromotionDialogListener = null
                PromotionImpl.mShowingPromotion.set(false)
                LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
                listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
            }
            PromotionImpl.mPromotionDialog = null
            activity.finish()
        }, 100)
    }

    override fun onDialogShow() {
        // A default ResultAPI stands for the successful opening.
        val result = ResultAPI()
        LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
        listener?.onPromotionView(result, Promotion.PromotionViewResultType.OPENED)
    }

    override fun onPlaybackStart(result: ResultAPI) {
        listener?.onPromotionView(result, Promotion.PromotionViewResultType.START_PLAYBACK)
    }

    override fun onPlaybackFinish(result: ResultAPI) {
        listener?.onPromotionView(result, Promotion.PromotionViewResultType.FINISH_PLAYBACK)
        // Restores the orientation passed in as originalOrientation, after the listener has been
        // told.
        activity.requestedOrientation = orientation
    }
}
