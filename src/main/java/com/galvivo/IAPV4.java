/*
 * Holds the In-App Purchasing V4 entry points and the data types their listeners receive.
 * IAPV4Product is parsed from one product_list JSON entry. IAPV4Receipt has one subclass per store
 * (Google Play, ONE store, Lebi), and each subclass copies a store purchase object field by field.
 * Each subclass constructor also fills hiveiapReceipt: Google and ONE store wrap the purchase JSON
 * and signature through storeReceipt, while Lebi passes its original JSON on unchanged. Results
 * reach the caller only through the listener interfaces at the end, because every entry point
 * returns void.
 */
package com.galvivo;

import android.text.TextUtils;

import com.galvivo.base.DataModel;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.IAPV4Impl;
import com.galvivo.impl.iap.google.PlayStorePurchase;
import com.galvivo.impl.iap.lebi.LebiStorePurchaseInfo;
import com.valralio.iap.api.PurchaseData;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-App Purchasing V4 API: each call logs its arguments, delegates to the IAPV4Impl singleton and
 * logs its return, as {@link IAP} does.
 */
public class IAPV4 {
    /**
     * Tag passed to every apiCalledLog and apiReturnLog call in this class, so the logs of all
     * IAPV4 entry points are grouped under one name.
     */
    public static final String TAG = "IAPV4";

