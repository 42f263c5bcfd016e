/*
 * Builds one confirmation popup from localized strings in its constructor and routes each way of
 * leaving it to a CheckNameListener. The main button and a cancel both call onRetry, and the sub
 * button calls onExit. show, cancel and dismiss only post work to the main thread, so callers on
 * any thread can use them.
 */
package com.galvivo.social

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.galvivo.base.Resource
import com.galvivo.helper.HiveDefaultPopupDialog

internal class CheckNamePopupDialog(context: Context, listener: CheckNameListener) {
    interface CheckNameListener {
        fun onRetry()
        fun onExit()
    }

    private val checkNamePopupDialog: HiveDefaultPopupDialog

    // Resource
    private val message = Resource.getString("hive_social_check_name_dialog_message") ?: ""
    private val yesButtonMessage = Resource.getString("hive_social_check_name_dialog_yes_btn_message") ?: ""
    private val noButtonMessage = Resource.getString("hive_social_check_name_dialog_no_btn_message") ?: ""

    init {
        val builder = HiveDefaultPopupDialog.Builder(context)
            .setMessage(message)
            .setMainButton(yesButtonMessage) {
                listener.onRetry()
            }
            .setSubButton(noButtonMessage) {
                listener.onExit()
            }
            .setCancelListener {
                listener.onRetry()
            }

        checkNamePopupDialog = builder.create()
    }

    /**
     * The result tells whether the post was queued, not whether the dialog is showing yet.
     */
    fun show(): Boolean {
        return Handler( Looper.getMainLooper() ).post { checkNamePopupDialog.show() }
    }

    fun cancel(): Boolean {
        return Handler( Looper.getMainLooper() ).post { checkNamePopupDialog.cancel() }
    }

    fun dismiss(): Boolean {
        return Handler( Looper.getMainLooper() ).post { checkNamePopupDialog.dismiss() }
    }
}
