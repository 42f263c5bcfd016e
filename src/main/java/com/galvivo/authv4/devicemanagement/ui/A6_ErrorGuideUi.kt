/*
 * Shows an error-guide screen that displays the given error code in brackets and, unless
 * hideCustomerSupport is set, a customer-support action. Tapping that action posts
 * onContactCustomerSupport to an OnErrorGuideListener on the main looper; any other listener type
 * is ignored by the safe cast.
 */
package com.galvivo.authv4.devicemanagement.ui

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.galvivo.authv4.devicemanagement.R
import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.authv4.devicemanagement.ui.model.OnErrorGuideListener
import com.galvivo.ui.effect.setVisibleEffect

class A6_ErrorGuideUi(parentActivity: Activity, private val errorCodeText: String, private val hideCustomerSupport: Boolean) : A0_BaseDeviceManagementUi(parentActivity,
    R.layout.hive_device_management_a6_error_guide
) {
    private var errorCode: TextView? = null
    private var customerSupport: TextView? = null

    fun show(listener: OnErrorGuideListener?) {
        super.show(listener)
    }

    fun onContactCustomerSupport() {
        Handler(Looper.getMainLooper()).post {
            (listener as? OnErrorGuideListener)?.onContactCustomerSupport()
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        errorCode = (activity.findViewById<TextView>(R.id.hive_device_management_error_code)).apply {
            // For example, an errorCodeText of "E1" is displayed as "[E1]".
            text = "[$errorCodeText]"
        }
        customerSupport = (activity.findViewById<TextView>(R.id.hive_device_management_contact_customer_support)).apply {
            setVisibleEffect(1.0f, 0.8f) { this@A6_ErrorGuideUi.onContactCustomerSupport() }

            // GONE removes the view from the layout instead of only hiding it.
            this.visibility = if(hideCustomerSupport) View.GONE else View.VISIBLE
        }

        refresh()
    }

    @Deprecated("Override function", ReplaceWith("show(listener: OnErrorGuideListener?)"))
    override fun show(listener: OnBaseButtonListener?) {}
}
