/*
 * Continues a product-info request after market selection. On success it asks the market stored
 * under IapV4Impl.selectedMarket for product info; on failure it passes the result to the listener
 * with no products and 0. Both paths run on the handler.
 */
package com.galvivo.iapv4

import android.os.Handler

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.base.LoggerImpl

class ProductInfoMarketListener(private val handler: Handler,
                                private val listener: IAPV4.IAPV4ProductInfoListener) : IAPV4.IAPV4MarketInfoListener {
    override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4.IAPV4Type>?) {
        if (result.isSuccess) {
            handler.post {
                (IapV4Impl.markets[IapV4Impl.selectedMarket] as BaseMarketAPI).getProductInfo(listener)
            }
        } else {
            LoggerImpl.e("[HiveIAP] getProductInfo showMarketSelection failed")
            handler.post {
                listener.onIAPV4ProductInfo(result, null, 0)
            }
        }
    }
}
