/*
 * Base for a real-name verification screen that runs inside an activity started through
 * HiveUiActivity and driven by its lifecycle callbacks. show() launches the activity, and onCreate
 * stores it, marks the screen as showing, binds the active button and styles it through refresh().
 * Subclasses change isActive and call refresh() to enable or disable that button with
 * theme-defined colours. Button, cancel and close events are posted to the main thread and passed
 * to the listener, or finish the activity when there is none. onDestroy clears the activity
 * reference and showing state.
 */
package com.galvivo.authv4.realnameverification.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.galvivo.authv4.realnameverification.R
import com.galvivo.authv4.realnameverification.ui.model.OnBaseButtonListener
import com.galvivo.core.Logger
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.effect.setTouchEffect

abstract class A0_BaseRealNameVerificationUi(private val parentActivity: Activity) : OnActivityLifecycle() {
    protected open var listener: OnBaseButtonListener? = null
    protected val tag: String = javaClass.simpleName
    /**
     * True from onCreate until onDestroy; it blocks a second launch in show() and skips refresh()
     * when no activity exists.
     */
    var isShowing: Boolean = false
        protected set

    protected var activeButton: TextView? = null
    /**
     * Seeded in onCreate from the button's enabled state in the layout, then applied by refresh().
     */
    var isActive: Boolean = false
        protected set
    protected var launchActivity: Activity? = null

    open fun show(listener: OnBaseButtonListener? = null) {
        Logger.d("[RealNameVerification] $tag - show()")
        if (!isShowing) {
            // The listener is replaced only when not already showing, so a repeated call while
            // shown keeps the first listener.
            this.listener = listener

            HiveUiActivity.launch(
                parentActivity,
                Intent().putExtra("hive_ui_activity_child_style", "RealNameVerification"),
                this@A0_BaseRealNameVerificationUi
            )
        }
    }

    open fun refresh() {
        Logger.d("[RealNameVerification] $tag - refresh()")
        if (isShowing) {
            launchActivity?.let { activity ->
                activity.runOnUiThread {
                    if (isActive) {
                        activeButton?.isEnabled = true

                        TypedValue().apply {
                            activity.theme.resolveAttribute(R.attr.hiveRealNameVerificationButtonActive, this, true)
                        }.let {
                            activeButton?.background = ContextCompat.getDrawable(activity, it.resourceId)
                        }
                        TypedValue().apply {
                            activity.theme.resolveAttribute(R.attr.hiveRealNameVerificationFontColorActive, this, true)
                        }.let {
                            activeButton?.setTextColor(ContextCompat.getColor(activity, it.resourceId))
                        }
                    } else {
                        activeButton?.isEnabled = false

                        TypedValue().apply {
                            activity.theme.resolveAttribute(R.attr.hiveRealNameVerificationButtonInActive, this, true)
                        }.let {
                            activeButton?.background = ContextCompat.getDrawable(activity, it.resourceId)
                        }
                        TypedValue().apply {
                            activity.theme.resolveAttribute(R.attr.hiveRealNameVerificationFontColorInActive, this, true)
                        }.let {
                            activeButton?.setTextColor(ContextCompat.getColor(activity, it.resourceId))
                        }
                    }
                }
            }
        } else {
            Logger.d("[RealNameVerification] $tag - refresh, is not showing")
        }
    }

    open fun finish() {
        launchActivity?.finish()
    }

    open fun onActive() {
        Handler(Looper.getMainLooper()).post {
            // The elvis branch runs only when no listener is set, so such a screen closes itself
            // instead of reporting the event.
            listener?.onActive() ?: finish()
        }
    }

    open fun onCancel() {
        Handler(Looper.getMainLooper()).post {
            listener?.onCancel() ?: finish()
        }
    }

    open fun onClose() {
        Handler(Looper.getMainLooper()).post {
            listener?.onClose() ?: finish()
        }
    }

    /**
     * The base version does nothing when no layout is given, and onCreate passes none, so the
     * subclass supplies the layout.
     */
    open fun onSetContentView(activity: Activity, layout: Int? = null) {
        layout?.let {
            activity.setContentView(it)
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        Logger.d("[RealNameVerification] $tag - onCreate()")
        launchActivity = activity
        isShowing = true

        // The content view must exist before the button lookup below.
        onSetContentView(activity)

        // If the view is missing or not a TextView, activeButton becomes null and every button
        // update in refresh() does nothing.
        activity.findViewById<View>(R.id.hive_real_name_verification_active_button).let {
            it as? TextView
        }?.let {
            isActive = it.isEnabled
            it.setTouchEffect {
                Logger.d("[RealNameVerification] $tag - activeButton()")
                onActive()
            }
            it
        }.let {
            activeButton = it
        }

        refresh()
    }

    override fun onDestroy(activity: Activity) {
        Logger.d("[RealNameVerification] $tag - onDestroy()")

        // finish로 인한 onDestroy가 아니고, recreate로 인한 onDestroy가 아닐경우...
        if (!isCalledFinish() && !isRecreated) {
            onClose()
        }

        // onClose only posts its work, so a fallback finish() in it runs after this reference is
        // cleared and does nothing.
        isShowing = false
        launchActivity = null
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        Logger.d("[RealNameVerification] $tag - onConfigurationChanged()")
        // Recreating runs onCreate again, which rebinds and restyles the button for the new
        // configuration.
        activity.recreate()
    }

    override fun onBackPressed(): Boolean {
        Logger.d("[RealNameVerification] $tag - onBackPressed()")
        // Always returns true and calls neither onCancel nor onClose.
        return true
    }
}
