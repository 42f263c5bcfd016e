/*
 * Shows a phone-number change screen that displays the masked phone number passed in. On
 * activation, it hands that same string to the listener under "blindPhoneNumber", posted to the
 * main looper.
 */
package com.galvivo.authv4.devicemanagement.ui

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.galvivo.authv4.devicemanagement.R

class C10_ChangeMobilePhoneNo1Ui(parentActivity: Activity, private val hiddenPhoneNumberText: String) : A0_BaseDeviceManagementUi(parentActivity,
    R.layout.hive_device_management_c10_change_mobile_phone_no_1
) {
    private var phoneNumber: TextView? = null

    override fun onActive() {
        // The constructor value is sent rather than the TextView text, so it cannot be affected by
        // view state.
        val bundle = Bundle().apply {
            putString("blindPhoneNumber", hiddenPhoneNumberText)
        }

        Handler(Looper.getMainLooper()).post {
            listener?.onActive(bundle)
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        phoneNumber = (activity.findViewById<TextView>(R.id.hive_device_management_phone_number)).apply {
            // The text is set once at creation; it is not updated again later.
            text = hiddenPhoneNumberText
        }

        refresh()
    }
}
