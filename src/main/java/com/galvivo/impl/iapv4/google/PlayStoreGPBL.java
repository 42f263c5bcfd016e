/*
 * Connects the game's in-app purchase layer to the Google Play Billing Library, using one shared
 * instance per process. marketConnect has to run first: it creates billingClient, connects it, and
 * loads consumable and subscription SKU details into playStoreProducts. A purchase then launches
 * the Play billing UI, and its outcome comes back through the PurchasesUpdatedListener into
 * handlePurchase and finishPurchaseTransaction. A restore queries owned purchases and fills
 * playStoreInventory, which transactionFinish reads to consume one-time items or acknowledge
 * subscriptions. The shared isPurchasing and isRestoring flags keep purchases and restores from
 * overlapping, and the completion paths clear them before reporting to IAPV4Impl.
 */
package com.galvivo.impl.iapv4.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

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
import com.galvivo.HiveActivity;
import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPV4Impl;
import com.galvivo.impl.PromotionImpl;
import com.galvivo.impl.iap.google.PlayStoreProduct;
import com.galvivo.impl.iap.google.PlayStorePurchase;
import com.galvivo.impl.iapv4.BaseMarketAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Only one instance exists, held in mPlayStore, so the BillingClient, the product cache, the
 * inventory and the busy flags are shared by every caller in the process.
 */
public class PlayStoreGPBL extends BaseMarketAPI {
    //
    private static PlayStoreGPBL mPlayStore = null;
    //
    public static final String JSONTOKEN_ADDITIONAL_INFO = "additionalInfo";
    /**
     * Keys of the developer payload JSON built by createDeveloperPayload; only the additionalInfo
     * key is public, and the rest are used just inside this class.
     */
    private static final String JSONTOKEN_VID = "vid";
    private static final String JSONTOKEN_VID_TYPE = "vid_type";
    private static final String JSONTOKEN_UID = "uid";
    private static final String JSONTOKEN_MARKET_CURRENCY = "market_currency";
    private static final String JSONTOKEN_MARKET_PRICE = "market_price";
    private static final String JSONTOKEN_GAME_CURRENCY = "game_currency";
    private static final String JSONTOKEN_GAME_PRICE = "game_price";
    private static final String JSONTOKEN_SERVER_ID = "server_id";
    //
    boolean isPause = false;
    /**
     * Set just before a billing flow launches and cleared by finishPurchaseTransaction or by the
     * transaction-finish callbacks. While it is true, purchase, purchaseSubscriptionUpdate,
     * restore and restoreSubscription refuse with IN_PROGRESS, and onPurchasesUpdated sends
     * updates to handlePurchase instead of only logging them.
     */
    boolean isPurchasing = false;
    /**
     * Set when a restore query is posted and cleared when dispatchRestore or an exception handler
     * reports; meanwhile purchases and a second restore are refused.
     */
    boolean isRestoring = false;
    /**
     * Both support flags are filled from isFeatureSupported only after a setup that returned OK;
     * before that they keep their false default.
     */
    boolean bSupportSubs = false;
    boolean bSupportSubsUpdate = false;
    /**
     * The most recent activity at the last marketConnect call. launchBillingFlow shows the Play
     * purchase UI over this activity, so it must be set before any purchase.
     */
    private Activity hostActivity = null;
    /**
     * Context of the one purchase in flight: created by playStoreLaunchPurchaseFlow, read by
     * handlePurchase and finishPurchaseTransaction, and set back to null after the purchase
     * listener has been notified.
     */
    PurchasingState purchasingState;
    //
    private BillingClient billingClient = null;
    /**
     * SKU details keyed by Play product id, with in-app and subscription entries in one map.
     * Filled by the two SKU queries and never cleared here, so a new query overwrites entries that
     * have the same id.
     */
    private Map<String, PlayStoreProduct> playStoreProducts = new HashMap<String, PlayStoreProduct>();
    /**
     * Owned purchases waiting for transactionFinish, keyed by SKU, so a newer purchase of the same
     * SKU replaces the older entry. Entries come from finishPurchaseTransaction and
     * dispatchRestore; a successful consume removes one.
     */
    private Map<String, PlayStorePurchase> playStoreInventory = new HashMap<String, PlayStorePurchase>();

    private PlayStoreGPBL(Context context, IAPV4Impl.IAPV4Market market)
    {
        LoggerImpl.vB(null, "[HiveIAP] create PlayStore");
        this.context = context;
        this.market = market;
    }

