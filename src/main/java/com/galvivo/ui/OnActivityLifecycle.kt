package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.PersistableBundle

/**
 * The callbacks of an activity the SDK hosts (HiveUiActivity) or follows (HiveActivity): a screen
 * overrides those it needs; the others do nothing.
 */
abstract class OnActivityLifecycle {
    /** Set when the activity is recreated, so its listener is kept for the new instance */
    var isRecreated: Boolean = false

    /** Set when the activity's finish() was called */
    var calledFinish: Boolean = false

    fun isCalledFinish(): Boolean = calledFinish

    open fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}
    open fun onRestart(activity: Activity) {}
    open fun onStart(activity: Activity) {}
    open fun onNewIntent(activity: Activity, intent: Intent?) {}
    open fun onRestoreInstanceState(activity: Activity, savedInstanceState: Bundle?, persistentState: PersistableBundle?) {}
    open fun onResume(activity: Activity) {}
    open fun onSaveInstanceState(activity: Activity, outState: Bundle) {}
    open fun onPause(activity: Activity) {}
    open fun onStop(activity: Activity) {}
    open fun onDestroy(activity: Activity) {}
    open fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {}
    open fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {}
    open fun onMultiWindowModeChanged(activity: Activity, isInMultiWindowMode: Boolean, newConfig: Configuration) {}
    open fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {}
    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}

    /** @return true when the back press was handled here */
    open fun onBackPressed(): Boolean = false
}
