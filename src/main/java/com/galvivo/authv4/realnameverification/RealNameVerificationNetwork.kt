/*
 * Real-name verification requests to the AuthV4 server. Each request adds appid and did to its
 * JSON body and posts it with a SHA-256 hash type. The reply is then read as an AuthV4 response
 * and passed to the callback as a Reply of result, message and data. Only the name check sends the
 * player token; the phone steps instead carry the name token in their bodies.
 */
package com.galvivo.authv4.realnameverification

import com.galvivo.ResultAPI
import com.galvivo.base.Crypto
import com.galvivo.base.HttpClient
import com.galvivo.base.Property
import com.galvivo.base.UrlManager
import com.galvivo.impl.ConfigurationImpl
import com.galvivo.impl.authv4.AuthV4Network
import org.json.JSONObject

/**
 * The real-name verification requests, on the AuthV4 server: the name and ID check of the signed-in
 * player, then the phone steps, which the name token of that check ties to the player. Replies are
 * read as AuthV4 responses (result_code, result_msg, data).
 */
internal object RealNameVerificationNetwork {
    /**
     * Holds the result and the server's result_msg, which is "" when the reply has no JSON or no
     * message.
     */
    class Response(val result: ResultAPI, val resultMsg: String) {
        val isSuccess: Boolean get() = result.isSuccess
    }

    class Reply(val response: Response, val data: JSONObject?)

    /**
     * A null playerId leaves player_id out of the body, because JSONObject.put with a null value
     * removes the key.
     */
    fun chinaVerifyName(name: String, idNo: String, playerId: String?, playerToken: String?, callback: (Reply) -> Unit) =
        request("/realname/verify-name", JSONObject().put("player_id", playerId).put("name", name).put("id_no", idNo), playerToken, callback)

    fun chinaVerifyPhoneSendCode(phoneNo: String, callback: (Reply) -> Unit) =
        request("/realname/send-code", JSONObject().put("phone_no", phoneNo), null, callback)

    fun chinaVerifyPhoneConfirm(code: String, phoneNo: String, nameToken: String, callback: (Reply) -> Unit) =
        request("/realname/confirm-code", JSONObject().put("code", code).put("phone_no", phoneNo).put("name_token", nameToken), null, callback)

    fun chinaVerifyPhone(phoneNo: String, nameToken: String, callback: (Reply) -> Unit) =
        request("/realname/verify-phone", JSONObject().put("phone_no", phoneNo).put("name_token", nameToken), null, callback)

    /**
     * The body is the caller's JSONObject, changed in place by the two extra keys. The callback
     * runs on the HTTP client's callback thread, which is why A1_NameVerification posts back to
     * the main looper.
     */
    private fun request(path: String, body: JSONObject, playerToken: String?, callback: (Reply) -> Unit) {
        body.put("appid", ConfigurationImpl.getInstance().appId)
            .put("did", Property.getInstance().getValue("authv4.did"))
        val httpClient = HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + path)
        /**
         * A null or empty token sends no Authorization header at all, which is how the phone steps
         * go out.
         */
        if (!playerToken.isNullOrEmpty()) httpClient.addHeader("Authorization", playerToken)
        httpClient.requestHttp(body.toString(), Crypto.CryptoHashType.SHA256) { _, httpResponse ->
            val response = AuthV4Network.Response(httpResponse)
            // Without a JSON body, the message becomes "" and data becomes null, while the result
            // still comes from the AuthV4 response.
            callback(Reply(Response(response.result, response.jsonObject?.optString("result_msg") ?: ""), response.jsonObject?.optJSONObject("data")))
        }
    }
}
