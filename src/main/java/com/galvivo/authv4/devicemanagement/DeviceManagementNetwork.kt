package com.galvivo.authv4.devicemanagement

import android.os.Build
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.Crypto
import com.galvivo.base.HttpClient
import com.galvivo.base.Property
import com.galvivo.base.UrlManager
import com.galvivo.impl.ConfigurationImpl
import com.galvivo.impl.authv4.AuthV4Network
import org.json.JSONObject

/**
 * The device-management requests of the signed-in player, on the AuthV4 server; the server knows
 * this device by its did. Replies are read as AuthV4 responses (result_code, result_msg, data).
 * Without a saved player every request answers -9 AuthV4NeedSignIn at once.
 */
internal object DeviceManagementNetwork {
    class Reply(val result: ResultAPI, val resultMsg: String, val data: JSONObject?) {
        val isSuccess: Boolean get() = result.isSuccess
    }

    /** data: phone_no (masked, empty before a phone is registered), is_registered, max_count, seq, devices[]. */
    fun getInfo(callback: (Reply) -> Unit) = request("/device/info", JSONObject(), callback)

    /** Sends a code to phoneCode + phoneNumber, or to the registered phone when they are empty. */
    fun sendCode(phoneCode: String, phoneNumber: String, callback: (Reply) -> Unit) =
        request("/device/send-code", JSONObject().put("phone_code", phoneCode).put("phone_no", phoneNumber), callback)

    fun verifyCode(code: String, callback: (Reply) -> Unit) =
        request("/device/verify-code", JSONObject().put("code", code), callback)

    fun register(deviceName: String, callback: (Reply) -> Unit) =
        request("/device/register", JSONObject().put("device_name", deviceName), callback)

    fun rename(deviceId: String, deviceName: String, callback: (Reply) -> Unit) =
        request("/device/rename", JSONObject().put("device_id", deviceId).put("device_name", deviceName), callback)

    fun delete(deviceId: String, callback: (Reply) -> Unit) =
        request("/device/delete", JSONObject().put("device_id", deviceId), callback)

    /** Makes the phone the last code was sent to the registered phone, once that code checks. */
    fun changePhone(code: String, callback: (Reply) -> Unit) =
        request("/device/change-phone", JSONObject().put("code", code), callback)

    private fun request(path: String, body: JSONObject, callback: (Reply) -> Unit) {
        val player = AuthV4.PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json"))
        if (player == null) {
            callback(Reply(ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[DeviceManagement] Need sign in first."), "", null))
            return
        }
        body.put("appid", ConfigurationImpl.getInstance().appId)
            .put("did", Property.getInstance().getValue("authv4.did"))
            .put("player_id", player.playerId)
            .put("device_model", Build.MODEL)
        val httpClient = HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + path)
        httpClient.addHeader("Authorization", player.playerToken)
        httpClient.requestHttp(body.toString(), Crypto.CryptoHashType.SHA256) { _, httpResponse ->
            val response = AuthV4Network.Response(httpResponse)
            callback(Reply(response.result, response.jsonObject?.optString("result_msg") ?: "", response.jsonObject?.optJSONObject("data")))
        }
    }
}
