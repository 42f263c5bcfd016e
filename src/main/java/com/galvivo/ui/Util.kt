package com.galvivo.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.view.View
import android.view.Window

/**
 * Window helpers of the SDK's own screens (HiveUiActivity and the views it hosts).
 */
object Util {
    /**
     * Immersive full screen, as the game runs: system bars hidden until swiped in, content laid
     * out under them.
     */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun hideSystemUI(window: Window?) {
        window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    /**
     * The orientation a screen opened over the game takes: the one the activity asks for, else
     * hiveOrientation, else the one the screen shows now.
     */
    @JvmStatic
    fun getSystemScreenOrientation(activity: Activity?, hiveOrientation: Int): Int {
        val requested = activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        if (requested != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) return requested
        if (hiveOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) return hiveOrientation
        val orientation = (activity?.resources ?: Resources.getSystem()).configuration.orientation
        return if (orientation == Configuration.ORIENTATION_LANDSCAPE) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
