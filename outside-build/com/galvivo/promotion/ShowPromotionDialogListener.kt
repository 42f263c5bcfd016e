/*
 * Passes promotion dialog events on to an optional PromotionViewListener and clears shared
 * PromotionImpl state when the dialog closes. Both close paths wait 100 ms on the main looper,
 * then dismiss the stored dialog, clear the stored listener, release mShowingPromotion, null the
 * dialog reference and finish the activity. For a scheme-driven close, the result type depends on
 * the webview type given at construction. A finished playback finishes the activity directly.
 */
package com.galvivo.promotion

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.base.LoggerImpl

class ShowPromotionDialogListener(activity: Activity, fApiName: String, promotionWebviewType: Promotion.PromotionWebviewType, listener: Promotion.PromotionViewListener?) : PromotionDialog.PromotionDialogListener {
    private val activity = activity
    private val fApiName = fApiName
    private val promotionWebviewType = promotionWebviewType
    private val listener = listener

    override fun needDialogClosed(result: ResultAPI, scheme: String) {
        Handler(Looper.getMainLooper()).postDelayed({
            PromotionImpl.mPromotionDialog?.apply {
                dismissMercury()
                PromotionImpl.mPromotionDialogListener = null
                PromotionImpl.mShowingPromotion.set(false)
                LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
                // BANNER and BANNER_DETAIL report CLOSED, and every other webview type reports
                // GOBACK. The scheme argument is not read.
                if (promotionWebviewType == Promotion.PromotionWebviewType.BANNER_DETAIL || promotionWebviewType == Promotion.PromotionWebviewType.BANNER) {
                    listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
                } else {
                    listener?.onPromotionView(result, Promotion.PromotionViewResultType.GOBACK)
                }
            }
            // This runs even when no dialog was stored, so each close nulls the reference and
            // finishes the activity.
            PromotionImpl.mPromotionDialog = null
            activity.finish()
        }, 100)
    }

    override fun needDialogClosed(result: ResultAPI) {
        Handler(Looper.getMainLooper()).postDelayed({
            PromotionImpl.mPromotionDialog?.apply {
                dismissMercury()
                PromotionImpl.mPromotionDialogListener = null
                PromotionImpl.mShowingPromotion.set(false)
                LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
                // A plain close always reports CLOSED, whatever the webview type.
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
        // Finishes the activity right after the listener call, without the delayed teardown the
        // close paths perform.
        activity.finish()
    }
}
