// Stand-in for Google Play Billing (com.android.billingclient:billing 2.x), which only Google's Maven serves.
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store keeps it: its JSON and signature. */
public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() { return originalJson; }
    public String getSignature() { return signature; }
    public String getOrderId() { return json.optString("orderId"); }
    public String getPackageName() { return json.optString("packageName"); }
    public String getSku() { return json.optString("productId"); }
    public long getPurchaseTime() { return json.optLong("purchaseTime"); }
    public String getPurchaseToken() { return json.optString("token", json.optString("purchaseToken")); }
    public String getDeveloperPayload() { return json.optString("developerPayload"); }
    public boolean isAcknowledged() { return json.optBoolean("acknowledged", true); }

    /** The JSON keeps Play's own state numbers: 4 is pending, anything else purchased. */
    public int getPurchaseState() {
        return json.optInt("purchaseState", 1) == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    /**
     * With no equals override, two Purchase objects with the same JSON are unequal here; Play
     * Billing compares them by JSON and signature.
     */
    @Override
    public String toString() { return "Purchase. Json: " + originalJson; }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchaseList;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchaseList) {
            this.billingResult = billingResult;
            this.purchaseList = purchaseList;
        }

        public BillingResult getBillingResult() { return billingResult; }
        public int getResponseCode() { return billingResult.getResponseCode(); }
        public List<Purchase> getPurchasesList() { return purchaseList; }
    }
}
