/*
 * RepaymentUi shows a repayment screen by launching HiveUiActivity with a child-style extra and
 * passing itself as that activity's lifecycle callback. When the activity is created, it inflates
 * the layout, binds the views, wires the touch handlers to the listener and fills everything from
 * the data source through refresh. isShowing and lunchActivity are set in onCreate and cleared in
 * onDestroy, so refresh only acts between those two calls. show must store the listener before
 * launching, because onCreate hands that listener to the adapter and the click handlers. Every
 * other lifecycle callback is forwarded unchanged to the optional activityLifecycle.
 */
package com.galvivo.iapv4.repayment.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.PersistableBundle
import android.util.TypedValue
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.core.Logger
import com.galvivo.iapv4.repayment.R
import com.galvivo.iapv4.repayment.ui.model.RepaymentListener
import com.galvivo.iapv4.repayment.ui.source.RepaymentSource
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.effect.setTouchEffect

class RepaymentUi(
    private val parentActivity: Activity,
    private val dataSource: RepaymentSource,
    var activityLifecycle: OnActivityLifecycle? = null
) : OnActivityLifecycle() {

    /**
     * Stays true from onCreate until onDestroy; while it is true, show returns early, so a second
     * call neither launches another activity nor replaces the listener.
     */
    var isShowing: Boolean = false
        private set

    /**
     * Null before onCreate and after onDestroy; refresh returns without doing anything while it is
     * null.
     */
    var lunchActivity: Activity? = null
    /**
     * These lateinit views are assigned in onCreate before onCreate calls refresh at its end, so
     * refresh never reads them unbound on that path.
     */
    private lateinit var rectangle1Title: TextView
    private lateinit var rectangle1Content: TextView
    private lateinit var rectangle2Title: TextView
    private lateinit var rectangle2Refresh: AppCompatImageView
    private lateinit var rectangle2RecyclerViewAdapter: RepaymentItemViewAdapter
    private lateinit var rectangle2CsCode: TextView
    private lateinit var rectangle2InquireButton: TextView
    private lateinit var rectangle2StartGameButton: TextView

    /**
     * Set by show and read in onCreate, where it is captured by the adapter and the touch
     * handlers; it stays null if the activity is created without show.
     */
    private var listener: RepaymentListener? = null

    fun show(repaymentListener: RepaymentListener) {
        Logger.d("[RepaymentUi] show")

        if (isShowing) {
            return
        }

        listener = repaymentListener

        // This extra tells HiveUiActivity which child style to host; the activity then calls back
        // into this object's onCreate.
        val data = Intent().putExtra("hive_ui_activity_child_style", "Repayment")
        HiveUiActivity.launch(parentActivity, data, this)
    }

    fun refresh() {
        Logger.d("[RepaymentUi] refresh")
        // Before onCreate or after onDestroy, refresh is a no-op apart from logging.
        if (!isShowing) {
            Logger.d("[RepaymentUi] is not showing")
            return
        }

        val activity = lunchActivity ?: return
        // View updates are posted to the UI thread, so refresh may be called from any thread; on
        // the UI thread it runs at once.
        activity.runOnUiThread {
            rectangle1Title.text = dataSource.guideTitle
            rectangle1Content.text = dataSource.guideContent

            val title = activity.resources.getString(R.string.hive_repayment_repayment_item)
            val detailsList = activity.resources.getString(R.string.hive_repayment_cases)

            // For example, completeCount 2 and fullCount 5 give "<title> (2/5 <detailsList>)".
            rectangle2Title.text =
                "$title (${dataSource.completeCount}/${dataSource.fullCount} $detailsList)"

            // Re-binds every row; the adapter was given dataSource in onCreate and shows its
            // current contents.
            rectangle2RecyclerViewAdapter.notifyDataSetChanged()

            rectangle2CsCode.text = "CS Code : ${dataSource.csCode}"
            rectangle2InquireButton.text =
                activity.resources.getString(R.string.hive_repayment_customer_support)

            rectangle2StartGameButton.apply {
                text = activity.resources.getString(R.string.hive_repayment_start_game)
                // Once the data source reports full completion, the button is enabled and styled
                // from theme attributes.
                if (dataSource.isFullComplete()) {
                    isEnabled = true
                    background = ContextCompat.getDrawable(
                        activity,
                        TypedValue().let {
                            activity.theme.resolveAttribute(R.attr.hiveDefaultPopupMainButton, it, true)
                            it.resourceId
                        }
                    )

                    setTextColor(
                        ContextCompat.getColor(
                            activity,
                            TypedValue().let {
                                activity.theme.resolveAttribute(R.attr.commonWhite, it, true)
                                it.resourceId
                            }
                        )
                    )
                } else {
                    // Only isEnabled changes in this branch; the background and text color keep
                    // whatever values they already had.
                    isEnabled = false
                }
            }
        }
    }

    // activity lifecycle start
    override fun onCreate(createdActivity: Activity, savedInstanceState: Bundle?) {
        // Stored first so that the refresh call at the end of onCreate finds the activity and
        // passes its isShowing check.
        lunchActivity = createdActivity
        isShowing = true

        createdActivity.setContentView(R.layout.hive_repayment)

        rectangle1Title = createdActivity.findViewById(R.id.hive_repayment_rectangle_1_title)
        rectangle1Content = createdActivity.findViewById(R.id.hive_repayment_rectangle_1_content)
        rectangle2Title = createdActivity.findViewById(R.id.hive_repayment_rectangle_2_title)
        rectangle2Refresh = createdActivity.findViewById(R.id.hive_repayment_rectangle_2_refresh)
        // The refresh icon only notifies the listener; the screen changes only when refresh is
        // called.
        rectangle2Refresh.setTouchEffect {
            listener?.onRefresh()
        }
        createdActivity.findViewById<RecyclerView>(R.id.hive_repayment_rectangle_2_recycler_view)
            .apply {
                layoutManager = LinearLayoutManager(createdActivity)
                // The adapter gets the listener as it is at this moment, so a later show with a
                // new listener does not reach it.
                rectangle2RecyclerViewAdapter =
                    RepaymentItemViewAdapter(activity = createdActivity, dataSource, listener)
                adapter = rectangle2RecyclerViewAdapter
            }

        rectangle2CsCode = createdActivity.findViewById(R.id.hive_repayment_rectangle_2_cs_code)
        rectangle2InquireButton = createdActivity.findViewById(R.id.hive_repayment_rectangle_2_inquire_button)
        rectangle2InquireButton.setTouchEffect {
            listener?.onInquiry(dataSource.inquiryUrl)
        }
        rectangle2StartGameButton = createdActivity.findViewById(R.id.hive_repayment_rectangle_2_start_game_button)
        rectangle2StartGameButton.setTouchEffect {
            // Completion is checked again at tap time; when it holds, the listener is told first
            // and then the activity is finished.
            if (dataSource.isFullComplete()) {
                listener?.onStartGame()
                createdActivity.finish()
            }
        }


        // Runs after every view is bound, because refresh writes to all of them.
        refresh()

        activityLifecycle?.onCreate(createdActivity, savedInstanceState)
    }

    override fun onRestoreInstanceState(
        activity: Activity,
        savedInstanceState: Bundle?,
        persistentState: PersistableBundle?
    ) {
        activityLifecycle?.onRestoreInstanceState(activity, savedInstanceState, persistentState)
    }

    override fun onResume(activity: Activity) {
        activityLifecycle?.onResume(activity)
    }

    override fun onSaveInstanceState(activity: Activity, outState: Bundle) {
        activityLifecycle?.onSaveInstanceState(activity, outState)
    }

    override fun onStart(activity: Activity) {
        activityLifecycle?.onStart(activity)
    }

    override fun onNewIntent(activity: Activity, intent: Intent?) {
        activityLifecycle?.onNewIntent(activity, intent)
    }

    override fun onRestart(activity: Activity) {
        activityLifecycle?.onRestart(activity)
    }

    override fun onPause(activity: Activity) {
        activityLifecycle?.onPause(activity)
    }

    override fun onStop(activity: Activity) {
        activityLifecycle?.onStop(activity)
    }

    override fun onDestroy(activity: Activity) {
        // listener.onDestroy is skipped when isCalledFinish() or isRecreated is true; for example,
        // the start-game tap calls finish() before this callback runs.
        if (!isCalledFinish() && !isRecreated) {
            // 실제로 activity 가 종료 된 경우, 외부에 알려야 한다.
            listener?.onDestroy()
        }

        // Cleared so that a later show can launch the screen again and refresh stops touching the
        // views of this activity.
        isShowing = false
        lunchActivity = null

        activityLifecycle?.onDestroy(activity)
    }

    /**
     * Returns true for every back press, and no listener is notified here.
     */
    override fun onBackPressed(): Boolean {
        return true
    }

    override fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {
        activityLifecycle?.onWindowFocusChanged(activity, hasFocus)
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        // DO NOT CALL super.onConfigurationChanged
        activity.recreate()

        activityLifecycle?.onConfigurationChanged(activity, newConfig)
    }

    override fun onMultiWindowModeChanged(
        activity: Activity,
        isInMultiWindowMode: Boolean,
        newConfig: Configuration
    ) {
        activityLifecycle?.onMultiWindowModeChanged(activity, isInMultiWindowMode, newConfig)
    }

    // activity lifecycle end
    override fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        activityLifecycle?.onRequestPermissionsResult(
            activity,
            requestCode,
            permissions,
            grantResults
        )
    }

    /**
     * Only logs before forwarding; the result is not used by this class.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.d("[RepaymentUi] onActivityResult")
        activityLifecycle?.onActivityResult(activity, requestCode, resultCode, data)
    }
}
