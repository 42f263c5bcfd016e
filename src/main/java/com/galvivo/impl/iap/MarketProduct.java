/*
 * Base type for one store product: its id, currency, price, title, description and a purchase
 * receipt. The fields are protected with getters, and only the receipt has a public setter, so
 * subclasses fill the other values. Each subclass defines its own JSON form.
 */
package com.galvivo.impl.iap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MarketProduct {
    protected String mReceipt = null;

    protected String mMarketPid = null;
    protected String mMarketCurrency = null;
    /**
     * The long 0L widens to the double 0.0 until a subclass sets a price.
     */
    protected double mMarketPrice = 0L;
    protected String mMarketTitle = null;
    protected String mMarketDescription = null;

    public String getMarketPid() {
        return mMarketPid;
    }

    public String getMarketCurrency() {
        return mMarketCurrency;
    }

    public double getMarketPrice() {
        return mMarketPrice;
    }

    public String getMarketTitle() {
        return mMarketTitle;
    }

    public String getMarketDescription() {
        return mMarketDescription;
    }

    public String getReceipt() {
        return mReceipt;
    }

    public void setReceipt(String receipt) {
        this.mReceipt = receipt;
    }

    /**
     * The JSON field layout comes from each subclass, and the method may throw JSONException while
     * building it.
     */
    public abstract JSONObject toJSONObject() throws JSONException;
}
