package com.galvivo.analytics.consentmode.ui

import android.app.Activity
import android.app.AlertDialog

/**
 * The detail text of one consent item, in a popup over the consent-mode screen.
 */
internal class ConsentModeFormDetailUi(
    private val activity: Activity,
    private val title: String?,
    private val description: String?,
) {
    fun show() {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(description)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
