/*
 * Gathers the initialization answers from several markets and, once every requested market has
 * answered, sends one combined result to the caller's listener through the handler. Each callback
 * counts toward responseMarketList.size and records the first type of a successful answer. Calls
 * are synchronized, so the counter and list stay consistent across threads. The combined result
 * sets IapV4Impl.isInitialized, may set selectedMarket, and on success starts IapV4LogSender.
 */
package com.galvivo.iapv4

import android.os.Handler

import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.iapv4.IapV4Impl.IAPV4Market
import com.galvivo.base.LoggerImpl

internal class InnerMarketListener(
    private val listener: IAPV4MarketInfoListener,
    private val responseMarketList: ArrayList<IAPV4Market>,
    private val handler: Handler
) : IAPV4.IAPV4MarketInfoListener {
    /**
     * Counts every answer, failed or not; if a market never answers, this never reaches
     * responseMarketList.size and no combined result is sent.
     */
    var initializedMarketCount = 0
    var marketIds = ArrayList<IAPV4Type>()

    @Synchronized
    override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?) {
        LoggerImpl.i("[HiveIAP] onMarketListener: $result, market: $iapV4TypeList")
        initializedMarketCount++
        if (result.isSuccess && iapV4TypeList != null) {
            // Only the first entry of each successful answer's list is kept.
            marketIds.add(iapV4TypeList[0])
        }
        // This case is checked before the completion check, so when the sign-in answer is also the
        // last one, the caller gets only the sign-in failure and the combined result is skipped.
        if (result.errorCode == -8 && result.code == ResultAPI.Code.IAPV4OneStoreNeedSignIn) {
            LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: need Onestore SignIn")
            listener.onIAPV4MarketInfo(
                ResultAPI(ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4OneStoreNeedSignIn,
                    "[HiveIAP] ResponseMarket need Onestore login"
                ), null
            )
        } else if (initializedMarketCount == responseMarketList.size) {
            // Every requested market has answered; report the markets that initialized successfully
            handler.post {
                // Runs later on the handler and reads marketIds at that time. Example: with two
                // markets where one fails and one succeeds, the count reaches 2, marketIds holds
                // one entry, and case 1 is taken.
                val marketList =
                    ArrayList<IAPV4Type>(marketIds.size)
                when (marketIds.size) {
                    0 -> {
                        // No market succeeded, so the caller receives a network failure with a
                        // null list.
                        IapV4Impl.isInitialized = false
                        LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: market initialize error")
                        listener.onIAPV4MarketInfo(
                            ResultAPI(ResultAPI.NETWORK,
                                ResultAPI.Code.IAPV4FailMarketConnect,
                                "[HiveIAP] ResponseMarket market initialize error"
                            ), null
                        )
                    }
                    1 -> {
                        // A market is selected only when exactly one succeeded; with several,
                        // selectedMarket stays unchanged and the caller gets all of them in answer
                        // order.
                        IapV4Impl.selectedMarket = marketIds[0].value
                        marketList.add(0, marketIds[0])
                        IapV4Impl.isInitialized = true
                        LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: success, market: ${IapV4Impl.selectedMarket}")
                        listener.onIAPV4MarketInfo(
                            ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success"),
                            marketList
                        )
                        // Queued logs are sent only after a successful initialization.
                        IapV4LogSender.doWork()
                    }
                    else -> {
                        var idx = 0
                        for (id in marketIds) {
                            marketList.add(idx++, id)
                        }
                        IapV4Impl.isInitialized = true
                        LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: success")
                        listener.onIAPV4MarketInfo(
                            ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success"),
                            marketList
                        )
                        IapV4LogSender.doWork()
                    }
                }
            }
        }
    }
}
