package com.galvivo.impl.iap.onestore;

import com.galvivo.impl.iap.MarketProduct;
import com.skplanet.dodo.pdu.Response;
import com.valralio.iap.api.ProductDetail;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A ONE store product, from the v1 plugin (Response.Product) or the v5 client (ProductDetail). The
 * market pid is the store's product id; the price is the store's text, read as a number.
 */
public class OneStoreProduct extends MarketProduct {
    String id;
    String type;
    String price;
    String title;

    public OneStoreProduct(Response.Product product) {
        this(product.id, product.type, String.valueOf(product.price), product.name);
    }

    public OneStoreProduct(ProductDetail detail) {
        this(detail.getProductId(), detail.getType(), detail.getPrice(), detail.getTitle());
    }

    private OneStoreProduct(String id, String type, String price, String title) {
        this.id = id;
        this.type = type;
        this.price = price;
        this.title = title;

        mMarketPid = id;
        mMarketTitle = title;
        try {
            mMarketPrice = Double.parseDouble(price);
        } catch (Exception e) {
            mMarketPrice = 0;
        }
    }

    public String getId() {
        return id;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject item = new JSONObject();
        item.put("product_id", id);
        item.put("type", type);
        item.put("price", price);
        item.put("title", title);
        return item;
    }

    @Override
    public String toString() {
        return "OneStoreProduct Info: " + id + ", " + type + ", " + price + ", " + title;
    }
}
