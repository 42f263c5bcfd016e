/*
 * Turns a market response into a ResultAPI, an optional list of IAPV4Market objects and a market
 * select URL, then posts them to the caller's callback through the handler. IapV4Network.market
 * passes it to Protocol.request, along with the cache spec built for the same pid type.
 */
package com.galvivo.iapv4

import android.os.Handler
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.base.LoggerImpl
import com.galvivo.protocol.iapv4.Market

internal class MarketResponseCallback(
    private val handler: Handler,
    private val cachedSpec: IapV4NetworkCache.CachedSpec,
    private val callback: (ResultAPI, Market, ArrayList<IapV4Impl.IAPV4Market>?, String?) -> Unit
) : (Market) -> Unit {

    override fun invoke(response: Market) {
        var error: ResultAPI? = null
        var responseMarketList: ArrayList<IapV4Impl.IAPV4Market>? = null
        var responseMarketSelectUrl: String? = null
        // On a failed response nothing is parsed: the list and URL stay null, and the result comes
        // from toResultAPI.
        if (response.response.isSuccess) {
            try {
                val marketList = IapV4NetworkCache.compareMarketList(cachedSpec, response.response.contentJSONObject.optJSONArray("market_list"))
                // A null from compareMarketList becomes an empty-market-list error, but the select
                // URL is still read.
                if (marketList != null) {
                    val list = ArrayList<IapV4Impl.IAPV4Market>()
                    for (i in 0 until marketList.length()) {
                        val iapV4Market = IapV4Impl.IAPV4Market(marketList.getJSONObject(i).toString())
                        // Only ONESTORE entries get the license key, read from the response's top
                        // level.
                        if (iapV4Market.iapType == IAPV4.IAPV4Type.ONESTORE) {
                            iapV4Market.licenseKey = response.response.contentJSONObject.optString("onestore_license_key")
                        }
                        list.add(iapV4Market)
                    }
                    responseMarketList = list
                } else {
                    error = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4EmptyMarketList, "market list is empty")
                }
                responseMarketSelectUrl = response.response.contentJSONObject.optString("market_select_url")
            } catch (e: Throwable) {
                val errorMsg = "create ResponseMarket Exception: $e, \noriginal: ${response.response}"
                LoggerImpl.wL(errorMsg)
                error = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4ResponseError, errorMsg)
                LoggerImpl.wR("create ResponseMarket Exception: $e")
            }
        }
        handler.post {
            // A parse error takes precedence; otherwise the server code is mapped by toResultAPI.
            callback(error ?: with(IapV4Network) { response.response.toResultAPI() }, response, responseMarketList, responseMarketSelectUrl)
        }
    }
}
