// Stand-in for the ONE store in-app purchase client (API v5, com.valralio.iap.api), which no registry serves.
package com.valralio.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain in-process ONE store: it knows the products given to {@link #addProduct}, keeps the
 * purchases made through it and answers on the main looper. A purchase flow answers unpaid
 * (RESULT_USER_CANCELED); only a test's own {@link #payNextPurchase} makes the next one paid.
 */
public class PurchaseClient {
    public interface ServiceConnectionListener {
        void onConnected();
        void onDisconnected();
        void onErrorNeedUpdateException();
    }

    /** The error callbacks every request listener has. */
    public interface ErrorListener {
        void onError(IapResult result);
        void onErrorRemoteException();
        void onErrorSecurityException();
        void onErrorNeedUpdateException();
    }

    public interface BillingSupportedListener extends ErrorListener {
        void onSuccess();
    }

    public interface QueryProductsListener extends ErrorListener {
        void onSuccess(List<ProductDetail> productDetails);
    }

    public interface QueryPurchaseListener extends ErrorListener {
        void onSuccess(List<PurchaseData> purchaseDataList, String productType);
    }

    public interface PurchaseFlowListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface ConsumeListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    // the store: products by id, purchases not yet consumed
    private static final Map<String, ProductDetail> products = new LinkedHashMap<String, ProductDetail>();
    private static final List<PurchaseData> purchases = new ArrayList<PurchaseData>();
    // every purchase the store issued, consumed or not: purchase id to product id
    private static final Map<String, String> issued = new LinkedHashMap<String, String>();
    private static boolean nextPurchasePaid = false;

    /** Lists a product, given as the store's JSON (productId, type, price, title). */
    public static synchronized void addProduct(String productDetailJson) throws JSONException {
        ProductDetail detail = new ProductDetail(productDetailJson);
        products.put(detail.getProductId(), detail);
    }

    /** Makes the next purchase flow a paid one; that flow takes the payment however it ends. */
    public static synchronized void payNextPurchase() {
        nextPurchasePaid = true;
    }

    /**
     * The product of the purchase the store issued under a purchase id, consumed or not, or null:
     * what a game's server asks the store to verify a receipt.
     */
    public static synchronized String issuedProductId(String purchaseId) {
        return issued.get(purchaseId);
    }

    /** Empties the store. */
    public static synchronized void resetStore() {
        products.clear();
        purchases.clear();
        issued.clear();
        nextPurchasePaid = false;
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected = false;

    public PurchaseClient(Context context, String base64PublicKey) {
        this.context = context;
    }

    public static void launchUpdateOrInstallFlow(Activity activity) {
    }

    public void connect(final ServiceConnectionListener listener) {
        connected = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnected();
            }
        });
    }

    public void terminate() {
        connected = false;
    }

    /** Posts the answer, or onErrorRemoteException when the client is not connected. */
    private void answer(final ErrorListener listener, final Runnable onConnected) {
        final boolean isConnected = connected;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isConnected) {
                    onConnected.run();
                } else {
                    listener.onErrorRemoteException();
                }
            }
        });
    }

    public void isBillingSupportedAsync(int apiVersion, final BillingSupportedListener listener) {
        answer(listener, new Runnable() {
            @Override
            public void run() {
                listener.onSuccess();
            }
        });
    }

    public void queryProductsAsync(int apiVersion, ArrayList<String> productIdList, final String productType, final QueryProductsListener listener) {
        final List<ProductDetail> list = new ArrayList<ProductDetail>();
        synchronized (PurchaseClient.class) {
            for (String id : productIdList) {
                ProductDetail detail = products.get(id);
                if (detail != null && detail.getType().equals(productType)) {
                    list.add(detail);
                }
            }
        }
        answer(listener, new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(list);
            }
        });
    }

    public void queryPurchasesAsync(int apiVersion, final String productType, final QueryPurchaseListener listener) {
        final List<PurchaseData> list = new ArrayList<PurchaseData>();
        synchronized (PurchaseClient.class) {
            for (PurchaseData purchase : purchases) {
                ProductDetail detail = products.get(purchase.getProductId());
                if (detail != null && detail.getType().equals(productType)) {
                    list.add(purchase);
                }
            }
        }
        answer(listener, new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(list, productType);
            }
        });
    }

    /**
     * Runs the purchase at once and answers the listener; an unconsumed purchase of the same
     * product is RESULT_ITEM_ALREADY_OWNED.
     */
    public void launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId,
                                        String productName, String productType, String developerPayload,
                                        String gameUserId, boolean promotionApplicable,
                                        final PurchaseFlowListener listener) {
        IapResult failure = null;
        PurchaseData bought = null;
        synchronized (PurchaseClient.class) {
            boolean paid = nextPurchasePaid;
            nextPurchasePaid = false;
            if (!products.containsKey(productId)) {
                failure = new IapResult(4, "item unavailable");
            } else if (owned(productId)) {
                failure = new IapResult(IapResult.RESULT_ITEM_ALREADY_OWNED, "item already owned");
            } else if (!paid) {
                failure = new IapResult(IapResult.RESULT_USER_CANCELED, "user canceled");
            } else {
                bought = newPurchase(productId, developerPayload);
                purchases.add(bought);
                issued.put(bought.getPurchaseId(), productId);
            }
        }
        final IapResult error = failure;
        final PurchaseData purchase = bought;
        answer(listener, new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    listener.onError(error);
                } else {
                    listener.onSuccess(purchase);
                }
            }
        });
    }

    /** The flow answers its listener itself, so no result Intent is left to hand over. */
    public boolean handlePurchaseData(Intent data) {
        return false;
    }

    public void consumeAsync(int apiVersion, final PurchaseData purchaseData, final ConsumeListener listener) {
        final boolean removed;
        synchronized (PurchaseClient.class) {
            removed = purchases.remove(purchaseData);
        }
        answer(listener, new Runnable() {
            @Override
            public void run() {
                if (removed) {
                    listener.onSuccess(purchaseData);
                } else {
                    listener.onError(new IapResult(IapResult.RESULT_ITEM_NOT_OWNED, "item not owned"));
                }
            }
        });
    }

    private static boolean owned(String productId) {
        for (PurchaseData purchase : purchases) {
            if (purchase.getProductId().equals(productId)) {
                return true;
            }
        }
        return false;
    }

    private PurchaseData newPurchase(String productId, String developerPayload) {
        String id = UUID.randomUUID().toString();
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "ONESTORE" + id.substring(0, 8));
            json.put("packageName", context.getPackageName());
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseId", id);
            json.put("developerPayload", developerPayload);
            json.put("purchaseState", 0);
            json.put("recurringState", 0);
            return new PurchaseData(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
