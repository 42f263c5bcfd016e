/*
 * Connects the game's in-app purchase layer to Google Play billing through one shared PlayStore
 * object and a PlayStoreHelper. initialize sets up billing on the main thread, then queries
 * details for the market's pid list into playStoreProducts, which getShopInfo and purchase read
 * later. purchase launches the Play purchase flow with a JSON developer payload and sends the
 * resulting receipt to the server through IAPNetwork. It consumes the purchase only when the
 * server marks the transaction finished. restore does the same for each owned purchase, checking
 * each with the server on a background thread and consuming the finished ones in one batch. The
 * isPurchasing flag is a busy guard shared by purchase and restore. A broadcast receiver turns
 * Play purchase-update broadcasts into IAP_UPDATED engagement events, holding one back while
 * paused until onResume.
 */
package com.galvivo.impl.iap.google;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.HiveActivity;
import com.galvivo.IAP;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPImpl;
import com.galvivo.impl.PromotionImpl;
import com.galvivo.impl.iap.BaseMarketAPI;
import com.galvivo.impl.iap.IAPNetwork;
import com.galvivo.impl.iap.MarketProduct;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context, market and isInitialized fields used throughout are inherited from BaseMarketAPI,
 * since this class assigns them without declaring them. isInitialized is set true only after a
 * successful inventory query, and onActivityResult checks it before forwarding results.
 */
public class PlayStore extends BaseMarketAPI {

    // Tokens for JSON data
    protected static final String JSONTOKEN_PID = "pid";
    /**
     * The vid, vid_type, uid, currency and price keys appear only in the developer payload built
     * by purchase. server_id and additionalinfo also appear in the receipt requests sent by
     * restore and finishPurchaseTransaction.
     */
    protected static final String JSONTOKEN_VID = "vid";
    protected static final String JSONTOKEN_VID_TYPE = "vid_type";
    protected static final String JSONTOKEN_UID = "uid";
    protected static final String JSONTOKEN_SERVER_ID = "server_id";
    protected static final String JSONTOKEN_MARKET_CURRENCY = "market_currency";
    protected static final String JSONTOKEN_GAME_CURRENCY = "game_currency";
    protected static final String JSONTOKEN_MARKET_PRICE = "market_price";
    protected static final String JSONTOKEN_GAME_PRICE = "game_price";
    protected static final String JSONTOKEN_ADDITIONAL_INFO = "additionalinfo";

    /**
     * Nothing in this class clears this field, so after onDestroy a later getInstance returns the
     * same object, and a new initialize call rebuilds its helper and receiver.
     */
    private static PlayStore mPlayStore;

    /**
     * Replaced on every initialize call, and disposed and set to null in onDestroy. The purchase
     * and restore calls that use it sit inside try blocks, so a null helper there becomes a
     * failure callback rather than an uncaught error.
     */
    PlayStoreHelper mHelper = null;

    /**
     * Registered on the main thread in initialize and unregistered on the main thread in
     * onDestroy. The filter matches only the Play Store purchases-updated action.
     */
    PlayStoreBroadcastReceiver mPromoReceiver = null;
    IntentFilter promoFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");

    /**
     * isPause follows onPause and onResume. isPurchasing is set while a purchase or restore is in
     * flight. isPurchaseUpdated and savedPurchaseUpdatedIntent hold back a purchase-update
     * broadcast that arrived while paused, so onResume can fire its events.
     */
    boolean isPause = false;
    boolean isPurchasing = false;
    boolean isPurchaseUpdated = false;
    Intent savedPurchaseUpdatedIntent = null;

    /**
     * One entry per marketPidList index, in the same order. It stays null until initialize's
     * inventory query succeeds.
     */
    PlayStoreProduct[] playStoreProducts;

    /**
     * Lazily creates the shared instance on the first call. Later calls ignore both arguments and
     * return the object built with the first caller's context and market.
     */
    public static PlayStore getInstance(Context context, IAPImpl.IAPMarket iapMarket) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore getInstance");
        if (mPlayStore == null) {
            mPlayStore = new PlayStore(context, iapMarket);
        }

