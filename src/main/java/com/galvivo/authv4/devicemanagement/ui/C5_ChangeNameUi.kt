/*
 * Lets the user edit a device's name and returns the new name to the listener in a Bundle under
 * "deviceName". A text watcher sets isActive whenever the field switches between blank and
 * non-blank. onActive reports an unchanged name as onCancel and a new name as onActive, posted to
 * the main thread.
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
import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.core.Logger

/**
 * 디바이스 이름 변경
 */
@Suppress("DEPRECATION")
class C5_ChangeNameUi(
    parentActivity: Activity,
    private val presentName: String
) : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c5_change_name) {
    /**
     * Holds the name field once onCreate has found it, and onActive reads the submitted text from
     * it.
     */
    private var inputButton: EditText? = null

    /** == Override function ================================================= */
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        inputButton = activity.findViewById<EditText>(R.id.hive_device_management_button_input).apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    val active = s.isNullOrBlank().not()
                    // Refreshes only on a transition. For example, typing "a" then "ab" into an
                    // empty field refreshes once.
                    if (isActive != active) {
                        isActive = active
                        refresh()
                    }
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
            // Set after the watcher is attached, so the prefilled name sets the active state.
            setText(presentName)
        }

        refresh()
    }

    override fun onActive() {
        val input: String = inputButton?.text.toString()
        // The comparison is an exact string match, so a name differing only in spaces counts as
        // changed. In the device list's listener, onCancel just finishes this screen.
        if (input == presentName) {
            Logger.w("[$tag] onActive, input name == present name")
            (listener)?.onCancel()
        } else {
            // The key must match the "deviceName" key that C1_DeviceManagementInfoUi.onEdit reads
            // back.
            val bundle = Bundle().apply {
                putString("deviceName", input)
            }
            Handler(Looper.getMainLooper()).post {
                listener?.onActive(bundle)
            }
        }
    }
}
