/*
 * Market implementation for when no supported market is available. Every operation logs a warning
 * and calls its listener right away with a NOT_SUPPORTED result coded IAPNotSupportedMarket. Any
 * payload arguments are null or 0, and no purchase, restore or store call is made. A single shared
 * instance is returned by getInstance.
 */
package com.galvivo.impl.iap;

import com.galvivo.IAP;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.IAPImpl;

public class NotSupportMarket extends BaseMarketAPI {
    private static NotSupportMarket mInstance = null;

    /**
     * The instance is created on the first call and reused after that. The private constructor
     * keeps other classes from making their own.
     */
    public static NotSupportMarket getInstance() {
        if (mInstance == null) {
            mInstance = new NotSupportMarket();
        }
        return mInstance;
    }

    private NotSupportMarket() {
    }

    @Override
    public void initialize(IAP.IAPMarketInfoListener listener) {
        LoggerImpl.wB(null, "[HiveIAP] NotSupportMarket initialize");
        // The listener is called synchronously on the caller's thread, with no market info.
        listener.onIAPMarketInfo(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPNotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null);
    }

    @Override
    public void getShopInfo(String cid, IAP.IAPShopInfoListener listener) {
        LoggerImpl.wB(null, "[HiveIAP] NotSupportMarket shopInfo");
        // Besides the error result, the shop info is null and the count is 0.
        listener.onIAPShopInfo(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPNotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null, 0);
    }

    @Override
    public void getBadgeInfo(String locationCode, IAP.IAPBadgeInfoListener listener) {
        LoggerImpl.wB(null, "[HiveIAP] NotSupportMarket badge");
        listener.onIAPBadge(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPNotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null);
    }

    @Override
    public void purchase(String lid, IAPImpl.InternalPurchaseListener listener) {
        LoggerImpl.wB(null, "[HiveIAP] NotSupportMarket purchase");
        listener.onIAPPurchase(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPNotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null, null);
    }

    @Override
    public void restore(IAPImpl.InternalRestoreListener listener) {
        LoggerImpl.wB(null, "[HiveIAP] NotSupportMarket restore");
        // All four payload arguments after the result are null, so a caller gets no restored
        // items.
        listener.onIAPRestore(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPNotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null, null, null, null);
    }

    @Override
    public void getBalanceInfo(IAP.IAPBalanceInfoListener listener) {
        LoggerImpl.wB(null, "[HiveIAP] NotSupportMarket balance");
        // The balance is reported as 0, alongside the NOT_SUPPORTED result.
        listener.onIAPBalance(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPNotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), 0);
    }

    @Override
    public void showMarketSelection(IAP.IAPMarketInfoListener listener) {
        LoggerImpl.wB(null, "[HiveIAP] NotSupportMarket showPayment");
        listener.onIAPMarketInfo(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPNotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null);
    }

    @Override
    public void showCharge(IAP.IAPBalanceInfoListener listener) {
        LoggerImpl.wB(null, "[HiveIAP] NotSupportMarket showCharge");
        listener.onIAPBalance(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPNotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), 0);
    }

}
