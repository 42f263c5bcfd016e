/*
 * Serves as the single entry point for in-app purchases. It fetches the server's market lists,
 * builds and connects one BaseMarketAPI per listed store, and routes product, purchase, restore,
 * finish and balance calls to the store whose id is held in the static selectedMarket.
 * marketConnect must succeed first. It sets isInitialized and either picks the market itself or
 * leaves selectedMarket at 0, so that showMarketSelection can ask the user through a web dialog
 * and save the choice. The public onPurchaseFinish, onRestoreFinish and transaction-finish
 * callbacks send purchase records through IAPV4Network before posting results to the main thread.
 * TransactionInfo keeps pending transactions in persisted properties, and IAPV4Market holds one
 * store's parsed configuration.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import com.galvivo.Configuration;
import com.galvivo.IAPV4;
import com.galvivo.IAPV4.IAPV4Product;
import com.galvivo.IAPV4.IAPV4Receipt;
import com.galvivo.IAPV4.IAPV4ReceiptGoogle;
import com.galvivo.IAPV4.IAPV4ReceiptLebi;
import com.galvivo.IAPV4.IAPV4ReceiptOneStoreV5;
import com.galvivo.IAPV4.IAPV4Type;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.DataModel;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.impl.iap.IAPWebViewDialog;
import com.galvivo.impl.iapv4.BaseMarketAPI;
import com.galvivo.impl.iapv4.IAPV4LogSender;
import com.galvivo.impl.iapv4.IAPV4Network;
import com.galvivo.impl.iapv4.IAPV4Network.Gateway.REQUEST_NETWORK_API;
import com.galvivo.impl.iapv4.NotSupportMarket;
import com.galvivo.impl.iapv4.google.PlayStoreGPBL;
import com.galvivo.impl.iapv4.lebi.LebiStore;
import com.galvivo.impl.iapv4.lebi.LebiStorePurchaseErrorDialog;
import com.galvivo.impl.iapv4.onestore.OneStore;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * singleton
 */
public class IAPV4Impl extends BaseMarketAPI {
    /**
     * Lazily created instance. It is volatile so that the unlocked first check in getInstance sees
     * a fully constructed object written by another thread.
     */
    private static volatile IAPV4Impl mHiveIAP = null;
    /**
     * Maps a market id (IAPV4Type.getValue()) to its store object. The constructor fills the slot
     * of every IAPV4Type with the NotSupportMarket instance, so routed calls for a known type have
     * a non-null target before marketConnect replaces entries with real stores.
     */
    SparseArray<BaseMarketAPI> markets = new SparseArray<BaseMarketAPI>();
    /**
     * Id of the market that routed calls go to; 0 means none is selected. It is static, so it
     * carries over when getInstance builds a new instance for a new context. It is set back to 0
     * in onDestroy and when the saved property matches no listed market.
     */
    static int selectedMarket;

    /**
     * Address of the market-selection web page, taken from the consumable market response.
     * showMarketSelection fails with IAPV4EmptyMarketURL while it is empty.
     */
    String marketSelectUrl = null;
    /**
     * Pid stored by setPromotePurchaseMarketPid and handed out once by checkPromotePurchase, which
     * then clears it.
     */
    String promotePurchaseMarketPid = null;

    boolean isPause = false;
    /**
     * Guard flag. It is true from the start of marketConnect's network requests until the
     * consumable response comes back, so overlapping connect calls get IN_PROGRESS instead of
     * starting a second request chain.
     */
    boolean isMarketConnect = false;
    /**
     * True while the market selection web dialog is open. onWebViewFinish clears it before posting
     * any result, so a second showMarketSelection is refused only during that window.
     */
    boolean isShowPayment = false;

    /**
     * Private; only getInstance creates instances. Every market slot starts as NotSupportMarket,
     * so the lifecycle loops and routed calls find an object in each known slot even before
     * marketConnect runs.
     */
    private IAPV4Impl(Context context) {
        LoggerImpl.vB(null, "[HiveIAP] create HiveIAP");
        this.context = context;

        for (IAPV4Type market : IAPV4Type.values()) {
            markets.put(market.getValue(), NotSupportMarket.getInstance());
        }
    }

    /**
     * Returns the shared instance, and replaces it when Configuration.getContext() now returns a
     * different object than the one stored. The check is repeated inside the lock, so two threads
     * racing past the first test create only one replacement. A replacement starts with fresh
     * NotSupportMarket slots and cleared flags, but selectedMarket, being static, carries over.
     */
    public static IAPV4Impl getInstance() {
        if (mHiveIAP == null || (mHiveIAP != null && mHiveIAP.context != Configuration.getContext())) {
            synchronized (IAPV4Impl.class) {
                if (mHiveIAP == null || (mHiveIAP != null && mHiveIAP.context != Configuration.getContext())) {
                    mHiveIAP = new IAPV4Impl(Configuration.getContext());
                }
            }
        }

        return (mHiveIAP);
    }

    @Override
    public void marketConnect(final IAPV4.IAPV4MarketInfoListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] initialize");
        final Handler handler = new Handler(Looper.getMainLooper());

        if (listener == null) {
            LoggerImpl.eB(null, "[HiveIAP] OnMarketListener is null");
            return;
        }

