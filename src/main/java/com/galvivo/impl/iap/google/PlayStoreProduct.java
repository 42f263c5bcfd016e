/*
 * Wraps one Play Store catalog entry as a MarketProduct, filling its own raw fields and the shared
 * market fields from one of three sources: a bare product id, a billing library SkuDetails, or a
 * PlayStoreSkuDetails parsed from JSON. Only the SkuDetails path keeps the library object and the
 * original price and icon fields; the other two leave them null. toJSONObject exports the raw
 * fields, and the getters expose them one by one.
 */
package com.galvivo.impl.iap.google;

import com.android.billingclient.api.SkuDetails;
import com.galvivo.impl.iap.MarketProduct;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreProduct extends MarketProduct {
    String product_id;
    String type;
    String price;
    Long price_amount_micros;
    String price_currency_code;
    String title;
    String description;
    String iconUrl;
    String original_price;
    Long original_price_micros;

    /**
     * Set only by the SkuDetails constructor, so getSkuDetails returns null for products built
     * from an id or a PlayStoreSkuDetails.
     */
    SkuDetails skuDetails;

    /**
     * Placeholder product: every text field is an empty string and the price is zero, so the
     * market fields hold the same blanks, while original price, original micros and icon stay
     * null.
     */
    public PlayStoreProduct(String pid) {
        product_id = pid;
        type = "";
        price = "";
        price_amount_micros = 0L;
        price_currency_code = "";
        title = "";
        description = "";

        mMarketPid = product_id;
        mMarketCurrency = price_currency_code;
        // The zero micros are copied without the division the other constructors apply, which
        // changes nothing while the value is zero.
        mMarketPrice = price_amount_micros;
        mMarketTitle = title;
        mMarketDescription = description;
    }

    public PlayStoreProduct(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;

        product_id = skuDetails.getSku();
        type = skuDetails.getType();
        price = skuDetails.getPrice();
        price_amount_micros = skuDetails.getPriceAmountMicros();
        price_currency_code = skuDetails.getPriceCurrencyCode();
        title = skuDetails.getTitle();
        description = skuDetails.getDescription();
        original_price = skuDetails.getOriginalPrice();
        original_price_micros = skuDetails.getOriginalPriceAmountMicros();
        iconUrl = skuDetails.getIconUrl();

        mMarketPid = product_id;
        mMarketCurrency = price_currency_code;
        // Converts micro-units to whole currency units, e.g. 1990000 micros becomes 1.99.
        mMarketPrice = price_amount_micros / 1000000.0;
        mMarketTitle = title;
        mMarketDescription = description;
    }

    /**
     * Same mapping as the SkuDetails constructor, but this source carries no original price or
     * icon, so those fields and skuDetails stay null.
     */
    public PlayStoreProduct(PlayStoreSkuDetails details) {
        product_id = details.getSku();
        type = details.getType();
        price = details.getPrice();
        price_amount_micros = details.getPrice_amount_micros();
        price_currency_code = details.getPrice_currency_code();
        title = details.getTitle();
        description = details.getDescription();

        mMarketPid = product_id;
        mMarketCurrency = price_currency_code;
        mMarketPrice = price_amount_micros / 1000000.0;
        mMarketTitle = title;
        mMarketDescription = description;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject item = new JSONObject();
        item.put("product_id", product_id);
        item.put("type", type);
        item.put("price", price);
        item.put("price_amount_micros", price_amount_micros);
        item.put("price_currency_code", price_currency_code);
        item.put("title", title);
        item.put("description", description);
        // On Android's JSONObject, putting a null value removes the key, so original_price,
        // original_price_micros and iconUrl are absent from the output for products not built from
        // SkuDetails.
        item.put("original_price", original_price);
        item.put("original_price_micros", original_price_micros);
        item.put("iconUrl", iconUrl);
        return item;
    }

    public String getProductId() {
        return product_id;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public Long getPriceAmountMicros() {
        return price_amount_micros;
    }

    public String getPriceCurrencyCode() {
        return price_currency_code;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public String getOriginalPrice() {
        return original_price;
    }

    public Long getOriginalPriceMicros() {
        return original_price_micros;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PlayStoreProduct Info");
        sb.append("\n product_id: ").append(product_id);
        sb.append("\n type: ").append(type);
        sb.append("\n price: ").append(price);
        sb.append("\n price_amount_micros: ").append(price_amount_micros);
        sb.append("\n price_currency_code: ").append(price_currency_code);
        sb.append("\n title: ").append(title);
        sb.append("\n description: ").append(description);
        return sb.toString();
    }

}
