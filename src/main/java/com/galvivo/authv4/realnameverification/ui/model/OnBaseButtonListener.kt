package com.galvivo.authv4.realnameverification.ui.model

import android.os.Bundle

/**
 * The buttons every real-name verification screen has.
 */
interface OnBaseButtonListener {
    fun onActive(result: Bundle? = null)
    fun onCancel()
    fun onClose()
}