        // Either auth flavor being ready is enough; only when both are not ready is initialization
        // marked failed and NEED_INITIALIZE posted.
        if (!AuthImpl.getInstance().getIsInitialize()
                && !AuthV4Impl.getInstance().isSetup()) {
            isInitialized = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LoggerImpl.eB(null, "[HiveIAP] initialize : need auth initialize");
                    listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.IAPV4NotInitialize,
                            "[HiveIAP] initialize : need auth initialize"), null);
                }
            });
            return;
        }

        // Rejects a second concurrent connect. The first connect's flag is cleared only when its
        // consumable response arrives.
        if (isMarketConnect == true) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LoggerImpl.eB(null, "[HiveIAP] initialize : Already market connect in progress");
                    listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressMarketConnect,
                            "[HiveIAP] initialize : Already market connect in progress"), null);
                }
            });

            return;
        }

        isMarketConnect = true;
        // The two requests run in sequence. The consumable request is issued from inside the
        // subscription callback, so marketSub is already in hand when the consumable response is
        // handled below.
        IAPV4Network.getInstance().market("subscription", new IAPV4Network.OnRequestNetworkTaskListener() {
            @Override
            public void onRequestNetworkTaskListener(IAPV4Network.Gateway.REQUEST_NETWORK_API request_network_api,
                                                     final IAPV4Network.Response marketSub) {
                IAPV4Network.getInstance().market("consumable", new IAPV4Network.OnRequestNetworkTaskListener() {
                    @Override
                    public void onRequestNetworkTaskListener(IAPV4Network.Gateway.REQUEST_NETWORK_API request_network_api,
                                                             final IAPV4Network.Response response) {
                        LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_MARKET: " + response);
                        LoggerImpl.iR(null,"[HiveIAP] onRequestNetworkTaskListener REQUEST_MARKET: " + (response != null ? response.mResult : ""));

                        // get market list success : res market list, failure : res market list empty or error
                        isMarketConnect = false;

                        // The in-progress flag has already been cleared, so any early return below
                        // still allows a retry. A null response for either list is reported as a
                        // network error.
                        if ((response == null) || (marketSub == null)) {
                            isInitialized = false;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    LoggerImpl.wB(null, "[HiveIAP] onMarketListener: initialize response error");
                                    listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4NetworkError,
                                            "[HiveIAP] initialize response error"), null);
                                }
                            });

                            return;
                        }

                        // The consumable list is required. A failed subscription request only means
                        // that no subscription pids are merged below.
                        if (!response.isSuccess()) {
                            isInitialized = false;

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    LoggerImpl.wB(null, "[HiveIAP] onMarketListener: ResponseMarket instance error "
                                            + response.mResult);
                                    // failure response code
                                    listener.onIAPV4MarketInfo(response.mResult, null);
                                }
                            });

                            return;
                        }

                        // Both responses must be the market-list subtype before the casts below.
                        // Otherwise the connect fails with IAPV4FailMarketConnect.
                        if (!((response instanceof IAPV4Network.ResponseMarket)
                                && (marketSub instanceof IAPV4Network.ResponseMarket))) {
                            // market instance error
                            isInitialized = false;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    LoggerImpl.wB(null, "[HiveIAP] onMarketListener: ResponseMarket instance error");
                                    listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect,
                                            "[HiveIAP] ResponseMarket instance error"), null);
                                }
                            });

                            return;
                        }


                        // to single selected market id
                        final IAPV4Network.ResponseMarket responseMarket = (IAPV4Network.ResponseMarket) response;
                        final IAPV4Network.ResponseMarket subscriptionMarket = (IAPV4Network.ResponseMarket) marketSub;

                        // A single listed market is chosen at once. With several, the saved
                        // property iapv4.selected_market is used only if it names a listed market.
                        // Otherwise selectedMarket becomes 0, and showMarketSelection has to ask
                        // the user later.
                        if (responseMarket.mMarket_list.length == 1) {
                            // Auto Select Market
                            LoggerImpl.iB(null, "[HiveIAP] Market list length: 1");
                            selectedMarket = responseMarket.mMarket_list[0].iapType.getValue();
                        } else {
                            // Properties are loaded on first use so that the selection saved by
                            // showMarketSelection can be read back here.
                            if (Property.getInstance().isLoaded() == false) {
                                Property.getInstance().loadProperties(context);
                            }

                            String selectedMarketString = Property.getInstance().getValue("iapv4.selected_market");
                            // A missing or non-numeric property value becomes 0.
                            int selectedMarketIntVal = 0;
                            if (!TextUtils.isEmpty(selectedMarketString)) {
                                try {
                                    selectedMarketIntVal = Integer.parseInt(selectedMarketString);
                                } catch (NumberFormatException e) {
                                    selectedMarketIntVal = 0;
                                }
                            }

                            // Keeps the matched id or ends at 0. For example, with a saved value
                            // of 4 and listed types whose values are 2 then 4, the first pass sets
                            // 0 and the second matches and breaks, leaving 4. If nothing matches,
                            // the last pass leaves 0. An empty list skips the loop, and
                            // selectedMarket keeps its previous value.
                            for (IAPV4Market iapMarket : responseMarket.mMarket_list) {
                                if (iapMarket.iapType.getValue() == selectedMarketIntVal) {
                                    selectedMarket = selectedMarketIntVal;
                                    LoggerImpl.dB(null, "[HiveIAP] match with selected market property.");
                                    break;
                                }

                                selectedMarket = 0;
                            }

                            if (selectedMarket == 0) {
                                LoggerImpl.dB(null, "[HiveIAP] mismatch between response market ids and selected market property.");
                            }
                        }

                        LoggerImpl.iB(null, "[HiveIAP] selectedMarket: " + selectedMarket);

                        // Stored even when a market is already chosen; showMarketSelection opens
                        // this page only while selectedMarket is 0.
                        marketSelectUrl = responseMarket.mMarketSelectUrl;
                        LoggerImpl.iB(null, "[HiveIAP] marketSelectUrl: " + marketSelectUrl);

                        // HiveIAP market initialize listener
                        IAPV4.IAPV4MarketInfoListener marketListener = new IAPV4.IAPV4MarketInfoListener() {
                            // Counts every report, success or failure. Completion happens only
                            // when this equals the consumable list length, so a store that never
                            // reports keeps the outer listener from being called.
                            int initializedMarketCount = 0;
                            // Types of the stores that reported success, in report order.
                            ArrayList<IAPV4Type> marketIds = new ArrayList<IAPV4Type>();

                            @Override
                            public synchronized void onIAPV4MarketInfo(ResultAPI api, List<IAPV4Type> market) {

                                LoggerImpl.iB(null, "[HiveIAP] onMarketListener: " + api + ", market: " + market);
                                initializedMarketCount++;

                                if (api.isSuccess()) {
                                    // A successful report is expected to carry its store type as
                                    // the first list element.
                                    marketIds.add(market.get(0));
                                }

                                if (initializedMarketCount == responseMarket.mMarket_list.length) {
                                    // market initialize done
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The size is only a capacity hint; the list starts
                                            // empty and is filled per case.
                                            List<IAPV4Type> _market = new ArrayList<IAPV4Type>(marketIds.size());
                                            switch (marketIds.size()) {
                                                case 0:
                                                    // failed
                                                    isInitialized = false;
                                                    LoggerImpl.dB(null, "[HiveIAP] onMarketListener: initialize response: market initialize error");
                                                    listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect,
                                                            "[HiveIAP] ResponseMarket market initialize error"), null);
                                                    break;

                                                // One connected store overrides the earlier choice
                                                // even if several were listed. Example:
                                                // GOOGLE_PLAYSTORE and ONESTORE are listed and only
                                                // GOOGLE_PLAYSTORE connects, so selectedMarket
                                                // becomes GOOGLE_PLAYSTORE's value and routed calls
                                                // go there.
                                                case 1:
                                                    // only one market connected, select it
                                                    selectedMarket = marketIds.get(0).getValue();
                                                    _market.add(0, marketIds.get(0));

                                                    // success
                                                    isInitialized = true;
                                                    LoggerImpl.dB(null, "[HiveIAP] onMarketListener: initialize response: success, market: " + selectedMarket);

                                                    listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success"), _market);

                                                    // Stored purchase logs are sent only after a
                                                    // successful connect; onStart repeats this on later
                                                    // starts.
                                                    IAPV4LogSender.getInstance().doWork();
                                                    break;

                                                // Several connected stores: the listener gets all of
                                                // them in report order, and selectedMarket stays as
                                                // chosen from the single-entry rule or the saved
                                                // property, which may be 0.
                                                default:
                                                    int idx = 0;
                                                    for (IAPV4Type marketId : marketIds) {
                                                        _market.add(idx, marketId);
                                                        idx++;
                                                    }

                                                    // success
                                                    isInitialized = true;

                                                    LoggerImpl.dB(null, "[HiveIAP] onMarketListener: initialize response: success");

                                                    listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success"), _market);
                                                    IAPV4LogSender.getInstance().doWork();
                                                    break;
                                            }
                                        }
                                    });
                                }
                            }
                        };


                        // Copies the subscription pid list onto the consumable market entry of the
                        // same type, so each store object receives both pid lists. A type missing
                        // from the subscription response keeps a null subscription list.
                        for (IAPV4Market read_market : responseMarket.mMarket_list) {
                            LoggerImpl.iB(null, "[HiveIAP] Market: " + read_market);
                            if (subscriptionMarket.mMarket_list != null) {
                                for (IAPV4Market market : subscriptionMarket.mMarket_list) {
                                    if (market.iapType.equals(read_market.iapType)) {
                                        read_market.marketSubscriptionPidList = market.marketPidList;
                                    }
                                }

                            }

                            // Each supported type puts its store object into its slot before
                            // connecting, so routing already works when the store reports. An
                            // unsupported type reports NOT_SUPPORTED straight away, so the
                            // completion count can still reach the list length.
                            switch (read_market.iapType) {
                                case GOOGLE_PLAYSTORE:
                                    PlayStoreGPBL playStore = PlayStoreGPBL.getInstance(context, read_market);
                                    markets.put(IAPV4Type.GOOGLE_PLAYSTORE.getValue(), playStore);
                                    playStore.marketConnect(marketListener);
                                    break;

                                case ONESTORE:
                                    OneStore onestore = OneStore.getInstance(context, read_market);
                                    markets.put(IAPV4Type.ONESTORE.getValue(), onestore);
                                    onestore.marketConnect(marketListener);
                                    break;

                                case HIVE_LEBI:
                                    LebiStore lebiStore = LebiStore.getInstance(context, read_market);
                                    markets.put(IAPV4Type.HIVE_LEBI.getValue(), lebiStore);
                                    lebiStore.marketConnect(marketListener);
                                    break;

                                default:
                                    markets.put(read_market.iapType.getValue(), NotSupportMarket.getInstance());
                                    List<IAPV4Type> market = new ArrayList<IAPV4Type>();
                                    market.add(read_market.iapType);
                                    marketListener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.NOT_SUPPORTED,
                                            ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] initialize not supported market"), market);
                                    break;
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void getProductInfo(final IAPV4.IAPV4ProductInfoListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] getProductInfo");
        final Handler handler = new Handler(Looper.getMainLooper());

        final ResultAPI checkParamResult = checkParams("getProductInfo", listener);
        if (checkParamResult.isFailure()) {
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onIAPV4ProductInfo(checkParamResult, null, 0);
                    }
                });
            }

            return;
        }

        if (selectedMarket == 0) {
            LoggerImpl.vB(null, "[HiveIAP] no selected market");

            showMarketSelection(new IAPV4.IAPV4MarketInfoListener() {
                @Override
                public void onIAPV4MarketInfo(ResultAPI api, List<IAPV4Type> market) {
                    if (api.isSuccess()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Reads selectedMarket only after the selection step has stored
                                // the user's choice in it.
                                markets.get(selectedMarket).getProductInfo(listener);
                            }
                        });
                    } else {
                        LoggerImpl.eB(null, "[HiveIAP] getProductInfo showPayment failed");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onIAPV4ProductInfo(api, null, 0);
                            }
                        });
                    }
                }
            });
        } else {
            markets.get(selectedMarket).getProductInfo(listener);
        }
    }

    @Override
    public void getSubscriptionProductInfo(final IAPV4.IAPV4ProductInfoListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] getProductInfo");
        final Handler handler = new Handler(Looper.getMainLooper());

        final ResultAPI checkParamResult = checkParams("getProductInfo", listener);
        if (checkParamResult.isFailure()) {
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onIAPV4ProductInfo(checkParamResult, null, 0);
                    }
                });
            }

            return;
        }

        if (selectedMarket == 0) {
            LoggerImpl.vB(null, "[HiveIAP] no selected market");

            showMarketSelection(new IAPV4.IAPV4MarketInfoListener() {
                @Override
                public void onIAPV4MarketInfo(ResultAPI api, List<IAPV4Type> market) {
                    if (api.isSuccess()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                markets.get(selectedMarket).getSubscriptionProductInfo(listener);
                            }
                        });
                    } else {
                        LoggerImpl.eB(null, "[HiveIAP] getProductInfo showPayment failed");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onIAPV4ProductInfo(api, null, 0);
                            }
                        });
                    }
                }
            });
        } else {
            markets.get(selectedMarket).getSubscriptionProductInfo(listener);
        }
    }

    @Override
    public synchronized void purchase(final String marketPid, final String additionalInfo,
                                      final IAPV4.IAPV4PurchaseListener listener) {
        LoggerImpl.v("[HiveIAP] purchase marketPid: " + marketPid + ", additionalInfo: " + additionalInfo);
        LoggerImpl.vR(null, "[HiveIAP] purchase marketPid: " + marketPid + ", additionalInfo: " + (additionalInfo != null ? additionalInfo.length() : ""));

        // check param
        ResultAPI checkParamResult = checkParams("purchase", listener);
        if (checkParamResult.isFailure()) {
            if (listener != null) {
                onPurchaseFinish(checkParamResult, null, listener);
            }

            return;
        }

        // check marketPid
        if (TextUtils.isEmpty(marketPid)) {
            LoggerImpl.eB(null, "[HiveIAP] purchase marketPid is empty");
            onPurchaseFinish(new ResultAPI(-1, ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    "[HiveIAP] purchase need marketPid"), null, listener);
            return;
        }

        // check selected market
        if (selectedMarket == 0) {
            LoggerImpl.wB(null, "[HiveIAP] purchase no selected market");
            onPurchaseFinish(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] purchase need initialize, shop or showPayment API"), null, listener);
            return;
        }

        // pre-purchase api
        // getProduct info
        // check marketPid
        IAPV4.IAPV4Product product = markets.get(selectedMarket).getProductInfo(marketPid);
        if (product == null) {
            LoggerImpl.eB(null, "[HiveIAP] purchase check error: need product info for marketPid: " + marketPid);
            onPurchaseFinish(new ResultAPI(-1, ResultAPI.Code.IAPV4ProductNotExist,
                    "[HiveIAP] purchase check error: need product info for marketPid: " + marketPid), null, listener);
            return;
        }

        // pre-purchase request data
        JSONObject prePurchase = new JSONObject();
        try {
            prePurchase.put("market_pid", marketPid);
            prePurchase.put("price", product.price);
            prePurchase.put("currency", product.currency);
            prePurchase.put("request_time_ms", System.currentTimeMillis());
        } catch (JSONException e) {
            LoggerImpl.eB(null, "[HiveIAP] purchase marketPid error");
            onPurchaseFinish(new ResultAPI(-1, ResultAPI.Code.IAPV4PurchaseParamJsonException,
                    "[HiveIAP] purchase marketPid error: " + marketPid), null, listener);
            return;
        }

        // check receipt info
        if (TransactionInfo.isContains(selectedMarket, marketPid)) {
            LoggerImpl.iB(null, "[HiveIAP] purchase transaction market id: " + IAPV4Market.marketIdToIAPType(selectedMarket));
            onPurchaseFinish(new ResultAPI(-10, ResultAPI.Code.IAPV4NeedRestore,
                    "[HiveIAP] purchase need restore, market id: " + IAPV4Market.marketIdToIAPType(selectedMarket)), null, listener);
            return;
        }

        // Sent before the store purchase starts. The call here neither waits for nor checks the
        // response.
        IAPV4Network.getInstance().purchase(IAPV4Network.Gateway.REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE, prePurchase);

        markets.get(selectedMarket).purchase(marketPid, additionalInfo, listener);
    }

    @Override
    public synchronized void purchaseSubscriptionUpdate(final String marketPid, final String prevMarketPid,
                                                        final String additionalInfo,
                                                        final IAPV4.IAPV4PurchaseListener listener) {
        LoggerImpl.v("[HiveIAP] purchase marketPid: " + marketPid + ", additionalInfo: " + additionalInfo);
        LoggerImpl.vR(null, "[HiveIAP] purchase marketPid: " + marketPid + ", additionalInfo: " + (additionalInfo != null ? additionalInfo.length() : ""));

        // check param
        ResultAPI checkParamResult = checkParams("purchase", listener);
        if (checkParamResult.isFailure()) {
            if (listener != null) {
                onPurchaseFinish(checkParamResult, null, listener);
            }

            return;
        }

        // check marketPid
        if (TextUtils.isEmpty(marketPid)) {
            LoggerImpl.eB(null, "[HiveIAP] purchase marketPid is empty");
            onPurchaseFinish(new ResultAPI(-1, ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    "[HiveIAP] purchase need marketPid"), null, listener);
            return;
        }

        // check selected market
        if (selectedMarket == 0) {
            LoggerImpl.wB(null, "[HiveIAP] purchase no selected market");
            onPurchaseFinish(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] purchase need initialize, shop or showPayment API"), null, listener);
            return;
        }

        // pre-purchase api
        // getProduct info
        // check marketPid
        IAPV4.IAPV4Product product = markets.get(selectedMarket).getProductInfo(marketPid);
        if (product == null) {
            LoggerImpl.eB(null, "[HiveIAP] purchase check error: need product info for marketPid: " + marketPid);
            onPurchaseFinish(new ResultAPI(-1, ResultAPI.Code.IAPV4ProductNotExist,
                    "[HiveIAP] purchase check error: need product info for marketPid: " + marketPid), null, listener);
            return;
        }

        // pre-purchase request data
        JSONObject prePurchase = new JSONObject();
        try {
            prePurchase.put("market_pid", marketPid);
            prePurchase.put("price", product.price);
            prePurchase.put("currency", product.currency);
            prePurchase.put("request_time_ms", System.currentTimeMillis());
        } catch (JSONException e) {
            LoggerImpl.eB(null, "[HiveIAP] purchase marketPid error");
            onPurchaseFinish(new ResultAPI(-1, ResultAPI.Code.IAPV4PurchaseParamJsonException,
                    "[HiveIAP] purchase marketPid error: " + marketPid), null, listener);
            return;
        }

        // check receipt info
        if (TransactionInfo.isContains(selectedMarket, marketPid)) {
            LoggerImpl.iB(null, "[HiveIAP] purchase transaction market id: " + IAPV4Market.marketIdToIAPType(selectedMarket));
            onPurchaseFinish(new ResultAPI(-10, ResultAPI.Code.IAPV4NeedRestore,
                    "[HiveIAP] purchase need restore, market id: " + IAPV4Market.marketIdToIAPType(selectedMarket)), null, listener);
            return;
        }

        IAPV4Network.getInstance().purchase(IAPV4Network.Gateway.REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE, prePurchase);

        markets.get(selectedMarket).purchaseSubscriptionUpdate(marketPid, prevMarketPid, additionalInfo, listener);
    }

    @Override
    public synchronized void restore(final IAPV4.IAPV4RestoreListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] restore");

        ResultAPI checkParamResult = checkParams("restore", listener);
        if (checkParamResult.isFailure()) {
            if (listener != null) {
                onRestoreFinish(checkParamResult, null, listener);
            }

            return;
        }

        // check selected market
        if (selectedMarket == 0) {
            LoggerImpl.wB(null, "[HiveIAP] restore no selected market");
            onRestoreFinish(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] restore need initialize, shop or showPayment API"), null, listener);
            return;
        } else {
            // check product list init
            boolean isProductList = markets.get(selectedMarket).isGetConsumableProductList();

            if (isProductList == false) {
                LoggerImpl.wB(null, "[HiveIAP] restore product list is empty. try internal getProductInfo().");

                markets.get(selectedMarket).getProductInfo(new IAPV4.IAPV4ProductInfoListener() {
                    @Override
                    public void onIAPV4ProductInfo(ResultAPI api, List<IAPV4Product> productList, int productListResId) {
                        if (api.isSuccess()) {
                            LoggerImpl.wB(null, "[HiveIAP] restore internal getProductInfo() success. try restore.");
                            markets.get(selectedMarket).restore(listener);
                        } else {
                            LoggerImpl.wB(null, "[HiveIAP] restore product list is empty. plz try getProductInfo() first. : " + api);
                            onRestoreFinish(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4EmptyProductList,
                                            "[HiveIAP] restore product list is empty. plz try getProductInfo() first. : " + api),
                                    null, listener);
                        }
                    }
                });
            } else {
                markets.get(selectedMarket).restore(listener);
            }
        }
    }

    @Override
    public synchronized void restoreSubscription(final IAPV4.IAPV4RestoreListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] restore");

        ResultAPI checkParamResult = checkParams("restoreSubscription", listener);
        if (checkParamResult.isFailure()) {
            if (listener != null) {
                onRestoreFinish(checkParamResult, null, listener);
            }

            return;
        }

        // check selected market
        if (selectedMarket == 0) {
            LoggerImpl.wB(null, "[HiveIAP] restore no selected market");
            onRestoreFinish(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] restoreSubscription need initialize, shop or showPayment API"), null, listener);
            return;
        } else {
            // check product list init
            boolean isProductList = markets.get(selectedMarket).isGetSubscriptionProductList();

            if (isProductList == false) {
                LoggerImpl.wB(null, "[HiveIAP] restoreSubscription product list is empty. try internal getProductInfo().");

                markets.get(selectedMarket).getSubscriptionProductInfo(new IAPV4.IAPV4ProductInfoListener() {
                    @Override
                    public void onIAPV4ProductInfo(ResultAPI api, List<IAPV4Product> productList, int productListResId) {
                        if (api.isSuccess()) {
                            LoggerImpl.wB(null, "[HiveIAP] restoreSubscription internal getProductInfo() success. try restoreSubscription.");
                            markets.get(selectedMarket).restoreSubscription(listener);
                        } else {
                            LoggerImpl.wB(null, "[HiveIAP] restoreSubscription product list is empty. plz try getProductInfo() first. : " + api);
                            onRestoreFinish(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4EmptyProductList,
                                            "[HiveIAP] restoreSubscription product list is empty. plz try getProductInfo() first. : " + api),
                                    null, listener);
                        }
                    }
                });
            } else {
                markets.get(selectedMarket).restoreSubscription(listener);
            }
        }
    }

    @Override
    public synchronized void transactionFinish(String marketPid, final IAPV4.IAPV4TransactionFinishListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] transactionFinish marketPid: " + marketPid);

        // check param
        ResultAPI checkParamResult = checkParams("transactionFinish", listener);
        if (checkParamResult.isFailure()) {
            if (listener != null) {
                listener.onIAPV4TransacionFinish(checkParamResult, marketPid);
            }

            return;
        }

        // check marketPid
        if (TextUtils.isEmpty(marketPid)) {
            LoggerImpl.eB(null, "[HiveIAP] transactionFinish marketPid is empty");
            listener.onIAPV4TransacionFinish(new ResultAPI(-1, ResultAPI.Code.IAPV4FinishMarketPidEmpty,
                    "[HiveIAP] transactionFinish need marketPid"), marketPid);
            return;
        }

        // check selected market
        if (selectedMarket == 0) {
            LoggerImpl.wB(null, "[HiveIAP] transactionFinish no selected market");
            listener.onIAPV4TransacionFinish(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] transactionFinish need initialize, productInfo or showPayment API"), marketPid);
            return;
        } else {
            markets.get(selectedMarket).transactionFinish(marketPid, listener);
        }
    }

    @Override
    public synchronized void transactionMultiFinish(final List<String> marketPidList, final IAPV4.IAPV4TransactionMultiFinishListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] transactionMultiFinish");

        // check param
        ResultAPI checkParamResult = checkParams("transactionMultiFinish", listener);
        if (checkParamResult.isFailure()) {
            if (listener != null) {
                List<ResultAPI> resultAPIList = new ArrayList<ResultAPI>();
                resultAPIList.add(checkParamResult);
                listener.onIAPV4TransacionMultiFinish(resultAPIList, marketPidList);
            }

            return;
        }

        // check marketPid
        if (marketPidList == null || marketPidList.size() <= 0) {
            LoggerImpl.eB(null, "[HiveIAP] transactionMultiFinish marketPid is empty");
            List<ResultAPI> resultAPIList = new ArrayList<ResultAPI>();
            resultAPIList.add(new ResultAPI(-1, ResultAPI.Code.IAPV4FinishMarketPidEmpty,
                    "[HiveIAP] transactionMultiFinish need marketPid"));

            listener.onIAPV4TransacionMultiFinish(resultAPIList, marketPidList);
            return;
        }

        // check selected market
        if (selectedMarket == 0) {
            LoggerImpl.wB(null, "[HiveIAP] transactionMultiFinish no selected market");
            List<ResultAPI> resultAPIList = new ArrayList<ResultAPI>();
            resultAPIList.add(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] transactionMultiFinish need initialize, productInfo or showPayment API"));

            listener.onIAPV4TransacionMultiFinish(resultAPIList, marketPidList);
            return;
        } else {
            // finish each marketPid in turn, waiting for every result
            Android.executeAsync(new Callable<Void>() {
                // Kept as fields of the task so the inner listener can append to them. Each pid
                // adds one entry to each list, either from the store's report or from the
                // interrupted-wait branch, so the two lists stay index-aligned.
                List<ResultAPI> resultAPIList = new ArrayList<ResultAPI>();
                List<String> resultMarketPidList = new ArrayList<String>();

                @Override
                public Void call() throws Exception {

                    for (String marketPid : marketPidList) {
                        // A new one-count latch for each pid makes the loop wait for that pid's
                        // report before starting the next, so this loop never has two finishes in
                        // flight.
                        final CountDownLatch latch = new CountDownLatch(1);

                        // The store may report from another thread. The countDown/await pair makes
                        // its list additions visible to this thread before the next pid runs.
                        markets.get(selectedMarket).transactionFinish(marketPid,
                                new IAPV4.IAPV4TransactionFinishListener() {
                                    @Override
                                    public void onIAPV4TransacionFinish(ResultAPI api, String marketPid) {
                                        resultAPIList.add(api);
                                        resultMarketPidList.add(marketPid);
                                        latch.countDown();
                                    }
                                });

                        try {
                            latch.await();
                        } catch (Exception e) {
                            // An interrupted wait adds an error result for its pid, so the two
                            // result lists keep the same length.
                            resultAPIList.add(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError));
                            resultMarketPidList.add(marketPid);
                        }

                    }

                    // Delivered only after every pid has been handled.
                    Android.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onIAPV4TransacionMultiFinish(resultAPIList, resultMarketPidList);
                        }
                    });

                    return null;
                }
            }, 30 * 1000, new Runnable() {
                @Override
                public void run() {
                    // Fallback answer: one error with code -4 for each pid, paired with the
                    // caller's original pid list, regardless of finishes already done.
                    List<ResultAPI> resultAPIList = new ArrayList<ResultAPI>();

                    for (String marketPid : marketPidList) {
                        resultAPIList.add(new ResultAPI(-4, ResultAPI.Code.IAPV4ResponseError));
                    }

                    Android.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onIAPV4TransacionMultiFinish(resultAPIList, marketPidList);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void showMarketSelection(final IAPV4.IAPV4MarketInfoListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] showMarketSelection");

        if (listener == null) {
            LoggerImpl.eB(null, "[HiveIAP] showMarketSelection listener is null");
            return;
        }

        if (isInitialized() == false) {
            LoggerImpl.eB(null, "[HiveIAP] showMarketSelection need initialize");
            listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] showMarketSelection need initialize"), null);
            return;
        }

        // An existing selection is reported as success without showing anything.
        if (selectedMarket != 0) {
            LoggerImpl.iB(null, "[HiveIAP] showMarketSelection auto selected: " + selectedMarket);

            List<IAPV4Type> market = new ArrayList<IAPV4Type>();
            market.add(IAPV4Market.marketIdToIAPType(selectedMarket));
            listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success"), market);
            return;
        }

        if (TextUtils.isEmpty(marketSelectUrl)) {
            listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4EmptyMarketURL,
                    "Market selection URL is emptry or null"), null);
            return;
        }

        // Allows only one dialog at a time; the flag is cleared when the dialog finishes.
        if (isShowPayment == true) {
            listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressMarketSelect,
                    "ShowPayment is already in progress"), null);
            return;
        }
        isShowPayment = true;

        String gameLang = ConfigurationImpl.getInstance().getHiveLanguage();
        String locale = Android.getLanguage();


        // POST body carrying the game and device languages, where a null language becomes an empty
        // string. A JSON error is only logged, and the body keeps whatever fields were already
        // added.
        JSONObject data = new JSONObject();
        try {
            data.put("game_language", TextUtils.isEmpty(gameLang) ? "" : gameLang);
            data.put("language", TextUtils.isEmpty(locale) ? "" : locale);
        } catch (JSONException e1) {
            LoggerImpl.wB(null, "[HiveIAP] showPayment create param failed, json exception. : " + e1.toString());
        }
        String postData = data.toString();

        final Handler handler = new Handler(Looper.getMainLooper());

        final IAPWebViewDialog webDialog = new IAPWebViewDialog(IAPWebViewDialog.ACTION_TYPE.ACTION_PAYMENT, marketSelectUrl, postData, new IAPWebViewDialog.IAPWebViewDialogListener() {
            @Override
            public void onWebViewFinish(String scheme) {
                // Cleared first, so every outcome, including a cancel or a parse error, allows a
                // new dialog.
                isShowPayment = false;
                if (scheme == null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 결제스킴 null
                            listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4CancelMarketSelect,
                                    "[HiveIAP] showPayment scheme is null"), null);
                        }
                    });
                    return;
                }

                try {
                    // parse the market selection result scheme
                    //scheme : c2s://marketSelectResult?result=lebi(google or onestore)
                    Uri deepLinkUri = Uri.parse(scheme);
                    String _scheme = deepLinkUri.getScheme();
                    String _host = deepLinkUri.getHost();
                    // Only scheme c2s with host marketSelectResult counts as a selection. Anything
                    // else is reported as a cancel with IAPV4CancelMarketSelect.
                    if (TextUtils.equals("c2s", _scheme) && TextUtils.equals("marketSelectResult", _host)) {
                        String result = deepLinkUri.getQueryParameter("result");
                        LoggerImpl.dB(null, "[HiveIAP] HiveIAPActivity queryParameterName : " + result);

                        ResultAPI resultApi;
                        IAPV4Type selectedMarketByUser = null;

                        // Maps the result query value to a store type. The values apple, google,
                        // lebi and onestore succeed; any other value, including a missing one, is
                        // a failure with no market.
                        if (TextUtils.equals("apple", result)) {
                            resultApi = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: apple");
                            selectedMarketByUser = IAPV4Type.APPLE_APPSTORE;
                        } else if (TextUtils.equals("google", result)) {
                            resultApi = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: google");
                            selectedMarketByUser = IAPV4Type.GOOGLE_PLAYSTORE;
                        } else if (TextUtils.equals("lebi", result)) {
                            // The lebi choice needs the account's uid. Without one, an error
                            // dialog is shown, selectedMarket is left unchanged, and the listener
                            // gets code -9 with IAPV4NeedSignIn only when the dialog is clicked.
                            AuthV4Impl.AccountV4 account = AuthV4Impl.getAccountV4();
                            String uid = (account != null) ? account.uid : "";
                            if (TextUtils.isEmpty(uid)) {
                                final ResultAPI result_ = new ResultAPI(-9, ResultAPI.Code.IAPV4NeedSignIn, "");
                                LebiStorePurchaseErrorDialog dialog = new LebiStorePurchaseErrorDialog(context, new LebiStorePurchaseErrorDialog.OnClickListener() {
                                    @Override
                                    public void onClick() {
                                        listener.onIAPV4MarketInfo(result_, null);
                                    }
                                });
                                dialog.show();
                                return;
                            }
                            resultApi = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: lebi");
                            selectedMarketByUser = IAPV4Type.HIVE_LEBI;
                        } else if (TextUtils.equals("onestore", result)) {
                            resultApi = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: onestore");
                            selectedMarketByUser = IAPV4Type.ONESTORE;
                        } else {
                            resultApi = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4CancelMarketSelect,
                                    "[HiveIAP] showPayment scheme fail: " + result);
                        }

                        // user selected market
                        final List<IAPV4Type> marketList = new ArrayList<IAPV4Type>();

                        // Saves the choice so that the next marketConnect with several markets
                        // picks it up from iapv4.selected_market. The properties are written
                        // explicitly only when autosave is off.
                        if (resultApi.isSuccess() && selectedMarketByUser != null) {

                            marketList.add(selectedMarketByUser);

                            // Example: result=onestore sets selectedMarket to
                            // IAPV4Type.ONESTORE.getValue(), and that number is saved as a string.
                            selectedMarket = marketList.get(0).getValue();

                            /** property api **/
                            if (Property.getInstance().isLoaded() == false) {
                                Property.getInstance().loadProperties(context);
                            }

                            Property.getInstance().setValue("iapv4.selected_market", String.valueOf(selectedMarket));

                            if (Property.getInstance().isAutosave() == false) {
                                Property.getInstance().writeProperties(context);
                            }
                        }

                        // Copied into a final local so the posted runnable can use it.
                        final ResultAPI result_ = resultApi;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // 결제화면 실행( 성공, 실패, 취소 )

                                if (result_.isSuccess()) {
                                    listener.onIAPV4MarketInfo(result_, marketList);
                                } else {
                                    listener.onIAPV4MarketInfo(result_, null);
                                }
                            }
                        });
                    } else {
                        final String failMessage = "[HiveIAP] showPayment scheme fail: " + scheme;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4CancelMarketSelect,
                                        failMessage), null);
                            }
                        });
                    }
                } catch (final Exception e) {
                    LoggerImpl.wB(null, "[HiveIAP] HiveIAPActivity url scheme error: " + e.toString());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 결제 은행 전용 스킴 결과 파싱에러
                            listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4CancelMarketSelect,
                                    "[HiveIAP] showPayment scheme fail: " + e.toString()), null);
                        }
                    });
                }
            }
        });
        webDialog.show();
    }

    @Override
    public void getBalanceInfo(IAPV4.IAPV4BalanceInfoListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] getBalanceInfo");

        // check param
        ResultAPI checkParamResult = checkParams("balance", listener);
        if (checkParamResult.isFailure()) {
            if (listener != null) {
                listener.onIAPV4Balance(checkParamResult, 0);
            }

            return;
        }

        // check selected market
        if (selectedMarket == 0) {
            LoggerImpl.wB(null, "[HiveIAP] balance no selected market");
            listener.onIAPV4Balance(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] badge need initialize, shop or showPayment API"), 0);
            return;
        } else {
            markets.get(selectedMarket).getBalanceInfo(listener);
        }
    }

    @Override
    public void showCharge(IAPV4.IAPV4BalanceInfoListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] showCharge");

        // check param
        ResultAPI checkParamResult = checkParams("showCharge", listener);
        if (checkParamResult.isFailure()) {
            if (listener != null) {
                listener.onIAPV4Balance(checkParamResult, 0);
            }

            return;
        }

        // check selected market
        if (selectedMarket == 0) {
            LoggerImpl.wB(null, "[HiveIAP] showCharge no selected market");
            listener.onIAPV4Balance(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] showCharge need initialize, shop or showPayment API"), 0);
            return;
        } else {
            markets.get(selectedMarket).showCharge(listener);
        }
    }

    /**
     * Reports the pending promoted-purchase pid at most once. A non-empty pid is returned with a
     * ResultAPI built with no arguments and then cleared, so a second call gets code 10 with
     * IAPV4PromoteMarketPidEmpty. The listener runs on the caller's thread.
     */
    public void checkPromotePurchase(IAPV4.IAPV4CheckPromotePurchaseListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] checkPromotePurchase");

        // check param
        ResultAPI checkParamResult = checkParams("checkPromotePurchase", listener);
        if (checkParamResult.isFailure()) {
            if (listener != null) {
                listener.onIAPV4CheckPromotePurchase(checkParamResult, null);
            }

            return;
        }

        // check selected market
        if (selectedMarket == 0) {
            LoggerImpl.wB(null, "[HiveIAP] purchase no selected market");

            listener.onIAPV4CheckPromotePurchase(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] purchase need initialize, shop or showPayment API"), null);
            return;
        }

        if (promotePurchaseMarketPid != null && !promotePurchaseMarketPid.isEmpty()) {
            final String marketPid = promotePurchaseMarketPid;
            listener.onIAPV4CheckPromotePurchase(new ResultAPI(), marketPid);
            // 1회성 검사 후 값소진
            promotePurchaseMarketPid = null;
        } else {
            listener.onIAPV4CheckPromotePurchase(new ResultAPI(10, ResultAPI.Code.IAPV4PromoteMarketPidEmpty,
                    "[HIVEIAP] Promote purchase MarketPid is empty or null"), null);
        }
    }

    /**
     * Stores the pid for checkPromotePurchase. A later call overwrites an unread pid, and a null
     * or empty value counts as none when checked.
     */
    public void setPromotePurchaseMarketPid(String marketPid) {
        LoggerImpl.wB(null, "[HiveIAP] SetPromotePurchaseMarketpid : " + marketPid);
        promotePurchaseMarketPid = marketPid;
    }

    /**
     * Sends one revenue event for each receipt that has a product. The amount is the price times
     * one million, rounded: a price of 1.99 gives 1990000 micros. The reference id comes from the
     * store-specific receipt: orderId, falling back to token, for GOOGLE_PLAYSTORE; orderId for
     * ONESTORE; and tradeno for HIVE_LEBI.
     */
    private void sendIapAnalyticsLog(IAPV4.IAPV4Receipt... iapv4Receipts) {

        for (IAPV4Receipt iapv4Receipt : iapv4Receipts) {
            if (iapv4Receipt != null && iapv4Receipt.product != null) {

                // The check sits inside the loop, so with no selected market the method returns at
                // the first receipt that has a product, and nothing is sent.
                if (selectedMarket == 0) {
                    LoggerImpl.eB(null, "[HiveIAP] sendIapAnalyticsLog no selected market");
                    return;
                }

                AnalyticsImpl.AnalyticsRevenue revenue = new AnalyticsImpl.AnalyticsRevenue();
                revenue.amountMicros = Math.round(iapv4Receipt.product.price * 1000000);
                revenue.currency = iapv4Receipt.product.currency;
                revenue.description = iapv4Receipt.product.description;
                // The price text uses the default locale's number format, and the formatted string
                // is the currency then the price; for example, USD and 1.99 in an English locale
                // give "USD 1.99".
                revenue.price = NumberFormat.getInstance().format(iapv4Receipt.product.price);
                revenue.formattedString = String.format("%s %s", revenue.currency, revenue.price);
                revenue.itemCount = 1;
                revenue.pid = iapv4Receipt.product.marketPid;
                revenue.title = iapv4Receipt.product.title;

                try {
                    // A receipt whose class does not match its type leaves refId unset, and other
                    // types add no refId. Any exception here is printed and the event is still
                    // sent.
                    switch (iapv4Receipt.type) {
                        case GOOGLE_PLAYSTORE:
                            if (iapv4Receipt instanceof IAPV4ReceiptGoogle) {
                                IAPV4ReceiptGoogle receipt = (IAPV4ReceiptGoogle) iapv4Receipt;

                                if (TextUtils.isEmpty(receipt.orderId) == false) {
                                    revenue.refId = receipt.orderId;
                                } else if (TextUtils.isEmpty(receipt.token) == false) {
                                    revenue.refId = receipt.token;
                                }
                            }
                            break;

                        case ONESTORE:
                            if (iapv4Receipt instanceof IAPV4ReceiptOneStoreV5) {
                                IAPV4ReceiptOneStoreV5 receipt = (IAPV4ReceiptOneStoreV5) iapv4Receipt;
                                revenue.refId = String.valueOf(receipt.orderId);
                            }
                            break;

                        case HIVE_LEBI:
                            if (iapv4Receipt instanceof IAPV4ReceiptLebi) {
                                IAPV4ReceiptLebi receipt = (IAPV4ReceiptLebi) iapv4Receipt;
                                revenue.refId = String.valueOf(receipt.tradeno);
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                AnalyticsImpl.getInstance().sendRevenueEvent(revenue);
            }
        }
    }

    /**
     * Builds one purchase record per receipt and sends it through IAPV4Network with the given
     * request type. The common fields come from the receipt's product. Each supported type then
     * adds its purchase vid. A failure, including an unsupported type, skips only that receipt's
     * record. Post-purchase calls also produce analytics revenue events.
     */
    private void sendPurchaseLog(boolean restored, REQUEST_NETWORK_API request_network_api, final IAPV4Receipt... iapv4Receipts) {
        LoggerImpl.vB(null, "[HiveIAP] sendPurchaseLog");

        for (IAPV4Receipt iapv4Receipt : iapv4Receipts) {
            try {
                JSONObject data = new JSONObject();
                data.put("hiveiap_receipt", IAPV4Network.checkNull(iapv4Receipt.hiveiapReceipt));

                data.put("price", (iapv4Receipt.product != null ? iapv4Receipt.product.price : JSONObject.NULL));
                // original_price is added only when the product has display text for it.
                if (iapv4Receipt.product != null && !TextUtils.isEmpty(iapv4Receipt.product.displayOriginalPrice))
                    data.put("original_price", iapv4Receipt.product.originalPrice);

                data.put("currency", (iapv4Receipt.product != null ? IAPV4Network.checkNull(iapv4Receipt.product.currency) : JSONObject.NULL));

                // time the purchase request was made
                data.put("request_time_ms", System.currentTimeMillis());

                // ONESTORE records carry receipt_level 5, as in getReceiptBypassInfo.
                if (iapv4Receipt.type == IAPV4Type.ONESTORE) {
                    data.put("receipt_level", 5);
                }

                // request_type is 2 for restored and 1 for new purchases, and is left out of
                // post-purchase records.
                if (REQUEST_NETWORK_API.REQUEST_POST_PURCHASE != request_network_api) {
                    data.put("request_type", restored ? 2 : 1);
                }

                switch (iapv4Receipt.type) {
                    case GOOGLE_PLAYSTORE:
                        if (iapv4Receipt instanceof IAPV4ReceiptGoogle) {
                            IAPV4ReceiptGoogle receipt = (IAPV4ReceiptGoogle) iapv4Receipt;
                            try {
                                // For Google receipts, the product price and currency set above
                                // are overwritten with the receipt's gamePrice and gameCurrency.
                                data.put("price", receipt.gamePrice);
                                data.put("currency", IAPV4Network.checkNull(receipt.gameCurrency));
                                data.put("purchase_vid", IAPV4Network.checkNull(receipt.vid));
                            } catch (JSONException e) {
                                LoggerImpl.wB(null, "[HiveIAP] PlayStore HIVEIAP_PURCHASE error: " + e.toString());
                            }
                        }

                        break;
                    case ONESTORE:
                        if (iapv4Receipt instanceof IAPV4ReceiptOneStoreV5) {
                            IAPV4ReceiptOneStoreV5 receipt = (IAPV4ReceiptOneStoreV5) iapv4Receipt;
                            try {
                                data.put("purchase_vid", IAPV4Network.checkNull(receipt.purchaseVid));
                            } catch (Exception e) {
                                LoggerImpl.wB(null, "[HiveIAP] OneStore HIVEIAP_PURCHASE error: " + e.toString());
                            }
                        }
                        break;

                    case HIVE_LEBI:
                        if (iapv4Receipt instanceof IAPV4ReceiptLebi) {
                            IAPV4ReceiptLebi receipt = (IAPV4ReceiptLebi) iapv4Receipt;
                            try {
                                data.put("purchase_vid", IAPV4Network.checkNull(String.valueOf(receipt.vid)));
                            } catch (Exception e) {
                                LoggerImpl.wB(null, "[HiveIAP] LebiStore HIVEIAP_PURCHASE error: " + e.toString());
                            }
                        }
                        break;

                    // Thrown on purpose, so the outer catch skips sending a record for an unknown
                    // type.
                    default:
                        throw new Exception("Invalid market : " + iapv4Receipt.type);
                }

                IAPV4Network.getInstance().purchase(request_network_api, data);

            } catch (Exception e) {
                LoggerImpl.wB(null, "[HiveIAP] PlayStore HIVEIAP_PURCHASE error: " + e.toString());
            }
        }

        // Analytics are sent only for post-purchase records, which onTransactionFinish and
        // onTransactionMultiFinish send after a successful finish; they are not sent at purchase
        // or restore time.
        if (request_network_api == REQUEST_NETWORK_API.REQUEST_POST_PURCHASE && iapv4Receipts != null) {
            sendIapAnalyticsLog(iapv4Receipts);
        }
    }

    /**
     * Completion point for a purchase. On success with a receipt, it attaches the Base64 bypass
     * info and logs the purchase as a new one (request_type 1). It then posts the result to the
     * main thread. A null listener only skips the delivery.
     */
    public void onPurchaseFinish(final ResultAPI result, final IAPV4Receipt iapv4Receipt, final IAPV4.IAPV4PurchaseListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] onPurchaseFinish \nResultAPI: " + result + "\nIAPV4Receipt: " + iapv4Receipt);

        if (result.isSuccess() && iapv4Receipt != null) {
            iapv4Receipt.bypassInfo = getReceiptBypassInfo(iapv4Receipt);
            sendPurchaseLog(false, REQUEST_NETWORK_API.REQUEST_PURCHASE, iapv4Receipt);
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIAPV4Purchase(result, iapv4Receipt);
                }
            }
        });
    }

    /**
     * The restore counterpart of onPurchaseFinish. Each restored receipt gets bypass info, then
     * all of them are logged in one call with request_type 2 before the result is posted.
     */
    public void onRestoreFinish(final ResultAPI result, final List<IAPV4Receipt> receipts, final IAPV4.IAPV4RestoreListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] onRestoreFinish: " + result);

        if (result.isSuccess() && receipts != null) {
            for (IAPV4Receipt iapv4Receipt : receipts) {
                iapv4Receipt.bypassInfo = getReceiptBypassInfo(iapv4Receipt);
            }

            sendPurchaseLog(true, REQUEST_NETWORK_API.REQUEST_PURCHASE, receipts.toArray(new IAPV4Receipt[receipts.size()]));
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIAPV4Restore(result, receipts);
                }
            }
        });
    }

    /**
     * On success with a receipt, logs the receipt as a post-purchase record, which also sends
     * analytics, then posts the result to the main thread.
     */
    public void onTransactionFinish(final ResultAPI result, final String marketPid, final IAPV4Receipt iapv4Receipt, final IAPV4.IAPV4TransactionFinishListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] onTransactionFinish : " + result + "\nmarketPid : " + marketPid + "\niapv4Receipt : " + iapv4Receipt);

        if (result.isSuccess() && iapv4Receipt != null) {
            sendPurchaseLog(false, REQUEST_NETWORK_API.REQUEST_POST_PURCHASE, iapv4Receipt);
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIAPV4TransacionFinish(result, marketPid);
                }
            }
        });
    }

    /**
     * Expects the three lists to be parallel by index and walks them up to the result list's
     * length. An index missing from another list only skips that entry's log through the catch.
     * The listener gets the result and pid lists unchanged.
     */
    public void onTransactionMultiFinish(final List<ResultAPI> resultList, final List<String> marketPidList, final List<IAPV4Receipt> iapv4Receipt, final IAPV4.IAPV4TransactionMultiFinishListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] onTransactionMultiFinish");

        for (int i = 0; i < resultList.size(); i++) {
            try {
                ResultAPI result = resultList.get(i);
                String marketPid = marketPidList.get(i);
                IAPV4Receipt receipt = iapv4Receipt.get(i);

                LoggerImpl.vB(null, "\n[HiveIAP] onTransactionMultiFinish [" + i + "] : "
                        + "\nresult : " + result + "\nmarketPid : " + marketPid + "\niapv4Receipt : " + receipt);

                if (result.isSuccess() && receipt != null) {
                    sendPurchaseLog(false, REQUEST_NETWORK_API.REQUEST_POST_PURCHASE, receipt);
                }
            } catch (Exception e) {
                LoggerImpl.wB(null, "[HiveIAP] onTransactionMultiFinish exception : " + e.toString());
                e.printStackTrace();
            }
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIAPV4TransacionMultiFinish(resultList, marketPidList);
                }
            }
        });
    }

    /**
     * Sends stored purchase logs again on each start once the market connect has succeeded.
     */
    public void onStart(Activity activity) {
        // market connect 성공 후에 log send work() 예외 처리.
        if (isInitialized() == true) {
            IAPV4LogSender.getInstance().doWork();
        }
    }

    /**
     * Forwards to every store slot, NotSupportMarket ones included, but only while initialized.
     * super runs first here and last in onPause.
     */
    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        LoggerImpl.vB(null, "[HiveIAP] resume");
        isPause = false;
        if (isInitialized() == true) {
            for (int i = 0; i < markets.size(); i++) {
                BaseMarketAPI market = markets.valueAt(i);
                if (market != null) {
                    market.onResume(activity);
                }
            }
        } else {
            LoggerImpl.wB(null, "[HiveIAP] resume, not initialized");
        }
    }

    @Override
    public void onPause(Activity activity) {
        LoggerImpl.vB(null, "[HiveIAP] pause");
        isPause = true;
        if (isInitialized() == true) {
            for (int i = 0; i < markets.size(); i++) {
                BaseMarketAPI market = markets.valueAt(i);
                if (market != null) {
                    market.onPause(activity);
                }
            }
        } else {
            LoggerImpl.wB(null, "[HiveIAP] pause, not initialized");
        }
        super.onPause(activity);
    }

    /**
     * Forwards to all stores even when not initialized, then clears the selection and the
     * initialized flag, so the next use must connect again. The saved selection property is left
     * as it is.
     */
    @Override
    public void onDestroy(Activity activity) {
        LoggerImpl.vB(null, "[HiveIAP] destroy");
        for (int i = 0; i < markets.size(); i++) {
            BaseMarketAPI market = markets.valueAt(i);
            if (market != null) {
                market.onDestroy(activity);
            }
        }
        selectedMarket = 0;
        isInitialized = false;
        super.onDestroy(activity);
    }

    /**
     * Passes the result to every store slot while initialized, so the store that started the
     * activity can pick it out by its request code.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LoggerImpl.vB(null, "[HiveIAP] onActivityResult");
        if (isInitialized() == true) {
            for (int i = 0; i < markets.size(); i++) {
                BaseMarketAPI market = markets.valueAt(i);
                if (market != null) {
                    market.onActivityResult(activity, requestCode, resultCode, data);
                }
            }
        } else {
            LoggerImpl.wB(null, "[HiveIAP] onActivityResult, not initialized");
        }
        super.onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * Static access to the routing id, which is 0 when none is selected.
     */
    public static int getSelectedMarket() {
        return selectedMarket;
    }

    /**
     * 사용  API에 따른 사전 체크 기능
     *
     * @param func
     */
    private ResultAPI checkParams(String func, Object listener) {
        LoggerImpl.iB(null, "[HiveIAP] checkParams: " + func);

        if (!AuthImpl.getInstance().getIsInitialize()
                && !AuthV4Impl.getInstance().isSetup()) {
            LoggerImpl.eB(null, "[HiveIAP] " + func + " need auth initialize");
            return new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.IAPV4NotInitialize,
                    "[HiveIAP] " + func + " need auth initialize");
        }

        if (isInitialized() == false) {
            LoggerImpl.eB(null, "[HiveIAP] " + func + " need market initialize");
            return new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] " + func + " need market initialize");
        }

        // check login  v4 or nonv4
        AuthV4Impl.AccountV4 account = AuthV4Impl.getAccountV4();

        // A V4 account needs both vid and access token; failing that, the uid and session pair
        // must both be present. Example: vid set with an empty token, but uid and session set,
        // still passes. Only a null account, or both pairs incomplete, fails with code -9.
        if (account == null
                || (TextUtils.isEmpty(account.vid) || TextUtils.isEmpty(account.accessToken))
                && (TextUtils.isEmpty(account.uid) || TextUtils.isEmpty(account.uidSession))) {
            LoggerImpl.eB(null, "[HiveIAP] " + func + " need login");
            return new ResultAPI(-9, ResultAPI.Code.IAPV4NeedSignIn,
                    "[HiveIAP] " + func + " need login");
        }

        // This check is skipped with no selection yet, so getProductInfo can still go on to market
        // selection.
        if (selectedMarket != 0) {
            BaseMarketAPI market = markets.get(selectedMarket);
            if (market == null || market.isInitialized() == false) {
                LoggerImpl.eB(null, "[HiveIAP] " + func + " need market initialize");
                return new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect,
                        "[HiveIAP] " + func + " need market initialize");
            }
        }

        return new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] success");
    }

    private Object checkNull(String value) {
        return IAPV4Network.checkNull(value);
    }

    /**
     * Builds a JSON snapshot of app, device, account, product and receipt data for the receipt's
     * bypassInfo, and returns it Base64-encoded without line breaks. A missing account or product
     * is logged and its fields become JSON null. An exception is printed, and the encoded object
     * holds the fields added so far.
     */
    private String getReceiptBypassInfo(IAPV4Receipt receipt) {
        AuthV4Impl.AccountV4 account = AuthV4Impl.getAccountV4();
        if (account == null) {
            LoggerImpl.wB(null, "[HIVEIAP v4] can not get account!");
        }

        IAPV4Product product = (receipt != null) ? receipt.product : null;
        if (product == null) {
            LoggerImpl.wB(null, "[HIVEIAP v4] HIVEIAPV4Product is nil");
        }

        JSONObject json = new JSONObject();
        try {
            json.put("market_id", getSelectedMarket());
            json.put("appid", checkNull(ConfigurationImpl.getInstance().getAppId()));
            json.put("appversion", checkNull(Android.getAppVersion(Configuration.getContext())));
            json.put("did", (account != null) ? checkNull(account.did) : JSONObject.NULL);
            json.put("hive_country", checkNull(ConfigurationImpl.getInstance().getHiveCountry()));
            json.put("country", checkNull(Android.getCountry()));
            json.put("language", checkNull(Android.getLanguage()));
            json.put("game_language", checkNull(ConfigurationImpl.getInstance().getHiveLanguage()));
            json.put("vid", (account != null) ? checkNull(account.vid) : JSONObject.NULL);
            json.put("uid", (account != null) ? checkNull(account.uid) : JSONObject.NULL);
            json.put("server_id", checkNull(ConfigurationImpl.getInstance().getServerId()));
            json.put("device_model", checkNull(Android.getDeviceModel()));
            json.put("os_version", checkNull(Android.getOSVersion()));
            json.put("os_api_level", Android.getOSVersionCode());
            json.put("sdk_version", checkNull(Configuration.getHiveSDKVersion()));
            json.put("price", (product != null) ? product.price : JSONObject.NULL);
            json.put("original_price", (product != null) ? product.originalPrice : JSONObject.NULL);
            json.put("currency", (product != null) ? checkNull(product.currency) : JSONObject.NULL);
            json.put("hiveiap_receipt", (receipt != null) ? checkNull(receipt.hiveiapReceipt) : JSONObject.NULL);

            // ONESTORE receipts carry receipt_level 5 here, as in sendPurchaseLog.
            if (receipt.type == IAPV4Type.ONESTORE) {
                json.put("receipt_level", 5);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String s = json.toString();
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }


    /**
     * Persisted list of pending transactions, stored under the property
     * iapv4.purchase_transaction_info. Every accessor loads the list on first use, and add, remove
     * and reset write the whole list back. Entries are matched by market id and pid only.
     */
    public static class TransactionInfo extends DataModel {
        /**
         * Serializable so the whole list can be stored as one string. Equality uses marketId and
         * marketPid alone, so two records with different receipts for the same pid count as the
         * same entry in contains, indexOf and remove.
         */
        public static class Transaction extends DataModel implements Serializable {
            private static final long serialVersionUID = 324897349L;
            public int marketId;
            public String marketPid;
            public String additionalInfo;
            public String receipt;
            public String signature;
            public String serverId;
            public String purchaseVid;

            @Override
            public boolean equals(Object o) {
                if (o instanceof Transaction) {
                    Transaction t = (Transaction) o;
                    return (marketId == t.marketId && TextUtils.equals(marketPid, t.marketPid));
                }

                return false;
            }
        }

        static ArrayList<Transaction> transactions;

        public static ArrayList<Transaction> get() {
            if (transactions == null) {
                load();
            }

            return transactions;
        }

        /**
         * Builds a probe holding only the key fields and returns the first stored entry equal to
         * it, or null.
         */
        public static Transaction get(int marketId, String marketPid) {
            Transaction t = new Transaction();
            t.marketId = marketId;
            t.marketPid = marketPid;
            if (transactions == null) {
                load();
            }
            int idx = transactions.indexOf(t);
            if (idx < 0) {
                return null;
            }
            return transactions.get(idx);
        }

        /**
         * Appends without looking for an equal entry, so the same pid can be stored twice; remove
         * then drops only the first. It saves even when the argument is null.
         */
        public static void add(Transaction transaction) {
            if (transactions == null) {
                load();
            }
            if (transaction != null) {
                transactions.add(transaction);
            }
            save();
        }

        /**
         * purchase uses this to refuse a new purchase of a pid that still has a stored
         * transaction.
         */
        public static boolean isContains(int marketId, String marketPid) {
            Transaction t = new Transaction();
            t.marketId = marketId;
            t.marketPid = marketPid;

            if (transactions == null) {
                load();
            }
            return transactions.contains(t);
        }

        /**
         * Saves only when an entry was removed, and removes only the first entry equal to the
         * argument.
         */
        public static void remove(Transaction transaction) {
            if (transactions == null) {
                load();
            }
            if (transactions.remove(transaction)) {
                save();
            }
        }

        /**
         * Same as the other remove, but builds the key from its arguments.
         */
        public static void remove(int marketId, String marketPid) {
            Transaction t = new Transaction();
            t.marketId = marketId;
            t.marketPid = marketPid;
            if (transactions == null) {
                load();
            }
            if (transactions.remove(t)) {
                save();
            }
        }

        /**
         * Replaces the list with an empty one and saves it.
         */
        public static void reset() {
            transactions = null;
            transactions = new ArrayList<Transaction>();
            save();
        }

        /**
         * An empty serialized string is not written, so the previously stored value stays in
         * place.
         */
        private static String save() {
            String value = Android.serialize(transactions);

            if (!TextUtils.isEmpty(value)) {
                Property.getInstance().setValue("iapv4.purchase_transaction_info", value);
                Property.getInstance().writeProperties();
            }

            return value;
        }

        @SuppressWarnings("unchecked")
        private static ArrayList<Transaction> load() {
            String value = Property.getInstance().getValue("iapv4.purchase_transaction_info");

            if (TextUtils.isEmpty(value)) {
                transactions = new ArrayList<Transaction>();
            } else {
                try {
                    transactions = (ArrayList<Transaction>) Android.deserialize(value);
                } catch (Exception e) {
                    transactions = new ArrayList<Transaction>();
                }
            }

            return transactions;
        }
    }

    /**
     * One store's configuration from the market response: its type, app id, product pid list, and
     * the raw JSON it came from, plus the subscription pids that marketConnect merges in.
     */
    public static class IAPV4Market {
        public List<String> marketSubscriptionPidList = null;
        public IAPV4Type iapType;
        public String marketAppId;
        public List<String> marketPidList;
        public String originalJson;
        public String licenseKey;

        public IAPV4Market() {
        }

        public IAPV4Market(IAPV4Type marketId, String marketAppId, List<String> marketPidList, String jsonMarketInfo) {
            this.iapType = marketId;
            this.marketAppId = marketAppId;
            this.marketPidList = marketPidList;
            this.originalJson = jsonMarketInfo;
        }

        /**
         * Parses market_id through marketIdToIAPType, market_app_id (empty when absent) and the
         * required market_pid_list. Example: {"market_id":2,"market_pid_list":["a"]} yields
         * GOOGLE_PLAYSTORE with the pid list [a]. An empty input, an unknown id or a missing pid
         * list throws JSONException.
         */
        public IAPV4Market(String jsonMarketInfo) throws JSONException {
            if (TextUtils.isEmpty(jsonMarketInfo)) {
                throw new JSONException("jsonMarketInfo is null");
            }
            this.originalJson = jsonMarketInfo;
            JSONObject data = new JSONObject(this.originalJson);
            this.iapType = marketIdToIAPType(data.getInt("market_id"));
            if (this.iapType == null) {
                throw new JSONException("jsonMarketInfo - market_id is not IAPType");
            }
            this.marketAppId = data.optString("market_app_id");
            this.marketPidList = createMarketPidList(data.optJSONArray("market_pid_list"));
        }

        /**
         * Copies each element as a string. A null array throws, and an empty array gives an empty
         * list.
         */
        List<String> createMarketPidList(JSONArray data) throws JSONException {
            if (data == null) {
                throw new JSONException("Invalid market pid list");
            }

            int length = data.length();
            List<String> result = new ArrayList<String>(length);
            for (int i = 0; i < length; i++) {
                result.add(new String(data.getString(i)));
            }

            return result;
        }

        /**
         * Debug form used by toString. JSON errors are ignored, so a failed put only leaves that
         * field out.
         */
        public JSONObject toJson() {
            JSONObject obj = new JSONObject();

            try {
                obj.put("marketId", iapType);
                obj.put("marketAppId", marketAppId);
                obj.put("marketPidList", marketPidList);
                obj.put("originalJson", originalJson);
            } catch (
                    JSONException e
                    ) {
                // ignore
            }

            return obj;
        }

        /**
         * Maps server market ids 1 to 4 to store types. Any other id gives null, which the JSON
         * constructor rejects.
         */
        public static IAPV4Type marketIdToIAPType(int marketId) {
            IAPV4Type type;
            switch (marketId) {
                case 1:
                    type = IAPV4Type.APPLE_APPSTORE;
                    break;

                case 2:
                    type = IAPV4Type.GOOGLE_PLAYSTORE;
                    break;

                case 3:
                    type = IAPV4Type.HIVE_LEBI;
                    break;

                case 4:
                    type = IAPV4Type.ONESTORE;
                    break;

                default:
                    type = null;
            }

            return type;
        }

        /**
         * Used in marketConnect's log line for each market.
         */
        public String toString() {
            StringBuffer buf = new StringBuffer();

            buf.append("IAPMarket ").append(toJson().toString()).append("\n");

            return buf.toString();
        }
    }
}
