package com.galvivo.authv4.devicemanagement.ui

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.galvivo.authv4.devicemanagement.R

/**
 * Tells that a device could not be renamed, with the error code in brackets.
 */
class C6_ChangeNameErrorGuideUi(parentActivity: Activity, private val errorCodeText: String?) :
    A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c6_change_name_error_guide) {
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        activity.findViewById<TextView>(R.id.hive_device_management_error_code).text = "[$errorCodeText]"
    }
}
