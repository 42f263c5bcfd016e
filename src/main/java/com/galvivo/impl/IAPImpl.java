/*
 * Routes in-app purchase calls to one of several market back ends, held in a sparse array keyed by
 * market type value. initialize asks the server for the market list, sets up each supported store
 * and gathers their answers into a single callback. The static selectedMarket then decides which
 * back end later calls reach; it comes from the only listed market, a saved property, or the web
 * selection dialog. Badge, shop, purchase, restore, balance and charge calls first pass
 * checkParams, and successful purchases and restores are also sent as revenue events.
 * TransactionInfo keeps pending transactions in properties, and purchase refuses a pid that has
 * one until restore runs.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.galvivo.Configuration;
import com.galvivo.IAP;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.DataModel;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.impl.iap.BaseMarketAPI;
import com.galvivo.impl.iap.IAPNetwork;
import com.galvivo.impl.iap.IAPWebViewDialog;
import com.galvivo.impl.iap.MarketProduct;
import com.galvivo.impl.iap.NotSupportMarket;
import com.galvivo.impl.iap.google.PlayStore;
import com.galvivo.impl.iap.lebi.LebiStore;
import com.galvivo.impl.iap.onestore.OneStore;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseMarketAPI so it offers the same calls as the per-market back ends; most calls check
 * preconditions and then forward to the back end stored under selectedMarket.
 */
public class IAPImpl extends BaseMarketAPI {

    /**
     * Keyed by IAP.IAPType.getValue(). The constructor fills every type with NotSupportMarket, so
     * get finds an entry for any known type value, and initialize replaces the entries of listed
     * markets with their stores.
     */
    SparseArray<BaseMarketAPI> markets = new SparseArray<BaseMarketAPI>();
    /**
     * Set from the server's market response. showMarketSelection skips its dialog only when this
     * is empty and a market is already chosen.
     */
    String marketSelectUrl = null;
    /**
     * Value of the market type that later calls are routed to; the code treats 0 as no market
     * chosen. It is static so getSelectedMarket can read it without the instance, and onDestroy
     * sets it back to 0.
     */
    static int selectedMarket;
    boolean isPause = false;

    /**
     * volatile so the double-checked locking in getInstance never hands another thread a reference
     * before the constructor has finished.
     */
    private static volatile IAPImpl mHiveIAP = null;

    /**
     * Private: the only instance comes from getInstance, which passes the context that
     * Configuration holds at first use.
     */
    private IAPImpl(Context context) {
        LoggerImpl.vB(null, "[HiveIAP] create HiveIAP");
        this.context = context;

        for (IAP.IAPType iapType : IAP.IAPType.values()) {
            markets.put(iapType.getValue(), NotSupportMarket.getInstance());
        }
    }

    /**
     * Double-checked locking. The unsynchronized first test keeps later calls lock-free, and the
     * second test inside the lock stops two threads that both saw null from each building an
     * instance.
     */
    public static IAPImpl getInstance() {

        if (mHiveIAP == null) {
            synchronized (IAPImpl.class) {
                if (mHiveIAP == null) {
                    mHiveIAP = new IAPImpl(Configuration.getContext());
                }
            }
        }
        return mHiveIAP;
    }

    /**
     * Asks the server for the market list, picks selectedMarket, then initializes every listed
     * market and answers listener once, on the main looper, after all of them have reported.
     * isInitialized ends true only when at least one market succeeded, and each failure path sets
     * it false. Needs either the legacy auth or the v4 auth to be set up first.
     */
    @Override
    public void initialize(final IAP.IAPMarketInfoListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] initialize");

        // Created first because every answer, including the early failures, is posted through it
        // to the main looper.
        final Handler handler = new Handler(Looper.getMainLooper());

        // A null listener ends the call with only a log line and leaves isInitialized as it was.
        if (listener == null) {
            LoggerImpl.eB(null, "[HiveIAP] OnMarketListener is null");
            return;
        }

