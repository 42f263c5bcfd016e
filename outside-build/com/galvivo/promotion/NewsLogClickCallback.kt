/*
 * Handles the reply to a banner click-log request. On success it picks the URL to open, splits it
 * into a Scheme and hands that to PromotionImpl.processPromotionScheme on the main thread. A
 * failed request or a result code other than 200 is only logged, and nothing is opened.
 */
package com.galvivo.promotion

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.galvivo.core.Scheme
import com.galvivo.base.LoggerImpl
import com.galvivo.promotion.ui.PromotionView
import com.galvivo.protocol.promotionv2.NewsLogClickBanner
import kotlin.jvm.functions.Function1

class NewsLogClickCallback(private val webViewInfo: PromotionView.WebViewInfo) : Function1<NewsLogClickBanner, Unit> {

    override fun invoke(it: NewsLogClickBanner) {
        // The transport failure is checked before the server's result code, so the code is read
        // only from a completed request.
        if (!it.response.isSuccess) {
            LoggerImpl.wL("[Promotion::newsLogClick] request failed : ${it.response}")
            return
        }

        if (it.response.resultCode != 200) {
            LoggerImpl.wL("[Promotion::newsLogClick] response failed : ${it.response}")
            return
        }

        // Without an interwork url, fall back to the banner link with the click ids appended
        var url =
            if (webViewInfo.bannerDetail?.interworkUrl.isNullOrBlank()) {
                // Example: bannerLink "a?x=1", id 7 and tail "t" give "a?x=1&cid=7&tid=t". A blank
                // tail appends nothing.
                webViewInfo.bannerDetail?.bannerLink + if (it.response.tail.isNotBlank()) "&cid=${it.response.id}&tid=${it.response.tail}" else ""
            } else {
                webViewInfo.bannerDetail?.interworkUrl
            }

        val uri = Uri.parse(url)
        val map = mutableMapOf<String, String>()
        // Each query parameter name is mapped to the value getQueryParameter returns. A lookup
        // that throws is printed and that parameter is left out of the map.
        for (p in uri.queryParameterNames) {
            try {
                map[p] = uri.getQueryParameter(p)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val target = Scheme(uri.scheme, uri.host, uri.path, map, uri.toString())
        // Posted to the main looper, so scheme processing runs on the UI thread whatever thread
        // delivers this reply.
        Handler(Looper.getMainLooper()).post {
            PromotionImpl.processPromotionScheme(target)
        }
    }
}
