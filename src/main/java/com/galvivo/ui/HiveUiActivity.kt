/*
 * A transparent host activity that forwards each lifecycle, result, permission and back-press
 * callback to an OnActivityLifecycle listener, so callers can drive a screen without subclassing.
 * launch/launchForResult store the listener in a static SparseArray under a random index, put that
 * index in the intent, and start the activity on the main thread. Each callback looks up its
 * listener by that index. The listener must be registered before the activity is created, or
 * onCreate finishes at once. onDestroy removes the entry unless recreate() marked it as recreated,
 * so the rebuilt instance finds the same listener.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.util.SparseArray
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.galvivo.base.Resource
import com.galvivo.core.Configuration
import com.galvivo.core.HiveContext
import com.galvivo.core.Logger
import com.galvivo.core.startActivityCatching
import com.galvivo.core.startActivityForResultCatching
import java.security.SecureRandom

open class HiveUiActivity : AppCompatActivity() {

    private val tag: String = HiveUiActivity::class.java.simpleName
    /**
     * Lazy, so it reads the intent only on first use. It falls back to 0 when the extra is absent,
     * which makes the lookups below find whatever listener is stored at key 0, if any.
     */
    private val activityIndex: Int by lazy {
        intent.getIntExtra(HIVE_UI_ACTIVITY_INDEX, 0)
    }
    private var viewResizer: ViewResizer? = null

    override fun attachBaseContext(newBase: Context?) {
        Logger.d(tag, "$tag ${hashCode()} - attachBaseContext()")
        newBase?.let {
            // The base context goes through HiveContext.wrap with Configuration.gameLanguage
            // before reaching the superclass. A null base is not forwarded at all.
            super.attachBaseContext(HiveContext.wrap(it, Configuration.gameLanguage))
        }
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.d(tag, "$tag ${hashCode()} - onCreate()")

        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setOrientation(intent.getIntExtra(HIVE_UI_ACTIVITY_ORIENTATION, 3))
        this.overridePendingTransition(0, 0)

        val style = intent.getStringExtra(HIVE_UI_ACTIVITY_CHILD_STYLE)
        // The base theme and the caller's style overlay (force = true) are applied before
        // super.onCreate, so the window is built with them.
        setTheme(R.style.Theme_Hive_AppCompat_Translucent)
        theme.applyStyle(Resource.getHiveStyleId(this, style), true)
        super.onCreate(savedInstanceState)
        // The listener array lives only in process memory, so an index with no entry (for example
        // after the process was recreated) finishes this activity instead of showing an empty
        // screen.
        HiveUiActivityListenerArray[activityIndex]?.onCreate(this, savedInstanceState) ?: finish()
        // Cleared on every create so that a later destroy removes the entry unless recreate() sets
        // the flag again.
        HiveUiActivityListenerArray[activityIndex]?.isRecreated = false
        viewResizer = ViewResizer(this)
        Util.hideSystemUI(window)
    }

    override fun onRestart() {
        Logger.d(tag, "$tag ${hashCode()} - onRestart()")
        super.onRestart()
        HiveUiActivityListenerArray[activityIndex]?.onRestart(this)
    }

    override fun onStart() {
        Logger.d(tag, "$tag ${hashCode()} - onStart()")
        super.onStart()
        HiveUiActivityListenerArray[activityIndex]?.onStart(this)
    }

    override fun onNewIntent(intent: Intent?) {
        Logger.d(tag, "$tag ${hashCode()} - onNewIntent()")
        super.onNewIntent(intent)
        HiveUiActivityListenerArray[activityIndex]?.onNewIntent(this, intent)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        Logger.d(tag, "$tag ${hashCode()} - onRestoreInstanceState()")
        super.onRestoreInstanceState(savedInstanceState, persistentState)
        HiveUiActivityListenerArray[activityIndex]?.onRestoreInstanceState(this, savedInstanceState, persistentState)
    }

    override fun onResume() {
        Logger.d(tag, "$tag ${hashCode()} - onResume()")
        super.onResume()
        HiveUiActivityListenerArray[activityIndex]?.onResume(this)
        // Started here and stopped in onPause, so the resizer only runs while the activity is in
        // the foreground.
        viewResizer?.start()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        Logger.d(tag, "$tag ${hashCode()} - onSaveInstanceState()")
        // The listener writes into outState before super saves it, so its values are part of the
        // saved bundle.
        HiveUiActivityListenerArray[activityIndex]?.onSaveInstanceState(this, outState)
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        Logger.d(tag, "$tag ${hashCode()} - onPause()")
        HiveUiActivityListenerArray[activityIndex]?.onPause(this)
        viewResizer?.stop()
        super.onPause()
    }

    override fun onStop() {
        Logger.d(tag, "$tag ${hashCode()} - onStop()")
        HiveUiActivityListenerArray[activityIndex]?.onStop(this)
        super.onStop()
    }

    override fun onDestroy() {
        Logger.d(tag, "$tag ${hashCode()} - onDestroy()")
        HiveUiActivityListenerArray[activityIndex]?.let {
            it.onDestroy(this)
            // recreate() keeps the same intent and so the same index. Keeping the entry lets the
            // new instance's onCreate find the listener; otherwise the slot is freed for
            // getUniqueIndex.
            if (!it.isRecreated) {
                HiveUiActivityListenerArray.delete(activityIndex)
            }
        }
        super.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        Logger.d(tag, "$tag ${hashCode()} - onWindowFocusChanged() $hasFocus")
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            // System UI is hidden again each time focus returns, e.g. after a dialog or the
            // notification shade.
            Util.hideSystemUI(window)
        }
        HiveUiActivityListenerArray[activityIndex]?.onWindowFocusChanged(this, hasFocus)
    }

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        Logger.d(tag, "$tag ${hashCode()} - onConfigurationChanged()")
        super.onConfigurationChanged(newConfig)
        // Copies the new configuration into this activity's resources before the listener sees it.
        resources.configuration.setTo(newConfig)
        HiveUiActivityListenerArray[activityIndex]?.onConfigurationChanged(this, newConfig)
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: android.content.res.Configuration) {
        Logger.d(tag, "$tag ${hashCode()} - onMultiWindowModeChanged()")
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        HiveUiActivityListenerArray[activityIndex]?.onMultiWindowModeChanged(this, isInMultiWindowMode, newConfig)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        Logger.d(tag, "$tag ${hashCode()} - onRequestPermissionsResult()")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        HiveUiActivityListenerArray[activityIndex]?.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.d(tag, "$tag ${hashCode()} - onActivityResult($requestCode, $resultCode, $data)")
        HiveUiActivityListenerArray[activityIndex]?.onActivityResult(this, requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    @Deprecated(message = "Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        Logger.d(tag, "$tag ${hashCode()} - onBackPressed()")
        // Default back handling runs only when a listener exists and returns false. With true, or
        // with no listener (null), the press is consumed here.
        if (HiveUiActivityListenerArray[activityIndex]?.onBackPressed() == false) {
            super.onBackPressed()
        }
    }

    override fun finish() {
        Logger.d(tag, "$tag ${hashCode()} - finish()")
        // Lets the listener tell a finish from a destroy it did not request.
        HiveUiActivityListenerArray[activityIndex]?.calledFinish = true
        super.finish()
        // Called after finish to suppress the exit animation, matching the one suppressed in
        // onCreate.
        overridePendingTransition(0, 0)
    }

    override fun recreate() {
        Logger.d(tag, "$tag ${hashCode()} - recreate()")
        HiveUiActivityListenerArray[activityIndex]?.isRecreated = true
        super.recreate()
    }

    private fun setOrientation(orientation: Int) {
        val activityOrientation = when (orientation) {
            // Fixed orientations are widened to their sensor versions. For example, LANDSCAPE and
            // REVERSE_LANDSCAPE both become SENSOR_LANDSCAPE, so the device can flip 180 degrees.
            // Any other value is used as is.
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            else -> orientation
        }
        requestedOrientation = activityOrientation
    }

    companion object {
        /**
         * Shared by every instance and by the launchers; keys are the random indexes from
         * getUniqueIndex, values the caller's listeners.
         */
        private val HiveUiActivityListenerArray = SparseArray<OnActivityLifecycle>()
        const val HIVE_UI_ACTIVITY_ORIENTATION = "hive_ui_activity_orientation"
        const val HIVE_UI_ACTIVITY_CHILD_STYLE = "hive_ui_activity_child_style"
        /**
         * When this extra is true, launching selects HiveUiNonClearActivity instead of this class.
         */
        const val IS_HIVE_UI_NOT_CLEAR_BACKGROUND: String = "hive_ui_clear_background"
        private const val HIVE_UI_ACTIVITY_INDEX = "hive_ui_activity_index"

        @JvmOverloads
        fun launch(context: Context, intent: Intent? = null, onActivityLifecycle: OnActivityLifecycle) {
            innerLaunchForResult(context, intent, null, onActivityLifecycle)
        }

        fun launchForResult(activity: Activity, intent: Intent? = null, requestCode: Int, onActivityLifecycle: OnActivityLifecycle) {
            innerLaunchForResult(activity, intent, requestCode, onActivityLifecycle)
        }

        private fun innerLaunchForResult(context: Context, intent: Intent? = null, requestCode: Int? = null, onActivityLifecycle: OnActivityLifecycle) {
            val activityIndex = getUniqueIndex()
            // Registered before the intent is sent so that onCreate of the new instance can
            // already find it.
            HiveUiActivityListenerArray.append(activityIndex, onActivityLifecycle)

            // Works on a copy, so the caller's intent is not changed by setClass or the added
            // extras.
            val i = if (intent != null) Intent(intent) else Intent()
            if (i.getBooleanExtra(IS_HIVE_UI_NOT_CLEAR_BACKGROUND, false)) {
                i.setClass(context, HiveUiNonClearActivity::class.java)
            } else {
                i.setClass(context, HiveUiActivity::class.java)
            }

            // Required when the context is not an Activity, such as an application context passed
            // to launch.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            i.putExtra(HIVE_UI_ACTIVITY_INDEX, activityIndex)
            val isActivityContext = context is Activity
            // An orientation already set on the intent takes precedence over the system one
            i.putExtra(
                HIVE_UI_ACTIVITY_ORIENTATION,
                i.getIntExtra(
                    HIVE_UI_ACTIVITY_ORIENTATION,
                    Util.getSystemScreenOrientation((if (isActivityContext) context as Activity else null), Configuration.hiveOrientation)
                )
            )
            // Only an Activity with a request code can start for a result. Everything else,
            // including launch from an Activity, is posted to the main looper.
            if (isActivityContext && requestCode != null) {
                (context as Activity).runOnUiThread {
                    context.startActivityForResultCatching(i, requestCode)
                }
            } else {
                Handler(Looper.getMainLooper()).post { context.startActivityCatching(i) }
            }
        }

        private fun getUniqueIndex(): Int {
            var index: Int
            while (true) {
                // Draws from 0 to 65499 and repeats while the drawn key is already in use. For
                // example, if 1234 is taken, the loop simply draws again. A free key is guaranteed
                // while fewer than 65500 listeners are registered.
                index = SecureRandom().nextInt(65500)
                // 0보다 작으면 양수로 변경
                if (index < 0) {
                    index = 0 - index
                }
                if (HiveUiActivityListenerArray.get(index) == null) {
                    break
                }
            }
            return index
        }
    }
}
