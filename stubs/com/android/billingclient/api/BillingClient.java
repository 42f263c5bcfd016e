// Stand-in for Google Play Billing (com.android.billingclient:billing 2.x), which only Google's Maven serves.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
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
 * A plain in-process Play store: it knows the products given to {@link #addSku}, keeps the
 * purchases made through it, and answers on the main looper. A purchase flow answers unpaid
 * (USER_CANCELED); only a test's own {@link #payNextPurchase} makes the next one paid.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
        public static final String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
        public static final String PRICE_CHANGE_CONFIRMATION = "priceChangeConfirmation";
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    // the store: products by sku, purchases by token
    private static final Map<String, SkuDetails> skus = new LinkedHashMap<String, SkuDetails>();
    private static final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();
    // every purchase the store issued, consumed or not: purchase token to sku
    private static final Map<String, String> issued = new LinkedHashMap<String, String>();
    private static boolean nextPurchasePaid = false;

    /** Lists a product, given as the store's JSON (productId, type, price, price_amount_micros, ...). */
    public static synchronized void addSku(String skuDetailsJson) throws JSONException {
        SkuDetails details = new SkuDetails(skuDetailsJson);
        skus.put(details.getSku(), details);
    }

    /** Makes the next purchase flow a paid one; that flow takes the payment however it ends. */
    public static synchronized void payNextPurchase() {
        nextPurchasePaid = true;
    }

    /**
     * The sku of the purchase the store issued under a purchase token, consumed or not, or null:
     * what a game's server asks the store to verify a receipt.
     */
    public static synchronized String issuedSku(String purchaseToken) {
        return issued.get(purchaseToken);
    }

    /** Empties the store. */
    public static synchronized void resetStore() {
        skus.clear();
        purchases.clear();
        issued.clear();
        nextPurchasePaid = false;
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() { return this; }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null || listener == null) {
                throw new IllegalArgumentException("Please provide a valid Context and listener");
            }
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, "");
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // Setup always answers OK here and onBillingServiceDisconnected is never called, while the
        // library can report setup errors and lost connections.
        ready = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        // Every feature answers OK once ready, while the library answers FEATURE_NOT_SUPPORTED
        // where the Play Store lacks a feature.
        return result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> list = new ArrayList<SkuDetails>();
        synchronized (BillingClient.class) {
            for (String sku : params.getSkusList()) {
                SkuDetails details = skus.get(sku);
                if (details != null && details.getType().equals(params.getSkuType())) {
                    list.add(details);
                }
            }
        }
        final int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        handler.post(new Runnable() {
            @Override
            public void run() {
                detailsListener.onSkuDetailsResponse(result(code), code == BillingResponseCode.OK ? list : null);
            }
        });
    }

    /**
     * Runs the purchase of the product at once: the outcome goes to the PurchasesUpdatedListener.
     * A product bought and not yet consumed is ITEM_ALREADY_OWNED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final boolean paid;
        synchronized (BillingClient.class) {
            paid = nextPurchasePaid;
            nextPurchasePaid = false;
        }
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        final SkuDetails details = params.getSkuDetails();
        if (details == null || !skus.containsKey(details.getSku())) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        final int code;
        final List<Purchase> bought = new ArrayList<Purchase>();
        synchronized (BillingClient.class) {
            if (ownedPurchase(details.getSku()) != null) {
                code = BillingResponseCode.ITEM_ALREADY_OWNED;
            } else if (!paid) {
                code = BillingResponseCode.USER_CANCELED;
            } else {
                if (params.getOldSku() != null) {
                    Purchase old = ownedPurchase(params.getOldSku());
                    if (old != null) {
                        purchases.remove(old.getPurchaseToken());
                    }
                }
                Purchase purchase = newPurchase(details.getSku());
                purchases.put(purchase.getPurchaseToken(), purchase);
                issued.put(purchase.getPurchaseToken(), purchase.getSku());
                bought.add(purchase);
                code = BillingResponseCode.OK;
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(result(code), code == BillingResponseCode.OK ? bought : null);
            }
        });
        return result(BillingResponseCode.OK);
    }

    private Purchase newPurchase(String sku) {
        String token = UUID.randomUUID().toString();
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA." + token.substring(0, 18));
            json.put("packageName", context.getPackageName());
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", token);
            json.put("developerPayload", "");
            json.put("acknowledged", false);
            // The signature is empty, while Play signs each purchase's JSON, so a signature check
            // against the app's key would not pass for these purchases.
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Purchase ownedPurchase(String sku) {
        for (Purchase purchase : purchases.values()) {
            if (purchase.getSku().equals(sku)) {
                return purchase;
            }
        }
        return null;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        }
        List<Purchase> list = new ArrayList<Purchase>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : purchases.values()) {
                SkuDetails details = skus.get(purchase.getSku());
                if (details != null && details.getType().equals(skuType)) {
                    list.add(purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), list);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        final boolean owned;
        synchronized (BillingClient.class) {
            // When the client is not ready this answers ITEM_NOT_OWNED, while the library answers
            // SERVICE_DISCONNECTED.
            owned = ready && purchases.remove(params.getPurchaseToken()) != null;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(result(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.getPurchaseToken());
            }
        });
    }

    /** Marks the purchase acknowledged and keeps the developer payload given with it. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        final boolean owned;
        synchronized (BillingClient.class) {
            // When the client is not ready this answers ITEM_NOT_OWNED, while the library answers
            // SERVICE_DISCONNECTED.
            Purchase purchase = ready ? purchases.get(params.getPurchaseToken()) : null;
            owned = purchase != null;
            if (owned) {
                try {
                    JSONObject json = new JSONObject(purchase.getOriginalJson());
                    json.put("acknowledged", true);
                    if (params.getDeveloperPayload() != null) {
                        json.put("developerPayload", params.getDeveloperPayload());
                    }
                    purchases.put(params.getPurchaseToken(), new Purchase(json.toString(), purchase.getSignature()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                ackListener.onAcknowledgePurchaseResponse(result(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
            }
        });
    }
}
