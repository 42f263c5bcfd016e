package com.galvivo.iapv4

import android.app.Activity
import android.net.Uri
import android.os.Handler

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.base.LoggerImpl

/**
 * Receives the result URL from the market-selection page and turns it into a market-info callback.
 * It always finishes the activity.
 */
internal class ShowMarketSelectionListener(
    private val handler: Handler,
    private val activity: Activity,
    private val listener: IAPV4.IAPV4MarketInfoListener
) : (String?) -> Unit {
    /**
     * The state changes and activity.finish() happen at once, but the listener call is only queued
     * on the handler, so the activity may already be finishing when the listener sees the result.
     */
    override fun invoke(url: String?) {
        // Cleared before parsing, so a failed or cancelled selection also leaves isShowPayment
        // false.
        IapV4Impl.isShowPayment = false
        try {
            if (url != null) {
                // A string without a scheme parses to a null scheme, and "c2s" == null is false,
                // so it goes to postCancel rather than throwing.
                val uri = Uri.parse(url)
                // Only the scheme "c2s" with host "marketSelectResult" is handled; any other
                // non-null URL is reported as a cancelled selection.
                if ("c2s" == uri.getScheme()) {
                    // The comparison is an exact, case-sensitive string match, so
                    // "MarketSelectResult" would take the cancel path.
                    if ("marketSelectResult" == uri.getHost()) {
                        // The value comes back decoded, and if "result" appears more than once
                        // only its first value is used.
                        val queryParameterName: String? = uri.getQueryParameter("result")
                        LoggerImpl.d("[HiveIAP] HiveIAPActivity queryParameterName : $queryParameterName")
                        // Declared without a value; each branch of the when below assigns it once,
                        // which lets it stay a val.
                        val resultAPI: ResultAPI
                        var iapV4Type: IAPV4.IAPV4Type? = null

                        // The "result" query value names the chosen market. A null, missing or
                        // unknown name is treated as a cancelled selection.
                        when(queryParameterName) {
                            "google" -> {
                                // Every recognized name builds the same success result, differing
                                // only in the message and the IAPV4Type. A new market name is
                                // recognized only if it gets its own branch here.
                                resultAPI = ResultAPI(ResultAPI.SUCCESS,
                                    ResultAPI.Code.Success,
                                    "[HiveIAP] showPayment scheme success: google"
                                )
                                iapV4Type = IAPV4.IAPV4Type.GOOGLE_PLAYSTORE
                            }
                            "onestore" -> {
                                resultAPI = ResultAPI(ResultAPI.SUCCESS,
                                    ResultAPI.Code.Success,
                                    "[HiveIAP] showPayment scheme success: onestore"
                                )
                                iapV4Type = IAPV4.IAPV4Type.ONESTORE
                            }
                            "apple" -> {
                                resultAPI = ResultAPI(ResultAPI.SUCCESS,
                                    ResultAPI.Code.Success,
                                    "[HiveIAP] showPayment scheme success: apple"
                                )
                                iapV4Type = IAPV4.IAPV4Type.APPLE_APPSTORE
                            }
                            "huawei" -> {
                                resultAPI = ResultAPI(ResultAPI.SUCCESS,
                                    ResultAPI.Code.Success,
                                    "[HiveIAP] showPayment scheme success: huawei"
                                )
                                iapV4Type = IAPV4.IAPV4Type.HUAWEI_APPGALLERY
                            }
                            "xiaomi" -> {
                                resultAPI = ResultAPI(ResultAPI.SUCCESS,
                                    ResultAPI.Code.Success,
                                    "[HiveIAP] showPayment scheme success: xiaomi"
                                )
                                iapV4Type = IAPV4.IAPV4Type.XIAOMI_APPSTORE
                            }
                            "oppo" -> {
                                resultAPI = ResultAPI(ResultAPI.SUCCESS,
                                    ResultAPI.Code.Success,
                                    "[HiveIAP] showPayment scheme success: oppo"
                                )
                                iapV4Type = IAPV4.IAPV4Type.OPPO_APPMARKET
                            }
                            "vivo" -> {
                                resultAPI = ResultAPI(ResultAPI.SUCCESS,
                                    ResultAPI.Code.Success,
                                    "[HiveIAP] showPayment scheme success: vivo"
                                )
                                iapV4Type = IAPV4.IAPV4Type.VIVO_APPSTORE
                            }
                            "huawei_china" -> {
                                // Matching is on the whole string, so "huawei_china" never falls
                                // into the "huawei" branch and maps to a separate type.
                                resultAPI = ResultAPI(ResultAPI.SUCCESS,
                                        ResultAPI.Code.Success,
                                    "[HiveIAP] showPayment scheme success: huawei_china"
                                )
                                iapV4Type = IAPV4.IAPV4Type.HUAWEI_APPGALLERY_CHINA
                            }
                            "samsung" -> {
                                resultAPI = ResultAPI(ResultAPI.SUCCESS,
                                    ResultAPI.Code.Success,
                                    "[HiveIAP] showPayment scheme success: samsung"
                                )
                                iapV4Type = IAPV4.IAPV4Type.SAMSUNG_GALAXYSTORE
                            }
                            "lebi" -> {
                                resultAPI = ResultAPI(ResultAPI.SUCCESS,
                                    ResultAPI.Code.Success,
                                    "[HiveIAP] showPayment scheme success: lebi"
                                )
                                iapV4Type = IAPV4.IAPV4Type.HIVE_LEBI
                            }
                            "amazon" -> {
                                resultAPI = ResultAPI(ResultAPI.SUCCESS,
                                    ResultAPI.Code.Success,
                                    "[HiveIAP] showPayment scheme success: amazon"
                                )
                                iapV4Type = IAPV4.IAPV4Type.AMAZON_APPSTORE
                            }
                            else -> {
                                // An unknown value leaves iapV4Type null, so no market is stored
                                // below.
                                resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL,
                                    ResultAPI.Code.IAPV4CancelMarketSelect,
                                    "[HiveIAP] showPayment scheme fail: $queryParameterName"
                                )
                            }
                        }

                        // On success the choice is written to properties, so selectedMarket is set
                        // and persisted before the listener is notified.
                        val resultMarketList = ArrayList<IAPV4.IAPV4Type>()
                        // The null check also smart-casts iapV4Type for add(). On failure neither
                        // selectedMarket nor the stored property is touched, so any earlier choice
                        // stays in effect.
                        if (resultAPI.isSuccess && iapV4Type != null) {
                            resultMarketList.add(iapV4Type)
                            // This value is the key that ProductInfoMarketListener and
                            // SubscriptionProductInfoMarketListener use to look up
                            // IapV4Impl.markets, so it has to be set before the success callback
                            // below is posted.
                            IapV4Impl.selectedMarket = resultMarketList[0].value
                            // The value is stored as its string form. If setValue or
                            // writeProperties throws, the catch reports a cancelled selection even
                            // though selectedMarket has already changed in memory.
                            Property.INSTANCE.setValue("iapv4.selected_market", IapV4Impl.selectedMarket.toString())
                            Property.INSTANCE.writeProperties()
                        }

                        // The listener is always called on the handler thread, with a one-element
                        // list on success or null on failure.
                        handler.post {
                            // The lambda captures resultAPI and resultMarketList. Neither is
                            // changed after this point, so the handler sees the values computed
                            // above.
                            if (resultAPI.isSuccess) {
                                listener.onIAPV4MarketInfo(resultAPI, resultMarketList)
                            } else {
                                listener.onIAPV4MarketInfo(resultAPI, null)
                            }
                        }
                    } else {
                        // Scheme matched but host did not; the whole URL goes into the message.
                        postCancel("[HiveIAP] showPayment scheme fail: $url")
                    }
                } else {
                    postCancel("[HiveIAP] showPayment scheme fail: $url")
                }
            } else {
                // A null URL is treated as the user cancelling the selection.
                handler.post {
                    // Built inline rather than through postCancel, so the message is fixed text
                    // instead of containing the URL.
                    listener.onIAPV4MarketInfo(
                        ResultAPI(ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.IAPV4CancelMarketSelect,
                            "[HiveIAP] showPayment scheme is null"
                        ), null
                    )
                }
            }
        } catch (e: Exception) {
            // Any parse or persistence error is reported as a cancelled selection instead of being
            // rethrown.
            LoggerImpl.w("[HiveIAP] HiveIAPActivity url scheme error: $e")
            // Same failure shape as postCancel, but the message carries the exception text. The
            // listener still gets a callback with a null list.
            handler.post {
                listener.onIAPV4MarketInfo(
                    ResultAPI(ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4CancelMarketSelect,
                        "[HiveIAP] showPayment scheme fail: $e"
                    ), null
                )
            }
        }
        // Runs on every path, including after an exception.
        activity.finish()
    }

    /**
     * Shared by the scheme and host mismatch paths. It posts RESPONSE_FAIL with
     * IAPV4CancelMarketSelect and a null market list, and the caller's message is passed through
     * unchanged.
     */
    private fun postCancel(message: String) {
        handler.post {
            listener.onIAPV4MarketInfo(
                ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4CancelMarketSelect, message), null
            )
        }
    }
}