        return mPlayStore;
    }

    /**
     * Returns the shared instance without creating it, so it gives null if the public overload has
     * not run yet.
     */
    protected static PlayStore getInstance() {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore getProtectedInstance");
        return mPlayStore;
    }

    /**
     * Only stores the context and market. No billing connection or receiver exists until
     * initialize runs.
     */
    private PlayStore(Context context, IAPImpl.IAPMarket iapMarket) {
        super();
        LoggerImpl.vB(null, "[HiveIAP] create PlayStore");
        this.context = context;
        this.market = iapMarket;
    }

    /**
     * Setup runs in stages: a fresh helper is built, then the receiver is registered and
     * startSetup is called on the main thread. The setup callback then starts the inventory query,
     * and the query callback fills playStoreProducts and reports to the listener. The listener
     * therefore hears back from a later callback, except in the no-pid case, which reports
     * synchronously.
     */
    @Override
    public void initialize(final IAP.IAPMarketInfoListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore initialize");

        // A repeated initialize releases the previous helper before creating a new one against the
        // same context.
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = new PlayStoreHelper(context);

        // Every result this method reports, success or failure, carries this one-element list
        // naming the Google Play store.
        final List<IAP.IAPType> iapTypeList = new ArrayList<>();
        iapTypeList.add(IAP.IAPType.GOOGLE_PLAYSTORE);

        // A missing market or an empty pid list skips billing setup entirely. It reports a NETWORK
        // result with IAPFailMarketInitialize straight away.
        if (this.market != null && this.market.marketPidList.size() > 0) {
            for (String pid : this.market.marketPidList) {
                LoggerImpl.iB(null, "[HiveIAP] PlayStore pid : " + pid);
            }

            // Built here but used only from the setup callback below, after setup has succeeded
            // and no earlier initialization is recorded.
            final PlayStoreHelper.QueryInventoryFinishedListener mGotInventoryForItemListListener =
                    new PlayStoreHelper.QueryInventoryFinishedListener() {
                        public void onQueryInventoryFinished(PlayStoreResult playStoreResult, PlayStoreInventory inventory) {
                            LoggerImpl.iB(null, "[HiveIAP] PlayStore Query inventory for Itemlist finished.");

                            // A failed query leaves isInitialized false and reports
                            // IAPPlayStoreQueryInventoryFail, so a later initialize call will
                            // query again.
                            if (playStoreResult.isFailure()) {
                                LoggerImpl.wB(null, "[HiveIAP] PlayStore Inventory Error : Failed to query inventory: " + playStoreResult);
                                isInitialized = false;
                                listener.onIAPMarketInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPPlayStoreQueryInventoryFail, "[HiveIAP] PlayStore Inventory Error : Failed to query inventory: " + playStoreResult.toString()), iapTypeList);
                                return;
                            }

                            LoggerImpl.iB(null, "[HiveIAP] PlayStore Query inventory was successful.");
                            if (market.marketPidList != null) {
                                try {
                                    // Index i of the array always matches pid i of the list. A pid
                                    // without Play details still gets a product built from the pid
                                    // alone, so the array has no null gaps. For example, pids [a,
                                    // b] with details only for a give [product from a's details,
                                    // product from "b"].
                                    playStoreProducts = new PlayStoreProduct[market.marketPidList.size()];
                                    for (int i = 0; i < market.marketPidList.size(); i++) {
                                        if (inventory.hasDetails(market.marketPidList.get(i))) {
                                            PlayStoreSkuDetails playStoreSkuDetails = inventory.getSkuDetails(market.marketPidList.get(i));
                                            playStoreProducts[i] = new PlayStoreProduct(playStoreSkuDetails);
                                        } else {
                                            playStoreProducts[i] = new PlayStoreProduct(market.marketPidList.get(i));
                                        }
                                        LoggerImpl.iB(null, "[HiveIAP] PlayStore playStoreProducts[" + i + "]: " + playStoreProducts[i].toString());
                                    }
                                    LoggerImpl.dB(null, "[HiveIAP] PlayStore Query inventory was successful. HIVEIAP_RESULT_OK");
                                    isInitialized = true;
                                    listener.onIAPMarketInfo(new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] PlayStore success"), iapTypeList);

                                } catch (Exception e) {
                                    LoggerImpl.wB(null, "[HiveIAP] PlayStore Inventory Error, itemListData Exception: " + e.toString());
                                    isInitialized = false;
                                    listener.onIAPMarketInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPPlayStoreQueryInventoryFail, "[HiveIAP] PlayStore Inventory Error, itemListData Exception: " + e.toString()), iapTypeList);
                                    return;
                                }
                            } else {
                                LoggerImpl.wB(null, "[HiveIAP] PlayStore Inventory Error, itemListData is nothing");
                                isInitialized = false;
                                listener.onIAPMarketInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPPlayStoreQueryInventoryFail, "[HiveIAP] PlayStore Inventory Error, itemListData is nothing"), iapTypeList);
                                return;
                            }
                        }
                    };

            LoggerImpl.iB(null, "[HiveIAP] PlayStore starting setup");
            // Register the purchase update receiver and start the billing setup on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Unregisters the receiver from an earlier initialize so that only one is
                    // registered. Android throws if the receiver is no longer registered; that
                    // exception is logged and ignored.
                    if (mPromoReceiver != null) {
                        try {
                            context.unregisterReceiver(mPromoReceiver);
                        } catch (Exception e) {
                            LoggerImpl.wB(null, "[HiveIAP] PlayStore initialize unregisterReceiver error: " + e.toString());
                        }
                    }
                    mPromoReceiver = new PlayStoreBroadcastReceiver(new PlayStoreBroadcastReceiver.GooglePlayBroadcastListener() {
                        @Override
                        public void receivedBroadcast(Context context, Intent intent) {
                            LoggerImpl.iB(null, "[HiveIAP] PlayStore receivedBroadcast: " + intent.toString());
                            // A broadcast arriving while isPurchasing is set is dropped and not
                            // saved for later.
                            if (!isPurchasing) {
                                // The intent is saved first. If the activity is not paused, the
                                // events fire now and the saved state is cleared at once. If it is
                                // paused, both stay set for onResume to replay.
                                isPurchaseUpdated = true;
                                savedPurchaseUpdatedIntent = intent;
                                if (!isPause) {
                                    LoggerImpl.iB(null, "[HiveIAP] PlayStore savedPurchaseUpdatedIntent : " + savedPurchaseUpdatedIntent.toString());
                                    Promotion.EngagementListener engagementListener = PromotionImpl.getInstance().getEngagementListener();
                                    if (engagementListener != null) {
                                        // Emits IAP_UPDATED through BEGIN, START, END and FINISH
                                        // in that order, each with a default ResultAPI and no
                                        // payload. With no engagement listener, the update is
                                        // simply discarded.
                                        engagementListener.onEngagement(new ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.BEGIN, null);
                                        engagementListener.onEngagement(new ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.START, null);
                                        engagementListener.onEngagement(new ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.END, null);
                                        engagementListener.onEngagement(new ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.FINISH, null);
                                    }

                                    isPurchaseUpdated = false;
                                    savedPurchaseUpdatedIntent = null;
                                }
                            } else {
                                LoggerImpl.iB(null, "[HiveIAP] PlayStore is Purchasing. skip intent from promoReceiver.");
                            }
                        }
                    });
                    // Registration happens before startSetup, so updates are caught even while
                    // setup is still running.
                    context.registerReceiver(mPromoReceiver, promoFilter);

                    try {
                        mHelper.startSetup(new PlayStoreHelper.OnIabSetupFinishedListener() {
                            public void onIabSetupFinished(PlayStoreResult playStoreResult) {
                                LoggerImpl.iB(null, "[HiveIAP] PlayStore setup finished");

                                // A failed setup reports IAPPlayStoreSetupFail and leaves the
                                // inventory query unstarted.
                                if (!playStoreResult.isSuccess()) {
                                    LoggerImpl.wB(null, "[HiveIAP] PlayStore Setting Error : Problem setting up in-app billing: " + playStoreResult);
                                    isInitialized = false;
                                    listener.onIAPMarketInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPPlayStoreSetupFail, "[HiveIAP] PlayStore Start Setup Error"), iapTypeList);
                                    return;
                                }

                                // A null helper here means onDestroy ran after setup was posted,
                                // so setup is reported as failed instead of querying through a
                                // disposed helper.
                                if (mHelper == null) {
                                    LoggerImpl.iB(null, "[HiveIAP] PlayStore helper been disposed.");
                                    isInitialized = false;
                                    listener.onIAPMarketInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPPlayStoreSetupFail, "[HiveIAP] PlayStore helper been disposed"), iapTypeList);
                                    return;
                                }

                                // If a previous initialize already succeeded, the query is skipped
                                // and success is reported with "(skip)". The existing
                                // playStoreProducts array is kept unchanged.
                                if (!isInitialized) {
                                    // The pid list is copied before the query. With no pid list,
                                    // the helper is queried without any SKUs.
                                    List<String> marketPidList = new ArrayList<>();
                                    if (market.marketPidList != null) {
                                        for (String pid : market.marketPidList) {
                                            marketPidList.add(pid);
                                        }
                                        mHelper.queryInventoryAsync(true, marketPidList, mGotInventoryForItemListListener);
                                    } else {
                                        mHelper.queryInventoryAsync(mGotInventoryForItemListListener);
                                    }

                                    LoggerImpl.iB(null, "[HiveIAP] PlayStore Setup successful. Querying inventory.");
                                } else {
                                    LoggerImpl.iB(null, "[HiveIAP] PlayStore was isInitialized, skip.");
                                    listener.onIAPMarketInfo(new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] PlayStore success (skip)"), iapTypeList);
                                }
                            }
                        });
                    } catch (Exception e) {
                        // An exception from startSetup itself is reported as NOT_SUPPORTED with a
                        // billing-unavailable message. A setup that starts but then fails is
                        // reported as RESPONSE_FAIL instead.
                        LoggerImpl.wB(null, "[HiveIAP] PlayStore Setting Error : " + e.toString());
                        isInitialized = false;
                        listener.onIAPMarketInfo(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPPlayStoreSetupFail, "PlayStore Start Setup Error: Billing service unavailable on device."), iapTypeList);
                        return;
                    }
                }
            });
        } else {
            LoggerImpl.eB(null, "[HiveIAP] PlayStore pids is nothing.");
            isInitialized = false;
            listener.onIAPMarketInfo(new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPFailMarketInitialize, "[HiveIAP] PlayStore pids is nothing"), iapTypeList);
        }
    }

    /**
     * Hands the current product array to the shared base-class lookup. Before initialize succeeds,
     * that array is still null.
     */
    @Override
    public void getShopInfo(String pid, IAP.IAPShopInfoListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore shopInfo");
        internalShopInfo("PlayStore", playStoreProducts, pid, listener);
    }

    /**
     * Badge lookup has no Play-specific part and goes straight to the base class.
     */
    @Override
    public void getBadgeInfo(String locationCode, IAP.IAPBadgeInfoListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore badge");
        internalBadge("PlayStore", locationCode, listener);
    }

    /**
     * Being synchronized makes the isPurchasing check and set atomic against other purchase calls.
     * The steps are: reject if busy, resolve the game pid to a Play product, build the payload,
     * then launch the flow. The result arrives later through IAPImpl.onPurchaseFinish.
     */
    @Override
    public synchronized void purchase(String pid, IAPImpl.InternalPurchaseListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore purchase");
        final Handler handler = new Handler(Looper.getMainLooper());

        // A busy call reports IN_PROGRESS and leaves isPurchasing set, so the running flow still
        // owns the flag.
        if (isPurchasing) {
            LoggerImpl.eB(null, "[HiveIAP] PlayStore purchase error: now Purchasing!");
            IAPImpl.getInstance().onPurchaseFinish(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPInProgressPurchasing, "[HiveIAP] PlayStore purchase error: now Purchasing!"), null, listener);
            return;
        }

        // getProductInfo maps the game pid to a product carrying its marketPid. That marketPid is
        // then matched against playStoreProducts by product id.
        IAP.IAPProduct product = getProductInfo(pid);
        String marketPid = null;
        PlayStoreProduct playStoreProduct = null;
        if (product != null) {
            marketPid = product.marketPid;
            LoggerImpl.iB(null, "[HiveIAP] PlayStore purchase marketPid: " + marketPid);

            for (PlayStoreProduct temp : playStoreProducts) {
                if (TextUtils.equals(marketPid, temp.getProductId())) {
                    playStoreProduct = temp;
                    break;
                }
            }
        }

        // Fails with errorCode -1 and IAPNeedShopInitialize when any link is missing. isPurchasing
        // has not been set yet, so nothing needs resetting.
        if (TextUtils.isEmpty(marketPid) || product == null || playStoreProduct == null) {
            LoggerImpl.wB(null, "[HiveIAP] PlayStore purchase error: need shop info for market pid: " + marketPid);
            IAPImpl.getInstance().onPurchaseFinish(new ResultAPI(-1, ResultAPI.Code.IAPNeedShopInitialize, "[HiveIAP] PlayStore purchase error: " + "need shop info for market pid"), null, listener);
            return;
        }

        LoggerImpl.iB(null, "[HiveIAP] PlayStore Purchasing");
        // Set before any async work starts. It is cleared on the completion paths in
        // finishPurchaseTransaction.
        isPurchasing = true;

        JSONObject jsonDeveloperPayload = new JSONObject();
        try {
            // Properties are loaded on demand if nothing has loaded them yet.
            if (false == Property.getInstance().isLoaded()) {
                Property.getInstance().loadProperties(context);
            }

            AuthV4Impl.AccountV4 accountV4 = AuthV4Impl.getAccountV4();
            String uid = null;
            if (accountV4 != null) {
                uid = accountV4.uid;
            }

            jsonDeveloperPayload.put(JSONTOKEN_PID, pid);
            // Empty or missing values are written as JSONObject.NULL, so each key is present with
            // a JSON null. For example, with no logged-in account, vid, vid_type and uid are all
            // null.
            jsonDeveloperPayload.put(JSONTOKEN_VID, accountV4 != null ? (!TextUtils.isEmpty(accountV4.vid) ? accountV4.vid : JSONObject.NULL) : JSONObject.NULL);
            jsonDeveloperPayload.put(JSONTOKEN_VID_TYPE, accountV4 != null ? (!TextUtils.isEmpty(accountV4.vidType) ? accountV4.vidType : JSONObject.NULL) : JSONObject.NULL);
            jsonDeveloperPayload.put(JSONTOKEN_UID, !TextUtils.isEmpty(uid) ? uid : JSONObject.NULL);
            jsonDeveloperPayload.put(JSONTOKEN_MARKET_CURRENCY, playStoreProduct.getPriceCurrencyCode());
            // Market currency and micros price come from Play's product details. Game currency and
            // price come from the game's own product info.
            jsonDeveloperPayload.put(JSONTOKEN_MARKET_PRICE, playStoreProduct.getPriceAmountMicros());

            jsonDeveloperPayload.put(JSONTOKEN_GAME_CURRENCY, product.currency);
            jsonDeveloperPayload.put(JSONTOKEN_GAME_PRICE, product.price);

            String serverId = ConfigurationImpl.getInstance().getServerId();
            jsonDeveloperPayload.put(JSONTOKEN_SERVER_ID, !TextUtils.isEmpty(serverId) ? serverId : JSONObject.NULL);
            String additionalInfo = listener.additionalInfo;
            jsonDeveloperPayload.put(JSONTOKEN_ADDITIONAL_INFO, !TextUtils.isEmpty(additionalInfo) ? additionalInfo : JSONObject.NULL);
        } catch (Exception e) {
            // The purchase still goes ahead with whatever keys were added before the exception.
            // For example, if getServerId throws, the payload lacks server_id and additionalinfo.
            LoggerImpl.wB(null, "[HiveIAP] PlayStore developer payload exception: " + e.toString());
        }

        String developerPayload = jsonDeveloperPayload.toString();
        LoggerImpl.iB(null, "[HiveIAP] PlayStore developer payload " + developerPayload);

        playStoreLaunchPurchaseFlow(pid, marketPid, developerPayload, listener);
        return;
    }

    /**
     * Restore runs in stages. It sets the busy flag and queries owned purchases on the main
     * thread. A background thread then checks each owned purchase with the server synchronously.
     * Finally, the purchases the server finished are consumed in one batch, and the consume
     * callback reports the restored products.
     */
    @Override
    public void restore(final IAPImpl.InternalRestoreListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore restore");

        if (isPurchasing) {
            LoggerImpl.eB(null, "[HiveIAP] PlayStore restore error: now Purchasing!");
            IAPImpl.getInstance().onRestoreFinish(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPInProgressPurchasing,
                    "[HiveIAP] PlayStore restore error: now Purchasing!"), null, listener);
            return;
        }

        isPurchasing = true;

        // povidersFinishes receives the server responses for finished transactions, in the same
        // order as consumItemList. finishRestoreTransactionResult accumulates the worst result
        // across all responses. Both are shared between the background thread and the consume
        // callback.
        final List<IAPNetwork.ResponsePurchase> povidersFinishes = new ArrayList<>();
        final ResultAPI finishRestoreTransactionResult = new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.CommonUnknown, "UNKNOWN");

        // inventory listeners
        final PlayStoreHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new PlayStoreHelper.OnConsumeMultiFinishedListener() {
            // Receives the batch consume outcome and builds four parallel lists from it (products,
            // game products, transaction ids, additional info). It then clears isPurchasing and
            // reports the result.
            @Override
            public void onConsumeMultiFinished(final List<PlayStorePurchase> purchases, final List<PlayStoreResult> results) {
                LoggerImpl.dB(null, "[HiveIAP] PlayStore Multi Consumption finished. Purchases: " + purchases + ", results: " + results);
                LoggerImpl.iB(null, "[HiveIAP] PlayStore Restore End consumption flow.");

                final List<MarketProduct> playStoreProductRestoreList = new ArrayList<>();
                final List<IAP.IAPProduct> productsRestoreList = new ArrayList<>();
                final List<String> transactionIdRestoreList = new ArrayList<>();
                final List<String> additionalInfoRestoreList = new ArrayList<>();

                for (int i = 0; i < purchases.size(); i++) {
                    // A failed consume is only logged. The purchase is still matched and reported
                    // below.
                    if (results.get(i).isFailure()) {
                        // Handle failed transactions
                        LoggerImpl.iB(null, "[HiveIAP] PlayStore restore consume faild (" + i + "/" + purchases.size() + ") : " + String.valueOf(purchases.get(i)));
                    }

                    // Matches the purchase SKU against each product's market pid and stops at the
                    // first match, setting that product's receipt. Index i pairs purchases with
                    // povidersFinishes. A purchase with no matching product is left out of all
                    // four lists, which keeps them aligned.
                    for (PlayStoreProduct playStoreProduct : playStoreProducts) {
                        if (TextUtils.equals(purchases.get(i).getSku(), playStoreProduct.getMarketPid())) {
                            playStoreProduct.setReceipt(purchases.get(i).getOriginalJson());
                            playStoreProductRestoreList.add(playStoreProduct);
                            productsRestoreList.add(povidersFinishes.get(i).mProduct);
                            transactionIdRestoreList.add(povidersFinishes.get(i).mIapTransactionId);
                            additionalInfoRestoreList.add(purchases.get(i).getAdditionalInfo());
                            break;
                        }
                    }
                }

                isPurchasing = false;

                LoggerImpl.iB(null, "[HiveIAP] PlayStore restore consume end: " + purchases.size());

                // Appends the restored count to the accumulated message. For example, message "X"
                // with two matched products becomes "X 2".
                finishRestoreTransactionResult.setMessage(finishRestoreTransactionResult.getMessage() + " " + playStoreProductRestoreList.size());
                IAPImpl.getInstance().onRestoreFinish(finishRestoreTransactionResult,
                        (MarketProduct[]) playStoreProductRestoreList.toArray(new MarketProduct[playStoreProductRestoreList.size()]),
                        (IAP.IAPProduct[]) productsRestoreList.toArray(new IAP.IAPProduct[productsRestoreList.size()]),
                        (String[]) transactionIdRestoreList.toArray(new String[transactionIdRestoreList.size()]),
                        (String[]) additionalInfoRestoreList.toArray(new String[additionalInfoRestoreList.size()]),
                        listener);
            }
        };

        // Runs when the owned-purchase query finishes. Every failure path here clears isPurchasing
        // before reporting IAPFailRestore.
        final PlayStoreHelper.QueryInventoryFinishedListener mGotInventoryForRestoreListener =
                new PlayStoreHelper.QueryInventoryFinishedListener() {
                    public void onQueryInventoryFinished(PlayStoreResult result, final PlayStoreInventory inventory) {
                        LoggerImpl.dB(null, "[HiveIAP] PlayStore Query inventory for Restore finished.");

                        // Is it a failure?
                        if (result.isFailure()) {
                            LoggerImpl.wB(null, "[HiveIAP] PlayStore Restore Inventory Error : Failed to query inventory: " + result);
                            isPurchasing = false;
                            IAPImpl.getInstance().onRestoreFinish(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailRestore, "[HiveIAP] PlayStore inventory error. code-" + result.getResponse() + ", " + result.toString()), null, listener);
                            return;
                        }

                        LoggerImpl.iB(null, "[HiveIAP] PlayStore Restore Query inventory was successful.");

                        try {
                            final List<PlayStorePurchase> purchasedItemList = inventory.getAllPurchases();

                            // No owned purchases ends the restore with errorCode 10 and
                            // IAPNothingToRestore.
                            if (purchasedItemList == null || purchasedItemList.isEmpty()) { //No restorable item
                                LoggerImpl.iB(null, "[HiveIAP] PlayStore restore not owned.");
                                isPurchasing = false;
                                IAPImpl.getInstance().onRestoreFinish(new ResultAPI(10, ResultAPI.Code.IAPNothingToRestore, "[HiveIAP] PlayStore restore not owned"), null, listener);
                                return;
                            }

                            LoggerImpl.iB(null, "[HiveIAP] PlayStore Restore owned.");

                            // purchaseSync blocks on the network, so the per-purchase checks run
                            // on a new thread rather than the main thread that delivered this
                            // callback.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    final List<PlayStorePurchase> consumItemList = new ArrayList<>();

                                    for (PlayStorePurchase playStorePurchase : purchasedItemList) {
                                        JSONObject jsonObject = new JSONObject();
                                        try {
                                            JSONObject receipt = new JSONObject();
                                            // Same receipt shape as finishPurchaseTransaction,
                                            // except that request_type is 2 here rather than 1.
                                            // market_purchase_status 1 marks a completed market
                                            // purchase.
                                            receipt.put("purchase_data", playStorePurchase.getOriginalJson());
                                            receipt.put("signature", playStorePurchase.getSignature());
                                            jsonObject.put("receipt", receipt);
                                            jsonObject.put(JSONTOKEN_PID, playStorePurchase.getPid());
                                            jsonObject.put("market_pid", playStorePurchase.getSku());
                                            jsonObject.put("market_purchase_status", 1);
                                            jsonObject.put("request_type", 2);
                                            jsonObject.put(JSONTOKEN_SERVER_ID, IAPNetwork.checkNull(playStorePurchase.getServerId()));
                                            jsonObject.put(JSONTOKEN_ADDITIONAL_INFO, IAPNetwork.checkNull(playStorePurchase.getAdditionalInfo()));

                                            final IAPNetwork.ResponsePurchase responsePurchase = IAPNetwork.getInstance().purchaseSync(jsonObject);
                                            LoggerImpl.iB(null, "[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask REQUEST_PURCHASE: " + responsePurchase);
                                            // A null response skips this purchase: it is not
                                            // consumed and does not affect the accumulated result.
                                            if (responsePurchase == null) {
                                                LoggerImpl.wB(null, "[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask response null");
                                                continue;
                                            }

                                            // Only transactions the server finished are queued for
                                            // consumption. Both lists grow together, so their
                                            // indices stay paired.
                                            if (responsePurchase.isTransactionFinish) {
                                                LoggerImpl.iB(null, "[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask response isTransactionFinish true");
                                                consumItemList.add(playStorePurchase);
                                                povidersFinishes.add(responsePurchase);
                                            }

                                            // An errorCode of -99 is treated as no response
                                            // recorded yet. After that, a response replaces the
                                            // stored one only if its errorCode is lower. For
                                            // example, responses with codes 0, -5, -2 leave -5 and
                                            // its message.
                                            if (finishRestoreTransactionResult.errorCode == -99) { // first
                                                finishRestoreTransactionResult.errorCode = responsePurchase.mResult.errorCode;
                                                finishRestoreTransactionResult.code = responsePurchase.mResult.code;
                                                finishRestoreTransactionResult.setMessage(responsePurchase.mResult.getMessage());
                                                finishRestoreTransactionResult.latencyMs = responsePurchase.mResult.latencyMs;
                                            } else if (finishRestoreTransactionResult.errorCode > responsePurchase.mResult.errorCode) { // It will keep error message the most worst.
                                                finishRestoreTransactionResult.errorCode = responsePurchase.mResult.errorCode;
                                                finishRestoreTransactionResult.code = responsePurchase.mResult.code;
                                                finishRestoreTransactionResult.setMessage(responsePurchase.mResult.getMessage());
                                                finishRestoreTransactionResult.latencyMs = responsePurchase.mResult.latencyMs;
                                            }
                                            LoggerImpl.iB(null, "[HiveIAP] PlayStore restore finishRestoreTransactionResult : " + String.valueOf(finishRestoreTransactionResult));
                                        } catch (Exception e) {
                                            // An exception for one purchase skips only that
                                            // purchase, and the loop carries on with the next one.
                                            LoggerImpl.wB(null, "[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask Exception: " + e.toString());
                                        }
                                    }

                                    // Consume the purchases the server finished, all at once on the main thread.
                                    if (consumItemList.isEmpty() == false && consumItemList.size() > 0) {
                                        // isPurchasing stays set until the consume callback or
                                        // this catch clears it.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                LoggerImpl.iB(null, "[HiveIAP] PlayStore Restore Starting Multi consumption.");
                                                try {
                                                    mHelper.consumeAsync(consumItemList, mConsumeMultiFinishedListener);
                                                } catch (Exception e) {
                                                    LoggerImpl.wB(null, "[HiveIAP] PlayStore Restore consumeAsync Exception : " + e.toString());
                                                    isPurchasing = false;
                                                    IAPImpl.getInstance().onRestoreFinish(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailRestore, "[HiveIAP] PlayStore Restore consumeAsync Exception : " + e.toString()), null, listener);
                                                }
                                            }
                                        });
                                    } else if (finishRestoreTransactionResult.errorCode != -99) {
                                        // Some responses came back but none finished a
                                        // transaction, so the accumulated result is reported
                                        // without consuming anything.
                                        isPurchasing = false;
                                        LoggerImpl.wB(null, "[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask response failed. : " + String.valueOf(finishRestoreTransactionResult));
                                        IAPImpl.getInstance().onRestoreFinish(finishRestoreTransactionResult, null, listener);
                                    } else {
                                        // No usable response at all, because each was null or
                                        // threw, so the restore reports nothing to restore with
                                        // errorCode 10.
                                        isPurchasing = false;
                                        LoggerImpl.iB(null, "[HiveIAP] PlayStore restore transaction is nothing.");
                                        finishRestoreTransactionResult.errorCode = 10;
                                        finishRestoreTransactionResult.code = ResultAPI.Code.IAPNothingToRestore;
                                        finishRestoreTransactionResult.setMessage("[HiveIAP] PlayStore restore HIVEIAP_RESTORE_NOT_OWNED");
                                        IAPImpl.getInstance().onRestoreFinish(finishRestoreTransactionResult, null, listener);
                                    }
                                }
                            });
                            thread.start();
                        } catch (Exception e) {
                            LoggerImpl.wB(null, "[HiveIAP] PlayStore Restore Inventory Exception : Failed to query inventory: " + e.toString());
                            isPurchasing = false;
                            IAPImpl.getInstance().onRestoreFinish(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailRestore, "[HiveIAP] PlayStore restore inventory exception. " + e.toString()), null, listener);
                        }
                    }
                };

        // The inventory query is started on the main thread. If it throws, for example when the
        // helper is null after onDestroy, the flag is cleared and the restore fails.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mHelper.queryInventoryAsync(mGotInventoryForRestoreListener);
                } catch (Exception e) {
                    LoggerImpl.wB(null, "[HiveIAP] PlayStore Restore queryInventoryAsync Exception : Failed to query inventory: " + e.toString());
                    isPurchasing = false;
                    IAPImpl.getInstance().onRestoreFinish(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailRestore, "[HiveIAP] PlayStore restore queryInventoryAsync exception. " + e.toString()), null, listener);
                }
            }
        });
    }

    /**
     * Play has no balance concept here, so this reports NOT_SUPPORTED with a balance of 0.
     */
    @Override
    public void getBalanceInfo(IAP.IAPBalanceInfoListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore balance");
        LoggerImpl.wB(null, "[HiveIAP] PlayStore balance not supported api");
        listener.onIAPBalance(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPMarketNotSupportedAPI, "[HiveIAP] PlayStore balance not supported api"), 0);
    }

    /**
     * Reports NOT_SUPPORTED with a null type list, unlike initialize, which always passes the Play
     * type.
     */
    @Override
    public void showMarketSelection(IAP.IAPMarketInfoListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore showPayment");
        LoggerImpl.wB(null, "[HiveIAP] PlayStore showPayment not supported api");
        listener.onIAPMarketInfo(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPMarketNotSupportedAPI, "[HiveIAP] PlayStore showPayment not supported api"), null);
    }

    /**
     * Reports NOT_SUPPORTED with a balance of 0, like getBalanceInfo.
     */
    @Override
    public void showCharge(IAP.IAPBalanceInfoListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore showCharge");
        LoggerImpl.wB(null, "[HiveIAP] PlayStore showCharge not supported api");
        listener.onIAPBalance(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPMarketNotSupportedAPI, "[HiveIAP] PlayStore showCharge not supported api"), 0);
    }

    /**
     * Clears the pause flag and replays a held purchase update once, with the same four engagement
     * events the receiver fires. It then clears the held state.
     */
    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        LoggerImpl.vB(null, "[HiveIAP] PlayStore resume");

        isPause = false;
        if (isPurchaseUpdated) {
            LoggerImpl.iB(null, "[HiveIAP] PlayStore savedPurchaseUpdatedIntent : " + savedPurchaseUpdatedIntent.toString());
            Promotion.EngagementListener engagementListener = PromotionImpl.getInstance().getEngagementListener();
            if (engagementListener != null) {
                engagementListener.onEngagement(new ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.BEGIN, null);
                engagementListener.onEngagement(new ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.START, null);
                engagementListener.onEngagement(new ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.END, null);
                engagementListener.onEngagement(new ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.FINISH, null);
            }

            isPurchaseUpdated = false;
            savedPurchaseUpdatedIntent = null;
        }
    }

    /**
     * Setting the flag before calling super makes broadcasts from this point on be held back
     * rather than fired.
     */
    @Override
    public void onPause(Activity activity) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore pause");
        isPause = true;
        super.onPause(activity);
    }

    /**
     * The flags are reset at once, but the receiver is unregistered on the main thread, where it
     * was registered. The finally block nulls the receiver even if unregistering throws. The
     * helper is disposed and nulled immediately, and the setup callback and try blocks elsewhere
     * check for or catch that null.
     */
    @Override
    public void onDestroy(Activity activity) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore destroy");
        isInitialized = false;
        isPurchasing = false;
        if (mPromoReceiver != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        context.unregisterReceiver(mPromoReceiver);
                    } catch (Exception e) {
                        LoggerImpl.wB(null, "[HiveIAP] PlayStore destroy unregisterReceiver error: " + e.toString());
                    } finally {
                        mPromoReceiver = null;
                    }
                }
            });
        }
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;
        super.onDestroy(activity);
    }

    /**
     * Results reach the helper only after initialization has succeeded and while a helper exists.
     * Whether handled or not, the outcome is only logged.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore onActivityResult: " + "requestCode : " + requestCode + ", resultCode : " + resultCode + ", data : " + (data == null ? "is null" : data.toString()));

        if (isInitialized && mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
            LoggerImpl.iB(null, "[HiveIAP] PlayStore onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Uses the most recent HiveActivity as the host for the purchase screen. Each branch of the
     * callback, and the catch, ends in finishPurchaseTransaction, which takes over clearing
     * isPurchasing.
     */
    @SuppressLint("TrulyRandom")
    private void playStoreLaunchPurchaseFlow(final String pid, final String marketPid, final String developerPayload, final IAPImpl.InternalPurchaseListener listener) {
        // Create a random request code below 65500
        try {
            SecureRandom rng = new SecureRandom();
            // nextInt(65500) yields a value from 0 to 65499, and that value is used as the request
            // code.
            int nextInt = rng.nextInt(65500);
            int requestCode = nextInt < 0 ? -nextInt : nextInt;
            LoggerImpl.iB(null, "[HiveIAP] PlayStore launchPurchaseFlow: " + marketPid);
            mHelper.launchPurchaseFlow(HiveActivity.getRecentActivity(), marketPid, requestCode, new PlayStoreHelper.OnIabPurchaseFinishedListener() {
                        public void onIabPurchaseFinished(PlayStoreResult result, PlayStorePurchase purchase) {
                            LoggerImpl.iB(null, "[HiveIAP] PlayStore onIabPurchaseFinished: " + result + ", purchase: " + purchase);

                            // Failures are mapped to results: response 7 gives errorCode -10 with
                            // IAPNeedRestore, and -1005 gives CANCELED with IAPCancelPayment. Any
                            // other code gives RESPONSE_FAIL with the code and result text in the
                            // message. None of them passes a purchase object on.
                            if (result.isFailure()) {
                                if (result.getResponse() == 7) { // item already owned
                                    LoggerImpl.dB(null, "[HiveIAP] PlayStore purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
                                    finishPurchaseTransaction(new ResultAPI(-10, ResultAPI.Code.IAPNeedRestore, "[HiveIAP] PlayStore need restore"), pid, marketPid, null, listener);
                                } else if (result.getResponse() == -1005) { // user cancelled
                                    LoggerImpl.dB(null, "[HiveIAP] PlayStore purchase user canceled");
                                    finishPurchaseTransaction(new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPCancelPayment, "[HiveIAP] PlayStore user canceled"), pid, marketPid, null, listener);
                                } else {
                                    LoggerImpl.dB(null, "[HiveIAP] PlayStore purchase failed: " + result.getResponse());
                                    finishPurchaseTransaction(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailPayment, "[HiveIAP] PlayStore purchase failed: code-" + result.getResponse() + ", " + result.toString()), pid, marketPid, null, listener);
                                }
                                return;
                            } else {
                                LoggerImpl.dB(null, "[HiveIAP] PlayStore purchase successful");
                            }

                            // Only the success path hands the PlayStorePurchase on, because
                            // finishPurchaseTransaction needs its receipt and signature.
                            finishPurchaseTransaction(new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] PlayStoreActivity purchase successful"), pid, marketPid, purchase, listener);
                        }
                    },
                    developerPayload);
        } catch (Exception e) {
            // An exception, such as a null helper after onDestroy, ends the purchase with
            // IAPPlayStoreLaunchPurchaseFlowException.
            LoggerImpl.wB(null, "[HiveIAP] PlayStore launchPurchaseFlow exception: " + e.toString());
            finishPurchaseTransaction(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPPlayStoreLaunchPurchaseFlowException, "[HiveIAP] PlayStore launchPurchaseFlow exception: " + e.toString()), pid, marketPid, null, listener);
        }
    }

    /**
     * Failure path: logs the failure to the server without waiting, then reports through the block
     * at the end. Success path: sends the receipt and leaves reporting to the network callback. In
     * that case the local result stays null, so the final block does nothing unless building the
     * request failed.
     */
    private void finishPurchaseTransaction(ResultAPI result, String pid, String marketPid, final PlayStorePurchase purchase, final IAPImpl.InternalPurchaseListener purchaseListener) {
        ResultAPI purchaseResult = null;

        LoggerImpl.dB(null, "[HiveIAP] PlayStore finish purchase transaction: " + result);
        if (result.isFailure()) {
            try {
                // The failure record carries a JSON null receipt and market_purchase_status 0,
                // with the market's message as market_fail_msg.
                JSONObject jsonData = new JSONObject();
                jsonData.put("receipt", JSONObject.NULL);
                jsonData.put(JSONTOKEN_PID, pid);
                jsonData.put("market_pid", marketPid);
                jsonData.put("market_purchase_status", 0);
                jsonData.put("market_fail_msg", result.getMessage());
                jsonData.put("request_type", 1);
                // There is no purchase object on failure, so additional info comes from the
                // listener instead.
                jsonData.put(JSONTOKEN_ADDITIONAL_INFO, IAPNetwork.checkNull(purchaseListener.additionalInfo));

                // This callback only logs. The failure result is reported right away, without
                // waiting for the server.
                IAPNetwork.getInstance().purchase(jsonData, new IAPNetwork.OnRequestNetworkTaskListener() {
                    @Override
                    public void onRequestNetworkTaskListener(IAPNetwork.Gateway.REQUEST_NETWORK_API request_network_api, IAPNetwork.Response response) {
                        LoggerImpl.iB(null, "[HiveIAP] PlayStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log): " + response);
                    }
                });
            } catch (JSONException e) {
                LoggerImpl.wB(null, "[HiveIAP] PlayStore REQUEST_PURCHASE(Fail log) error: " + e.toString());
            }

            purchaseResult = result;
        } else {
            JSONObject jsonData = new JSONObject();
            try {
                JSONObject receipt = new JSONObject();
                receipt.put("purchase_data", purchase.getOriginalJson());
                receipt.put("signature", purchase.getSignature());

                jsonData.put("receipt", receipt);
                // On success, the pid, server id and additional info are read from the purchase
                // object rather than from the listener.
                jsonData.put(JSONTOKEN_PID, purchase.getPid());
                jsonData.put("market_pid", purchase.getSku());
                jsonData.put("market_purchase_status", 1);
                jsonData.put("request_type", 1);
                jsonData.put(JSONTOKEN_SERVER_ID, IAPNetwork.checkNull(purchase.getServerId()));
                jsonData.put(JSONTOKEN_ADDITIONAL_INFO, IAPNetwork.checkNull(purchase.getAdditionalInfo()));

                IAPNetwork.getInstance().purchase(jsonData, new IAPNetwork.OnRequestNetworkTaskListener() {
                    @Override
                    public void onRequestNetworkTaskListener(IAPNetwork.Gateway.REQUEST_NETWORK_API request_network_api, final IAPNetwork.Response response) {
                        LoggerImpl.iB(null, "[HiveIAP] PlayStore onRequestNetworkTaskListener REQUEST_PURCHASE: " + response);
                        ResultAPI purchaseResult = null;
                        // A null response leaves the purchase unconsumed and reports errorCode -10
                        // with IAPNeedRestore.
                        if (response == null) {
                            LoggerImpl.wB(null, "[HiveIAP] PlayStore purchase onRequestNetworkTaskListener response null");
                            purchaseResult = new ResultAPI(-10, ResultAPI.Code.IAPNeedRestore, "[HiveIAP] PlayStore purchase response error");

                        } else if (response instanceof IAPNetwork.ResponsePurchase) {
                            final IAPNetwork.ResponsePurchase responsePurchase = (IAPNetwork.ResponsePurchase) response;
                            LoggerImpl.dB(null, "[HiveIAP] PlayStore purchase REQUEST_PURCHASE was successful. " + responsePurchase.mResult);
                            // For a finished transaction, consumption runs on the main thread. The
                            // local result stays null, so the block at the end of this callback is
                            // skipped and the consume callback reports instead.
                            if (responsePurchase.isTransactionFinish) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            mHelper.consumeAsync(purchase, new PlayStoreHelper.OnConsumeFinishedListener() {
                                                @Override
                                                public void onConsumeFinished(PlayStorePurchase purchase, PlayStoreResult playStoreResult) {
                                                    ResultAPI purchaseResult;
                                                    PlayStoreProduct playStoreProduct = null;
                                                    // A successful consume reports the server's result
                                                    // along with the matching product, its receipt now
                                                    // set. A failed consume reports -10 with
                                                    // IAPNeedRestore and no product.
                                                    if (playStoreResult.isSuccess()) {
                                                        LoggerImpl.iB(null, "[HiveIAP] PlayStore purchase successful");
                                                        purchaseResult = responsePurchase.mResult;
                                                        for (PlayStoreProduct playStoreProductTemp : playStoreProducts) {
                                                            if (TextUtils.equals(purchase.getSku(), playStoreProductTemp.getMarketPid())) {
                                                                playStoreProduct = playStoreProductTemp;
                                                                playStoreProduct.setReceipt(purchase.getOriginalJson());
                                                                break;
                                                            }
                                                        }
                                                    } else {
                                                        LoggerImpl.wB(null, "[HiveIAP] PlayStore finish purchase transaction consume error");
                                                        purchaseResult = new ResultAPI(-10, ResultAPI.Code.IAPNeedRestore, "[HiveIAP] PlayStore finish purchase transaction consume error");
                                                    }

                                                    isPurchasing = false;
                                                    // This overload also passes the server response,
                                                    // which the other purchase reports in this method do
                                                    // not.
                                                    IAPImpl.getInstance().onPurchaseFinish(purchaseResult, playStoreProduct, responsePurchase, purchaseListener);
                                                }
                                            });
                                        } catch (Exception e1) {
                                            // If consumeAsync throws, the flag is cleared and the
                                            // result is -10 with IAPNeedRestore.
                                            LoggerImpl.wB(null, "[HiveIAP] PlayStore finish purchase transaction consume exception : " + e1.toString());
                                            isPurchasing = false;
                                            ResultAPI purchaseResult = new ResultAPI(-10, ResultAPI.Code.IAPNeedRestore, "[HiveIAP] PlayStore finish purchase transaction consume exception : " + e1.toString());
                                            IAPImpl.getInstance().onPurchaseFinish(purchaseResult, null, purchaseListener);
                                        }
                                    }
                                });
                            } else {
                                // An unfinished transaction is not consumed, and the server's
                                // result is reported as it is. The two branches differ only in log
                                // level.
                                if (responsePurchase.isSuccess()) {
                                    LoggerImpl.iB(null, "[HiveIAP] PlayStore REQUEST_PURCHASE success but not cunsume: " + responsePurchase);
                                    purchaseResult = responsePurchase.mResult;
                                } else {
                                    LoggerImpl.wB(null, "[HiveIAP] PlayStore REQUEST_PURCHASE error: " + responsePurchase);
                                    purchaseResult = responsePurchase.mResult;
                                }
                            }
                        } else {
                            // Any other response type is treated as a failure needing restore,
                            // with errorCode -10.
                            LoggerImpl.wB(null, "[HiveIAP] PlayStore REQUEST_PURCHASE ResponsePurchase instance error");
                            purchaseResult = new ResultAPI(-10, ResultAPI.Code.IAPNeedRestore, "[HiveIAP] PlayStore ResponsePurchase instance error");
                        }

                        // Reports once for every branch that set a result here; the consume path
                        // has already handed reporting to its own callback.
                        if (purchaseResult != null) {
                            isPurchasing = false;
                            IAPImpl.getInstance().onPurchaseFinish(purchaseResult, null, purchaseListener);
                        }
                    }
                });
            } catch (JSONException e) {
                // A JSON error means no request was sent. The result is set so the block below
                // reports -10 with IAPNeedRestore and clears the flag.
                LoggerImpl.eB(null, "[HiveIAP] PlayStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: " + e.toString());
                purchaseResult = new ResultAPI(-10, ResultAPI.Code.IAPNeedRestore, "[HiveIAP] PlayStore purchase Error : " + e.toString());
            }
        }

        // Runs synchronously. It reports the failure path and the JSON-error path, and is skipped
        // when a receipt request was sent.
        if (purchaseResult != null) {
            isPurchasing = false;
            IAPImpl.getInstance().onPurchaseFinish(purchaseResult, null, purchaseListener);
        }
    }

}
