/*
 * Shows the account's devices in a non-scrolling RecyclerView and sends each item's edit and
 * delete actions through confirmation screens before reporting them to an
 * OnManagementInfoListener. The devices live in deviceInfoList. setDeviceInfoList, setChanged and
 * setDelete change that list, and while the screen is showing they notify the item adapter on the
 * UI thread. A non-blank error code given to setChanged or setDelete opens an error guide and
 * leaves the list untouched. Callers must use the typed show. The base-typed show override is
 * empty, so calling it stores no listener.
 */
package com.galvivo.authv4.devicemanagement.ui

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galvivo.authv4.devicemanagement.R
import com.galvivo.authv4.devicemanagement.ui.model.DeviceInfo
import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.authv4.devicemanagement.ui.model.OnManagementInfoListener
import com.galvivo.core.Logger

/**
 * 디바이스 정보 리스트
 */
@Suppress("DEPRECATION")
class C1_DeviceManagementInfoUi(
    parentActivity: Activity,
    private val hiddenPhoneNumberText: String,
    internal val deviceInfoList: MutableList<DeviceInfo>,
    internal val seq: String?,
    private val maxDeviceCount: Int
) : A0_BaseDeviceManagementUi(
    parentActivity,
    R.layout.hive_device_management_c1_device_management_info
) {

    /**
     * Assigned only in onCreate, and only when the RecyclerView is found, so refresh checks
     * isInitialized before using it.
     */
    private lateinit var itemAdapter: C1_DeviceManagementInfoUi_ItemAdapter

    /**
     * Widens the listener to the base type so the base class stores it. onEdit and onDelete later
     * cast it back to OnManagementInfoListener.
     */
    fun show(listener: OnManagementInfoListener?) = super.show(listener as OnBaseButtonListener?)

    override fun refresh() {
        super.refresh()
        // The notification is posted to the UI thread so refresh can be called from any thread.
        // Nothing is redrawn while the screen is hidden.
        if (isShowing) launchActivity?.runOnUiThread {
            if (::itemAdapter.isInitialized) itemAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Replaces the contents in place, so the same MutableList instance passed to the constructor
     * stays in use.
     */
    fun setDeviceInfoList(newList: List<DeviceInfo>) {
        deviceInfoList.clear()
        deviceInfoList.addAll(newList)
        refresh()
    }

    fun setChanged(deviceInfo: DeviceInfo, errorCode: String? = null) {
        // Any non-blank code opens the name-change error guide and returns. Null or blank codes
        // fall through to the list update.
        if (errorCode.isNullOrBlank().not()) {
            launchActivity?.let {
                C6_ChangeNameErrorGuideUi(it, errorCode).show()
            }
            return
        }

        // indexOf matches by DeviceInfo equality. If nothing matches, the method logs a warning
        // and changes nothing.
        val index = deviceInfoList.indexOf(deviceInfo)
        if (index == -1) {
            Logger.w("[${tag}] setChanged, is not work")
            return
        }

        // Replacing the item at the same position lets notifyItemChanged rebind just that one row.
        deviceInfoList[index] = deviceInfo
        if (isShowing) {
            launchActivity?.runOnUiThread {
                this@C1_DeviceManagementInfoUi.itemAdapter.notifyItemChanged(index)
            }
        }
    }

    fun setDelete(deviceInfo: DeviceInfo, errorCode: String? = null) {
        if (errorCode.isNullOrBlank().not()) {
            launchActivity?.let {
                C4_DeleteErrorGuideUi(it, errorCode).show()
            }
            return
        }

        val index = deviceInfoList.indexOf(deviceInfo)
        if (index == -1) {
            Logger.w("[${tag}] setDelete, is not work")
            return
        }

        // The index is captured before removal so notifyItemRemoved targets the right row. For
        // example, removing position 2 of 5 leaves 4 items, and row 2 animates out.
        deviceInfoList.removeAt(index)
        if (isShowing) {
            launchActivity?.runOnUiThread {
                this@C1_DeviceManagementInfoUi.itemAdapter.notifyItemRemoved(index)
            }
        }
    }

    // active 버튼
    override fun onActive() {
        // Posting to the main looper runs the listener on the main thread after the current call
        // returns.
        Handler(Looper.getMainLooper()).post {
            listener?.onActive()
        }
    }

    // cancel 버튼
    override fun onCancel() {
        Handler(Looper.getMainLooper()).post {
            listener?.onCancel()
        }
    }

    internal fun onEdit(deviceInfo: DeviceInfo) {
        launchActivity?.let {
            C5_ChangeNameUi(it, deviceInfo.deviceName).apply {
                show(object : OnBaseButtonListener {
                    override fun onActive(summit: Bundle?) {
                        // A missing bundle or key yields an empty name. copy keeps all other
                        // fields of the device unchanged.
                        val deviceName = summit?.getString("deviceName", "") ?: ""
                        val info = deviceInfo.copy(deviceName = deviceName)
                        // If the stored listener is not an OnManagementInfoListener, the cast
                        // gives null and the edit is silently dropped.
                        Handler(Looper.getMainLooper()).post {
                            (this@C1_DeviceManagementInfoUi.listener as? OnManagementInfoListener?)?.onEdit(info)
                        }
                        // The rename screen closes immediately, before the posted listener call
                        // runs.
                        finish()
                    }

                    override fun onCancel() {
                        finish()
                    }

                    override fun onClose() {
                        finish()
                    }
                })
            }
        }
    }

    internal fun onDelete(deviceInfo: DeviceInfo) {
        launchActivity?.let {
            // With one device or none, only the last-device guide appears, so no delete can be
            // confirmed from here.
            if (deviceInfoList.size <= 1) {
                C15_LastDeleteGuideUi(it).show()
            } else {
                C2_DeleteGuideUi(it).apply {
                    show(object : OnBaseButtonListener {
                        override fun onActive(summit: Bundle?) {
                            Handler(Looper.getMainLooper()).post {
                                (this@C1_DeviceManagementInfoUi.listener as? OnManagementInfoListener?)?.onDelete(deviceInfo)
                            }
                            finish()
                        }

                        override fun onCancel() {
                            finish()
                        }

                        override fun onClose() {
                            finish()
                        }
                    })
                }
            }
        }
    }

    /** == Override function ================================================= */
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        (activity.findViewById<View>(R.id.hive_device_management_device_management_info_recycler_view) as? RecyclerView?)?.let {
            // Attaches the non-scrolling layout manager defined at the end of this class.
            it.layoutManager = LayoutManager(activity)
            itemAdapter = C1_DeviceManagementInfoUi_ItemAdapter(activity, this@C1_DeviceManagementInfoUi)
            it.adapter = itemAdapter
        }

        (activity.findViewById<View>(R.id.hive_device_management_text_1) as TextView).text = activity.getString(R.string.hive_device_management_95, maxDeviceCount)
        (activity.findViewById<View>(R.id.hive_device_management_text_2) as TextView).text = activity.getString(R.string.hive_device_management_96, maxDeviceCount)

        // Runs after the adapter is attached, so the initial list is drawn through the
        // isInitialized branch.
        refresh()
    }

    override fun onBackPressed(): Boolean {
        Logger.d("[DeviceManagement] $tag - onBackPressed()")

        // A back press is handled as a close, and returning true consumes the event.
        onClose()
        return true
    }

    /** == Deprecated function =============================================== */
    @Deprecated("Override function", ReplaceWith("show(listener: OnManagementInfoListener?)"))
    override fun show(listener: OnBaseButtonListener?) {}

    // 리스트 자체 스크롤 비활성화
    class LayoutManager(activity: Activity) : LinearLayoutManager(activity) {
        override fun canScrollVertically(): Boolean {
            return false
        }
    }
}
