/*
 * Shows a promotion review prompt built from a Review's texts and reports the user's choice
 * through PromotionReviewDialogListener. The constructor builds one PromotionPopupDialog. Its
 * close, sub and main buttons map to onCancel, onNext and onReview, and the main button first
 * opens the review URL when one is set. Cancelling the dialog is reported as onNext. On a
 * configuration change the dialog is rebuilt for the new activity and shown again without a second
 * onDialogShow.
 */
package com.galvivo.promotion.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.galvivo.core.startActivityCatching
import com.galvivo.promotion.ui.model.Review
import com.galvivo.ui.dialog.HivePopupDialog.HivePopupDialogParams.NativeDialogType

class PromotionReviewDialog(activity: Activity, private val review: Review, private val listener: PromotionReviewDialogListener?) {
    interface PromotionReviewDialogListener {
        fun onReview()
        fun onNext()
        fun onCancel()
        fun onDialogShow()
    }

    private var reviewDialog: PromotionPopupDialog

    private fun createDialog(activity: Activity): PromotionPopupDialog {
        val builder = PromotionPopupDialog.Builder(activity)

        builder.setTitle(review.getTitle())
        builder.setMessage(review.getMsg())
        builder.setCloseButton(review.getNo()) {
            listener?.onCancel()
        }
        builder.setSubButton(review.getNext()) {
            listener?.onNext()
        }
        builder.setMainButton(review.getOk()) {
            // A blank URL skips the view intent, but onReview is still reported afterwards.
            if (review.getUrl().isNotBlank()) {
                val link = Intent(Intent.ACTION_VIEW, Uri.parse(review.getUrl()))
                link.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivityCatching(link) { }
            }
            listener?.onReview()
        }

        builder.setDialogType(NativeDialogType.PROMOTION_REVIEW)
        // The listeners set below replace any listener the dialog got from the builder's params,
        // since each Dialog setter keeps only one listener.
        val dialog = builder.create()
        // 취소 가능하도록 설정
        dialog.setCancelable(true)
        // 취소하면 서브 버튼(next)과 동일하게 처리
        dialog.setOnCancelListener { listener?.onNext() }
        dialog.setOnShowListener { listener?.onDialogShow() }

        return dialog
    }

    fun show() {
        if (reviewDialog.isShowing) {
            return
        }
        // Posting defers the show to the main thread's queue, so callers on other threads can use
        // this method.
        Handler(Looper.getMainLooper()).post { reviewDialog.show() }
    }

    fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        reviewDialog.dismiss()
        reviewDialog = createDialog(activity)
        // The rebuilt dialog drops its show listener, so showing it again after a rotation does
        // not report onDialogShow a second time.
        reviewDialog.setOnShowListener(null)
        show()
    }

    fun cancel() {
        reviewDialog.cancel()
    }

    fun dismiss() {
        reviewDialog.dismiss()
    }

    init {
        // Runs once at construction, so reviewDialog is always assigned before show, cancel or
        // dismiss can run.
        reviewDialog = createDialog(activity)
    }
}
