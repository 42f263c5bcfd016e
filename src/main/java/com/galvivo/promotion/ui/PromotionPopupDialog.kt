/*
 * Renders a popup dialog with an optional title, an optional message and up to three buttons, and
 * routes button taps to the listeners held in HivePopupDialogParams. Builder.create constructs the
 * dialog from the builder's params and then runs the layout step before the button step. The order
 * matters because the button step looks up views that exist only after setContentView has run. The
 * layout step picks the review layout for PROMOTION_REVIEW and the default layout otherwise, and
 * it hides buttons whose text is empty. The button step fills in the texts and wires one shared
 * click listener, which calls the matching listener and then dismisses the dialog.
 */
package com.galvivo.promotion.ui

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.galvivo.base.Resource
import com.galvivo.helper.HivePopupDialog
import com.galvivo.helper.HivePopupDialog.HivePopupDialogParams
import com.galvivo.helper.HivePopupDialog.HivePopupDialogParams.NativeDialogType
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.ui.view.HiveTextView

class PromotionPopupDialog(
    params: HivePopupDialogParams
) : HivePopupDialog(params) {
    /**
     * 원하는 레이아웃 가져와서 세팅하고, 필요 없는 버튼을 없애며, visibility 처리한다.
     *
     * @param params 다이얼로그 param
     */
    override fun hivePopupDialogLoadLayout(params: HivePopupDialogParams) {
        when (params.dialogType) {
            NativeDialogType.PROMOTION_REVIEW -> setContentView(Resource.getLayoutId(params.context, "hive_promotion_review_popup"))
            else -> setContentView(Resource.getLayoutId(params.context, "hive_default_popup"))
        }
        // TextUtils.isEmpty is true for null or "", so a Review with no next text shows only the
        // main and close buttons.
        if (TextUtils.isEmpty(params.subButtonText)
        ) requireViewById<View>(Resource.getViewId(params.context, "hive_default_popup_dialog_sub_button")).visibility = View.GONE
        if (TextUtils.isEmpty(params.mainButtonText)) requireViewById<View>(Resource.getViewId(params.context, "hive_default_popup_dialog_main_button")).visibility =
            View.GONE
    }

    /**
     * 값에 따라 text, touch event를 처리해주며 visibility 처리를 한다.
     *
     * @param params 다이얼로그 param
     */
    override fun hivePopupDialogButtonSetting(params: HivePopupDialogParams) {
        val mTitle = requireViewById<HiveTextView>(Resource.getViewId(params.context, "hive_default_popup_dialog_title"))
        val mMessage = requireViewById<TextView>(Resource.getViewId(params.context, "hive_default_popup_dialog_message"))
        val mSubButton = requireViewById<TextView>(Resource.getViewId(params.context, "hive_default_popup_dialog_sub_button"))
        val mMainButton = requireViewById<TextView>(Resource.getViewId(params.context, "hive_default_popup_dialog_main_button"))
        // The close button is looked up with findViewById rather than requireViewById, so a layout
        // without it yields null here.
        val mCloseButton = findViewById<HiveAnimationButton>(Resource.getViewId(params.context, "hive_default_popup_dialog_close"))

        // text 값이 없으면 GONE, 있으면 text 세팅
        if (TextUtils.isEmpty(params.title)) mTitle.visibility = View.GONE else mTitle.text = params.title
        if (TextUtils.isEmpty(params.message)) mMessage.visibility = View.GONE else mMessage.text = params.message
        // Button texts are only set here, because hiding buttons with empty text already happened
        // in hivePopupDialogLoadLayout.
        if (!TextUtils.isEmpty(params.subButtonText)) mSubButton.text = params.subButtonText
        if (!TextUtils.isEmpty(params.mainButtonText)) mMainButton.text = params.mainButtonText
        val dialogClickListener = View.OnClickListener { v ->
            Handler(Looper.getMainLooper()).post {
                // Views are matched by id, and a button with no listener still reaches the dismiss
                // below.
                if (v.id == mSubButton.id) {
                    if (params.subButtonListener != null) {
                        params.subButtonListener!!.onClick(v)
                    }
                } else if (v.id == mMainButton.id) {
                    if (params.mainButtonListener != null) {
                        params.mainButtonListener!!.onClick(v)
                    }
                } else if (mCloseButton != null && v.id == mCloseButton!!.id) {
                    if (params.closeButtonListener != null) {
                        params.closeButtonListener!!.onClick(v)
                    }
                }
                // Every tap closes the dialog with dismiss rather than cancel, so the dialog's
                // cancel listener does not fire for button taps.
                dismiss()
            }
        }
        // The sub button's touch effect uses a translucent white overlay with alpha 117 of 255,
        // while the main button uses the default effect.
        mSubButton.setTouchEffect(Color.argb(117, 255, 255, 255)) { dialogClickListener.onClick(it) }
        mMainButton.setTouchEffect { dialogClickListener.onClick(it) }
        mCloseButton!!.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                dialogClickListener.onClick(mCloseButton)
            }
        })

        // dialog가 작동하는 방법을 결정하는 옵션
        if (params.cancelListener != null) {
            // These listeners come from params, and a caller that sets its own listener on the
            // created dialog later replaces them.
            setOnCancelListener(params.cancelListener)
        }
        if (params.dismissListener != null) {
            setOnDismissListener(params.dismissListener)
        }
    }

    class Builder(context: Context) : HivePopupDialog.Builder(context) {
        override fun create(): PromotionPopupDialog {
            val mDialog = PromotionPopupDialog(hivePopupDialogParams)
            // 다이얼로그 레이아웃 설정
            mDialog.hivePopupDialogLoadLayout(hivePopupDialogParams)
            // 다이얼로그 버튼 세팅
            mDialog.hivePopupDialogButtonSetting(hivePopupDialogParams)
            return mDialog
        }
    }

}
