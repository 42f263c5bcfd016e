// Stand-in for the ONE store in-app purchase client (API v5, com.valralio.iap.api), which no registry serves.
package com.valralio.iap.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A product of the store, read from its JSON (productId, type, price, title). */
public class ProductDetail {
    private final String originalJson;
    private final JSONObject json;

    public ProductDetail(String jsonProductDetail) throws JSONException {
        originalJson = jsonProductDetail;
        json = new JSONObject(jsonProductDetail);
    }

    public String getProductId() { return json.optString("productId"); }
    public String getType() { return json.optString("type"); }
    public String getPrice() { return json.optString("price"); }
    public String getTitle() { return json.optString("title"); }

    @Override
    public String toString() { return originalJson; }
}
