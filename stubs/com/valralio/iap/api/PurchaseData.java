// Stand-in for the ONE store in-app purchase client (API v5, com.valralio.iap.api), which no registry serves.
package com.valralio.iap.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store issues it: its JSON and signature. */
public class PurchaseData {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public PurchaseData(String jsonPurchaseData, String signature) throws JSONException {
        this.originalJson = jsonPurchaseData;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseData);
    }

    public String getOrderId() { return json.optString("orderId"); }
    public String getPackageName() { return json.optString("packageName"); }
    public String getProductId() { return json.optString("productId"); }
    public long getPurchaseTime() { return json.optLong("purchaseTime"); }
    public String getPurchaseId() { return json.optString("purchaseId"); }
    public String getDeveloperPayload() { return json.optString("developerPayload"); }
    public int getPurchaseState() { return json.optInt("purchaseState"); }
    public int getRecurringState() { return json.optInt("recurringState"); }
    public String getOriginalJson() { return originalJson; }
    public String getSignature() { return signature; }

    @Override
    public boolean equals(Object o) {
        return o instanceof PurchaseData && getPurchaseId().equals(((PurchaseData) o).getPurchaseId());
    }

    @Override
    public int hashCode() { return getPurchaseId().hashCode(); }

    @Override
    public String toString() { return originalJson; }
}
