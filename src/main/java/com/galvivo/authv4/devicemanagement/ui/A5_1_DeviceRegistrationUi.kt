/*
 * Shows a device-registration screen whose text field starts filled with defaultDeviceName. A
 * TextWatcher switches the base isActive flag when the text changes between blank and non-blank.
 * onActive passes the current text to the listener under "deviceName" through a post to the main
 * looper.
 */
package com.galvivo.authv4.devicemanagement.ui

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.galvivo.authv4.devicemanagement.R

class A5_1_DeviceRegistrationUi(parentActivity: Activity, private val defaultDeviceName: String) : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_a5_1_device_registration) {
    private var inputButton: EditText? = null

    override fun onActive() {
        // A null field gives the string "null" here, because toString is called on a nullable
        // value.
        val deviceName = inputButton?.text.toString()

        val bundle = Bundle().apply {
            putString("deviceName", deviceName)
        }

        Handler(Looper.getMainLooper()).post {
            listener?.onActive(bundle)
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        inputButton = (activity.findViewById<EditText>(R.id.hive_device_management_button_input)).apply {
            this.addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(p0: Editable?) {
                    val isActive = if (p0 == null) false else !p0.isBlank()

                    // Refreshes only when the state actually flips, not on every keystroke.
                    if (this@A5_1_DeviceRegistrationUi.isActive != isActive) {
                        this@A5_1_DeviceRegistrationUi.isActive = isActive
                        refresh()
                    }
                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            })

            // The watcher is attached before the default is set, so a non-blank default name
            // already marks the screen active.
            this.setText(defaultDeviceName)
        }

        refresh()
    }
}
