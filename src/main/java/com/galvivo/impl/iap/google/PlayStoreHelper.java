/*
 * Drives the Play Billing client. startSetup builds and connects the client, and every other
 * billing call depends on it having run. queryInventoryAsync reads owned purchases, then chains
 * two detail queries that fill one shared PlayStoreInventory, and rebuilds its purchases.
 * launchPurchaseFlow needs that inventory's details and parks the listener and payload until the
 * client's purchases-updated callback answers it. Consumes erase purchases from the same
 * inventory, and dispose ends the connection.
 */
package com.galvivo.impl.iap.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * In-app billing helper over the Play Billing client: setup, inventory (product details and owned
 * purchases), the purchase flow with a developer payload, and consumption. Results carry the
 * billing response code, except a cancelled purchase (-1005) and a purchase that did not complete
 * (-1008). A completed purchase is acknowledged with its payload, so later inventory reads still
 * carry the payload.
 */
public class PlayStoreHelper {
    /**
     * Stands in for the billing code on a cancelled purchase; PlayStoreResult.isSuccess treats any
     * non-zero code as failure.
     */
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(PlayStoreResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(PlayStoreResult result, PlayStoreInventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(PlayStoreResult result, PlayStorePurchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(PlayStorePurchase purchase, PlayStoreResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<PlayStorePurchase> purchases, List<PlayStoreResult> results);
    }

    /**
     * Holds the application context when there is one, so the helper does not keep a passed-in
     * activity alive.
     */
    private final Context mContext;
    /**
     * Null until startSetup and again after dispose; queryInventoryAsync, consumeAsync and
     * launchPurchaseFlow (once details are found) dereference it.
     */
    private BillingClient mBillingClient;
    /**
     * One inventory for the helper's lifetime, and queryInventoryAsync hands this same instance to
     * its listener. Later queries, purchases and consumes therefore change what the caller already
     * holds.
     */
    private final PlayStoreInventory mInventory = new PlayStoreInventory();
    /**
     * Set only while a launched flow awaits its answer; handlePurchasesUpdated takes and clears
     * it, so each flow is answered once.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Raw extraData of the latest launch: it is parsed as JSON for the purchase object and sent
     * unparsed with the acknowledgement.
     */
    private String mPurchasePayload;

    public PlayStoreHelper(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Each call builds a new client and reports the connection's response code, passed through
     * unchanged; a later disconnect is neither reported nor retried.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mBillingClient = BillingClient.newBuilder(mContext)
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        // Every purchase update the client delivers goes through
                        // handlePurchasesUpdated, which ignores it unless a flow launched here is
                        // waiting.
                        handlePurchasesUpdated(billingResult, purchases);
                    }
                })
                .build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                listener.onIabSetupFinished(new PlayStoreResult(billingResult.getResponseCode(), "Setup: " + billingResult.getDebugMessage()));
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        // Owned purchases only: moreSkus is not used, but details are still fetched for the owned
        // skus.
        queryInventoryAsync(false, null, listener);
    }

    /**
     * Reads the owned purchases of both types, then the details of the owned skus and, when asked,
     * of moreSkus, and answers with the inventory.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        final List<Purchase> owned = new ArrayList<>();
        // Owned items are read synchronously, one-time products first and then subscriptions. The
        // first non-OK response ends the query with a null inventory, and no detail request is
        // made.
        for (String type : new String[] { BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS }) {
            Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(type);
            if (purchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                listener.onQueryInventoryFinished(new PlayStoreResult(purchasesResult.getResponseCode(), "Error refreshing inventory (querying owned items)."), null);
                return;
            }
            owned.addAll(purchasesResult.getPurchasesList());
        }

        // LinkedHashSet drops duplicate skus, such as one both owned and listed in moreSkus, and
        // keeps first-seen order.
        final Set<String> skus = new LinkedHashSet<>();
        for (Purchase purchase : owned) {
            skus.add(purchase.getSku());
        }
        // Extra skus join only when details were asked for.
        if (querySkuDetails && moreSkus != null) {
            skus.addAll(moreSkus);
        }

        // Both detail queries send the same sku set, and each stores what matches its type: INAPP
        // first, then SUBS from inside its callback. Purchases are rebuilt only after both
        // succeed. A failure in either calls the listener with a null inventory and stops the
        // chain.
        querySkuDetails(BillingClient.SkuType.INAPP, skus, new Runnable() {
            @Override
            public void run() {
                querySkuDetails(BillingClient.SkuType.SUBS, skus, new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before rebuilding, so purchases no longer owned drop out;
                        // mSkuMap is never cleared, so details from earlier queries stay.
                        mInventory.mPurchaseMap.clear();
                        for (Purchase purchase : owned) {
                            // An owned purchase whose sku has no stored details, or for which
                            // create yields null, is left out of the inventory.
                            SkuDetails details = mInventory.getBillingSkuDetails(purchase.getSku());
                            PlayStorePurchase playStorePurchase = (details != null)
                                    ? PlayStorePurchase.create(new PlayStoreProduct(details), purchase, null) : null;
                            if (playStorePurchase != null) {
                                mInventory.addPurchase(playStorePurchase);
                            }
                        }
                        listener.onQueryInventoryFinished(new PlayStoreResult(BillingClient.BillingResponseCode.OK, "Inventory refresh successful."), mInventory);
                    }
                }, listener);
            }
        }, listener);
    }

    /**
     * Runs next only on an OK response; the listener hears from this method only on failure.
     */
    private void querySkuDetails(String type, Set<String> skus, final Runnable next, final QueryInventoryFinishedListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(new ArrayList<>(skus)).setType(type).build();
        mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    listener.onQueryInventoryFinished(new PlayStoreResult(billingResult.getResponseCode(), "Error refreshing inventory (querying prices of items)."), null);
                    return;
                }
                // A null list with an OK response adds nothing and the chain still continues.
                if (skuDetailsList != null) {
                    for (SkuDetails details : skuDetailsList) {
                        mInventory.addSkuDetails(details);
                    }
                }
                next.run();
            }
        });
    }

    /**
     * Buys a product whose details the inventory holds. The payload comes back in the
     * PlayStorePurchase handed to the listener.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        // The sku's details must already be stored, so an inventory query covering this sku has to
        // have finished first; otherwise the listener gets ITEM_UNAVAILABLE at once. requestCode
        // is not used.
        SkuDetails details = mInventory.getBillingSkuDetails(sku);
        if (details == null) {
            listener.onIabPurchaseFinished(new PlayStoreResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "No details for sku " + sku), null);
            return;
        }
        // Stored before launching because the outcome arrives later through
        // handlePurchasesUpdated. A second launch before the first is answered overwrites both
        // fields, so only the second listener hears the update.
        mPurchaseListener = listener;
        mPurchasePayload = extraData;
        BillingResult launched = mBillingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build());
        if (launched.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // Cleared on a failed launch, which this listener has already heard about, so a later
            // update is not reported to it again.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new PlayStoreResult(launched.getResponseCode(), "Unable to buy item: " + launched.getDebugMessage()), null);
        }
    }

    /**
     * Gives the waiting listener one answer. A cancel becomes -1005, and any other failure or an
     * empty list keeps the billing code. A purchase with no stored details, or not in PURCHASED
     * state, becomes -1008. A purchased one is acknowledged before the listener hears of it.
     */
    private void handlePurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Read and cleared first, so an update with no flow waiting is dropped and a flow is never
        // answered twice.
        final OnIabPurchaseFinishedListener listener = mPurchaseListener;
        if (listener == null) {
            return;
        }
        mPurchaseListener = null;

        int response = billingResult.getResponseCode();
        if (response == BillingClient.BillingResponseCode.USER_CANCELED) {
            listener.onIabPurchaseFinished(new PlayStoreResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return;
        }
        if (response != BillingClient.BillingResponseCode.OK || purchases == null || purchases.isEmpty()) {
            listener.onIabPurchaseFinished(new PlayStoreResult(response, "Problem purchashing item."), null);
            return;
        }

        // Only the first purchase of the update is used.
        final Purchase purchase = purchases.get(0);
        JSONObject payload = null;
        // A payload that is not valid JSON reaches the purchase object as null, while the
        // acknowledgement still gets the raw string.
        try {
            payload = (mPurchasePayload != null) ? new JSONObject(mPurchasePayload) : null;
        } catch (Exception e) {
            payload = null;
        }
        SkuDetails details = mInventory.getBillingSkuDetails(purchase.getSku());
        final PlayStorePurchase playStorePurchase = (details != null)
                ? PlayStorePurchase.create(new PlayStoreProduct(details), purchase, payload) : null;
        // A pending purchase ends here with -1008: it is neither acknowledged nor added to the
        // inventory.
        if (playStorePurchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            listener.onIabPurchaseFinished(new PlayStoreResult(IABHELPER_UNKNOWN_ERROR, "Purchase not completed: " + purchase), null);
            return;
        }

        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .setDeveloperPayload(mPurchasePayload)
                .build();
        mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult ackResult) {
                // Added to the inventory whatever the acknowledgement returned. When the
                // acknowledgement fails, the listener gets a non-null purchase together with a
                // failure code, so callers must check the result.
                mInventory.addPurchase(playStorePurchase);
                listener.onIabPurchaseFinished(new PlayStoreResult(ackResult.getResponseCode(), "Purchase: " + ackResult.getDebugMessage()), playStorePurchase);
            }
        });
    }

    /**
     * The billing client answers purchases through its own listener, so no activity result is
     * ever this helper's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * On OK the sku is erased from the inventory before the listener runs; on failure the purchase
     * stays. The message names the sku, not the billing debug text.
     */
    public void consumeAsync(final PlayStorePurchase purchase, final OnConsumeFinishedListener listener) {
        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getToken())
                .setDeveloperPayload(purchase.getDeveloperPayload())
                .build();
        mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mInventory.erasePurchase(purchase.getSku());
                }
                listener.onConsumeFinished(purchase, new PlayStoreResult(billingResult.getResponseCode(), "Consume: " + purchase.getSku()));
            }
        });
    }

    /**
     * Consumes the purchases one after another; the results follow the order of the list.
     */
    public void consumeAsync(final List<PlayStorePurchase> purchases, final OnConsumeMultiFinishedListener listener) {
        // Grows by one per answer and doubles as the index of the next purchase to consume.
        final List<PlayStoreResult> results = new ArrayList<>();
        // Chains through itself: each answer records its result and starts the next consume, so
        // consumes never overlap and a failed one does not stop the rest.
        OnConsumeFinishedListener next = new OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(PlayStorePurchase purchase, PlayStoreResult result) {
                // Only the seeding call passes null, and it is not counted.
                if (result != null) {
                    results.add(result);
                }
                // With three purchases, the seed call finds 0 results and consumes index 0. After
                // that answer, 1 < 3, so index 1 is consumed. After the third answer, 3 == 3, so
                // the listener is called. An empty list reports at once.
                if (results.size() < purchases.size()) {
                    consumeAsync(purchases.get(results.size()), this);
                } else {
                    listener.onConsumeMultiFinished(purchases, results);
                }
            }
        };
        // Seeds the chain with a call that records nothing.
        next.onConsumeFinished(null, null);
    }

    /**
     * Also drops any waiting purchase listener, so a flow still in progress is never answered;
     * startSetup must run again before further billing calls.
     */
    public void dispose() {
        if (mBillingClient != null) {
            mBillingClient.endConnection();
        }
        mBillingClient = null;
        mPurchaseListener = null;
    }
}
