/*
 * Subscription-guide screen that adds a help popup on top of the base device-management layout.
 * The question button shows the popup and its close button hides it. isPopupBoardVisible is kept
 * next to the view so the state survives the activity recreation the base performs on
 * configuration changes. Back closes an open popup before it cancels the screen.
 */
package com.galvivo.authv4.devicemanagement.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible

import com.galvivo.authv4.devicemanagement.R
import com.galvivo.core.Logger
import com.galvivo.ui.effect.setVisibleEffect

class A1_SubscriptionGuideUi(parentActivity: Activity) : A0_BaseDeviceManagementUi(
    parentActivity = parentActivity,
    layoutResId = R.layout.hive_device_management_a1_subscription_guide
) {
    private var popupBoard: ConstraintLayout? = null
    /**
     * Kept outside the views because onConfigurationChanged recreates the activity; onCreate
     * applies it again to the new popup view.
     */
    private var isPopupBoardVisible: Boolean = false

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        (activity.findViewById<View>(R.id.hive_device_management_popup_board) as ConstraintLayout).let { constraintLayout ->
            // Consume touches so they don't reach the views behind the popup
            constraintLayout.setOnTouchListener { _, _ -> true }
            constraintLayout.visibility = if (isPopupBoardVisible) View.VISIBLE else View.GONE
            popupBoard = constraintLayout
        }

        (activity.findViewById<View>(R.id.hive_device_management_button_question) as ImageView).let { imageView ->
            imageView.setVisibleEffect(1.0f, 0.8f) { this.isPopupBoardVisible = true; this.popupBoard?.visibility = View.VISIBLE }
        }

        (activity.findViewById<View>(R.id.hive_device_management_btn_close) as ImageView).let { imageView ->
            imageView.setVisibleEffect(1.0f, 0.8f) { this.isPopupBoardVisible = false; this.popupBoard?.visibility = View.GONE }
        }
    }

    override fun onBackPressed(): Boolean {
        Logger.d("[DeviceManagement] $tag - onBackPressed()")

        // Back first dismisses an open popup and cancels the screen only once the popup is hidden;
        // it returns true in both cases.
        if(popupBoard?.isVisible == true) {
            isPopupBoardVisible = false
            popupBoard?.visibility = View.GONE
        } else {
            onCancel()
        }

        return true
    }
}