        // Either auth path being ready is enough; only when neither is ready does the call fail
        // with NEED_INITIALIZE.
        if(!AuthImpl.getInstance().getIsInitialize() && !AuthV4Impl.getInstance().isSetup()){
            isInitialized = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LoggerImpl.eB(null, "[HiveIAP] initialize : need auth initialize");
                    listener.onIAPMarketInfo(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.IAPNotInitialize, "[HiveIAP] initialize : need auth initialize"), null);
                }
            });
            return;
        }

        // The market request answers through this listener. Every outcome except starting the
        // stores is posted to the main looper from here.
        IAPNetwork.getInstance().market(new IAPNetwork.OnRequestNetworkTaskListener() {
            @Override
            public void onRequestNetworkTaskListener(IAPNetwork.Gateway.REQUEST_NETWORK_API requestNetworkApi, IAPNetwork.Response response) {
                LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_MARKET: " + response);
                LoggerImpl.iR(null, "[HiveIAP] onRequestNetworkTaskListener REQUEST_PURCHASE_CHECK: " + (response != null ? response.mResult : ""));

                // No response at all is reported as a network error.
                if (response == null) {
                    isInitialized = false;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LoggerImpl.wB(null, "[HiveIAP] onMarketListener: initialize response error");
                            listener.onIAPMarketInfo(new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPNetworkError, "[HiveIAP] initialize response error"), null);
                        }
                    });
                } else {
                    if (response.isSuccess()) {

                        if (response instanceof IAPNetwork.ResponseMarket) {
                            final IAPNetwork.ResponseMarket responseMarket = (IAPNetwork.ResponseMarket) response;

                            // With one market there is nothing to choose: its type value becomes
                            // selectedMarket and the saved choice is never read.
                            if(responseMarket.mMarket_list.length == 1) {
                                LoggerImpl.iB(null, "[HiveIAP] Market list length: 1");
                                selectedMarket = responseMarket.mMarket_list[0].iapType.getValue();
                            } else {
                                // Several markets: reuse the market stored from an earlier selection, if it is offered
                                if(!Property.getInstance().isLoaded())
                                    Property.getInstance().loadProperties(context);

                                // Holds the value saved by showMarketSelection. An empty or
                                // non-numeric value becomes 0, the code's value for no choice.
                                String iapSelectedMarket = Property.getInstance().getValue("iap.selected_market");
                                int selectedMarketId;
                                if(!TextUtils.isEmpty(iapSelectedMarket)) {
                                    try {
                                        selectedMarketId = Integer.parseInt(iapSelectedMarket);
                                    } catch (NumberFormatException e) {
                                        selectedMarketId = 0;
                                    }
                                } else {
                                    selectedMarketId = 0;
                                }

                                // Every non-matching market resets selectedMarket to 0, and a
                                // match stops the loop. The loop therefore ends on the saved id
                                // when a listed market has it, and on 0 otherwise. For a saved "2"
                                // and markets with values 3 and 2, the first pass sets 0 and the
                                // second sets 2. An empty list skips the loop and leaves
                                // selectedMarket unchanged.
                                for(IAPMarket market: responseMarket.mMarket_list) {
                                    if(market.iapType.getValue() == selectedMarketId) {
                                        selectedMarket = selectedMarketId;
                                        LoggerImpl.dB(null, "[HiveIAP] match with selected market property.");
                                        break;
                                    } else {
                                        selectedMarket = 0;
                                    }
                                }

                                if(selectedMarket == 0) {
                                    LoggerImpl.dB(null, "[HiveIAP] mismatch between response market ids and selected market property.");
                                }
                            }

                            LoggerImpl.iB(null, "[HiveIAP] selectedMarket: " + selectedMarket);

                            marketSelectUrl = responseMarket.mMarketSelectUrl;
                            LoggerImpl.iB(null, "[HiveIAP] marketSelectUrl: " + marketSelectUrl);


                            // Collects each market's initialize result and reports once all markets have answered
                            IAP.IAPMarketInfoListener listenerAPI = new IAP.IAPMarketInfoListener() {
                                // Types of the markets that answered with success, in the order
                                // their answers arrived.
                                ArrayList<IAP.IAPType> marketIds = new ArrayList<IAP.IAPType>();
                                int initializedMarketCount = 0;

                                @Override
                                public synchronized void onIAPMarketInfo(ResultAPI result, List<IAP.IAPType> type) {
                                    LoggerImpl.iB(null, "[HiveIAP] onMarketListener: " + result + ", market: " + type);
                                    initializedMarketCount++;

                                    if (result.isSuccess()) {
                                        // On success, the first entry of the reported list is
                                        // taken as the answering market's type.
                                        marketIds.add(type.get(0));
                                    }

                                    // Fires only when every listed market has answered, success or
                                    // not; a market that never calls back blocks the final result.
                                    // An empty market list is reported separately below.
                                    if (initializedMarketCount == responseMarket.mMarket_list.length) {

                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ResultAPI result = null;
                                                List<IAP.IAPType> resultMarketList = new ArrayList<IAP.IAPType>(marketIds.size());

                                                // Zero successes fail the whole initialize. One
                                                // success makes that market selectedMarket,
                                                // overriding any saved choice: with Google and Lebi
                                                // listed and only Google succeeding, Google is
                                                // selected. Two or more leave selectedMarket as
                                                // chosen before, possibly 0, and a later shop call
                                                // then opens market selection.
                                                switch (marketIds.size()) {
                                                case 0:
                                                    isInitialized = false;
                                                    LoggerImpl.dB(null, "[HiveIAP] onMarketListener: initialize response: market initialize error");
                                                    result = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPNetworkError, "[HiveIAP] ResponseMarket market initialize error");
                                                    listener.onIAPMarketInfo(result, null);
                                                    break;

                                                case 1:
                                                    selectedMarket = marketIds.get(0).getValue();
                                                    resultMarketList.add(0, marketIds.get(0));
                                                    isInitialized = true;
                                                    result = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success");
                                                    LoggerImpl.dB(null, "[HiveIAP] onMarketListener: initialize response: success, market: " + selectedMarket);
                                                    listener.onIAPMarketInfo(result, resultMarketList);
                                                    break;

                                                // Copies the successful types in arrival order.
                                                default:
                                                    int i = 0;
                                                    for (IAP.IAPType m : marketIds) {
                                                        resultMarketList.add(i, m);
                                                        i++;
                                                    }
                                                    result = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success");
                                                    isInitialized = true;
                                                    LoggerImpl.dB(null, "[HiveIAP] onMarketListener: initialize response: success");
                                                    listener.onIAPMarketInfo(result, resultMarketList);
                                                    break;
                                                }
                                            }
                                        });
                                    }
                                }
                            };

                            // An empty list can never trigger the aggregate answer, because its
                            // count only grows with a market callback, so the failure is posted
                            // here instead.
                            if (responseMarket.mMarket_list.length == 0) {
                                isInitialized = false;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        LoggerImpl.wB(null, "[HiveIAP] onMarketListener: initialize response: empty market list");
                                        listener.onIAPMarketInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPInitializeMarketListIsEmpty, "[HiveIAP] ResponseMarket market list is empty"), null);
                                    }
                                });
                            }

                            // Each supported type gets its store from getInstance with the market
                            // description, is registered in markets and is then initialized with
                            // the shared aggregator. Any other type, APPLE_APPSTORE included,
                            // keeps NotSupportMarket and is answered at once with NOT_SUPPORTED.
                            // That answer still counts toward the total, so it does not hold back
                            // the aggregate answer.
                            for (IAPMarket market : responseMarket.mMarket_list) {
                                LoggerImpl.iB(null, "[HiveIAP] Market: " + market);
                                switch (market.iapType) {
                                case GOOGLE_PLAYSTORE:
                                    PlayStore store = PlayStore.getInstance(context, market);
                                    markets.put(IAP.IAPType.GOOGLE_PLAYSTORE.getValue(), store);
                                    store.initialize(listenerAPI);
                                    break;

                                case HIVE_LEBI:
                                    LebiStore lebi = LebiStore.getInstance(context, market);
                                    markets.put(IAP.IAPType.HIVE_LEBI.getValue(), lebi);
                                    lebi.initialize(listenerAPI);
                                    break;

                                case ONESTORE:
                                    OneStore oneStore = OneStore.getInstance(context, market);
                                    markets.put(IAP.IAPType.ONESTORE.getValue(), oneStore);
                                    oneStore.initialize(listenerAPI);
                                    break;

                                default:
                                    markets.put(market.iapType.getValue(), NotSupportMarket.getInstance());
                                    List<IAP.IAPType> unSupportedMarket = new ArrayList<IAP.IAPType>();
                                    unSupportedMarket.add(market.iapType);
                                    ResultAPI result = new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPNotSupportedMarket, "[HiveIAP] initialize not supported market");
                                    listenerAPI.onIAPMarketInfo(result, unSupportedMarket);
                                    break;
                                }
                            }

                        } else {
                            // The call succeeded, but the response is not the market-list type;
                            // this is reported as a network error.
                            isInitialized = false;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    LoggerImpl.wB(null, "[HiveIAP] onMarketListener: ResponseMarket instance error");
                                    listener.onIAPMarketInfo(new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPNetworkError, "[HiveIAP] ResponseMarket instance error"), null);
                                }
                            });
                        }

                    } else {
                        // A failed server call passes the server's own result through unchanged.
                        isInitialized = false;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                LoggerImpl.wB(null, "[HiveIAP] onMarketListener: ResponseMarket instance error " + response.mResult);
                                listener.onIAPMarketInfo(response.mResult, null);
                            }
                        });
                    }
                }
            }
        });

    }

    /**
     * The deprecated badge of a shop, asked of the selected market.
     */
    @Override
    public void getBadgeInfo(String locationCode, final IAP.IAPBadgeInfoListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] badgeInfo locationCode: " + locationCode);

        ResultAPI resultAPI = checkParams("badgeInfo", listener);
        // Failures are picked in order: the checkParams result, then a missing locationCode, then
        // no selected market. Unlike getShopInfo, this never opens market selection. Every failure
        // is posted to the main looper, and a null listener gets nothing.
        if (resultAPI.isFailure() || TextUtils.isEmpty(locationCode) || selectedMarket == 0) {
            if (listener != null) {
                final ResultAPI result = resultAPI.isFailure() ? resultAPI
                        : TextUtils.isEmpty(locationCode) ? new ResultAPI(-1, ResultAPI.Code.IAPInvalidParamLocationCode, "[HiveIAP] badgeInfo need locationCode")
                        : new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNotSelectedMarket, "[HiveIAP] badgeInfo need initialize, shop or showPayment API");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onIAPBadge(result, null);
                    }
                });
            }
            return;
        }

        // Upper-casing with Locale.US keeps codes locale-independent: "shop" becomes "SHOP" even
        // where a Turkish default locale would turn i into a dotted capital.
        markets.get(selectedMarket).getBadgeInfo(locationCode.toUpperCase(Locale.US), listener);
    }

    /**
     * Loads the shop products for locationCode from the selected market, running market selection
     * first when none is chosen. purchase depends on this, because it asks the market for the
     * product and fails with a shop-info message when the product is absent.
     */
    @Override
    public void getShopInfo(String locationCode, final IAP.IAPShopInfoListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] shopInfo locationCode: " + locationCode);

        final Handler handler = new Handler(Looper.getMainLooper());

        ResultAPI resultAPI = checkParams("shopInfo", listener);
        if (resultAPI.isFailure()) {
            if(listener != null) {
                final ResultAPI result = resultAPI;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onIAPShopInfo(result, null, 0);
                    }
                });
            }
            return;
        }

        // listener is non-null here, because checkParams fails on a null listener.
        if (TextUtils.isEmpty(locationCode)) {
            LoggerImpl.eB(null, "[HiveIAP] shopInfo locationCode is empty");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onIAPShopInfo(new ResultAPI(-1, ResultAPI.Code.IAPInvalidParamLocationCode, "[HiveIAP] shopInfo need locationCode"), null, 0);
                }
            });
            return;
        }

        // Upper-cased once and captured, so the retry after market selection uses the same code.
        final String fLocationCode = locationCode.toUpperCase(Locale.US);

        if (selectedMarket == 0) {
            LoggerImpl.vB(null, "[HiveIAP] no selected market");

            // Starts selection and defers the request; a failed selection answers the shop
            // listener with the selection's own result.
            showMarketSelection(new IAP.IAPMarketInfoListener() {
                @Override
                public void onIAPMarketInfo(ResultAPI result, List<IAP.IAPType> type) {
                    if (result.isSuccess()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs after showMarketSelection has set selectedMarket; going
                                // through getShopInfo again checks that the picked market is
                                // initialized.
                                getShopInfo(fLocationCode, listener);
                            }
                        });
                    } else {
                        LoggerImpl.eB(null, "[HiveIAP] shopInfo showPayment failed");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onIAPShopInfo(result, null, 0);
                            }
                        });
                    }
                }
            });
        } else {
            // The market answers listener itself.
            markets.get(selectedMarket).getShopInfo(fLocationCode, listener);
        }
    }

    /**
     * The deprecated purchase: the same purchase, answered with the product and transaction id.
     */
    public synchronized void purchase(String pid, final IAP.IAPPurchaseListener listener) {
        // A null listener stays null, so checkParams rejects it and nothing is reported. Otherwise
        // an anonymous wrapper with no receipt listener forwards the three values and leaves out
        // the receipt form.
        purchase(pid, listener == null ? null : new InternalPurchaseListener(null, null) {
            @Override
            public void onIAPPurchase(ResultAPI result, IAP.IAPProduct iapProduct, String iapTrasactionId) {
                listener.onIAPPurchase(result, iapProduct, iapTrasactionId);
            }
        });
    }

    /**
     * The wrapper is always created, so a null listener still passes checkParams; the results then
     * reach a wrapper whose receipt listener is null and are dropped. additionalInfo travels in
     * the wrapper and ends up in the receipt.
     */
    public synchronized void purchase(String pid, String additionalInfo, IAP.IAPPurchaseReceiptListener listener) {
        purchase(pid, new InternalPurchaseListener(additionalInfo, listener));
    }

    /**
     * Checks run in order: checkParams, a non-empty pid, a selected market, the product from that
     * market, a server purchase check, and then a pending-transaction check before the market
     * purchase starts. Each failure ends in onPurchaseFinish, which posts the answer to the main
     * looper. The method is synchronized on the instance, as are the other overloads, so two calls
     * do not interleave the steps up to the server request.
     */
    @Override
    public synchronized void purchase(final String pid, final InternalPurchaseListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] purchase pid: " + pid + ", additionalInfo: " + (listener != null ? listener.additionalInfo : null));

        ResultAPI resultAPI = checkParams("purchase", listener);
        if (resultAPI.isFailure()) {
            if(listener != null) {
                onPurchaseFinish(resultAPI, null, listener);
            }
            return;
        }

        if (TextUtils.isEmpty(pid)) {
            LoggerImpl.eB(null, "[HiveIAP] purchase pid is empty");
            onPurchaseFinish(new ResultAPI(-1, ResultAPI.Code.IAPInvalidParamEmptyMarketPID, "[HiveIAP] purchase need pid"), null, listener);
            return;
        }

        if (selectedMarket == 0) {
            LoggerImpl.wB(null, "[HiveIAP] purchase no selected market");
            onPurchaseFinish(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNotSelectedMarket, "[HiveIAP] purchase need initialize, shop or showPayment API"), null, listener);
            return;
        }

        // Null means the selected market has no product for this pid; the message treats this as
        // shop info not yet loaded.
        IAP.IAPProduct product = markets.get(selectedMarket).getProductInfo(pid);
        if (product == null) {
            LoggerImpl.eB(null, "[HiveIAP] purchase check error: need shop info for pid: " + pid);
            onPurchaseFinish(new ResultAPI(-1, ResultAPI.Code.IAPEmptyProduct, "[HiveIAP] purchase check error: need shop info for pid: " + pid), null, listener);
            return;
        }

        // The body for the server check holds the pid, plus the price and currency taken from that
        // market product.
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("pid", pid);
            requestBody.put("price", product.price);
            requestBody.put("currency", product.currency);
        } catch (JSONException e) {
            LoggerImpl.eB(null, "[HiveIAP] purchase pid error");
            onPurchaseFinish(new ResultAPI(-1, ResultAPI.Code.IAPPurchaseParamJsonException, "[HiveIAP] purchase pid error: " + pid), null, listener);
            return;
        }

        IAPNetwork.getInstance().purchaseCheck(requestBody, new IAPNetwork.OnRequestNetworkTaskListener() {
            @Override
            public void onRequestNetworkTaskListener(IAPNetwork.Gateway.REQUEST_NETWORK_API apiType, IAPNetwork.Response response) {
                LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_PURCHASE_CHECK: " + response);
                LoggerImpl.iR(null, "[HiveIAP] onRequestNetworkTaskListener REQUEST_PURCHASE_CHECK: " + (response != null ? response.mResult : ""));

                if (response == null) {
                    onPurchaseFinish(new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPNetworkError, "[HiveIAP] purchase state response error"), null, listener);
                } else {
                    if (response.isSuccess()) {
                        if (response instanceof IAPNetwork.ResponsePurchaseCheck) {
                            LoggerImpl.dB(null, "[HiveIAP] purchase REQUEST_PURCHASE_CHECK was successful. " + ((IAPNetwork.ResponsePurchaseCheck) response).mResult);
                            // An unfinished transaction for this pid must be restored before buying again
                            if (TransactionInfo.isContains(selectedMarket, null, pid)) {
                                // The pending record is matched with marketPid null, so in
                                // practice it is found through gamePid. A stored record for market
                                // 2 with gamePid "gem100" blocks a new purchase of "gem100" in
                                // market 2, and the result code -10 asks the caller to run restore
                                // first.
                                LoggerImpl.iB(null, "[HiveIAP] purchase transaction market id: " + IAPMarket.marketIdToIAPType(selectedMarket));
                                ResultAPI result = null;
                                result = new ResultAPI(-10, ResultAPI.Code.IAPNeedRestore, "[HiveIAP] purchase need restore, market id: " + IAPMarket.marketIdToIAPType(selectedMarket));

                                onPurchaseFinish(result, null, listener);
                            } else {
                                // The market purchase starts only when there is no pending record,
                                // and the market reports through the same wrapper listener.
                                markets.get(selectedMarket).purchase(pid, listener);
                            }
                        } else {
                            LoggerImpl.wB(null, "[HiveIAP] REQUEST_PURCHASE_CHECK ResponsePurchaseCheck instance error");
                            onPurchaseFinish(new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPNetworkError, "[HiveIAP] ResponsePurchaseCheck instance error"), null, listener);
                        }
                    } else {
                        LoggerImpl.wB(null, "[HiveIAP] REQUEST_PURCHASE_CHECK error: " + response.mResult);
                        onPurchaseFinish(response.mResult, null, listener);
                    }
                }
            }
        });
    }

    /**
     * The deprecated restore: the same restore, answered with the products and their transaction
     * ids.
     */
    public synchronized void restore(final IAP.IAPRestoreListener listener) {
        // Same pattern as the deprecated purchase: a null listener stays null and is rejected by
        // checkParams. The anonymous wrapper drops the market products and the additionalInfo
        // list.
        restore(listener == null ? null : new InternalRestoreListener(null) {
            @Override
            public void onIAPRestore(ResultAPI result, MarketProduct[] marketProductList,
                                     IAP.IAPProduct[] iapProductList, String[] iapTransactionIdList,
                                     String[] additionalInfoList) {
                listener.onIAPRestore(result, iapProductList, iapTransactionIdList);
            }
        });
    }

    /**
     * Always wraps, like the receipt purchase, so a null listener passes checkParams and the
     * wrapper drops its results.
     */
    public synchronized void restoreRecipt(IAP.IAPRestoreReceiptListener listener) {
        restore(new InternalRestoreListener(listener));
    }

    /**
     * Runs the same checks as purchase up to a selected market, but asks the server nothing before
     * handing the wrapper to the market.
     */
    @Override
    public synchronized void restore(final InternalRestoreListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] restore");

        ResultAPI resultAPI = checkParams("restore", listener);
        if (resultAPI.isFailure()) {
            if(listener != null) {
                onRestoreFinish(resultAPI, null, listener);
            }
            return;
        }

        if (selectedMarket == 0) {
            LoggerImpl.wB(null, "[HiveIAP] purchase no selected market");
            onRestoreFinish(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNotSelectedMarket, "[HiveIAP] restore need initialize, shop or showPayment API"), null, listener);
            return;
        }

        markets.get(selectedMarket).restore(listener);
    }

    /**
     * Answers with the single chosen market type. Unlike the other calls, it needs only
     * isInitialized and no login. Its early answers call listener directly on the calling thread
     * instead of posting.
     */
    @Override
    public void showMarketSelection(final IAP.IAPMarketInfoListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] showMarketSelection");

        if (listener == null) {
            LoggerImpl.eB(null, "[HiveIAP] showMarketSelection listener is null");
            return;
        }

        if(!isInitialized()) {
            LoggerImpl.eB(null, "[HiveIAP] showMarketSelection need initialize");
            listener.onIAPMarketInfo(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.IAPNotInitialize, "[HiveIAP] showPayment need initialize"), null);
            return;
        }

        // When a market is already chosen and there is no selection page, that market is returned
        // at once without a dialog.
        if (selectedMarket != 0 && TextUtils.isEmpty(marketSelectUrl)) {
            LoggerImpl.iB(null, "[HiveIAP] showPayment auto selected: " + selectedMarket);
            List<IAP.IAPType> types = new ArrayList<IAP.IAPType>();
            types.add(IAPMarket.marketIdToIAPType(selectedMarket));
            listener.onIAPMarketInfo(new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success"), types);
            return;
        }

        String configurationLanguage = ConfigurationImpl.getInstance().getHiveLanguage();
        String androidLanguage = Android.getLanguage();

        // Missing languages are sent as empty strings. A JSON failure only logs, and the page then
        // gets whatever keys were added before it.
        JSONObject params = new JSONObject();
        try {
            params.put("game_language", TextUtils.isEmpty(configurationLanguage) ? "" : configurationLanguage);
            params.put("language", TextUtils.isEmpty(androidLanguage) ? "" : androidLanguage);
        } catch (JSONException e) {
            LoggerImpl.wB(null, "[HiveIAP] showPayment create param failed, json exception. : " + e.toString());
        }
        String param = params.toString();

        final Handler handler = new Handler(Looper.getMainLooper());
        // The dialog reports the URL the page finished on. On success the choice is stored both in
        // selectedMarket and in the saved property that initialize reads for a multi-market list.
        new IAPWebViewDialog(IAPWebViewDialog.ACTION_TYPE.ACTION_PAYMENT, marketSelectUrl, param, new IAPWebViewDialog.IAPWebViewDialogListener() {
            @Override
            public void onWebViewFinish(String scheme) {
                if (scheme != null) {
                    try {
                        // A URI whose scheme or host differs from the form below gets no answer
                        // here. Any exception while parsing is answered as IAPFailPayment.
                        Uri resultUri = Uri.parse(scheme);

                        // The selection page reports its result as c2s://marketSelectResult?result=<market>
                        if(TextUtils.equals("c2s", resultUri.getScheme()) && TextUtils.equals("marketSelectResult", resultUri.getHost())){
                            String result = resultUri.getQueryParameter("result");
                            LoggerImpl.dB(null, "[HiveIAP] HiveIAPActivity queryParameterName : " + result);

                            ResultAPI resultAPI = null;
                            IAP.IAPType iapType = null;

                            // Only these four names are accepted. Any other value, including a
                            // missing one, gives IAPFailPayment with an empty type list. The
                            // chosen type is not checked against the initialized markets here; a
                            // later checkParams rejects it if its entry is missing or not
                            // initialized.
                            if (TextUtils.equals("apple", result)) {
                                resultAPI = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: apple");
                                iapType = IAP.IAPType.APPLE_APPSTORE;
                            } else if (TextUtils.equals("google", result)) {
                                resultAPI = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: google");
                                iapType = IAP.IAPType.GOOGLE_PLAYSTORE;
                            } else if (TextUtils.equals("lebi", result)) {
                                resultAPI = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: lebi");
                                iapType = IAP.IAPType.HIVE_LEBI;
                            } else if (TextUtils.equals("onestore", result)) {
                                resultAPI = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: onestore");
                                iapType = IAP.IAPType.ONESTORE;
                            } else {
                                resultAPI = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailPayment, "[HiveIAP] showPayment scheme fail: " + result);
                            }

                            final List<IAP.IAPType> types = new ArrayList<IAP.IAPType>();

                            if (resultAPI.isSuccess() && iapType != null) {
                                types.add(iapType);

                                // The chosen type's value is saved as its decimal string, for
                                // initialize to read back.
                                selectedMarket = types.get(0).getValue();
                                if(!Property.getInstance().isLoaded()) {
                                    Property.getInstance().loadProperties(context);
                                }
                                Property.getInstance().setValue("iap.selected_market", String.valueOf(selectedMarket));

                                // Written explicitly only when the property store does not save on
                                // its own.
                                if (!Property.getInstance().isAutosave()) {
                                    Property.getInstance().writeProperties(context);
                                }
                            }

                            final ResultAPI result1 = resultAPI;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onIAPMarketInfo(result1, types);
                                }
                            });
                        }
                    } catch (Exception e) {
                        LoggerImpl.wB(null, "[HiveIAP] HiveIAPActivity url scheme error: " + e.toString());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onIAPMarketInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailPayment, "[HiveIAP] showPayment scheme fail: " + e.toString()), null);
                            }
                        });
                    }
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onIAPMarketInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailPayment, "[HiveIAP] showPayment scheme is null"), null);
                        }
                    });
                }
            }
        }).show();
    }

    /**
     * Unlike shop and purchase, results here, failures included, go to listener directly on the
     * calling thread. When no market is chosen, the call fails with IAPNotSelectedMarket instead
     * of opening selection.
     */
    @Override
    public void getBalanceInfo(IAP.IAPBalanceInfoListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] getBalanceInfo");

        ResultAPI resultAPI = checkParams("balance", listener);
        if (resultAPI.isFailure()) {
            if(listener != null) {
                listener.onIAPBalance(resultAPI, 0);
            }
            return;
        }

        if (selectedMarket == 0) {
            LoggerImpl.wB(null, "[HiveIAP] balance no selected market");
            listener.onIAPBalance(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNotSelectedMarket, "[HiveIAP] getBalanceInfo need initialize, shop or showPayment API"), 0);
            return;
        }

        markets.get(selectedMarket).getBalanceInfo(listener);
    }

    /**
     * Same checks and direct answers as getBalanceInfo, then hands listener to the market's charge
     * flow.
     */
    @Override
    public void showCharge(IAP.IAPBalanceInfoListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] showCharge");

        ResultAPI resultAPI = checkParams("showCharge", listener);
        if (resultAPI.isFailure()) {
            if(listener != null) {
                listener.onIAPBalance(resultAPI, 0);
            }
            return;
        }

        if (selectedMarket == 0) {
            LoggerImpl.wB(null, "[HiveIAP] showCharge no selected market");
            listener.onIAPBalance(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNotSelectedMarket, "[HiveIAP] showCharge need initialize, shop or showPayment API"), 0);
            return;
        }

        markets.get(selectedMarket).showCharge(listener);
    }

    /**
     * Sends one revenue event for each product whose game pid can be resolved through the selected
     * market. It runs on the caller's thread from onPurchaseFinish and onRestoreFinish, before
     * their listener is posted.
     */
    private void sendIapAnalyticsLog(MarketProduct... marketProductList) {
        for (MarketProduct marketProduct : marketProductList) {
            if (marketProduct == null) continue;
            String marketPid = marketProduct.getMarketPid();
            String gamePid = null;

            // No market chosen stops the whole batch, not just this product.
            if (selectedMarket == 0) {
                LoggerImpl.eB(null, "[HiveIAP] sendIapAnalyticsLog no selected market");
                return;
            }

            IAP.IAPProduct iapProduct = markets.get(selectedMarket).getProductInfoByMarketPid(marketPid);

            if (iapProduct != null && !TextUtils.isEmpty(iapProduct.gamePid)) {
                gamePid = iapProduct.gamePid;
            } else {
                // A product whose game pid cannot be resolved is skipped, and later products in
                // the same batch are still logged.
                LoggerImpl.eB(null, "[HiveIAP] Not found game pid for market pid:" + marketPid);
                continue;
            }

            AnalyticsImpl.AnalyticsRevenue revenue = new AnalyticsImpl.AnalyticsRevenue();
            // Price in millionths: 0.99 gives 990000, and the rounding absorbs floating-point
            // error such as 989999.9999.
            revenue.amountMicros = Math.round(marketProduct.getMarketPrice() * 1000000d);
            revenue.currency = marketProduct.getMarketCurrency();
            revenue.description = marketProduct.getMarketDescription();

            // The default-locale formatter changes the text by region: 1234.5 becomes "1,234.5"
            // under an English locale and "1.234,5" under a German one. formattedString then
            // reads, for example, "USD 1,234.5".
            NumberFormat nf = NumberFormat.getInstance();
            revenue.price = nf.format(marketProduct.getMarketPrice());
            revenue.formattedString = String.format("%s %s", revenue.currency, revenue.price);
            revenue.itemCount = 1;
            revenue.pid = gamePid;
            revenue.title = marketProduct.getMarketTitle();

            try {
                // The reference id is the first of orderId, purchaseToken and txid that the
                // receipt holds; otherwise it is left unset. A receipt that is not JSON only
                // prints a stack trace, and the event is still sent.
                JSONObject receipt = new JSONObject(marketProduct.getReceipt());
                if (receipt.has("orderId")) {
                    revenue.refId = receipt.optString("orderId");
                } else if (receipt.has("purchaseToken")) {
                    revenue.refId = receipt.optString("purchaseToken");
                } else if (receipt.has("txid")) {
                    revenue.refId = receipt.optString("txid");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            AnalyticsImpl.getInstance().sendRevenueEvent(revenue);
        }
    }

    /**
     * Used by the failure paths. With no purchase response, the listener receives a null product
     * and a null transaction id.
     */
    public void onPurchaseFinish(ResultAPI result, MarketProduct market, InternalPurchaseListener listener) {
        onPurchaseFinish(result, market, null, listener);
    }

    /**
     * Revenue is logged only for a success that carries a market product, on the caller's thread
     * and before the listener is posted. The null check on listener happens inside the posted
     * task, so analytics run even without a listener.
     */
    public void onPurchaseFinish(final ResultAPI result, MarketProduct market, final IAPNetwork.ResponsePurchase responsePurchase, final InternalPurchaseListener listener) {
        LoggerImpl.v("[HiveIAP] onPurchaseFinish \nResultAPI: " + result + "\nMarketProduct: " + market + "\nResponsePurchase: " + responsePurchase + "\n");
        LoggerImpl.vR(null, "[HiveIAP] onPurchaseFinish \nResultAPI: " + result + "\nMarketProduct: " + market + "\nResponsePurchase: " + (responsePurchase != null ? responsePurchase.mResult : "") + "\n");

        if (result.isSuccess() && market != null) {
            sendIapAnalyticsLog(market);
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    IAP.IAPProduct responseIAPProduct = (responsePurchase != null ? responsePurchase.mProduct : null);
                    String responseIAPTranscationId = (responsePurchase != null ? responsePurchase.mIapTransactionId : null);

                    listener.onIAPPurchase(result, responseIAPProduct, responseIAPTranscationId);
                }
            }
        });
    }

    /**
     * Failure form: the listener receives null for every array.
     */
    public void onRestoreFinish(ResultAPI result, MarketProduct[] marketProducts, InternalRestoreListener listener) {
        onRestoreFinish(result, marketProducts, null, null, null, listener);
    }

    /**
     * Same ordering as onPurchaseFinish: analytics for the whole product list on success, then the
     * listener on the main looper, with the arrays passed through unchanged.
     */
    public void onRestoreFinish(final ResultAPI result, final MarketProduct[] marketProductList, final IAP.IAPProduct[] iapProductList,
                                final String[] iapTransactionIdList, final String[] additionalInfoList, final InternalRestoreListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] onRestoreFinish: " + result);

        if (result.isSuccess() && marketProductList != null) {
            sendIapAnalyticsLog(marketProductList);
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onIAPRestore(result, marketProductList, iapProductList, iapTransactionIdList, additionalInfoList);
            }
        });
    }

    /**
     * super runs first here and last in onPause, so the base class brackets the market calls. The
     * entries are reached only after a successful initialize.
     */
    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);

        LoggerImpl.vB(null, "[HiveIAP] resume");
        isPause = false;

        if(isInitialized()) {
            for (int i = 0; i < markets.size(); i++) {
                BaseMarketAPI m = markets.valueAt(i);
                if (m != null) {
                    m.onResume(activity);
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

        if(isInitialized()) {
            for (int i = 0; i < markets.size(); i++) {
                BaseMarketAPI m = markets.valueAt(i);
                if (m != null) {
                    m.onPause(activity);
                }
            }
        } else {
            LoggerImpl.wB(null, "[HiveIAP] pause, not initialized");
        }

        super.onPause(activity);
    }

    /**
     * Reaches every entry whether or not initialize succeeded, then clears selectedMarket and
     * isInitialized. The entries stay in markets, so initialize must run again before any other
     * call passes checkParams.
     */
    @Override
    public void onDestroy(Activity activity) {
        LoggerImpl.vB(null, "[HiveIAP] destroy");

        for (int i = 0; i < markets.size(); i++) {
            BaseMarketAPI m = markets.valueAt(i);
            if (m != null) {
                m.onDestroy(activity);
            }
        }

        selectedMarket = 0;
        isInitialized = false;

        super.onDestroy(activity);
    }

    /**
     * Nothing here filters by requestCode: after a successful initialize, every entry receives
     * every activity result.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        LoggerImpl.vB(null, "[HiveIAP] onActivityResult");

        if(isInitialized()) {
            for(int i = 0; i < markets.size(); i++) {
                BaseMarketAPI market = markets.valueAt(i);
                if(market != null) {
                    market.onActivityResult(activity, requestCode, resultCode, data);
                }
            }
        } else {
            LoggerImpl.wB(null, "[HiveIAP] onActivityResult, not initialized");
        }

        super.onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * Static read of the routing value; 0 means none chosen.
     */
    public static int getSelectedMarket() {
        return selectedMarket;
    }

    /**
     * Checks run in order: a non-null listener, isInitialized, a logged-in account, and, when a
     * market is chosen, an initialized entry for it. No market chosen counts as success, so each
     * caller handles that case itself: shop opens selection and the others fail. A null listener
     * yields code -1 with IAPNotInitialize.
     */
    private ResultAPI checkParams(String type, Object object) {
        LoggerImpl.iB(null, "[HiveIAP] checkParams: " + type);
        if (object == null) {
            LoggerImpl.eB(null, "[HiveIAP] " + type + " listener is null");
            return new ResultAPI(-1, ResultAPI.Code.IAPNotInitialize, "[HiveIAP] " + type + " listener is null");
        }

        if(!isInitialized()) {
            LoggerImpl.eB(null, "[HiveIAP] " + type + " need initialize");
            return new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.IAPNotInitialize, "[HiveIAP] " + type + " need initialize");
        }

        // A login counts if either pair is present: vid with an access token, or uid with a uid
        // session.
        AuthV4Impl.AccountV4 account = AuthV4Impl.getAccountV4();
        if (account == null
                || (TextUtils.isEmpty(account.vid) || TextUtils.isEmpty(account.accessToken))
                && (TextUtils.isEmpty(account.uid) || TextUtils.isEmpty(account.uidSession))) {
            LoggerImpl.eB(null, "[HiveIAP] " + type + " need login");
            return new ResultAPI(-9, ResultAPI.Code.IAPNeedLogin, "[HiveIAP] " + type + " need login");
        }

        if (selectedMarket == 0) {
            return new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] success");
        }

        // The chosen entry must report itself initialized, so a market picked in selection but not
        // set up is rejected here with NEED_INITIALIZE.
        BaseMarketAPI api = markets.get(selectedMarket);
        if (api == null || !api.isInitialized()) {
            LoggerImpl.eB(null, "[HiveIAP] " + type + " need market initialize");
            return new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.IAPNotInitialize, "[HiveIAP] " + type + " need initialize");
        }

        return new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] success");
    }

    /**
     * Records transactions not yet finished, shared statically and kept in the property
     * "iap.purchase_transaction_info". Any method loads the list on first use, and it is saved
     * after each add and after each remove that finds a match. Nothing here synchronizes access to
     * it.
     */
    public static class TransactionInfo extends DataModel {
        static ArrayList<Transaction> transactions;

        /**
         * Returns the live list, so changes made through it are not saved until the next add or
         * remove.
         */
        public static ArrayList<Transaction> get() {
            if(transactions == null) {
                load();
            }

            return transactions;
        }

        /**
         * A null transaction adds nothing, but the list is still saved.
         */
        public static void add(Transaction transaction) {
            if(transactions == null) {
                load();
            }

            if(transaction != null) {
                transactions.add(transaction);
            }

            save();
        }

        /**
         * Builds a probe whose equals decides the match. ArrayList.contains calls the probe's
         * equals against each stored record, so the same-market, either-pid rule of
         * Transaction.equals applies.
         */
        public static boolean isContains(int marketId, String marketPid, String gamePid) {
            Transaction transaction = new Transaction();
            transaction.marketId = marketId;
            transaction.marketPid = marketPid;
            transaction.gamePid = gamePid;

            if(transactions == null) {
                load();
            }

            return transactions.contains(transaction);
        }

        /**
         * ArrayList.remove drops only the first matching record, and the list is saved only when
         * one was removed.
         */
        public static void remove(Transaction transaction) {
            if(transactions == null){
                load();
            }

            if(transactions.remove(transaction)) {
                save();
            }
        }

        /**
         * Same as the other remove, with a probe built from the three keys, so one call removes at
         * most one of several matching records.
         */
        public static void remove(int marketId, String marketPid, String gamePid) {
            Transaction transaction = new Transaction();
            transaction.marketId = marketId;
            transaction.marketPid = marketPid;
            transaction.gamePid = gamePid;
            if(transactions == null){
                load();
            }

            if(transactions.remove(transaction)) {
                save();
            }
        }

        /**
         * Serializes the whole list through Android.serialize. An empty result is not written, so
         * the stored value stays as it was.
         */
        private static String save() {
            String json = Android.serialize(transactions);
            if(!TextUtils.isEmpty(json)) {
                Property.getInstance().setValue("iap.purchase_transaction_info", json);
                Property.getInstance().writeProperties();
            }
            return json;
        }

        /**
         * Missing data gives an empty list. Data that fails to deserialize is replaced in memory
         * by an empty list, and the stored form is overwritten at the next save.
         */
        private static ArrayList<Transaction> load() {
            String json = Property.getInstance().getValue("iap.purchase_transaction_info");
            if(TextUtils.isEmpty(json)) {
                transactions = new ArrayList<Transaction>();
            } else {
                try {
                    transactions = (ArrayList<Transaction>) Android.deserialize(json);
                } catch (Exception e) {
                    transactions = new ArrayList<Transaction>();
                }
            }
            return transactions;
        }

        public static class Transaction extends DataModel implements Serializable {
            /**
             * Java serialization checks this id when reading stored data. Changing it makes saved
             * records fail to deserialize, and load then starts with an empty list.
             */
            private static final long serialVersionUID = 324897349L;
            public int marketId;
            public String marketPid;
            public String gamePid;
            /**
             * This field and the ones after it are stored with the record but play no part in
             * equals.
             */
            public String signature;
            public String serverId;
            public String receipt;
            public String additionalInfo;

            // Same market, and either the market pid or the game pid matches
            @Override
            public boolean equals(Object object) {
                // TextUtils.equals treats two nulls as equal, so a probe with a null marketPid
                // matches, within its market, any record whose marketPid is also null. Stored {2,
                // "m.gem", "gem100"} against probe {2, null, "gem100"} matches through gamePid.
                if (object instanceof Transaction) {
                    Transaction into = (Transaction) object;
                    return (this.marketId == into.marketId)
                        && (TextUtils.equals(this.marketPid, into.marketPid)
                            || TextUtils.equals(this.gamePid, into.gamePid));
                }
                return false;
            }
        }
    }

    /**
     * One market entry from the server's market list, parsed from its JSON and handed to the store
     * that serves it.
     */
    public static class IAPMarket {
        public IAP.IAPType iapType;
        public String marketAppId;
        public List<String> marketPidList;
        public String originalJson;

        public IAPMarket() {
        }

        public IAPMarket(IAP.IAPType iapType, String marketAppId, List<String> marketPidList, String originalJson) {
            this.iapType = iapType;
            this.marketAppId = marketAppId;
            this.marketPidList = marketPidList;
            this.originalJson = originalJson;
        }

        /**
         * market_id and market_pid_list are required, and an unknown market id fails.
         * market_app_id is optional and becomes an empty string when absent, because optString
         * returns that.
         */
        public IAPMarket(String jsonMarketInfo) throws JSONException {
            if(TextUtils.isEmpty(jsonMarketInfo)) {
                throw new JSONException("jsonMarketInfo is null");
            }

            originalJson = jsonMarketInfo;
            JSONObject marketJson = new JSONObject(originalJson);
            iapType = marketIdToIAPType(marketJson.getInt("market_id"));
            if(iapType == null) {
                throw new JSONException("jsonMarketInfo - market_id is not IAPType");
            }
            marketAppId = marketJson.optString("market_app_id");
            marketPidList = createMarketPidList(marketJson.optJSONArray("market_pid_list"));
        }

        /**
         * A missing array throws instead of giving an empty list, which makes the JSON constructor
         * fail. The elements are copied in order.
         */
        List<String> createMarketPidList(JSONArray array) throws JSONException {
            if(array == null) {
                throw new JSONException("Invalid market pid list");
            }

            List<String> list = new ArrayList<String>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(i, new String(array.getString(i)));
            }

            return list;
        }

        /**
         * Uses its own key names, not the server's, and puts the enum itself under marketId. Any
         * JSON failure is ignored, and the keys already put remain.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("marketId", iapType);
                json.put("marketAppId", marketAppId);
                json.put("marketPidList", marketPidList);
                json.put("originalJson", originalJson);
            } catch (JSONException e) {
            }

            return json;
        }

        /**
         * The server market ids 1, 2, 3 and 4 map to Apple, Google, Lebi and ONE store; any other
         * id maps to null.
         */
        public static IAP.IAPType marketIdToIAPType(int marketId) {
            IAP.IAPType iapType = null;
            switch (marketId) {
            case 1:
                iapType = IAP.IAPType.APPLE_APPSTORE;
                break;
            case 2:
                iapType = IAP.IAPType.GOOGLE_PLAYSTORE;
                break;
            case 3:
                iapType = IAP.IAPType.HIVE_LEBI;
                break;
            case 4:
                iapType = IAP.IAPType.ONESTORE;
                break;
            default:
                break;
            }

            return iapType;
        }

        @Override
        public String toString() {
            // Used by the market log line in initialize.
            return new StringBuffer()
                .append("IAPMarket ")
                .append(toJson().toString())
                .append("\n")
                .toString();
        }
    }

    /**
     * Inner class with a private constructor, so only IAPImpl creates these, either directly or as
     * anonymous subclasses in the deprecated restore. The base behaviour turns the parallel arrays
     * into receipts.
     */
    public class InternalRestoreListener {
        public final IAP.IAPRestoreReceiptListener iapRestoreReceiptListener;

        private InternalRestoreListener(IAP.IAPRestoreReceiptListener listener) {
            this.iapRestoreReceiptListener = listener;
        }

        public void onIAPRestore(ResultAPI result, MarketProduct[] marketProductList,
                                 IAP.IAPProduct[] iapProductList, String[] iapTransactionIdList,
                                 String[] additionalInfoList) {
            // Receipts pair the three arrays by index, so iapTransactionIdList and
            // additionalInfoList need at least as many entries as iapProductList. A null product
            // list passes null receipts, and a null receipt listener drops the result.
            if (iapRestoreReceiptListener != null) {
                IAP.IAPReceipt[] iapReceipts = null;
                if (iapProductList != null) {
                    iapReceipts = new IAP.IAPReceipt[iapProductList.length];
                    for (int i = 0; i < iapReceipts.length; i++) {
                        iapReceipts[i] = new IAP.IAPReceipt(iapProductList[i], iapTransactionIdList[i], additionalInfoList[i]);
                    }
                }
                iapRestoreReceiptListener.onIAPRestoreReceipt(result, iapReceipts);
            }
        }

    }

    /**
     * Carries additionalInfo from purchase to the receipt; the deprecated purchase overrides
     * onIAPPurchase and leaves both fields null.
     */
    public class InternalPurchaseListener {
        public final IAP.IAPPurchaseReceiptListener iapPurchaseReceiptListener;
        public final String additionalInfo;

        private InternalPurchaseListener(String additionalInfo, IAP.IAPPurchaseReceiptListener listener) {
            this.iapPurchaseReceiptListener = listener;
            this.additionalInfo = additionalInfo;
        }

        public void onIAPPurchase(ResultAPI result, IAP.IAPProduct iapProduct, String iapTrasactionId) {
            // A null receipt listener drops the result; otherwise one receipt is built from the
            // product, the transaction id and additionalInfo.
            if (iapPurchaseReceiptListener != null) {
                IAP.IAPReceipt iapReceipt = new IAP.IAPReceipt(iapProduct, iapTrasactionId, additionalInfo);
                iapPurchaseReceiptListener.onIAPPurchaseReceipt(result, iapReceipt);
            }
        }
    }
}
