package com.galvivo.impl.iap.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed form of the Play product details JSON; keys missing from the JSON become empty strings or
 * 0 through optString and optLong.
 */
public class PlayStoreSkuDetails {
    String mItemType;
    String mSku;
    String mType;
    String mPrice;
    long mPrice_amount_micros;
    String mPrice_currency_code;
    String mTitle;
    String mDescription;
    String mJson;

    public PlayStoreSkuDetails(String jsonSkuDetails) throws JSONException {
        // Defaults the item type to "inapp" when none is given.
        this("inapp", jsonSkuDetails);
    }
    /**
     * Construct a product information from a JSON string.
     */
    public PlayStoreSkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        // Rejects null or empty input up front with a JSONException, so callers handle one
        // exception type; malformed JSON throws on the next parse.
        if(jsonSkuDetails == null || jsonSkuDetails.isEmpty()) {
            throw new JSONException("jsonSkuDetails is null");
        }
        mItemType = itemType;
        mJson = jsonSkuDetails;
        JSONObject jsonObject = new JSONObject(mJson);
        mSku = jsonObject.optString("productId");
        mType = jsonObject.optString("type");
        mPrice = jsonObject.optString("price");
        // A missing price gives 0 micros, which reads as free once it is converted to units.
        mPrice_amount_micros = jsonObject.optLong("price_amount_micros");
        mPrice_currency_code = jsonObject.optString("price_currency_code");
        mTitle = jsonObject.optString("title");
        mDescription = jsonObject.optString("description");
    }

    /**
     * Returns product's id.
     * */
    public String getSku() { return mSku; }

    /**
     * Returns the type of product.
     */
    public String getType() { return mType; }

    /**
     * Returns the localized formatted price.
     * */
    public String getPrice() { return mPrice; }

    /**
     * Returns the price in micro-units (e.g., 1 USD =  1,000,000 micro-units).
     * */
    public long getPrice_amount_micros() { return mPrice_amount_micros; }

    /**
     * Returns the currency code for {@link #getPrice()}.
     * */
    public String getPrice_currency_code() { return mPrice_currency_code; }

    /**
     * Get the title of the item
     * */
    public String getTitle() { return mTitle; }

    /**
     * Returns the description of the product.
     * */
    public String getDescription() { return mDescription; }
    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }

}