    /**
     * Only the first call creates the instance and stores its context and market; later calls
     * return that same instance and ignore their arguments.
     */
    public static PlayStoreGPBL getInstance(Context context, IAPV4Impl.IAPV4Market market) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore getInstance");
        if (mPlayStore == null)
            mPlayStore = new PlayStoreGPBL(context, market);
        return mPlayStore;
    }
    
    /**
     * Returns null until the public getInstance has created the instance.
     */
    protected static PlayStoreGPBL getInstance(){
        LoggerImpl.vB(null, "[HiveIAP] PlayStore getProtectedInstance");
        return mPlayStore;
    }
    
    /**
     * Builds the client once, checks the configured pid lists and starts an asynchronous
     * connection. The listener is answered at once for an empty configuration or a thrown
     * exception, and otherwise from the connection callbacks below.
     */
    @Override
    public void marketConnect(final IAPV4.IAPV4MarketInfoListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore marketConnect");
        // Captured on every call, while the BillingClient below is built only the first time; the
        // client keeps the activity of that first call, and purchases use whichever activity was
        // captured last.
        hostActivity = HiveActivity.getRecentActivity();

        if (null == billingClient) {
            // enablePendingPurchases lets slow payment methods return purchases in the PENDING
            // state, which handlePurchase reports with code 12 instead of success.
            billingClient = BillingClient.newBuilder(hostActivity)
                    .enablePendingPurchases()
                    .setListener(new PurchasesUpdatedListener() {
                        // Every purchase update from Play arrives here, both for flows this class
                        // launched and for updates that come while no flow is active.
                        @Override
                        public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {

                            int responseCode = billingResult.getResponseCode();

                            // isPurchasing picks the route. Inside a flow each returned purchase
                            // goes to handlePurchase; any other answer is passed once with a null
                            // purchase so that the waiting flow still gets finished.
                            if (isPurchasing) {
                                if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                                    for (Purchase purchase : purchases) {
                                        LoggerImpl.iB(null, "[HIVE IAP] Billing State Updated " + purchase);
                                        handlePurchase(responseCode, purchase);
                                    }
                                }
                                else {
                                    handlePurchase(responseCode, null);
                                }
                            }
                            else {
                                // Outside a flow the purchases are only logged and not stored;
                                // they reach playStoreInventory only through a later restore, and
                                // the app is told through the iapupdated URI.
                                if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                                    for (Purchase purchase : purchases) {
                                        LoggerImpl.iB(null, "[HiveIAP] PlayStore PurchaseUpdated queued interwork://iap/iapupdated : "+purchase.toString());
                                    }
                                }
                                // purchases updated outside a purchase flow
                                PromotionImpl.getInstance().processURI("interwork://hive/iapupdated");
                            }

                        }
                    })
                    .build();
        }

        // Result type list used in every report from this call; it always holds the single
        // GOOGLE_PLAYSTORE entry.
        final List<IAPV4.IAPV4Type> iapTypeList = new ArrayList<IAPV4.IAPV4Type>();
        iapTypeList.add(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE);

        // Fails early when there is no market or when both the consumable and the subscription pid
        // lists are empty. Example: an empty marketPidList and a null marketSubscriptionPidList
        // give IAPV4FailMarketConnect without starting a connection.
        if (market == null ||
            (market.marketPidList.size() <= 0
                    && (market.marketSubscriptionPidList == null || market.marketSubscriptionPidList.size() <= 0)))
        {
            LoggerImpl.eB(null, "[HiveIAP] PlayStore pids is nothing.");
            isInitialized = false;
            listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] PlayStore pids is nothing"), iapTypeList);
            return;
        }

        //
        for(String pid : market.marketPidList) {
            LoggerImpl.iB(null, "[HiveIAP] PlayStore pid : " + pid);
        }
        //

        try {
            // connect to the billing service; the result is reported to the state listener
            billingClient.startConnection(new BillingClientStateListener() {
                // Called asynchronously after startConnection; the rest of the setup, including
                // the product queries, continues from here.
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();
                    LoggerImpl.iB(null, "[HiveIAP] PlayStore setup finished");

                    // Only an OK setup probes features and loads products; any other code clears
                    // isInitialized and reports IAPV4PlayStoreSetupFail.
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        // check feature support
                        bSupportSubs = (billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK);
                        bSupportSubsUpdate = (billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE).getResponseCode() == BillingClient.BillingResponseCode.OK);
                        // is price feature supported. not use
                        billingClient.isFeatureSupported(BillingClient.FeatureType.PRICE_CHANGE_CONFIRMATION);

                        // query products only when not initialized yet
                        if (isInitialized == false) {
                            // merge result
                            IAPV4.IAPV4MarketInfoListener mergeListener = new IAPV4.IAPV4MarketInfoListener() {
                                // Joins the two SKU queries into one report. The first answer is
                                // only stored in mergedresult; the second answer triggers the
                                // single call to the outer listener, so that listener hears
                                // nothing until both queries have answered.
                                ResultAPI mergedresult = null;
                                @Override
                                public void onIAPV4MarketInfo(ResultAPI result, List<IAPV4.IAPV4Type> typeList) {
                                    if(mergedresult != null)
                                    {
                                        // If the second answer failed, the stored first answer is
                                        // passed on; otherwise the second one is. Example:
                                        // consumables succeed first and subscriptions fail second,
                                        // so the stored success is reported; if both fail, the
                                        // first failure is.
                                        ResultAPI finalResult = !result.isSuccess() ? mergedresult : result;
                                        listener.onIAPV4MarketInfo(finalResult, iapTypeList);
                                    }
                                    else
                                    {
                                        mergedresult = result;
                                    }
                                }
                            };

                            // consumable
                            ArrayList<String> consumableItemList = new ArrayList<String>();
                            // Both branches issue the query, the null-list branch with an empty
                            // list, so mergeListener is still called by two queries.
                            if (market.marketPidList != null) {
                                for (String pid : market.marketPidList) {
                                    consumableItemList.add(pid);
                                }

                                getConsumableProuducts(consumableItemList, mergeListener);
                            }
                            else {
                                getConsumableProuducts(consumableItemList, mergeListener);
                            }
                            
                            // subscription
                            ArrayList<String> subscriptionItemList = new ArrayList<String>();
                            // Same pattern for subscriptions; this query supplies the other of the
                            // two answers that mergeListener waits for.
                            if (market.marketSubscriptionPidList != null) {
                                for (String pid : market.marketSubscriptionPidList) {
                                    subscriptionItemList.add(pid);
                                }

                                getSubscriptionProuducts(subscriptionItemList, mergeListener);
                            }
                            else {
                                getSubscriptionProuducts(subscriptionItemList, mergeListener);
                            }

                            LoggerImpl.iB(null, "[HiveIAP] PlayStore Setup successful. Querying inventory.");
                        }
                        else {
                            // A reconnect after an earlier full load skips both SKU queries and
                            // reports success at once, keeping the cached playStoreProducts.
                            LoggerImpl.iB(null, "[HiveIAP] PlayStore was isInitialized, skip.");
                            listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] PlayStore success (skip)"), iapTypeList);
                        }
                    } else {
                        LoggerImpl.wB(null, "[HiveIAP] PlayStore Setting Error : Problem setting up in-app billing: " + responseCode);
                        isInitialized = false;
                        listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4PlayStoreSetupFail, "[HiveIAP] PlayStore Start Setup Error"), iapTypeList);
                    }
                }

                // A later loss of the connection also clears isInitialized and reports failure on
                // the same listener, which may already have received the setup result; nothing in
                // this class reconnects on its own.
                @Override
                public void onBillingServiceDisconnected() {
                    LoggerImpl.iB(null, "[HiveIAP] PlayStore helper been disposed.");
                    isInitialized = false;
                    listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4PlayStoreSetupFail, "[HiveIAP] PlayStore helper been disposed"), iapTypeList);
                }
            });
            LoggerImpl.iB(null, "[HiveIAP] PlayStore starting setup");
        } catch (Exception e) {
            // Reached when startConnection throws on the calling thread; reported as NOT_SUPPORTED
            // with the billing-service-unavailable message.
            LoggerImpl.wB(null, "[HiveIAP] PlayStore Setting Error : " + e.toString());
            isInitialized = false;
            listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4PlayStoreSetupFail, "PlayStore Start Setup Error: Billing service unavailable on device."), iapTypeList);
        }
    }

    /**
     * Hands every cached product, consumable and subscription alike, to the inherited
     * internalProductInfo; the array is a copy of the map's values taken at this moment.
     */
    @Override
    public void getProductInfo(IAPV4.IAPV4ProductInfoListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore productInfo");
        PlayStoreProduct[] playstoreProducts = new PlayStoreProduct[playStoreProducts.size()];
        playStoreProducts.values().toArray(playstoreProducts);
        internalProductInfo("PlayStore", playstoreProducts, listener);
    }

    /**
     * Same snapshot as getProductInfo, passed to internalSubscriptionProductInfo instead.
     */
    @Override
    public void getSubscriptionProductInfo(IAPV4.IAPV4ProductInfoListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore productInfo");
        PlayStoreProduct[] playstoreProducts = new PlayStoreProduct[playStoreProducts.size()];
        playStoreProducts.values().toArray(playstoreProducts);
        internalSubscriptionProductInfo("PlayStore", playstoreProducts, listener);
    }

    /**
     * Synchronized on the instance, so this method and purchaseSubscriptionUpdate cannot both pass
     * the isPurchasing check and launch two flows at once. Early errors are still reported through
     * IAPV4Impl.onPurchaseFinish, with a null receipt.
     */
    @Override
    public synchronized void purchase(String marketPid, String additionalInfo, IAPV4.IAPV4PurchaseListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore purchase");
        //
        if(isPurchasing){
            String errString = "[HiveIAP] PlayStore purchase error: now Purchasing!";
            LoggerImpl.eB(null, errString);
            IAPV4Impl.getInstance().onPurchaseFinish(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, errString), null, listener);
            return;
        }
        //
        if(isRestoring){
            String errString = "[HiveIAP] PlayStore purchase error: now Restoring!";
            LoggerImpl.eB(null, errString);
            IAPV4Impl.getInstance().onPurchaseFinish(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring, errString), null, listener);
            return;
        }
        //
        IAPV4.IAPV4Product product = getProductInfo(marketPid);
        PlayStoreProduct playStoreProduct = null;
        // The inherited getProductInfo(marketPid) gives the game's product record; the Play SKU
        // details are looked up only when that record exists.
        if(product != null){
            LoggerImpl.iB(null, "[HiveIAP] PlayStore purchase marketPid: " + marketPid);
            playStoreProduct = playStoreProducts.get(marketPid);
        }
        // An empty pid, a missing product record or missing SKU details all end with code -1 and
        // IAPV4EmptyParamMarketPID before isPurchasing is set, so no flow state is left behind.
        if(TextUtils.isEmpty(marketPid) || product == null || playStoreProduct == null){
            String errString = "[HiveIAP] PlayStore purchase error: need product info for market pid";
            LoggerImpl.wB(null, errString+": " + marketPid);
            IAPV4Impl.getInstance().onPurchaseFinish(new ResultAPI(-1, ResultAPI.Code.IAPV4EmptyParamMarketPID, errString), null, listener);
            return;
        }
        //
        LoggerImpl.iB(null, "[HiveIAP] PlayStore Purchasing");
        // From here the flag stays true until finishPurchaseTransaction runs, normally from the
        // Play purchase callback, or from the launch exception path.
        isPurchasing = true;
        // A null old product id selects a plain purchase rather than a subscription change in
        // playStoreLaunchPurchaseFlow.
        playStoreLaunchPurchaseFlow(
                playStoreProduct,
                null,
                additionalInfo,
                createDeveloperPayload(product, playStoreProduct, additionalInfo).toString(),
                listener
        );
    }

    /**
     * Same guards and reporting as purchase, then launches a flow that replaces the subscription
     * oldPlanMarketProductId with marketPid.
     */
    @Override
    public synchronized void purchaseSubscriptionUpdate(String marketPid, String oldPlanMarketProductId, String additionalInfo, IAPV4.IAPV4PurchaseListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore purchaseSubscriptionUpdate");
        //
        if(isPurchasing){
            String errString = "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Purchasing!";
            LoggerImpl.eB(null, errString);
            IAPV4Impl.getInstance().onPurchaseFinish(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, errString), null, listener);
            return;
        }
        //
        if(isRestoring) {
            String errString = "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Restoring!";
            LoggerImpl.eB(null, errString);
            IAPV4Impl.getInstance().onPurchaseFinish(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring, errString), null, listener);
            return;
        }
        //
        IAPV4.IAPV4Product product = getProductInfo(marketPid);
        PlayStoreProduct playStoreProduct = null;
        if(product != null){
            LoggerImpl.iB(null, "[HiveIAP] PlayStore purchaseSubscriptionUpdate marketPid: " + marketPid);
            playStoreProduct = playStoreProducts.get(marketPid);
        }

        Purchase.PurchasesResult result = null;
        result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        List<Purchase> purchases = result.getPurchasesList();

        // Only the SKU details are checked here, but product is non-null whenever playStoreProduct
        // is, because the details are looked up only after the product was found.
        if(playStoreProduct == null){
            String errString = "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: need product info for market pid";
            LoggerImpl.wB(null, errString+": " + marketPid);
            IAPV4Impl.getInstance().onPurchaseFinish(new ResultAPI(-1, ResultAPI.Code.IAPV4EmptyParamMarketPID, errString), null, listener);
            return;
        }
        //
        LoggerImpl.iB(null, "[HiveIAP] PlayStore purchaseSubscriptionUpdate");
        // Set after all checks passed, as in purchase, so a rejected call never leaves the flag
        // raised.
        isPurchasing = true;

        // A non-empty oldPlanMarketProductId makes playStoreLaunchPurchaseFlow take the upgrade or
        // downgrade path; an empty one falls back to a plain purchase.
        playStoreLaunchPurchaseFlow(
                playStoreProduct,
                oldPlanMarketProductId,
                additionalInfo,
                createDeveloperPayload(product, playStoreProduct, additionalInfo).toString(),
                listener
        );
    }

    /**
     * Builds a JSON record of the buyer and the price: account vid, vid_type and uid, the Play
     * price with its currency, the game's own price and currency, the server id and
     * additionalInfo. An exception stops filling the remaining keys, but the object built so far
     * is still returned, so callers always get a JSONObject.
     */
    private JSONObject createDeveloperPayload(IAPV4.IAPV4Product product, PlayStoreProduct playStoreProduct, String additionalInfo) {
        JSONObject developerPayload = new JSONObject();
        try {
            // Makes sure the properties are loaded before the account and configuration reads
            // below.
            if (!Property.getInstance().isLoaded())
                Property.getInstance().loadProperties(context);

            AuthV4Impl.AccountV4 account = AuthV4Impl.getAccountV4();
            String uid = null;
            if (account != null)
                uid = account.uid;

            // A missing account and an empty vid both give JSON null, so the key is always present
            // rather than left out.
            developerPayload.put(JSONTOKEN_VID, (account != null && !TextUtils.isEmpty(account.vid)) ?
                    account.vid : JSONObject.NULL);

            developerPayload.put(JSONTOKEN_VID_TYPE, (account != null && !TextUtils.isEmpty(account.vidType)) ?
                    account.vidType : JSONObject.NULL);

            developerPayload.put(JSONTOKEN_UID, TextUtils.isEmpty(uid) ?
                    JSONObject.NULL : uid);

            // market_price is in micros of the store currency: a price of 1.99 is stored as
            // 1990000, next to its currency code.
            developerPayload.put(JSONTOKEN_MARKET_CURRENCY, playStoreProduct.getPriceCurrencyCode());
            developerPayload.put(JSONTOKEN_MARKET_PRICE, playStoreProduct.getPriceAmountMicros());

            developerPayload.put(JSONTOKEN_GAME_CURRENCY, product.currency);
            developerPayload.put(JSONTOKEN_GAME_PRICE, product.price);

            String serverId = ConfigurationImpl.getInstance().getServerId();
            // An empty server id becomes JSON null, the same as for uid and additionalInfo.
            developerPayload.put(JSONTOKEN_SERVER_ID, TextUtils.isEmpty(serverId) ?
                    JSONObject.NULL : serverId);

            developerPayload.put(JSONTOKEN_ADDITIONAL_INFO, TextUtils.isEmpty(additionalInfo) ?
                    JSONObject.NULL : additionalInfo);
        }
        catch (Exception e) {
            LoggerImpl.wB(null, "[HiveIAP] PlayStore developer payload exception: " + e.toString());
        }

        LoggerImpl.iB(null, "[HiveIAP] PlayStore developer payload " + developerPayload.toString());

        return developerPayload;
    }

    /**
     * Checks and sets isRestoring on the calling thread, then posts the in-app purchase query to
     * the main looper; the listener is answered later through dispatchRestore or the catch block
     * below.
     */
    @Override
    public void restore(final IAPV4.IAPV4RestoreListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore restore");

        //
        if(isPurchasing){
            String errString = "[HiveIAP] PlayStore restore error: now Purchasing!";
            LoggerImpl.eB(null, errString);
            IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, errString), null, listener);
            return;
        }
        //
        if(isRestoring) {
            String errString = "[HiveIAP] PlayStore restore error: now Restoring!";
            LoggerImpl.eB(null, errString);
            IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring, errString), null, listener);
            return;
        }
        //
        isRestoring = true;

        // query purchases on the main thread
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Runs on the main thread, where queryPurchases returns its result synchronously without a
        // callback.
        final Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Purchase.PurchasesResult result = null;

                    result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    int responseCode = result.getResponseCode();
                    // A non-OK code goes to dispatchRestore with an empty list, so the failure
                    // report and the clearing of isRestoring happen in one place.
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        ArrayList<Purchase> purchases = new ArrayList<>();
                        purchases.addAll(result.getPurchasesList());
                        dispatchRestore(BillingClient.BillingResponseCode.OK, purchases, listener);
                    }
                    else {
                        dispatchRestore(responseCode, new ArrayList<Purchase>(), listener);
                    }
                }
                catch (Exception e) {
                    // Exceptions, for example from a billingClient that was never created, are
                    // handled here because dispatchRestore was not reached; isRestoring is cleared
                    // before the failure is reported.
                    LoggerImpl.wB(null, "[HiveIAP] PlayStore Restore queryInventoryAsync Exception : Failed to query inventory: " + e.toString());
                    isRestoring = false;
                    IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailToRestore, "[HiveIAP] PlayStore restore queryInventoryAsync exception. " + e.toString()), null, listener);
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Same flow as restore but queries SUBS purchases, and it is synchronized on the instance.
     */
    @Override
    public synchronized void restoreSubscription(final IAPV4.IAPV4RestoreListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore restoreSubscription");
        //
        if(isPurchasing){
            String errString = "[HiveIAP] PlayStore restoreSubscription error: now Purchasing!";
            LoggerImpl.eB(null, errString);
            IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, errString), null, listener);
            return;
        }
        //
        if(isRestoring) {
            String errString = "[HiveIAP] PlayStore restoreSubscription error: now Restoring!";
            LoggerImpl.eB(null, errString);
            IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring, errString), null, listener);
            return;
        }
        //
        isRestoring = true;

        // query purchases on the main thread
        Handler mainHandler = new Handler(Looper.getMainLooper());
        final Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Purchase.PurchasesResult result = null;

                    // Subscription purchases only; in-app purchases are restored by restore.
                    result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    int responseCode = result.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        ArrayList<Purchase> purchases = new ArrayList<>();
                        purchases.addAll(result.getPurchasesList());
                        dispatchRestore(BillingClient.BillingResponseCode.OK, purchases, listener);
                    }
                    else {
                        dispatchRestore(responseCode, new ArrayList<Purchase>(), listener);
                    }
                }
                catch (Exception e) {
                    LoggerImpl.wB(null, "[HiveIAP] PlayStore Restore queryInventoryAsync Exception : Failed to query inventory: " + e.toString());
                    isRestoring = false;
                    IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailToRestore, "[HiveIAP] PlayStore queryPurchases exception. " + e.toString()), null, listener);
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Turns queried purchases into receipts and stores each kept purchase in playStoreInventory,
     * so that transactionFinish can later consume or acknowledge it. A non-OK code reports
     * IAPV4FailToRestore with the readable code name from displayErrorResponse.
     */
    private void dispatchRestore(int responseCode, List<Purchase> inventoryList, final IAPV4.IAPV4RestoreListener listener) {
        LoggerImpl.dB(null, "[HiveIAP] PlayStore Query inventory for Restore finished.");
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            LoggerImpl.wB(null, "[HiveIAP] PlayStore Restore Inventory Error : Failed to query inventory: " + displayErrorResponse(responseCode));
            isRestoring = false;
            IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailToRestore, "[HiveIAP] PlayStore inventory error. code-" + responseCode + ", " + displayErrorResponse(responseCode)), null, listener);
            return;
        }

        LoggerImpl.iB(null, "[HiveIAP] PlayStore Restore Query inventory was successful.");
        final List<PlayStorePurchase> restoredItems = new ArrayList<PlayStorePurchase>();
        List<IAPV4.IAPV4Receipt> restoredPurchase = new ArrayList<IAPV4.IAPV4Receipt>();
        for (Purchase p : inventoryList) {
            // Only PURCHASED entries are restored; PENDING ones are left out until Play reports
            // them as purchased.
            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // product id is the same as SKU
                PlayStoreProduct product = playStoreProducts.get(p.getSku());

                // The payload given to the restored purchase is built now, from the current
                // account and price data, with no additionalInfo.
                PlayStorePurchase playStorePurchase = PlayStorePurchase.create(
                        product,
                        p,
                        createDeveloperPayload(getProductInfo(product.getMarketPid()), product, null)
                );
                restoredItems.add(playStorePurchase);
                restoredPurchase.add(new IAPV4.IAPV4ReceiptGoogle(getProductInfo(playStorePurchase.getSku()), playStorePurchase.getAdditionalInfo(), playStorePurchase));
                // Keyed by SKU, so a restored purchase replaces any entry already held for the
                // same SKU.
                playStoreInventory.put(p.getSku(), playStorePurchase);
            }
        }

        try {
            ResultAPI result = new ResultAPI();

            // Nothing owned is reported with code 10 and IAPV4NothingToRestore, and with a null
            // receipt list instead of an empty one.
            if (restoredItems.isEmpty()) {
                LoggerImpl.iB(null, "[HiveIAP] PlayStore restore not owned.");
                result = new ResultAPI(10, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] PlayStore restore not owned");

                restoredPurchase = null;
            }
            else {
                LoggerImpl.iB(null, "[HiveIAP] PlayStore Restore owned. : " + restoredItems.size());
            }

            // Cleared before the callback, so the listener can start a purchase or another restore
            // straight away.
            isRestoring = false;
            IAPV4Impl.getInstance().onRestoreFinish(result, restoredPurchase, listener);
        }
        catch (Exception e) {
            e.printStackTrace();

            LoggerImpl.wB(null, "[HiveIAP] PlayStore Restore Inventory Exception : Failed to query inventory: " + e.toString());
            isRestoring = false;
            IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailToRestore, "[HiveIAP] PlayStore restore inventory exception. " + e.toString()), null, listener);
        }
    }

    /**
     * Does the finish on the main thread. It looks up the purchase stored by a purchase or a
     * restore, then acknowledges subscriptions and consumes everything else. Every path ends in
     * IAPV4Impl.onTransactionFinish, and each one clears both busy flags.
     */
    @Override
    public synchronized void transactionFinish(final String marketPid, final IAPV4.IAPV4TransactionFinishListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore transactionFinish : " + marketPid);

        Android.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // check playstore purchase in inventory
                    if(playStoreInventory.containsKey(marketPid)) {
                        PlayStorePurchase playStorePurchase = playStoreInventory.get(marketPid);
                        Purchase purchase = playStorePurchase.getPurchase();

                        IAPV4.IAPV4Product productInfo = getProductInfo(purchase.getSku());
                        IAPV4.IAPV4ReceiptGoogle receiptGoogle = new IAPV4.IAPV4ReceiptGoogle(
                                productInfo,
                                playStorePurchase.getAdditionalInfo(),
                                playStorePurchase
                        );

                        // getItemType decides the call: Play does not let a subscription be
                        // consumed, so SUBS items are acknowledged and all other types are
                        // consumed.
                        if (playStorePurchase.getItemType().equals(BillingClient.SkuType.SUBS)) {
                            LoggerImpl.wB(null, "[HiveIAP] PlayStore transactionFinish - subscription item could not consume: " + marketPid);
                            acknowledgePurchase(purchase, receiptGoogle, listener);
                        }
                        else {
                            consumePurchase(purchase, receiptGoogle, listener);
                        }
                    }
                    else {
                        LoggerImpl.wB(null, "[HiveIAP] PlayStore transactionFinish consume - not owned purchase item : " + marketPid);

                        // The flags are cleared on this failure too, so a finish attempt after an
                        // interrupted flow does not leave purchases blocked.
                        isPurchasing = false;
                        isRestoring = false;
                        IAPV4Impl.getInstance().onTransactionFinish(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4PlayStoreFinishFail, "[HiveIAP] PlayStore transactionFinish - not owned purchase item : " + marketPid), marketPid, null, listener);
                    }
                }
                catch (Exception e) {
                    LoggerImpl.wB(null, "[HiveIAP] PlayStore transactionFinish consume exception : " + e.toString());

                    // Same reporting as the not-owned case, with the exception text in the
                    // message.
                    isPurchasing = false;
                    isRestoring = false;
                    IAPV4Impl.getInstance().onTransactionFinish(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4PlayStoreFinishFail, "[HiveIAP] PlayStore transactionFinish consume exception : " + e.toString()), marketPid, null, listener);
                }
            }
        });
    }

    /**
     * Finishes the pids one after another through transactionFinish. Each single finish already
     * sends its own post-purchase log, so the combined result carries no receipts to log again.
     */
    @Override
    public void transactionMultiFinish(final List<String> marketPidList, final IAPV4.IAPV4TransactionMultiFinishListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore transactionMultiFinish : " + marketPidList);
        // The size of resultList doubles as the cursor: it is the index of the next pid to finish.
        final List<ResultAPI> resultList = new ArrayList<ResultAPI>();
        final List<IAPV4.IAPV4Receipt> receiptList = new ArrayList<IAPV4.IAPV4Receipt>();
        // Chains the finishes one at a time: each callback records its result and starts the next
        // pid, so a pid is finished only after the previous one has answered.
        IAPV4.IAPV4TransactionFinishListener next = new IAPV4.IAPV4TransactionFinishListener() {
            @Override
            public void onIAPV4TransacionFinish(ResultAPI result, String marketPid) {
                if (result != null) {
                    resultList.add(result);
                    // One null receipt is added per result, keeping receiptList as long as
                    // resultList.
                    receiptList.add(null);
                }
                // Example with two pids: the seed call finds size 0 and finishes pid 0; its
                // callback makes size 1 and finishes pid 1; the next callback makes size 2 and
                // reports both results.
                if (resultList.size() < marketPidList.size()) {
                    transactionFinish(marketPidList.get(resultList.size()), this);
                } else {
                    IAPV4Impl.getInstance().onTransactionMultiFinish(resultList, marketPidList, receiptList, listener);
                }
            }
        };
        // The seed call passes a null result, which adds nothing and only starts the first pid;
        // with an empty pid list it reports at once with empty lists.
        next.onIAPV4TransacionFinish(null, null);
    }

    /**
     * Not offered for this market: replies at once with NOT_SUPPORTED and a balance of zero.
     */
    @Override
    public void getBalanceInfo(IAPV4.IAPV4BalanceInfoListener listener) {
        LoggerImpl.wB(null, "[HiveIAP] PlayStore balance not supported api");
        listener.onIAPV4Balance(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4MarketNotSupportedAPI, "[HiveIAP] PlayStore balance not supported api"), 0);
    }

    /**
     * Not offered for this market: replies at once with NOT_SUPPORTED and a null type list.
     */
    @Override
    public void showMarketSelection(IAPV4.IAPV4MarketInfoListener listener) {
        LoggerImpl.wB(null, "[HiveIAP] PlayStore showPayment not supported api");
        listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4MarketNotSupportedAPI, "[HiveIAP] PlayStore showPayment not supported api"), null);
    }

    /**
     * Not offered for this market: replies at once with NOT_SUPPORTED and zero, like
     * getBalanceInfo.
     */
    @Override
    public void showCharge(IAPV4.IAPV4BalanceInfoListener listener) {
        LoggerImpl.wB(null, "[HiveIAP] PlayStore showCharge not supported api");
        listener.onIAPV4Balance(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4MarketNotSupportedAPI, "[HiveIAP] PlayStore showCharge not supported api"), 0);
    }

    /**
     * The base class handles the resume first, then isPause is cleared; onPause uses the opposite
     * order.
     */
    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        LoggerImpl.vB(null, "[HiveIAP] PlayStore resume");

        isPause = false;
    }

    @Override
    public void onPause(Activity activity) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore pause");

        isPause = true;
        super.onPause(activity);
    }

    /**
     * Clears all flags, so the next marketConnect loads the product details again and new
     * purchases are not blocked, then ends the connection if the client is ready.
     */
    @Override
    public void onDestroy(Activity activity) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore destroy");

        isInitialized = false;
        isPurchasing = false;
        isRestoring = false;

        if (null != billingClient) {
            if (billingClient.isReady()) {
                billingClient.endConnection();
            }
        }

        super.onDestroy(activity);
    }

    /**
     * Only logs: Play Billing reports purchase results through the PurchasesUpdatedListener, not
     * through activity results.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore onActivityResult: requestCode : " + requestCode + ", resultCode : " + resultCode + ", data : " + ((data == null) ? "is null" : data.toString()));


    }

    // PlayStore helper
    private void playStoreLaunchPurchaseFlow(PlayStoreProduct newPlayStoreProduct, String oldMarketProductId, 
                                             String additionalInfo, String developerPayload, IAPV4.IAPV4PurchaseListener purchaseListener) {
        // Stores the flow context before the launch, because the result comes back later to
        // handlePurchase, which reads the product and the listener from purchasingState.
        purchasingState = new PurchasingState();
        purchasingState.newPlayStoreProduct = newPlayStoreProduct;
        purchasingState.additionalInfo = additionalInfo;
        purchasingState.developerPayload = developerPayload;
        purchasingState.purchaseListener = purchaseListener;

        try {
            LoggerImpl.iB(null, "[HiveIAP] PlayStore launchPurchaseFlow: " + newPlayStoreProduct.getProductId());
            
            // A non-empty old product id selects the subscription replacement flow.
            if(!TextUtils.isEmpty(oldMarketProductId)) {
                purchaseUpgradeDowngrade(newPlayStoreProduct, oldMarketProductId, null, developerPayload);
            }
            else {
                purchase(newPlayStoreProduct, null, developerPayload);
            }
        }
        catch (Exception e) {
            // A launch that throws finishes the flow at once, which clears isPurchasing and
            // notifies the purchase listener with IAPV4PlayStoreLaunchPurchaseFlowException.
            LoggerImpl.wB(null, "[HiveIAP] PlayStore launchPurchaseFlow exception: " + e.toString());
            finishPurchaseTransaction(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4PlayStoreLaunchPurchaseFlowException, "[HiveIAP] PlayStore launchPurchaseFlow exception: " + e.toString()), newPlayStoreProduct, null);
        }
    }

    /**
     * Maps a Play response code to a ResultAPI and finishes the flow with it: OK with PURCHASED is
     * a success, OK with PENDING gives code 12, USER_CANCELED is a cancel and any other code a
     * payment failure. It relies on purchasingState set by playStoreLaunchPurchaseFlow.
     */
    private void handlePurchase(int responsecCode, Purchase purchase) {
        LoggerImpl.iB(null, "[HiveIAP] PlayStore onIabPurchaseFinished: " + responsecCode + ", purchase: " + purchase);

        // Google Play Purchase response code
        PlayStoreProduct newPlayStoreProduct = purchasingState.newPlayStoreProduct;

        // For OK, the purchase state picks the result between pending and purchased.
        if (responsecCode == BillingClient.BillingResponseCode.OK) { // BILLING_RESULT_OK
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                LoggerImpl.dB(null, "[HiveIAP] PlayStore purchase PENDING");
                finishPurchaseTransaction(new ResultAPI(12, ResultAPI.Code.IAPV4PlayStorePending, "[HiveIAP] PlayStoreActivity purchase PENDING"), newPlayStoreProduct, purchase);
            }
            else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                LoggerImpl.dB(null, "[HiveIAP] PlayStore purchase successful");
                finishPurchaseTransaction(new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] PlayStoreActivity purchase successful"), newPlayStoreProduct, purchase);
            }
        }
        else if (responsecCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) { // BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
            LoggerImpl.dB(null, "[HiveIAP] PlayStore purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");

            // Play returns ITEM_ALREADY_OWNED while the item is still owned, for example an
            // unconsumed one-time product; code -10 with IAPV4NeedRestore tells the caller to
            // restore it and then finish it.
            finishPurchaseTransaction(new ResultAPI(-10, ResultAPI.Code.IAPV4NeedRestore, "[HiveIAP] PlayStore need restore"), newPlayStoreProduct, purchase);
        }
        else if (responsecCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            LoggerImpl.dB(null, "[HiveIAP] PlayStore purchase user canceled");
            finishPurchaseTransaction(new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPV4CancelPayment, "[HiveIAP] PlayStore user canceled"), newPlayStoreProduct, purchase);
        }
        else {
            LoggerImpl.dB(null, "[HiveIAP] PlayStore purchase failed: "  + responsecCode);
            finishPurchaseTransaction(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, "[HiveIAP] PlayStore purchase failed: code-" + responsecCode + ", "), newPlayStoreProduct, purchase);
        }
    }

    /**
     * Consumes a one-time purchase. Consuming also acknowledges it. The inventory entry is removed
     * only on success, so a failed consume can be retried with transactionFinish. Without loaded
     * product details for the SKU the finish fails with IAPV4PlayStoreFinishFail.
     */
    private void consumePurchase(final Purchase purchase, final IAPV4.IAPV4ReceiptGoogle iapv4ReceiptGoogle, final IAPV4.IAPV4TransactionFinishListener listener) {
        // find PlayStoreProduct information
        IAPV4.IAPV4Product productInfo = getProductInfo(purchase.getSku());

        // Product details are found through the game's product record, whose marketPid is used as
        // the key into playStoreProducts.
        PlayStoreProduct playstoreProduct = null;
        if(productInfo != null) {
            playstoreProduct = playStoreProducts.get(productInfo.marketPid);
        }

        // have product information
        if (playstoreProduct != null) {
            // it is automatically acknowledged as a result of calling this method.
            JSONObject developerPayload = createDeveloperPayload(productInfo, playstoreProduct, null);
            // The payload sent with the consume is rebuilt now, with current values and no
            // additionalInfo.
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .setDeveloperPayload(developerPayload.toString())
                    .build();

            // ConsumeResponseListener을 통해 결과 수신
            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    // A null BillingResult is treated as BILLING_UNAVAILABLE, so it takes the
                    // failure branch instead of throwing.
                    int responseCode = billingResult != null ? billingResult.getResponseCode() : BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;

                    ResultAPI result;
                    IAPV4.IAPV4ReceiptGoogle transactionDetail = null;

                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        LoggerImpl.iB(null, "[HiveIAP] PlayStore transactionFinish successful");
                        result = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] PlayStore transactionFinish successful");
                        transactionDetail = iapv4ReceiptGoogle;

                        playStoreInventory.remove(purchase.getSku());
                    }
                    else {
                        LoggerImpl.wB(null, "[HiveIAP] PlayStore transactionFinish consume error");
                        result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4PlayStoreFinishFail, "[HiveIAP] PlayStore finish purchase transaction consume error : \n" + displayErrorResponse(responseCode));
                    }

                    // Cleared on both outcomes before the callback, so the listener can start
                    // another purchase at once.
                    isPurchasing = false;
                    isRestoring = false;

                    IAPV4Impl.getInstance().onTransactionFinish(result, purchase.getSku(), transactionDetail, listener);
                }
            });
        }
        else {
            finishWithoutProductInfo(purchase, listener);
        }
    }

    /**
     * Finishes a subscription by acknowledging it. Unlike consumePurchase, the playStoreInventory
     * entry is kept after success, so the same SKU can be finished again. Without cached product
     * details it ends in finishWithoutProductInfo.
     */
    private synchronized void acknowledgePurchase(final Purchase purchase, final IAPV4.IAPV4ReceiptGoogle iapv4ReceiptGoogle, final IAPV4.IAPV4TransactionFinishListener listener) {
        // find PlayStoreProduct information
        IAPV4.IAPV4Product productInfo = getProductInfo(purchase.getSku());

        PlayStoreProduct playstoreProduct = null;
        if(productInfo != null) {
            playstoreProduct = playStoreProducts.get(productInfo.marketPid);
        }

        // have product information
        if (playstoreProduct != null) {
            JSONObject developerPayload = createDeveloperPayload(productInfo, playstoreProduct, null);
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setDeveloperPayload(developerPayload.toString())
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            // AcknowledgePurchaseResponseListener 을 통해 결과 수신
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();

                    ResultAPI result;
                    IAPV4.IAPV4ReceiptGoogle transactionDetail = null;

                    // On success the prepared receipt is reported; on failure the receipt stays
                    // null and the message carries the code name.
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        LoggerImpl.iB(null, "[HiveIAP] PlayStore transactionFinish successful");
                        result = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] PlayStore transactionFinish successful");
                        transactionDetail = iapv4ReceiptGoogle;
                    }
                    else {
                        LoggerImpl.wB(null, "[HiveIAP] PlayStore transactionFinish consume error");
                        result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4PlayStoreFinishFail, "[HiveIAP] PlayStore finish purchase transaction consume error : \n" + displayErrorResponse(billingResult.getResponseCode()));
                    }

                    // Cleared on both outcomes before the callback, as in consumePurchase.
                    isPurchasing = false;
                    isRestoring = false;

                    IAPV4Impl.getInstance().onTransactionFinish(result, purchase.getSku(), transactionDetail, listener);
                }
            });
        }
        else {
            finishWithoutProductInfo(purchase, listener);
        }
    }

    /**
     * Shared failure exit for consume and acknowledge when the SKU has no cached product details;
     * clears both flags and reports the purchase's SKU with a null receipt.
     */
    private void finishWithoutProductInfo(Purchase purchase, IAPV4.IAPV4TransactionFinishListener listener) {
        LoggerImpl.wB(null, "[HiveIAP] PlayStore transactionFinish - no product info : " + purchase.getSku());
        isPurchasing = false;
        isRestoring = false;
        IAPV4Impl.getInstance().onTransactionFinish(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4PlayStoreFinishFail, "[HiveIAP] PlayStore transactionFinish - no product info : " + purchase.getSku()), purchase.getSku(), null, listener);
    }

    /**
     * Single exit of a purchase flow, called from handlePurchase and from the launch exception
     * path. A receipt is built only for a successful result with a purchase, and the purchase goes
     * into playStoreInventory only when it is PURCHASED, so a pending purchase cannot be finished
     * yet.
     */
    private synchronized void finishPurchaseTransaction(ResultAPI result, PlayStoreProduct newPlayStoreProduct, Purchase purchase) {
        LoggerImpl.dB(null, "[HiveIAP] PlayStore finish purchase transaction: " + result + "\n    PlayStorePurchase : " + purchase);

        IAPV4.IAPV4ReceiptGoogle transactionDetail = null;
        
        // purchased or not purchased
        if(result.isSuccess() == true && purchase != null && purchasingState != null){
            PlayStorePurchase playStorePurchase = PlayStorePurchase.create(
                    newPlayStoreProduct,
                    purchase,
                    createDeveloperPayload(getProductInfo(newPlayStoreProduct.getMarketPid()), newPlayStoreProduct, purchasingState.additionalInfo));

            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                playStoreInventory.put(playStorePurchase.getSku(), playStorePurchase);
            }
            transactionDetail = new IAPV4.IAPV4ReceiptGoogle(getProductInfo(playStorePurchase.getSku()), playStorePurchase.getAdditionalInfo(), playStorePurchase);
        }

        // Both flags are cleared before the listener runs, so it can start the next purchase.
        isPurchasing = false;
        isRestoring = false;

        // notify..
        IAPV4Impl.getInstance().onPurchaseFinish(result, transactionDetail, purchasingState.purchaseListener);
        // Dropped only after the listener has been read from it and notified; the next flow
        // creates a new state.
        purchasingState = null;
    }

    /**
     * Maps older IAP error codes to their IAPV4 counterparts, changing and returning the same
     * ResultAPI; codes outside the four cases keep their value. The message is then always
     * replaced by the resource string looked up by the final code's key.
     */
    private ResultAPI playStoreIAPV4ErrorCodeConvert(ResultAPI result) {
        switch (result.code) {
            case IAPNeedRestore:
                result.code = ResultAPI.Code.IAPV4NeedRestore;
                break;
            case IAPCancelPayment:
                result.code = ResultAPI.Code.IAPV4CancelPayment;
                break;
            case IAPFailPayment:
                result.code = ResultAPI.Code.IAPV4FailPayment;
                break;
            case IAPPlayStoreLaunchPurchaseFlowException:
                result.code = ResultAPI.Code.IAPV4PlayStoreLaunchPurchaseFlowException;
                break;
        }

        result.setMessage(Resource.getString(result.code.getKey()));

        return result;
    }

    /**
     * Queries INAPP SKU details for the given ids and caches each returned entry in
     * playStoreProducts by SKU. A success sets isInitialized and reports through listener; a
     * non-OK response or an exception reports IAPV4PlayStoreQueryInventoryFail.
     */
    private void getConsumableProuducts(ArrayList<String> itemList, final IAPV4.IAPV4MarketInfoListener listener) {
        // for convert type
        final List<IAPV4.IAPV4Type> iapTypeList = new ArrayList<IAPV4.IAPV4Type>();
        iapTypeList.add(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE);

        // Copied, so later changes to the caller's list do not affect the query.
        final ArrayList<String> skuList = new ArrayList<String>(itemList);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        SkuDetailsResponseListener responseListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                // Process the result.
                int responseCode = result.getResponseCode();
                LoggerImpl.iB(null, "[HiveIAP] PlayStore Query inventory for Itemlist finished.");

                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    LoggerImpl.wB(null, "[HiveIAP] PlayStore Inventory Error : Failed to query inventory: " + responseCode);
                    isInitialized = false;
                    listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail, "[HiveIAP] PlayStore Inventory Error : Failed to query inventory: " + responseCode), iapTypeList);
                    return;
                }

                LoggerImpl.iB(null, "[HiveIAP] PlayStore Query inventory was successful.");

                // A null details list with an OK code is accepted and simply adds no products.
                if (skuDetailsList != null) {
                    for (SkuDetails details : skuDetailsList) {
                        playStoreProducts.put(details.getSku(), new PlayStoreProduct(details));
                        LoggerImpl.iB(null, "[HiveIAP] PlayStore playStoreProducts[" + details.getSku() + "]: " + details.toString());
                    }
                }

                // Logs, for each configured pid, whether Play returned it; a pid that is missing
                // does not fail the load.
                if (market.marketPidList != null) {
                    try {
                        for (String pid : market.marketPidList) {
                            if(!playStoreProducts.containsKey(pid)) {
                                LoggerImpl.iB(null, "[HiveIAP] PlayStore playStoreProducts[" + pid + "]: does not exist");
                            }
                            else {
                                LoggerImpl.iB(null, "[HiveIAP] PlayStore playStoreProducts[" + pid + "]: " + playStoreProducts.get(pid).getSkuDetails().toString());
                            }
                        }

                        LoggerImpl.dB(null, "[HiveIAP] PlayStore Query inventory was successful. HIVEIAP_RESULT_OK");
                        // Set on the success of this query alone; with mergeListener the overall
                        // report still waits for the other query.
                        isInitialized = true;

                        listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] PlayStore success"), iapTypeList);
                    } catch (Exception e) {
                        LoggerImpl.wB(null, "[HiveIAP] PlayStore Inventory Error, itemListData Exception: " + e.toString());
                        isInitialized = false;
                        listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail, "[HiveIAP] PlayStore Inventory Error, itemListData Exception: " + e.toString()), iapTypeList);
                    }
                }
                else {
                    LoggerImpl.wB(null, "[HiveIAP] PlayStore Inventory Error, itemListData is nothing");
                    isInitialized = false;
                    listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail, "[HiveIAP] PlayStore Inventory Error, itemListData is nothing"), iapTypeList);
                }
            }
        };

        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), responseListener);
    }

    /**
     * Same steps as getConsumableProuducts, but with SkuType.SUBS, writing into the same
     * playStoreProducts map.
     */
    private void getSubscriptionProuducts(ArrayList<String> itemList, final IAPV4.IAPV4MarketInfoListener listener) {
        // for convert type
        final List<IAPV4.IAPV4Type> iapTypeList = new ArrayList<IAPV4.IAPV4Type>();
        iapTypeList.add(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE);

        final ArrayList<String> skuList = new ArrayList<String>(itemList);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        SkuDetailsResponseListener responseListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                // Process the result.
                int responseCode = result.getResponseCode();
                LoggerImpl.iB(null, "[HiveIAP] PlayStore Query inventory for Itemlist finished.");

                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    LoggerImpl.wB(null, "[HiveIAP] PlayStore Inventory Error : Failed to query inventory: " + responseCode);
                    isInitialized = false;
                    listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail, "[HiveIAP] PlayStore Inventory Error : Failed to query inventory: " + responseCode), iapTypeList);
                    return;
                }

                LoggerImpl.iB(null, "[HiveIAP] PlayStore Query inventory was successful.");

                if (skuDetailsList != null) {
                    for (SkuDetails details : skuDetailsList) {
                        // Subscription details share the map with in-app details, keyed by SKU, so
                        // getProductInfo and purchase find both kinds there.
                        playStoreProducts.put(details.getSku(), new PlayStoreProduct(details));
                        LoggerImpl.iB(null, "[HiveIAP] PlayStore playStoreProducts[" + details.getSku() + "]: " + details.toString());
                    }
                }

                if (market.marketPidList != null) {
                    try {
                        for (String pid : market.marketPidList) {
                            if(!playStoreProducts.containsKey(pid)) {
                                LoggerImpl.iB(null, "[HiveIAP] PlayStore playStoreProducts[" + pid + "]: does not exist");
                            }
                            else {
                                LoggerImpl.iB(null, "[HiveIAP] PlayStore playStoreProducts[" + pid + "]: " + playStoreProducts.get(pid).getSkuDetails().toString());
                            }
                        }

                        LoggerImpl.dB(null, "[HiveIAP] PlayStore Query inventory was successful. HIVEIAP_RESULT_OK");
                        // Both queries write isInitialized, so its final value is set by whichever
                        // answer arrives last.
                        isInitialized = true;

                        listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] PlayStore success"), iapTypeList);
                    } catch (Exception e) {
                        LoggerImpl.wB(null, "[HiveIAP] PlayStore Inventory Error, itemListData Exception: " + e.toString());
                        isInitialized = false;
                        listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail, "[HiveIAP] PlayStore Inventory Error, itemListData Exception: " + e.toString()), iapTypeList);
                    }
                }
                else {
                    LoggerImpl.wB(null, "[HiveIAP] PlayStore Inventory Error, itemListData is nothing");
                    isInitialized = false;
                    listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail, "[HiveIAP] PlayStore Inventory Error, itemListData is nothing"), iapTypeList);
                }
            }
        };

        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(params.build(), responseListener);
    }

    /**
     * Private overload for a plain purchase, separate from the public purchase(String, String,
     * listener); builds the flow parameters from the cached SkuDetails and launches over
     * hostActivity.
     */
    private void purchase(PlayStoreProduct playStoreProduct, String accountId, String developerPayload) {
        if(playStoreProduct != null) {
            SkuDetails skuDetails = playStoreProduct.getSkuDetails();
            BillingFlowParams billingFlowParams
                    = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .setAccountId(accountId)
                    .build();

            // Launch the billing flow
            // The response to the purchase will be reported to onPurchasesUpdated.
            BillingResult result = billingClient.launchBillingFlow(hostActivity, billingFlowParams);
        }
    }

    /**
     * Replaces the subscription oldMarketProductId with the new SKU using
     * IMMEDIATE_WITH_TIME_PRORATION: the change takes effect at once and the unused time of the
     * old plan is credited toward the new one.
     */
    void purchaseUpgradeDowngrade(PlayStoreProduct playStoreProduct, String oldMarketProductId, String accountId, String developerPayload) {
        if(playStoreProduct != null) {
            SkuDetails skuDetails = playStoreProduct.getSkuDetails();
            if(skuDetails != null) {
                BillingFlowParams billingFlowParams
                        = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .setAccountId(accountId)
                        .setOldSku(oldMarketProductId)
                        .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
                        .build();

                // Launch the billing flow
                // The response to the purchase will be reported to onPurchasesUpdated.
                BillingResult result = billingClient.launchBillingFlow(hostActivity, billingFlowParams);
            }
        }
    }

    /**
     * Turns a BillingResponseCode into its constant name for log and error messages, and also
     * writes it to the debug log. Codes not listed give an empty string. Example: a consume that
     * fails with code 8 reads ITEM_NOT_OWNED in the finish error message.
     */
    protected String displayErrorResponse(int responseCode) {
        String resultString = "";
        switch ( responseCode ) {
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED : // -2
                /*
                 * The requested feature is not supported by the Play Store on the current device..
                 */
                resultString = "FEATURE_NOT_SUPPORTED";
                break;


            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED : // 7
                /*
                 * the user has already owned the item
                 */
                resultString = "ITEM_ALREADY_OWNED";
                break;


            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED : // 8
                /*
                 * failure to consume since item is not owned.
                 */
                resultString = "ITEM_NOT_OWNED";
                break;

            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED : // -1
                /*
                 * the app did not setup billing service, or transport problem prevents to communicate with Play Store API.
                 */
                resultString = "SERVICE_DISCONNECTED";
                break;

            case BillingClient.BillingResponseCode.OK : // 0
                /*
                 * success
                 */
                resultString = "OK";
                break;

            case BillingClient.BillingResponseCode.USER_CANCELED : // 1
                /*
                 * user pressed back or canceled a dialog
                 */
                resultString = "USER_CANCELED";
                break;

            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE : // 2
                /*
                 * network connection is down
                 */
                resultString = "SERVICE_UNAVAILABLE";
                break;

            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE : // 3
                /*
                 * billing API version is not supported for the type requested
                 */
                resultString = "BILLING_UNAVAILABLE";
                break;

            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE : // 4
                /*
                 * requested product is not available for purchase
                 */
                resultString = "ITEM_UNAVAILABLE";
                break;

            case BillingClient.BillingResponseCode.DEVELOPER_ERROR : // 5
                /*
                 * invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for in-app billing in Google Play,
                 * or does not have the necessary permissions in its manifest
                 */
                resultString = "DEVELOPER_ERROR";
                break;

            case BillingClient.BillingResponseCode.ERROR : // 6
                /*
                 * fatal error during the API action
                 */
                resultString = "ERROR";
                break;

            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT : // -3
                /*
                 * The request has reached the maximum timeout before Google Play responds.
                 */
                resultString = "SERVICE_TIMEOUT";
                break;

        }

        Log.d("Log", "ResponseCode : " + resultString);
        return resultString;
    }

    /**
     * Inner class holding what one purchase flow needs after its asynchronous result arrives; only
     * one is kept at a time, in purchasingState.
     */
    class PurchasingState {
        PlayStoreProduct newPlayStoreProduct;
        String additionalInfo;
        String developerPayload;
        IAPV4.IAPV4PurchaseListener purchaseListener;
    }
}
