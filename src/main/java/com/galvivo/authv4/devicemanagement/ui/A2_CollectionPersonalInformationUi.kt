/*
 * Consent screen for collecting personal information, where the active button stays disabled until
 * the checkbox is ticked. Taps on the check row, the check icon or the subtitle all flip
 * isChecked. refresh then draws the matching check icon, copies isChecked into isActive and lets
 * the base restyle the active button. The screen is opened through show(OnPersonalInfoListener?),
 * and that listener also receives onMore from the more button.
 */
package com.galvivo.authv4.devicemanagement.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import androidx.annotation.CallSuper
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.galvivo.authv4.devicemanagement.R
import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.authv4.devicemanagement.ui.model.OnPersonalInfoListener
import com.galvivo.core.Logger
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.effect.setVisibleEffect

class A2_CollectionPersonalInformationUi(
    parentActivity: Activity,
) : A0_BaseDeviceManagementUi(
    parentActivity = parentActivity,
    layoutResId = R.layout.hive_device_management_a2_collection_personal_information
) {
    private var checkLayout: ConstraintLayout? = null
    private var checkButton: AppCompatImageView? = null
    private var checkText: TextView? = null
    private var moreButton : AppCompatImageView? = null
    /**
     * Holds the checkbox state; refresh derives isActive from it, so setting isActive alone is
     * overwritten on the next refresh.
     */
    internal var isChecked = false

    @SuppressLint("UseCompatLoadingForDrawables")
    @Deprecated("Override function", ReplaceWith("show(listener: OnPersonalInfoListener?)"))
    override fun show(listener: OnBaseButtonListener?) {
        // Don't use this function
    }

    /**
     * Calls super.show directly because this class's override of show(OnBaseButtonListener?) does
     * nothing, so a call through it would launch no screen.
     */
    fun show(listener: OnPersonalInfoListener?) {
        super.show(listener)
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun refresh() {
        val innerActivity = launchActivity

        if(!isShowing) {
            Logger.d("[$tag] refresh, is not showing")
            return
        }
        if (innerActivity == null) return

        innerActivity.runOnUiThread {
            // The on and off icons come from theme attributes, like the base button styling.
            if (isChecked) {
                val checkValue = TypedValue()
                innerActivity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonCheckOn, checkValue, true)
                val checkDrawable = ContextCompat.getDrawable(innerActivity, checkValue.resourceId)
                checkButton?.setImageDrawable(checkDrawable)
            } else {
                val checkValue = TypedValue()
                innerActivity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonCheckOff, checkValue, true)
                val checkDrawable = ContextCompat.getDrawable(innerActivity, checkValue.resourceId)
                checkButton?.setImageDrawable(checkDrawable)
            }

            // isActive must match isChecked before super.refresh, which picks the active-button
            // style from it; super.refresh checks isShowing again and posts to the UI thread once
            // more.
            isActive = isChecked
            super.refresh()
        }
    }

    // Event
    @CallSuper
    internal fun onMore() {
        // onMore exists only on OnPersonalInfoListener, so with a plain base listener, or none,
        // the more button does nothing.
        if(listener !is OnPersonalInfoListener) return
        (listener as OnPersonalInfoListener).onMore()
    }

    // UI
    @SuppressLint("ClickableViewAccessibility")
    @CallSuper
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        (activity.findViewById<View>(R.id.hive_device_management_check_layout) as ConstraintLayout).let { constraintLayout ->
            constraintLayout.setOnClickListener {
                Logger.d("[DeviceManagement] ${constraintLayout.tag} - checkButton()")
                // All three tap handlers flip the state the same way: for example, unchecked
                // becomes checked, isActive turns true, and refresh shows the check-on icon and
                // enables the active button.
                val innerChecked = !isChecked

                isActive = innerChecked
                isChecked = innerChecked
                refresh()
            }
            checkLayout = constraintLayout
        }

        (activity.findViewById<View>(R.id.hive_device_management_btn_check) as AppCompatImageView).let { imageView ->
            imageView.setTouchEffect {
                val innerChecked = !isChecked

                isActive = innerChecked
                isChecked = innerChecked
                refresh()
            }
            checkButton = imageView
        }

        (activity.findViewById<View>(R.id.hive_device_management_sub_title) as TextView).let { textView ->
            textView.setVisibleEffect(1.0f, 0.8f) {
                val innerChecked = !isChecked

                isActive = innerChecked
                isChecked = innerChecked
                refresh()
            }
            checkText = textView
        }

        (activity.findViewById<View>(R.id.hive_device_management_btn_more) as AppCompatImageView).let { imageView ->
            imageView.setTouchEffect { this.onMore() }
            moreButton = imageView
        }

        // The refresh inside super.onCreate runs while checkButton is still unassigned, so this
        // call is the one that draws the check icon. It also replaces the layout-derived isActive
        // with isChecked, which after a recreation restores the earlier tick.
        refresh()
    }
}
