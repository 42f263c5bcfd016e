/*
 * Holds the repayment screen's data and refills it from the IAPV4 server. load posts the
 * "repayment" api request with the app, device and member identifiers, and parses the reply. Only
 * then, on the main thread, does it replace the fields the screen reads. When a load fails the
 * fields keep their last values, so a failed refresh leaves the shown list as it was.
 */
package com.galvivo.iapv4.repayment

import android.os.Handler
import android.os.Looper
import com.galvivo.base.HttpClient
import com.galvivo.base.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.base.UrlManager
import com.galvivo.iapv4.repayment.ui.model.RepaymentItem
import com.galvivo.iapv4.repayment.ui.model.RepaymentState
import com.galvivo.iapv4.repayment.ui.source.RepaymentSource
import com.galvivo.impl.ConfigurationImpl
import com.galvivo.impl.auth.AuthKeys
import com.galvivo.impl.iapv4.IAPV4Network
import com.galvivo.social.SocialKeys
import org.json.JSONObject

/**
 * The repayment screen's data as the IAPV4 server last gave it (api "repayment"): the signed-in
 * HIVE member's refunded purchases with their repaid state, the guide, the CS code and the
 * inquiry page.
 */
internal class RepaymentServerSource : RepaymentSource {
    /**
     * Empty until the first successful load; read overwrites all five of these fields together.
     */
    override var guideTitle = ""
    override var guideContent = ""
    override var csCode = ""
    override var inquiryUrl = ""
    override var items: List<RepaymentItem> = emptyList()

    /** Asks the server again; done runs on the main thread, told whether the reply was read. */
    fun load(done: (Boolean) -> Unit) {
        // The identifiers are read from the stored properties at each call, so a load after a new
        // sign-in asks for the newly stored member.
        val body = JSONObject()
            .put("api", "repayment")
            .put("appid", ConfigurationImpl.getInstance().appId)
            .put("did", Property.getInstance().getValue(AuthKeys.DID))
            .put("uid", Property.getInstance().getValue(SocialKeys.UID))
            .put("uid_sessionkey", Property.getInstance().getValue(SocialKeys.UID_SESSION_TOKEN))
        HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAPV4)).requestHttp(body) { result, httpResponse ->
            val response = if (result.isSuccess && httpResponse != null) IAPV4Network.Response(httpResponse.content) else null
            // The reply is parsed on the HTTP callback's thread, but read and done run on the main
            // looper, so the screen's fields change only on the main thread.
            Handler(Looper.getMainLooper()).post {
                val json = response?.mJson
                // A failed transport, a missing response or a reply that is not a success all
                // reach done(false) without touching the fields.
                if (response?.isSuccess == true && json != null) {
                    read(json)
                    done(true)
                } else {
                    LoggerImpl.w("[Repayment] the server gave no refunded purchases: ${response ?: result}")
                    done(false)
                }
            }
        }
    }

    private fun read(json: JSONObject) {
        guideTitle = json.optString("guide_title")
        guideContent = json.optString("guide_content")
        csCode = json.optString("cs_code")
        inquiryUrl = json.optString("inquiry_url")
        val list = json.optJSONArray("repayment_list")
        // A missing repayment_list gives size 0, so the !! below is reached only when the array
        // exists. A missing repaid flag reads as false, so that item shows as incomplete.
        items = List(list?.length() ?: 0) { i ->
            val item = list!!.getJSONObject(i)
            RepaymentItem(
                refundIndex = item.optInt("refund_index"),
                marketId = item.optInt("market_id"),
                marketName = item.optString("market_name"),
                marketPid = item.optString("market_pid"),
                title = item.optString("title"),
                displayPrice = item.optString("display_price"),
                refundTime = item.optString("refund_time"),
                state = if (item.optBoolean("repaid")) RepaymentState.COMPLETE else RepaymentState.INCOMPLETE,
            )
        }
    }
}
