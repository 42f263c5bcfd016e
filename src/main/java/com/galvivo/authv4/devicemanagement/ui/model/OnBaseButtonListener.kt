package com.galvivo.authv4.devicemanagement.ui.model

import android.os.Bundle

/**
 * The buttons every device-management screen has; onActive carries the screen's input, if any.
 */
interface OnBaseButtonListener {
    fun onActive(summit: Bundle? = null)
    fun onCancel()
    fun onClose()
}
