/*
 * Shows an engagement error popup with a localized message and an OK button, and reports onClose
 * to an optional listener when it is dismissed. The dialog is created at construction. On
 * configuration change it is rebuilt for the new activity and shown again.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import com.galvivo.base.Resource
import com.galvivo.helper.HiveDefaultPopupDialog

class EngagementErrorDialog(
    activity: Activity,
    private val listener: EngagementErrorDialogListener?
) {
    interface EngagementErrorDialogListener {
        fun onClose()
    }

    /**
     * A missing resource string falls back to an empty label rather than null.
     */
    private var textMessage = Resource.getString("hive_promotion_ue_errordialog_message") ?: ""
    private var closeMessage = Resource.getString("hive_permission_ok") ?: ""

    private var engagementErrorDialog = createDialog(activity)

    private fun createDialog(activity: Activity): HiveDefaultPopupDialog {
        val dialogBuilder = HiveDefaultPopupDialog.Builder(activity).apply {
            setMessage(textMessage)
            // The close button gets an empty label and no action, and the main button does nothing
            // beyond closing the popup.
            setCloseButton("") { }
            setMainButton(closeMessage) { }
            // onClose is tied to dismissal, so any way the popup goes away reports it.
            setDismissListener { listener?.onClose() }
        }
        return dialogBuilder.create()
    }

    /**
     * The return value only tells whether the show was queued on the main looper, not whether the
     * dialog appeared.
     */
    fun show(): Boolean {
        return Handler(Looper.getMainLooper()).post {
            engagementErrorDialog.show()
        }
    }

    fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        // The dismiss listener is cleared first, so this dismissal, done only to rebuild, does not
        // report onClose.
        engagementErrorDialog.setOnDismissListener(null)
        engagementErrorDialog.dismiss()

        engagementErrorDialog = createDialog(activity)
        // Unlike show(), this call is not posted, and the dialog is shown even if it was not
        // visible before.
        engagementErrorDialog.show()
    }

    fun dismiss() {
        engagementErrorDialog.dismiss()
    }
}
