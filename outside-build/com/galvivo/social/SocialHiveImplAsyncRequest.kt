/*
 * Adapts an async request result into one JSON object holding error_code, error_msg, the request
 * subPath as type and any messages array. It then hands the unchanged ResultAPI plus that JSON to
 * the wrapped listener.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

internal class SocialHiveImplAsyncRequest(
    private val subPath: String,
    private val listener: SocialHive.AsyncRequestListener
) : SocialHive.AsyncRequestListener {
    override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
        val json: JSONObject
        json = JSONObject()

        try {
            json.put("error_code", result.errorCode)
            json.put("error_msg", result.errorMessage)
            json.put("type", subPath)
            if (responseJsonData != null)
                json.put("messages", responseJsonData.getJSONArray("messages"))
        } catch (e: Exception) {
            e.printStackTrace()
            json.put("error_code", 1201)
            json.put("error_msg", "json parse error")
            json.put("type", subPath)
        }

        listener.onComplete(result, json)
    }
}
