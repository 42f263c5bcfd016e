/*
 * Continues a subscription product-info request after market selection. On success the market
 * stored under IapV4Impl.selectedMarket is looked up when the posted block runs and is asked for
 * subscription products. On failure the listener gets the result with no products and 0, also on
 * the handler.
 */
package com.galvivo.iapv4

import android.os.Handler

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.base.LoggerImpl

internal class SubscriptionProductInfoMarketListener(
    private val handler: Handler,
    private val listener: IAPV4.IAPV4ProductInfoListener
) : IAPV4.IAPV4MarketInfoListener {
    override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4.IAPV4Type>?) {
        if (result.isSuccess) {
            handler.post {
                (IapV4Impl.markets[IapV4Impl.selectedMarket] as BaseMarketAPI).getSubscriptionProductInfo(
                    listener
                )
            }
        } else {
            LoggerImpl.e("[HiveIAP] getSubscriptionProductInfo showMarketSelection failed")
            handler.post {
                listener.onIAPV4ProductInfo(result, null, 0)
            }
        }
    }
}
