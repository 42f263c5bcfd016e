// Stand-in for Google Play Billing (com.android.billingclient:billing 2.x), which only Google's Maven serves.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A product of the store, read from its JSON (the keys the Play store uses). */
public class SkuDetails {
    private final String originalJson;
    private final JSONObject json;

    /**
     * An empty productId or type is accepted here, while the library's constructor throws
     * IllegalArgumentException for either.
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        originalJson = jsonSkuDetails;
        json = new JSONObject(jsonSkuDetails);
    }

    public String getOriginalJson() { return originalJson; }
    public String getSku() { return json.optString("productId"); }
    public String getType() { return json.optString("type"); }
    public String getPrice() { return json.optString("price"); }
    public long getPriceAmountMicros() { return json.optLong("price_amount_micros"); }
    public String getPriceCurrencyCode() { return json.optString("price_currency_code"); }
    public String getOriginalPrice() { return json.optString("original_price", getPrice()); }
    public long getOriginalPriceAmountMicros() { return json.optLong("original_price_micros", getPriceAmountMicros()); }
    public String getTitle() { return json.optString("title"); }
    public String getDescription() { return json.optString("description"); }
    public String getIconUrl() { return json.optString("iconUrl"); }

    @Override
    public String toString() { return "SkuDetails: " + originalJson; }
}
