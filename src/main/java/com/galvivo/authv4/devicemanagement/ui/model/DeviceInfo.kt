package com.galvivo.authv4.devicemanagement.ui.model

/**
 * A device registered to the player's account, as the device-management server lists it. Two infos
 * are the same device when their ids match, so a renamed copy finds its row in the list.
 */
data class DeviceInfo(
    val deviceId: String,
    val deviceName: String,
    val deviceModel: String,
    val registeredDate: String,
    val isCurrentDevice: Boolean
) {
    override fun equals(other: Any?): Boolean = other is DeviceInfo && other.deviceId == deviceId

    override fun hashCode(): Int = deviceId.hashCode()
}
