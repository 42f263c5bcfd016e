/*
 * Holds product details and owned purchases, each keyed by sku, so a later entry for an sku
 * replaces the earlier one. PlayStoreHelper adds details as queries answer and rebuilds purchases
 * on each inventory query. It also adds a purchase after acknowledgement and erases one after a
 * successful consume.
 */
package com.galvivo.impl.iap.google;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Product details and owned purchases, both by sku, as PlayStoreHelper last read them.
 */
public class PlayStoreInventory {
    /**
     * Package-private so PlayStoreHelper can clear the purchase map directly; details are only
     * ever added or replaced.
     */
    final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    final Map<String, PlayStorePurchase> mPurchaseMap = new HashMap<>();

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    /** Null when the sku has no details or they cannot be read. */
    public PlayStoreSkuDetails getSkuDetails(String sku) {
        SkuDetails details = mSkuMap.get(sku);
        try {
            // Rebuilds the details from their type and original JSON text; a JSON error yields
            // null, just like a missing sku.
            return details != null ? new PlayStoreSkuDetails(details.getType(), details.getOriginalJson()) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public PlayStorePurchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public List<PlayStorePurchase> getAllPurchases() {
        // A copy, so the caller can change the list without touching the map; the order follows
        // the HashMap, not purchase time.
        return new ArrayList<>(mPurchaseMap.values());
    }

    public void addPurchase(PlayStorePurchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    SkuDetails getBillingSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }
}
