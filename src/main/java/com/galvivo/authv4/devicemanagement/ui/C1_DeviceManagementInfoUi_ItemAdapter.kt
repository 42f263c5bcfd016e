/*
 * Binds each DeviceInfo of the screen's deviceInfoList to a row and sends the row's edit and
 * delete taps back to the screen's onEdit and onDelete. The list is read from the screen on every
 * count and bind, so after the screen changes it the adapter must be notified before the rows
 * match.
 */
package com.galvivo.authv4.devicemanagement.ui

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.authv4.devicemanagement.R

/**
 * Rows of the device list: name, model and date, with edit and delete buttons that go back to the
 * screen.
 */
class C1_DeviceManagementInfoUi_ItemAdapter(
    private val activity: Activity,
    private val screen: C1_DeviceManagementInfoUi
) : RecyclerView.Adapter<C1_DeviceManagementInfoUi_ItemAdapter.ItemViewHolder>() {

    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.hive_device_management_item_name)
        val detail: TextView = view.findViewById(R.id.hive_device_management_item_detail)
        val edit: TextView = view.findViewById(R.id.hive_device_management_item_edit)
        val delete: TextView = view.findViewById(R.id.hive_device_management_item_delete)
    }

    /**
     * attachToRoot is false because RecyclerView adds the row itself; the parent is passed only so
     * the row's layout params are resolved against it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder =
        ItemViewHolder(LayoutInflater.from(activity).inflate(R.layout.hive_device_management_c1_item, parent, false))

    override fun getItemCount(): Int = screen.deviceInfoList.size

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val deviceInfo = screen.deviceInfoList[position]
        // The current device gets a trailing star, so a device named "Tab" shows as "Tab *".
        holder.name.text = if (deviceInfo.isCurrentDevice) "${deviceInfo.deviceName} *" else deviceInfo.deviceName
        holder.detail.text = "${deviceInfo.deviceModel} ${deviceInfo.registeredDate}"
        // The listeners are set again on every bind, so a recycled row reports the device it now
        // shows, not the one it showed before.
        holder.edit.setOnClickListener { screen.onEdit(deviceInfo) }
        holder.delete.setOnClickListener { screen.onDelete(deviceInfo) }
    }
}
