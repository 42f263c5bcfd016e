/*
 * Drains the log requests queued in IapV4LogSender on a background thread, posting each one
 * synchronously and keeping the ones that fail so they can be queued again. A lock-guarded idle
 * flag lets only one drain per worker run at a time. work() clears the flag before starting the
 * thread, and the thread sets it again after requeueing.
 */
package com.galvivo.iapv4

import com.galvivo.core.Network
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.base.LoggerImpl

import org.json.JSONObject

internal class IapV4LogWorker {
    private val hashCode = hashCode()
    private var isIdle = true
    fun work() {
        synchronized(this) {
            if (!isIdle) {
                LoggerImpl.d("[IAPV4LogWorker]($hashCode) is working")
                return
            }
            LoggerImpl.d("[IAPV4LogWorker]($hashCode) work!")
            isIdle = false
        }
        Thread {
            val retryDataList = arrayListOf<IapV4LogRequestData>()
            while (IapV4LogSender.peek() != null) {
                IapV4LogSender.poll()?.let {
                    val url = it.url
                    val body = it.originalJson.toByteArray()
                    // A request counts as sent only if the response has content, that content
                    // parses as JSON with an integer "result", and sendAnalyticsRevenue returns
                    // true; any other outcome puts it in the retry list.
                    val response: Response = Network.sync(Request(url, body))
                    try {
                        response.content?.let { content ->
                            val resultCode = JSONObject(String(content)).getInt("result")
                            if (!IapV4Network.sendAnalyticsRevenue(resultCode, it.analyticsRevenue)) {
                                retryDataList.add(it)
                            }
                        } ?: throw Exception("")
                    } catch (e: Exception) {
                        retryDataList.add(it)
                    }
                }
            }
            // Failures are offered back only after the loop ends, because re-adding them inside it
            // would keep peek() non-null and the loop would never stop.
            if (!retryDataList.isEmpty()) {
                IapV4LogSender.offer(retryDataList)
            }
            // Set under the same lock as the check in work(), so the next call sees the worker as
            // idle.
            synchronized(this@IapV4LogWorker) {
                isIdle = true
            }
        }.start()
    }


}