    public static void marketConnect(IAPV4MarketInfoListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        // The market list reaches the caller only through the listener, so the empty return log
        // marks only that the call was handed over.
        IAPV4Impl.getInstance().marketConnect(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void getProductInfo(IAPV4ProductInfoListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        IAPV4Impl.getInstance().getProductInfo(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void getSubscriptionProductInfo(IAPV4ProductInfoListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        IAPV4Impl.getInstance().getSubscriptionProductInfo(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Only the length of additionalInfo is logged.
     */
    public static void purchase(String marketPid, String additionalInfo, IAPV4PurchaseListener listener) {
        // A null additionalInfo is logged as an empty string, and "abc" is logged as 3, so the
        // content itself never reaches the log.
        LoggerImpl.apiCalledLog(TAG, String.format("marketPid = %s, additionalInfo = %s, listener = %s",
                marketPid, (additionalInfo != null) ? additionalInfo.length() : "", listener));
        IAPV4Impl.getInstance().purchase(marketPid, additionalInfo, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void purchaseSubscriptionUpdate(String marketPid, String oldMarketPid, String additionalInfo, IAPV4PurchaseListener listener) {
        // oldMarketPid is logged in full, like marketPid; only additionalInfo is reduced to its
        // length or to an empty string when it is null.
        LoggerImpl.apiCalledLog(TAG, String.format("marketPid = %s, oldMarketPid = %s, additionalInfo = %s, listener = %s",
                marketPid, oldMarketPid, (additionalInfo != null) ? additionalInfo.length() : "", listener));
        IAPV4Impl.getInstance().purchaseSubscriptionUpdate(marketPid, oldMarketPid, additionalInfo, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void restore(IAPV4RestoreListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        IAPV4Impl.getInstance().restore(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void restoreSubscription(IAPV4RestoreListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        IAPV4Impl.getInstance().restoreSubscription(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void transactionFinish(String marketPid, IAPV4TransactionFinishListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("marketPid = %s, listener = %s", marketPid, listener));
        IAPV4Impl.getInstance().transactionFinish(marketPid, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void transactionMultiFinish(List<String> marketPidList, IAPV4TransactionMultiFinishListener listener) {
        // The list is formatted through its own toString, so every market pid in it appears in the
        // log.
        LoggerImpl.apiCalledLog(TAG, String.format("marketPidList = %s, listener = %s", marketPidList, listener));
        IAPV4Impl.getInstance().transactionMultiFinish(marketPidList, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void showMarketSelection(IAPV4MarketInfoListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        IAPV4Impl.getInstance().showMarketSelection(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void getBalanceInfo(IAPV4BalanceInfoListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        IAPV4Impl.getInstance().getBalanceInfo(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void showCharge(IAPV4BalanceInfoListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        IAPV4Impl.getInstance().showCharge(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void checkPromotePurchase(IAPV4CheckPromotePurchaseListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        IAPV4Impl.getInstance().checkPromotePurchase(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    // enumeration: the value is the market_id of the IAPV4 server
    public enum IAPV4Type {
        APPLE_APPSTORE(1),
        GOOGLE_PLAYSTORE(2),
        HIVE_LEBI(3),
        ONESTORE(4);

        private final int value;

        IAPV4Type(int value) {
            this.value = value;
        }

        /**
         * Returns the number the enum constant was built with, e.g. 2 for GOOGLE_PLAYSTORE.
         */
        public int getValue() { return value; }
        /**
         * The same number as a decimal string, e.g. ONESTORE gives "4".
         */
        public String getStringValue() { return String.valueOf(value); }
    }

    /**
     * A product of the IAPV4 server's product_list.
     */
    public static class IAPV4Product extends DataModel {
        public String marketPid;
        public String currency;
        public double price;
        public String displayPrice;
        public String title;
        public String description;
        public double originalPrice;
        public String displayOriginalPrice;
        public String originalJson;

        public IAPV4Product() {}

        public IAPV4Product(String jsonString) throws JSONException {
            // A null or empty string is rejected before parsing, so a product built by this
            // constructor always has a non-empty originalJson.
            if (TextUtils.isEmpty(jsonString)) {
                throw new JSONException("jsonProductInfo is null");
            }
            // The raw string is kept as it was passed in, before it is parsed.
            this.originalJson = jsonString;
            JSONObject json = new JSONObject(jsonString);
            // optString gives an empty string for a missing key, so absent text fields become ""
            // rather than null.
            this.marketPid = json.optString("market_pid");
            this.currency = json.optString("currency");
            // optDouble with no fallback gives NaN when price is missing or not numeric.
            // original_price below falls back to 0 instead, so a missing original price reads as
            // 0.
            this.price = json.optDouble("price");
            this.displayPrice = json.optString("display_price");
            this.title = json.optString("title");
            this.description = json.optString("description");
            this.originalPrice = json.optDouble("original_price", 0);
            this.displayOriginalPrice = json.optString("display_original_price");
        }

        @Override
        public String toString() {
            // description, displayOriginalPrice and originalJson are left out of the text.
            return "[IAPV4Product] marketPid: " + marketPid + ", currency: " + currency + ", price: " + price
                    + ", displayPrice: " + displayPrice + ", title: " + title + ", originalPrice: " + originalPrice + "\n";
        }
    }

    /**
     * What a purchase or restore hands to the game. hiveiapReceipt is the store's proof of the
     * purchase, sent to the IAPV4 server; bypassInfo is added by IAPV4Impl.
     */
    public static class IAPV4Receipt extends DataModel {
        public IAPV4Type type;
        public IAPV4Product product;
        public String additionalInfo;
        public String hiveiapReceipt;
        public String bypassInfo;

        @Override
        public String toString() {
            // bypassInfo is not part of the text, and neither are the fields of subclasses,
            // because they do not override this method.
            return "[IAPV4Receipt] type: " + type + ", product: " + product + ", additionalInfo: " + additionalInfo
                    + ", hiveiapReceipt: " + hiveiapReceipt + "\n";
        }
    }

    public static class IAPV4ReceiptGoogle extends IAPV4Receipt {
        public String purchaseData;
        public String signature;
        public String itemType;
        public String orderId;
        public String packageName;
        public String sku;
        public String developerPayload;
        public String token;
        public String vid;
        public String gameCurrency;
        public double gamePrice;
        public String serverId;

        /**
         * Every store field comes from purchase, which must not be null. The type is fixed to
         * GOOGLE_PLAYSTORE whatever the product says.
         */
        public IAPV4ReceiptGoogle(IAPV4Product product, String additionalInfo, PlayStorePurchase purchase) {
            this.type = IAPV4Type.GOOGLE_PLAYSTORE;
            this.product = product;
            this.additionalInfo = additionalInfo;
            this.purchaseData = purchase.getOriginalJson();
            this.signature = purchase.getSignature();
            this.itemType = purchase.getItemType();
            this.orderId = purchase.getOrderId();
            this.packageName = purchase.getPackageName();
            this.sku = purchase.getSku();
            this.developerPayload = purchase.getDeveloperPayload();
            this.token = purchase.getToken();
            this.vid = purchase.getVid();
            this.gameCurrency = purchase.getGameCurrency();
            this.gamePrice = purchase.getGamePrice();
            this.serverId = purchase.getServerId();
            // This must come after purchaseData and signature are assigned above; called any
            // earlier, it would wrap null values.
            this.hiveiapReceipt = storeReceipt(purchaseData, signature);
        }
    }

    public static class IAPV4ReceiptOneStoreV5 extends IAPV4Receipt {
        public String orderId;
        public String packageName;
        public String productId;
        public long purchaseTime;
        public String developerPayload;
        public String purchaseId;
        public int purchaseState;
        public String signature;
        public int recurringState;
        public String originPurchaseData;
        public String purchaseVid;

        /**
         * The vid is taken from the argument, not from the ONE store purchase, and is kept as
         * purchaseVid.
         */
        public IAPV4ReceiptOneStoreV5(IAPV4Product product, String additionalInfo, String vid, PurchaseData purchase) {
            this.type = IAPV4Type.ONESTORE;
            this.product = product;
            this.additionalInfo = additionalInfo;
            this.purchaseVid = vid;
            this.orderId = purchase.getOrderId();
            this.packageName = purchase.getPackageName();
            this.productId = purchase.getProductId();
            this.purchaseTime = purchase.getPurchaseTime();
            this.developerPayload = purchase.getDeveloperPayload();
            this.purchaseId = purchase.getPurchaseId();
            this.purchaseState = purchase.getPurchaseState();
            this.signature = purchase.getSignature();
            this.recurringState = purchase.getRecurringState();
            this.originPurchaseData = purchase.getOriginalJson();
            // Like the Google receipt, this relies on originPurchaseData and signature being
            // assigned first.
            this.hiveiapReceipt = storeReceipt(originPurchaseData, signature);
        }
    }

    public static class IAPV4ReceiptLebi extends IAPV4Receipt {
        public long tradeno;
        public long uid;
        public long vid;
        public String billItemId;
        public String gameName;
        public String appId;
        public int tradeMoney;
        public String tradeDate;
        public String itemName;
        public String originalJson;

        /**
         * Unlike the other two stores, no signature is kept, and hiveiapReceipt is not wrapped by
         * storeReceipt.
         */
        public IAPV4ReceiptLebi(IAPV4Product product, String additionalInfo, LebiStorePurchaseInfo purchase) {
            this.type = IAPV4Type.HIVE_LEBI;
            this.product = product;
            this.additionalInfo = additionalInfo;
            this.tradeno = purchase.getTradeNo();
            this.uid = purchase.getUid();
            this.vid = purchase.getVid();
            this.billItemId = purchase.getBillItemId();
            this.gameName = purchase.getGameName();
            this.appId = purchase.getAppId();
            this.tradeMoney = purchase.getTradeMoney();
            this.tradeDate = purchase.getTradeDate();
            this.itemName = purchase.getItemName();
            this.originalJson = purchase.getOriginalJson();
            // the Lebi purchase_info as the Lebi server issued it
            this.hiveiapReceipt = originalJson;
        }
    }

    /**
     * The store's purchase JSON with its signature, as the IAP v1 Google receipt sends them.
     */
    static String storeReceipt(String purchaseData, String signature) {
        // Builds a two-key object. For example, purchase data "{...}" and signature "sig" give
        // {"purchase_data":"{...}","signature":"sig"}. With org.json, putting a null value removes
        // the key, so a null signature leaves only purchase_data. If put throws, null is returned
        // instead of a partial object.
        JSONObject json = new JSONObject();
        try {
            json.put("purchase_data", purchaseData);
            json.put("signature", signature);
        } catch (JSONException e) {
            return null;
        }
        return json.toString();
    }

    public interface IAPV4MarketInfoListener {
        void onIAPV4MarketInfo(ResultAPI result, List<IAPV4Type> iapV4TypeList);
    }

    public interface IAPV4ProductInfoListener {
        /**
         * balance is passed next to the product list, so a single call can report both.
         */
        void onIAPV4ProductInfo(ResultAPI result, List<IAPV4Product> iapV4ProductList, int balance);
    }

    public interface IAPV4PurchaseListener {
        /**
         * The receipt is handed over as its base type; the receiver can check type, or the runtime
         * class, to tell which store subclass it is.
         */
        void onIAPV4Purchase(ResultAPI result, IAPV4Receipt iapV4Receipt);
    }

    public interface IAPV4RestoreListener {
        void onIAPV4Restore(ResultAPI result, List<IAPV4Receipt> iapv4ReceiptList);
    }

    public interface IAPV4TransactionFinishListener {
        void onIAPV4TransacionFinish(ResultAPI result, String marketPid);
    }

    public interface IAPV4TransactionMultiFinishListener {
        /**
         * Results and pids arrive as two lists instead of one result and one pid as in the
         * single-finish listener.
         */
        void onIAPV4TransacionMultiFinish(List<ResultAPI> resultList, List<String> marketPidList);
    }

    public interface IAPV4BalanceInfoListener {
        /**
         * Used by both getBalanceInfo and showCharge, so both report a balance in the same int
         * form.
         */
        void onIAPV4Balance(ResultAPI result, int balance);
    }

    public interface IAPV4CheckPromotePurchaseListener {
        void onIAPV4CheckPromotePurchase(ResultAPI result, String marketPid);
    }
}
