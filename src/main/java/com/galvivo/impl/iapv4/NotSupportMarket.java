/*
 * Stands in for a market with no billing support. Every operation immediately calls its listener,
 * on the caller's thread, with a NOT_SUPPORTED result coded IAPV4NotSupportedMarket and no data
 * (null, or 0 where the callback takes a number). It holds no state except its singleton and sends
 * no network request. Each listener must be non-null, since it is called without a check.
 */
package com.galvivo.impl.iapv4;

import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;

import java.util.ArrayList;
import java.util.List;

public class NotSupportMarket extends BaseMarketAPI {
    private static NotSupportMarket mInstance;
    /**
     * Created on the first call and reused afterwards; the private constructor keeps this the only
     * way to obtain one.
     */
    static public NotSupportMarket getInstance() {
        if (mInstance == null) {
            mInstance = new NotSupportMarket();
        }

        return mInstance;
    }

    private NotSupportMarket() {
    }

    @Override
    public void marketConnect(IAPV4.IAPV4MarketInfoListener listener) {
        LoggerImpl.wB(null, "[HiveIAP] NotSupportMarket initialize");
        // No market info is delivered, only the NOT_SUPPORTED result.
        listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null);
    }

    @Override
    public void getProductInfo(IAPV4.IAPV4ProductInfoListener listener) {
        LoggerImpl.wB(null, "[HiveIAP] NotSupportMarket shopInfo");
        listener.onIAPV4ProductInfo(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null, 0);
    }

    @Override
    public void purchase(String productId, String purchaseLoadContents, IAPV4.IAPV4PurchaseListener listener) {
        LoggerImpl.wB(null, "[HiveIAP] NotSupportMarket purchase");
        listener.onIAPV4Purchase(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null);
    }

    @Override
    public void restore(IAPV4.IAPV4RestoreListener listener) {
        LoggerImpl.wB(null, "[HiveIAP] NotSupportMarket restore");
        listener.onIAPV4Restore(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null);
    }

    @Override
    public void transactionFinish(String appTransactionId, IAPV4.IAPV4TransactionFinishListener listener) {
        LoggerImpl.wB(null, "[HiveIAP] NotSupportMarket transactionFinish");
        // Echoes the given transaction id back, so the caller can match the failure to its
        // request.
        listener.onIAPV4TransacionFinish(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), appTransactionId);
    }

    @Override
    public void transactionMultiFinish(List<String> appTransactionIdList, IAPV4.IAPV4TransactionMultiFinishListener listener) {
        LoggerImpl.wB(null, "[HiveIAP] NotSupportMarket transactionMultiFinish");
        List<ResultAPI> resultList = new ArrayList<ResultAPI>();
        // One failure per id, so three ids give three results. A null or empty list still gets a
        // single result, so the list passed to the listener is never empty, while the id list is
        // handed back as given, possibly null.
        if (appTransactionIdList != null && appTransactionIdList.size() > 0) {
            for (int i = 0; i < appTransactionIdList.size(); ++i) {
                resultList.add(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"));
            }
        } else {
            resultList.add(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"));
        }
        listener.onIAPV4TransacionMultiFinish(resultList, appTransactionIdList);
    }

    @Override
    public void getBalanceInfo(IAPV4.IAPV4BalanceInfoListener listener) {
        LoggerImpl.wB(null, "[HiveIAP] NotSupportMarket balance");
        // Reports a balance of 0 together with the failure.
        listener.onIAPV4Balance(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), 0);
    }

    @Override
    public void showMarketSelection(IAPV4.IAPV4MarketInfoListener listener) {
        LoggerImpl.wB(null, "[HiveIAP] NotSupportMarket showPayment");
        listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null);
    }

    @Override
    public void showCharge(IAPV4.IAPV4BalanceInfoListener listener) {
        LoggerImpl.wB(null, "[HiveIAP] NotSupportMarket showCharge");
        listener.onIAPV4Balance(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), 0);
    }
}
