// Stand-in for the ONE store v1 IAP SDK (com.skplanet.dodo), which no registry serves.
package com.skplanet.dodo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.skplanet.dodo.helper.PaymentParams;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain in-process ONE store: it lists the products given to {@link #addProduct} and answers on
 * the main looper. A payment answers unpaid (code 9100, cancelled); only a test's own
 * {@link #payNextPurchase} makes the next one paid ("0000" with a txid and receipt).
 */
public class IapPlugin {
    public interface RequestCallback {
        void onResponse(IapResponse response);
        void onError(String reqid, String errcode, String errmsg);
    }

    private static final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    private static boolean nextPurchasePaid = false;
    // every payment the store issued: txid to product id
    private static final Map<String, String> issued = new LinkedHashMap<String, String>();

    /** Lists a product, given as the store's JSON (id, name, type, price). */
    public static synchronized void addProduct(String productJson) throws JSONException {
        JSONObject product = new JSONObject(productJson);
        products.put(product.getString("id"), product);
    }

    public static synchronized void payNextPurchase() {
        nextPurchasePaid = true;
    }

    /** The product of the payment the store issued under a txid, or null: what a game's server verifies. */
    public static synchronized String issuedProductId(String txid) {
        return issued.get(txid);
    }

    public static synchronized void resetStore() {
        products.clear();
        issued.clear();
        nextPurchasePaid = false;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    private IapPlugin() {
    }

    public static IapPlugin getPlugin(Context context, String mode) {
        return new IapPlugin();
    }

    public void exit() {
    }

    public String sendCommandProductInfo(RequestCallback callback, ProcessType type, String appId) {
        JSONArray list = new JSONArray();
        synchronized (IapPlugin.class) {
            for (JSONObject product : products.values()) {
                list.put(product);
            }
        }
        return answer(callback, "request_product_info", "0000", "", null, list);
    }

    public String sendPaymentRequest(RequestCallback callback, PaymentParams params) {
        JSONObject product;
        boolean paid;
        synchronized (IapPlugin.class) {
            product = products.get(params.getPId());
            paid = nextPurchasePaid && product != null;
            nextPurchasePaid = false;
        }
        JSONArray list = new JSONArray();
        if (product == null) {
            return answer(callback, "purchase", "9300", "unknown product", null, list);
        }
        list.put(product);
        if (!paid) {
            return answer(callback, "purchase", "9100", "user canceled", null, list);
        }
        String txid = UUID.randomUUID().toString();
        synchronized (IapPlugin.class) {
            issued.put(txid, params.getPId());
        }
        return answer(callback, "purchase", "0000", "", txid, list);
    }

    private String answer(final RequestCallback callback, String method, String code, String message, String txid, JSONArray product) {
        final String requestId = UUID.randomUUID().toString();
        final JSONObject json = new JSONObject();
        try {
            JSONObject result = new JSONObject();
            result.put("code", code);
            result.put("message", message);
            result.put("txid", txid != null ? txid : "");
            result.put("receipt", txid != null ? "receipt-" + txid : "");
            result.put("count", product.length());
            result.put("product", product);
            json.put("api_version", "1");
            json.put("identifier", requestId);
            json.put("method", method);
            json.put("result", result);
        } catch (JSONException e) {
            return null;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(new IapResponse(json.toString()));
            }
        });
        return requestId;
    }
}
