/*
 * Base for device-management screens hosted in a HiveUiActivity. show() launches that activity
 * with this object as its lifecycle callback. onCreate then takes over the launched activity,
 * loads the subclass layout and wires the close, active and cancel buttons. Taps and the back key
 * go to onActive, onCancel or onClose, which post to the main thread and call the stored listener,
 * or finish the screen when there is none. isShowing and launchActivity are set in onCreate and
 * cleared in onDestroy, so refresh restyles only while the screen is up, choosing the enabled or
 * disabled look from isActive.
 */
package com.galvivo.authv4.devicemanagement.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import androidx.annotation.CallSuper
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.galvivo.authv4.devicemanagement.R
import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.core.Logger
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.effect.setVisibleEffect

abstract class A0_BaseDeviceManagementUi(
    private val parentActivity: Activity,
    private val layoutResId: Int,
) : OnActivityLifecycle() {
    /**
     * Runtime class name, so each subclass logs under its own name rather than the base's.
     */
    protected val tag: String = javaClass.simpleName
    protected open var listener: OnBaseButtonListener? = null

    /**
     * True from onCreate until onDestroy; show() checks it, so a second call while the screen is
     * up launches nothing and keeps the first listener.
     */
    var isShowing = false
        protected set

    /**
     * Chooses between the enabled and disabled styling in refresh; onCreate seeds it from the
     * active button's enabled state in the layout.
     */
    var isActive = false
        protected set

    /**
     * The activity handed to onCreate; it is null before onCreate and after onDestroy, and then
     * refresh and finish do nothing.
     */
    protected var launchActivity: Activity? = null
    protected var activeButton : TextView? = null
    protected var closeButton : AppCompatImageView? = null
    protected var cancelButton : TextView? = null

    @CallSuper
    open fun show(listener: OnBaseButtonListener? = null) {
        Logger.d("[DeviceManagement] $tag - show()")
        if (!isShowing) {
            this.listener = listener
            // Adds the child-style extra to the launch intent and passes this object as the
            // lifecycle callback whose onCreate later receives the launched activity.
            val innerIntent = Intent().putExtra("hive_ui_activity_child_style", "DeviceManagement")
            HiveUiActivity.launch(parentActivity, innerIntent,this)
        }
    }

    @CallSuper
    open fun refresh() {
        val innerLaunchActivity = launchActivity

        Logger.d("[DeviceManagement] $tag - refresh()")
        if (!isShowing) {
            Logger.d("[DeviceManagement] $tag - refresh, is not showing")
            return
        }
        // Between show() and onCreate there is no activity yet, so there is nothing to style.
        if (innerLaunchActivity == null) return

        // Each branch resolves a theme attribute to a resource id and loads the drawable and text
        // colour from it, so the look follows the launched activity's theme; the views are only
        // touched on the UI thread.
        innerLaunchActivity.runOnUiThread {
            if (isActive) {
                activeButton?.isEnabled = true

                val buttonValue = TypedValue()
                innerLaunchActivity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonActive, buttonValue, true)
                val buttonDrawable = ContextCompat.getDrawable(innerLaunchActivity, buttonValue.resourceId)
                activeButton?.background = buttonDrawable

                val fontValue = TypedValue()
                innerLaunchActivity.theme.resolveAttribute(R.attr.hiveDeviceManagementFontColorActive, fontValue, true)
                val fontColor = ContextCompat.getColor(innerLaunchActivity, fontValue.resourceId)
                activeButton?.setTextColor(fontColor)
            } else {
                activeButton?.isEnabled = false

                val buttonValue = TypedValue()
                innerLaunchActivity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonInActive, buttonValue, true)
                val buttonDrawable = ContextCompat.getDrawable(innerLaunchActivity, buttonValue.resourceId)
                activeButton?.background = buttonDrawable

                val fontValue = TypedValue()
                innerLaunchActivity.theme.resolveAttribute(R.attr.hiveDeviceManagementFontColorInActive, fontValue, true)
                val fontColor = ContextCompat.getColor(innerLaunchActivity, fontValue.resourceId)
                activeButton?.setTextColor(fontColor)
            }
        }
    }

    @CallSuper
    open fun finish() {
        launchActivity?.finish()
    }

    // Event
    @CallSuper
    open fun onActive() {
        // Posted to the main looper, so the listener runs on the main thread after the current
        // event returns; with no listener the screen closes itself.
        Handler(Looper.getMainLooper()).post {
            val innerListener = listener
            if(innerListener != null) innerListener.onActive()
            else finish()
        }
    }

    @CallSuper
    open fun onCancel() {
        // Same pattern as onActive: the listener is called if there is one, otherwise the screen
        // finishes.
        Handler(Looper.getMainLooper()).post {
            val innerListener = listener
            if (innerListener != null) innerListener.onCancel()
            else finish()
        }
    }

    @CallSuper
    open fun onClose() {
        Handler(Looper.getMainLooper()).post {
            val innerListener = listener
            if(innerListener != null) innerListener.onClose()
            else finish()
        }
    }

    // UI
    @SuppressLint("ClickableViewAccessibility")
    @CallSuper
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        Logger.d("[DeviceManagement] $tag - onCreate()")
        launchActivity = activity
        isShowing = true

        // Layout Load
        activity.setContentView(layoutResId)

        // The as? casts leave a button field null when the layout lacks that view or it has
        // another type; refresh and the handlers reach the buttons through ?. calls.
        closeButton = (activity.findViewById<View>(R.id.hive_device_management_button_close) as? AppCompatImageView)?.also { imageView ->
            imageView.setVisibleEffect(1.0f, 0.8f) { this.onClose() }
        }

        activeButton = (activity.findViewById<View>(R.id.hive_device_management_active_button) as? TextView)?.also { textView ->
            isActive = textView.isEnabled
            textView.setTouchEffect { this.onActive() }
        }

        cancelButton = (activity.findViewById<View>(R.id.hive_device_management_cancel_button) as? TextView)?.also { textView ->
            textView.setTouchEffect(Color.argb(117, 255, 255, 255)) { this.onCancel() }
        }

        refresh()
    }

    @CallSuper
    override fun onDestroy(activity: Activity) {
        Logger.d("[DeviceManagement] $tag - onDestroy()")
        // Unless the inherited isCalledFinish() or isRecreated flag is set, the teardown is
        // reported as a close, so the listener still learns that the screen went away.
        if (!isCalledFinish() && !isRecreated) onClose()
        isShowing = false
        launchActivity = null
    }

    @CallSuper
    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        Logger.d("[DeviceManagement] $tag - onConfigurationChanged()")
        // The activity is rebuilt rather than adjusted in place, so onCreate runs again, reloads
        // the layout for the new configuration and wires every button again.
        activity.recreate()
    }

    @CallSuper
    override fun onBackPressed(): Boolean {
        Logger.d("[DeviceManagement] $tag - onBackPressed()")
        onCancel()
        // Returning true marks the back key as handled; the cancel goes through the listener or
        // finish.
        return true
    }
}
