/*
 * Holds one Google Play purchase: the receipt JSON, its signature, the fields read from that JSON,
 * and a set of game-side c2s values taken from a nested JSON object. One constructor starts from a
 * billing library Purchase plus its product and an optional fallback payload, the other from raw
 * receipt JSON and a signature. Both parse the receipt the same way, then read the c2s values from
 * the developer payload, falling back to empty values when it cannot be parsed. The static create
 * wraps the first constructor and turns any failure into null.
 */
package com.galvivo.impl.iap.google;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStorePurchase {
    /**
     * Set only by the Purchase-based constructor; stays null when built from raw receipt JSON, as
     * does mProduct.
     */
    Purchase mPurchase;

    PlayStoreProduct mProduct;
    String mItemType;
    String mSku;
    String mPackageName;
    String mToken;
    String mOrderId;
    String mOriginalJson;
    String mDeveloperPayload;
    int mPurchaseState;
    long mPurchaseTime;
    String mSignature;
    JSONObject mOriginalJsonObject;

    // c2s additional info
    String mPid;
    String mVid;
    String mUid;
    String mMarketCurrency;
    /**
     * Whole number: optLong truncates a fractional market_price, so 1.99 is stored as 1.
     */
    long mMarketPrice;
    String mGameCurrency;
    double mGamePrice;
    String mServerId;
    String mAdditionalInfo;

    /**
     * Any exception during construction, such as malformed receipt JSON or a null product or
     * purchase, is swallowed and reported as a null return, so callers must check for null.
     */
    public static PlayStorePurchase create(PlayStoreProduct product, Purchase purchase, JSONObject payload) {
        try {
            return new PlayStorePurchase(product, purchase, payload);
        } catch (Exception e) {
            return null;
        }
    }

    public PlayStorePurchase(PlayStoreProduct product, Purchase purchase, JSONObject payload) throws JSONException {
        mProduct = product;
        mPurchase = purchase;
        mItemType = product.getType();
        mOriginalJson = purchase.getOriginalJson();
        mSignature = purchase.getSignature();
        // Malformed receipt JSON throws here and ends construction; the opt reads below return an
        // empty string or zero for missing keys instead of throwing.
        mOriginalJsonObject = new JSONObject(mOriginalJson);
        mOrderId = mOriginalJsonObject.optString("orderId");
        mPackageName = mOriginalJsonObject.optString("packageName");
        mSku = mOriginalJsonObject.optString("productId");
        mPurchaseTime = mOriginalJsonObject.optLong("purchaseTime");
        mPurchaseState = mOriginalJsonObject.optInt("purchaseState");
        mDeveloperPayload = mOriginalJsonObject.optString("developerPayload");
        // Prefers the "token" key and falls back to "purchaseToken" when it is absent or null.
        mToken = mOriginalJsonObject.optString("token", mOriginalJsonObject.optString("purchaseToken"));

        JSONObject subJsonObject = null;
        try {
            // A non-empty developer payload in the receipt wins over the payload argument; the
            // argument is used only when the receipt has none.
            if (!TextUtils.isEmpty(mDeveloperPayload)) {
                subJsonObject = new JSONObject(mDeveloperPayload);
            } else if (payload != null) {
                subJsonObject = payload;
            }

            // When neither source exists the c2s string fields stay null rather than "", and the
            // two prices keep their zero defaults.
            if (subJsonObject != null) {
                mPid = subJsonObject.optString("pid");
                mVid = subJsonObject.optString("vid");
                mUid = subJsonObject.optString("uid");
                mMarketCurrency = subJsonObject.optString("market_currency");
                mMarketPrice = subJsonObject.optLong("market_price", 0);
                mGameCurrency = subJsonObject.optString("game_currency");
                mGamePrice = subJsonObject.optDouble("game_price", 0.0);
                mServerId = subJsonObject.optString("server_id");
                // Accepts both key spellings, the all-lowercase one first; a JSON null reads as "".
                mAdditionalInfo = subJsonObject.isNull("additionalinfo") ? "" : subJsonObject.optString("additionalinfo");
                if (TextUtils.isEmpty(mAdditionalInfo)) {
                    mAdditionalInfo = subJsonObject.isNull("additionalInfo") ? "" : subJsonObject.optString("additionalInfo");
                }
            }
        } catch (Exception e) {
            // Reached when the developer payload is not valid JSON; every c2s field is then set to
            // an empty string or zero.
            e.printStackTrace();
            mPid = "";
            mVid = "";
            mUid = "";
            mMarketCurrency = "";
            mMarketPrice = 0;
            mGameCurrency = "";
            mGamePrice = 0.0;
            mServerId = "";
            mAdditionalInfo = "";
        }
    }

    public PlayStorePurchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        // Unlike the other constructor, a null or empty receipt is rejected up front with a
        // JSONException.
        if(jsonPurchaseInfo == null || jsonPurchaseInfo.isEmpty()) {
            throw new JSONException("jsonPurchaseInfo is null");
        }
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mOriginalJsonObject = new JSONObject(mOriginalJson);
        mOrderId = mOriginalJsonObject.optString("orderId");
        mPackageName = mOriginalJsonObject.optString("packageName");
        mSku = mOriginalJsonObject.optString("productId");
        mPurchaseTime = mOriginalJsonObject.optLong("purchaseTime");
        mPurchaseState = mOriginalJsonObject.optInt("purchaseState");
        mDeveloperPayload = mOriginalJsonObject.optString("developerPayload");
        mToken = mOriginalJsonObject.optString("token", mOriginalJsonObject.optString("purchaseToken"));
        mSignature = signature;
        try {
            // Only the developer payload inside the receipt is consulted here, with no fallback
            // payload; an empty one sets every c2s field to its empty value.
            if (!TextUtils.isEmpty(mDeveloperPayload)) {
                JSONObject subJsonObject = new JSONObject(mDeveloperPayload);
                mPid = subJsonObject.optString("pid");
                mVid = subJsonObject.optString("vid");
                mUid = subJsonObject.optString("uid");
                mMarketCurrency = subJsonObject.optString("market_currency");
                mMarketPrice = subJsonObject.optLong("market_price", 0);
                mGameCurrency = subJsonObject.optString("game_currency");
                mGamePrice = subJsonObject.optDouble("game_price", 0.0);
                mServerId = subJsonObject.optString("server_id");
                // Without the isNull check of the other constructor, a JSON null here is read by
                // optString as the text "null", which is non-empty and so skips the camel-case
                // fallback.
                mAdditionalInfo = subJsonObject.optString("additionalinfo");
                if (TextUtils.isEmpty(mAdditionalInfo)) {
                    mAdditionalInfo = subJsonObject.optString("additionalInfo");
                }
            } else {
                mPid = "";
                mVid = "";
                mUid = "";
                mMarketCurrency = "";
                mMarketPrice = 0;
                mGameCurrency = "";
                mGamePrice = 0.0;
                mServerId = "";
                mAdditionalInfo = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            mPid = "";
            mVid = "";
            mUid = "";
            mMarketCurrency = "";
            mMarketPrice = 0;
            mGameCurrency = "";
            mGamePrice = 0.0;
            mServerId = "";
            mAdditionalInfo = "";
        }
    }

    /**
     * Returns the type of product.
     */
    public String getItemType() { return mItemType; }

    /**
     * Returns the {@code orderId}.
     */
    public String getOrderId() { return mOrderId; }

    /**
     * Returns the application package from which the purchase originated.
     */
    public String getPackageName() { return mPackageName; }

    /**
     * Returns product's id.
     * */
    public String getSku() { return mSku; }

    /**
     * Returns the time the product was purchased, in milliseconds from the epoch (Jan 1, 1970).
     * */
    public long getPurchaseTime() { return mPurchaseTime; }

    /**
     * Returns the purchase state.
     * */
    public int getPurchaseState() { return mPurchaseState; }

    /**
     * Returns the developer payload.
     * */
    public String getDeveloperPayload() { return mDeveloperPayload; }

    public String getToken() { return mToken; }

    /**
     * Returns the original JSON format
     *
     * @see PlayStorePurchase#PlayStorePurchase(String, String, String)
     */
    public String getOriginalJson() { return mOriginalJson; }

    /**
     * Returns the stored parsed object itself, so changes a caller makes to it are seen by every
     * later reader.
     */
    public JSONObject getOriginalJsonObject() { return mOriginalJsonObject; }

    /**
     * Returns the purchase signature.
     */
    public String getSignature() {
        return mSignature;
    }

    /**
     * Return parsed c2s info
     */
    public String getPid() {
        return mPid;
    }

    public String getVid() {
        return mVid;
    }

    public String getUid() { return mUid; }

    public String getMarketCurrency() {
        return mMarketCurrency;
    }

    public long getMarketPrice() {
        return mMarketPrice;
    }

    public String getGameCurrency() {
        return mGameCurrency;
    }

    public double getGamePrice() {
        return mGamePrice;
    }

    public String getServerId() {
        return mServerId;
    }

    public String getAdditionalInfo() {
        return mAdditionalInfo;
    }

    /**
     * Null for purchases built from raw receipt JSON.
     */
    public Purchase getPurchase() {
        return mPurchase;
    }

    @Override
    public String toString() {
        // Prints the full receipt JSON, not the c2s values read from the payload.
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }

}
