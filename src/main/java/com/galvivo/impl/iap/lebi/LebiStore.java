/*
 * Connects the IAP layer to the LebiStore market through one shared instance, created on first
 * use, that delegates initialization, balance queries, purchases and the charge URL to a
 * LebiStoreHelper. A successful initialize fills lebiStoreProducts, which shop info, purchase
 * completion and restore later search by market pid. A purchase reads the balance first and, when
 * the price exceeds it, shows a charge dialog and web view before buying. Each successful buy is
 * stored as a TransactionInfo entry, and its receipt is reported to IAPNetwork; the entry is
 * removed once the server marks it finished. Restore replays leftover entries for this market on a
 * background thread, and the isPurchasing flag keeps purchase and restore from overlapping.
 */
package com.galvivo.impl.iap.lebi;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.IAP;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPImpl;
import com.galvivo.impl.IAPImpl.IAPMarket;
import com.galvivo.impl.IAPImpl.TransactionInfo;
import com.galvivo.impl.iap.BaseMarketAPI;
import com.galvivo.impl.iap.IAPNetwork;
import com.galvivo.impl.iap.IAPWebViewDialog;
import com.galvivo.impl.iap.MarketProduct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LebiStore extends BaseMarketAPI {
    /**
     * Product list from the last successful initialize. It stays null until then. Purchase
     * completion and restore loop over it to find the item whose market pid matches.
     */
    LebiStoreProduct[] lebiStoreProducts;
    /**
     * Each initialize call creates a new helper. getBalanceInfo, purchase and showCharge all
     * dereference it, so initialize must run before any of them.
     */
    LebiStoreHelper mHelper = null;
    /**
     * Set when a purchase starts, or when restore finds stored entries for this market. While it
     * is true, purchase and restore both answer IAPInProgressPurchasing. It is cleared where a
     * final result is reported, on cancel, and in onDestroy.
     */
    boolean isPurchasing = false;
    private static LebiStore mLebiStore;

    private LebiStore(Context context, IAPMarket market) {
        LoggerImpl.vB(null, "[HiveIAP] create LebiStore");
        this.context = context;
        this.market = market;
    }

    /**
     * Only the first call constructs the instance, so the context and market passed on later calls
     * are ignored and the first ones are kept.
     */
    public static LebiStore getInstance(Context context, IAPMarket market) {
        LoggerImpl.vB(null, "[HiveIAP] LebiStore getInstance");
        if (mLebiStore == null) {
            mLebiStore = new LebiStore(context, market);
        }

        return mLebiStore;
    }

    @Override
    public void initialize(final IAP.IAPMarketInfoListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] LebiStore initialize");

        // Bound to the main looper, so the listener runs on the UI thread whichever thread the
        // helper answers on.
        final Handler handler = new Handler(Looper.getMainLooper());
        mHelper = new LebiStoreHelper(context);

        // Success or failure, the reported type list always holds the single entry HIVE_LEBI.
        final List<IAP.IAPType> iapTypeList = new ArrayList<IAP.IAPType>();
        iapTypeList.add(IAP.IAPType.HIVE_LEBI);

        // A null market fails at once, on the caller's thread rather than through the handler. The
        // new helper has already replaced the old one at this point.
        if (market == null) {
            String message = "[HiveIAP] LebiStore market data is nothing.";
            LoggerImpl.eB(null, message);
            isInitialized = false;
            listener.onIAPMarketInfo(new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPFailMarketInitialize, message), iapTypeList);
            return;
        }

        for (String pid : market.marketPidList) {
            LoggerImpl.iB(null, "[HiveIAP] LebiStore pid : " + pid);
        }

        // The helper's result decides isInitialized. The product list is replaced only on success,
        // so a failed re-initialize keeps the previous list.
        mHelper.initialize(new LebiStoreHelper.OnLebiStoreInitializeListener() {
            @Override
            public void onLebiStoreInitializeListener(final ResultAPI result, LebiStoreItemList itemList) {
                LoggerImpl.iB(null, "[HiveIAP] LebiStore onLebiStoreInitializeListener: " + result + ", itemList: " + itemList);
                if (result.isFailure()) {
                    LoggerImpl.wB(null, "[HiveIAP] LebiStore initialize failed");
                    isInitialized = false;
                } else {
                    LoggerImpl.iB(null, "[HiveIAP] LebiStore initialize success");
                    lebiStoreProducts = itemList.getLebiStoreProductList();
                    isInitialized = true;
                }

                // The listener is posted after the state is updated, so by the time it runs,
                // isInitialized and lebiStoreProducts already match the reported result.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onIAPMarketInfo(result, iapTypeList);
                    }
                });
            }
        });
    }

    @Override
    public void getShopInfo(final String pid, final IAP.IAPShopInfoListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] LebiStore shopInfo");
        // Passes the current product array to the base helper. The array may still be null if
        // initialize has not succeeded.
        internalShopInfo("LebiStore", lebiStoreProducts, pid, listener);
    }

    @Override
    public void getBadgeInfo(String locationCode, IAP.IAPBadgeInfoListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] LebiStore badge");
        internalBadge("LebiStore", locationCode, listener);
    }

    @Override
    public synchronized void purchase(final String pid, final IAPImpl.InternalPurchaseListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] LebiStore purchase");

        final Handler handler = new Handler(Looper.getMainLooper());

        if (isPurchasing) {
            String message = "[HiveIAP] LebiStore purchase error: now Purchasing!";
            LoggerImpl.eB(null, message);
            IAPImpl.getInstance().onPurchaseFinish(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPInProgressPurchasing, message), null, listener);
            return;
        }
        // The flag is set before the asynchronous balance query, so a second call made while the
        // query is pending is refused.
        isPurchasing = true;

        // The balance result code is not checked here. On failure getBalanceInfo passes 0, so any
        // product with a positive price takes the charge dialog branch.
        getBalanceInfo(new IAP.IAPBalanceInfoListener() {
            @Override
            public void onIAPBalance(ResultAPI result, int balance) {
                // The product comes from the shop info loaded earlier. A missing product leaves
                // marketPid null, and the purchase then ends with IAPNeedShopInitialize.
                IAP.IAPProduct iapProduct = getProductInfo(pid);


                String marketPid = null;
                double productPrice = 0;

                if (iapProduct != null) {
                    marketPid = iapProduct.marketPid;
                    productPrice = iapProduct.price;
                }

                LoggerImpl.iB(null, "[HiveIAP] LebiStore purchase marketPid: " + marketPid);
                if (TextUtils.isEmpty(marketPid)) {
                    String message = "[HiveIAP] LebiStore purchase error: need shop info for market pid: " + marketPid;
                    LoggerImpl.wB(null, message);
                    ResultAPI funcResult = new ResultAPI(-1, ResultAPI.Code.IAPNeedShopInitialize, "[HiveIAP] LebiStore purchase error: need shop info for market pid");
                    IAPImpl.getInstance().onPurchaseFinish(funcResult, null, listener);
                    isPurchasing = false;
                    return;
                }

                LoggerImpl.iB(null, "[HiveIAP] LebiStore purchase - productPrice : " + productPrice + ", balance : " + balance);
                final String finalMarketPid = marketPid;
                // The double price is compared with the int balance. Price 1000 with balance 600
                // opens the charge dialog. Price 500 with balance 500 buys directly, because the
                // test is strictly greater.
                if (productPrice > balance) {
                    // The dialog shows the current balance. onCharge opens the charge web view
                    // through showCharge. After the view closes, a fresh balance is fetched and
                    // the helper purchase is attempted without comparing that balance to the
                    // price, so the helper's result decides the outcome.
                    LebiStoreChargeDialog lebiChargePopup = new LebiStoreChargeDialog(context, balance, new LebiStoreChargeDialog.LebiChargeListener() {
                        @Override
                        public void onCharge() {
                            showCharge(new IAP.IAPBalanceInfoListener() {
                                @Override
                                public void onIAPBalance(ResultAPI result, int balance) {
                                    // Same completion steps as the direct branch below: store the
                                    // transaction on success, then finish on the main thread.
                                    mHelper.purchase(pid, finalMarketPid, listener.additionalInfo, new LebiStoreHelper.OnLebiStorePurchaseListener() {
                                        @Override
                                        public void onLebiStorePurchaseListener(final ResultAPI result, final String pid, final String marketPid, final String additionalInfo, final LebiStorePurchaseInfo purchaseInfo) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // A successful buy is stored before the server is
                                                    // told. If the report fails or is not finished,
                                                    // restore can find the entry by its HIVE_LEBI market
                                                    // id and replay it.
                                                    if (result.isSuccess()) {
                                                        TransactionInfo.Transaction transaction = new TransactionInfo.Transaction();
                                                        transaction.marketId = IAP.IAPType.HIVE_LEBI.getValue();
                                                        transaction.marketPid = marketPid;
                                                        transaction.gamePid = pid;
                                                        transaction.serverId = ConfigurationImpl.getInstance().getServerId();
                                                        transaction.additionalInfo = additionalInfo;
                                                        // The helper's original JSON is kept as the receipt.
                                                        // finishRestoreTransaction parses it back into a
                                                        // LebiStorePurchaseInfo.
                                                        transaction.receipt = purchaseInfo.getOriginalJson();
                                                        TransactionInfo.add(transaction);
                                                    }
                                                    finishPurchaseTransaction(result, pid, marketPid, purchaseInfo, listener);
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onCancel() {
                            // Declining the charge ends the purchase as canceled and clears the
                            // flag, so a later purchase is not blocked.
                            ResultAPI funcResult = new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPCancelPayment, "[HiveIAP] LebiStore purchase error: lebi charge popup user canceled.");
                            LoggerImpl.wB(null, funcResult.getMessage());
                            IAPImpl.getInstance().onPurchaseFinish(funcResult, null, listener);
                            isPurchasing = false;
                            return;
                        }
                    });

                    // The dialog is shown through the main looper, since it is UI work.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            lebiChargePopup.show();
                        }
                    });
                } else {
                    // The balance covers the price, so the helper buys directly without showing
                    // the charge dialog.
                    mHelper.purchase(pid, finalMarketPid, listener.additionalInfo, new LebiStoreHelper.OnLebiStorePurchaseListener() {
                        @Override
                        public void onLebiStorePurchaseListener(final ResultAPI result, final String pid, final String marketPid, final String additionalInfo, final LebiStorePurchaseInfo purchaseInfo) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (result.isSuccess()) {
                                        TransactionInfo.Transaction transaction = new TransactionInfo.Transaction();
                                        transaction.marketId = IAP.IAPType.HIVE_LEBI.getValue();
                                        transaction.marketPid = marketPid;
                                        transaction.gamePid = pid;
                                        transaction.serverId = ConfigurationImpl.getInstance().getServerId();
                                        transaction.additionalInfo = additionalInfo;
                                        transaction.receipt = purchaseInfo.getOriginalJson();
                                        TransactionInfo.add(transaction);
                                    }
                                    finishPurchaseTransaction(result, pid, marketPid, purchaseInfo, listener);
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    @Override
    public void restore(final IAPImpl.InternalRestoreListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] LebiStore restore");

        final Handler handler = new Handler(Looper.getMainLooper());

        // Restore is refused while a purchase or another restore holds the flag. The refusal is
        // reported synchronously.
        if (isPurchasing) {
            String message = "[HiveIAP] LebiStore restore error: now Purchasing!";
            LoggerImpl.eB(null, message);
            IAPImpl.getInstance().onRestoreFinish(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPInProgressPurchasing, message), null, listener);
            return;
        }

        // One stored entry for this market is enough to set the flag. finishRestoreTransaction
        // clears it again when it reports.
        List<TransactionInfo.Transaction> transactionList = TransactionInfo.get();
        for (TransactionInfo.Transaction transaction : transactionList) {
            if (transaction.marketId == IAP.IAPType.HIVE_LEBI.getValue()) {
                isPurchasing = true;
            }
        }

        if (isPurchasing) {
            finishRestoreTransaction(listener);
        } else {
            String message = "[HiveIAP] LebiStore restore transaction is nothing";
            LoggerImpl.iB(null, message);
            // When no entry belongs to this market, restore reports errorCode 10 with
            // IAPNothingToRestore and starts no thread.
            IAPImpl.getInstance().onRestoreFinish(new ResultAPI(10, ResultAPI.Code.IAPNothingToRestore, "[HiveIAP] LebiStore restore HIVEIAP_RESTORE_NOT_OWNED"), null, listener);
        }
    }

    @Override
    public void getBalanceInfo(final IAP.IAPBalanceInfoListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] LebiStore balance");

        final Handler handler = new Handler(Looper.getMainLooper());

        // The helper's answer is posted to the main thread. The total is read only on success; a
        // failure reports a balance of 0.
        mHelper.balance(new LebiStoreHelper.OnLebiStoreBalanceListener() {
            @Override
            public void onLebiStoreBalanceListener(final ResultAPI result, final LebiStoreBalance lebiBalance) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onIAPBalance(result, result.isSuccess() ? lebiBalance.getTotal() : 0);
                    }
                });
            }
        });
    }

    @Override
    public void showMarketSelection(final IAP.IAPMarketInfoListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] LebiStore showPayment");

        LoggerImpl.wB(null, "[HiveIAP] LebiStore showPayment not supported api");
        // Always answers NOT_SUPPORTED, with a null type list, on the caller's thread.
        listener.onIAPMarketInfo(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPMarketNotSupportedAPI, "[HiveIAP] LebiStore showPayment not supported api"), null);
    }

    @Override
    public void showCharge(final IAP.IAPBalanceInfoListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] LebiStore showCharge");

        // Properties are loaded on demand so that the device id and session keys below can be
        // read.
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(context);
        }

        AuthV4Impl.AccountV4 account = AuthV4Impl.getAccountV4();

        // When no account is signed in, each of these fields becomes an empty string.
        String vid, vidType, accessToken, uid, uidSession;
        vid = account != null ? account.vid : "";
        vidType = account != null ? account.vidType : "";
        accessToken = account != null ? account.accessToken : "";
        uid = account != null ? account.uid : "";
        uidSession = account != null ? account.uidSession : "";
        String appId = ConfigurationImpl.getInstance().getAppId();
        String did = Property.getInstance().getValue("auth.did");

        Map<String, String> mapParams = new HashMap<>();
        // Each value goes through TextUtils.isEmpty, so null becomes "" before encoding. appid is
        // put in exactly as returned.
        mapParams.put("uid", TextUtils.isEmpty(uid) ? "" : uid);
        mapParams.put("sessionKey_hive", TextUtils.isEmpty(uidSession) ? "" : uidSession);
        mapParams.put("vid", TextUtils.isEmpty(vid) ? "" : vid);
        mapParams.put("vid_type", TextUtils.isEmpty(vidType) ? "" : vidType);
        mapParams.put("sessionKey_lc", TextUtils.isEmpty(accessToken) ? "" : accessToken);
        mapParams.put("appid", appId);
        mapParams.put("did", TextUtils.isEmpty(did) ? "" : did);
        mapParams.put("accType", "i");

        String sessionkey = "";

        // The session key is chosen by vid type. "v1" reads auth.account_session_key and "v4"
        // reads authv4.hive_session; any other or empty type sends "".
        if (!TextUtils.isEmpty(vidType)) {
            if (vidType.equals("v1")) {
                sessionkey = Property.getInstance().getValue("auth.account_session_key", "");
            } else if (vidType.equals("v4")) {
                sessionkey = Property.getInstance().getValue("authv4.hive_session", "");
            }
        }
        mapParams.put("sessionkey", sessionkey);
        mapParams.put("enable_cookie", "no");

        // This builds "key=value" pairs joined by '&', in HashMap order. Values are
        // URL-encoded.
        StringBuilder sb = new StringBuilder();
        // Example: a map holding uid=5 and did="a b" yields "uid=5&did=a%20b" or the reverse
        // order, because HashMap iteration order is not fixed.
        Iterator<Map.Entry<String, String>> iterator = mapParams.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> e = iterator.next();
            sb.append(e.getKey()).append('=').append(Uri.encode(e.getValue()));
            if (iterator.hasNext()) {
                // last '&' check
                sb.append('&');
            }
        }
        String chargeQueryString = sb.toString();

        // The web view loads the helper's charge URL with the query string. When it finishes, the
        // signature it returns is ignored and a fresh balance is passed to the caller's listener.
        new IAPWebViewDialog(IAPWebViewDialog.ACTION_TYPE.ACTION_LEBISTORE, mHelper.getChargeUrl(), chargeQueryString, new IAPWebViewDialog.IAPWebViewDialogListener() {
            @Override
            public void onWebViewFinish(String signature) {
                getBalanceInfo(listener);
            }
        }).show();
    }

    @Override
    public void onDestroy(Activity activity) {
        LoggerImpl.vB(null, "[HiveIAP] LebiStore destroy");

        // Both flags are reset, so a purchase that never reported no longer blocks new calls.
        // initialize must run again before use.
        isInitialized = false;
        isPurchasing = false;

        super.onDestroy(activity);
    }

    /**
     * Runs on the main thread after the helper's purchase. On failure it sends a fail log without
     * waiting and reports the helper's result at once. On success it reports the receipt, and the
     * final result arrives in the network callback. purchaseResult decides whether this method
     * reports itself or leaves that to the callback.
     */
    private void finishPurchaseTransaction(ResultAPI result, final String pid, final String marketPid, final LebiStorePurchaseInfo purchaseInfo, final IAPImpl.InternalPurchaseListener purchaseListener) {
        LoggerImpl.dB(null, "[HiveIAP] LebiStore finish purchase transaction: " + result);

        ResultAPI purchaseResult = result;
        if (result.isFailure()) {
            try {
                JSONObject data = new JSONObject();
                // The receipt key is written as an explicit JSON null rather than left out, and
                // market_purchase_status 0 marks the failure.
                data.put("receipt", JSONObject.NULL);
                data.put("pid", pid);
                data.put("market_pid", marketPid);
                data.put("market_purchase_status", 0);
                data.put("market_fail_msg", result.getMessage());
                data.put("request_type", 1);
                data.put("additionalinfo", IAPNetwork.checkNull(purchaseListener.additionalInfo));

                // The reply to the fail log is only logged; the result the caller gets does not
                // depend on it.
                IAPNetwork.getInstance().purchase(data, new IAPNetwork.OnRequestNetworkTaskListener() {
                    @Override
                    public void onRequestNetworkTaskListener(IAPNetwork.Gateway.REQUEST_NETWORK_API api, IAPNetwork.Response response) {
                        LoggerImpl.i("[HiveIAP] LebiStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log): " + response);
                        LoggerImpl.iR(null, "[HiveIAP] LebiStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log): " + ((response != null) ? response.mResult : ""));
                    }
                });
            } catch (JSONException e) {
                LoggerImpl.wB(null, "[HiveIAP] LebiStore REQUEST_PURCHASE(Fail log) error: " + e.toString());
            }

            purchaseResult = result;
        } else {
            JSONObject data = new JSONObject();
            try {
                final JSONObject jsonReceipt = new JSONObject();

                jsonReceipt.put("uid", purchaseInfo.getUid());
                jsonReceipt.put("vid", purchaseInfo.getVid());
                // The purchase vid is compared as text with the signed-in account's vid. vid_type
                // is added only when they match; otherwise the key is left out.
                String lebiVid = String.valueOf(purchaseInfo.getVid());
                if(lebiVid != null){
                    AuthV4Impl.AccountV4 authV4Account =  AuthV4Impl.getAccountV4();
                    if(authV4Account != null && lebiVid.equals(authV4Account.vid)) {
                        jsonReceipt.put("vid_type", authV4Account.vidType);
                    }
                }
                jsonReceipt.put("tradeno", purchaseInfo.getTradeNo());
                // An empty bill item id is sent as JSON null. The same value, not the marketPid
                // argument, also fills market_pid below.
                jsonReceipt.put("billitemid", TextUtils.isEmpty(purchaseInfo.getBillItemId()) ? JSONObject.NULL : purchaseInfo.getBillItemId());

                data.put("receipt", jsonReceipt);
                data.put("pid", pid);
                data.put("market_pid", TextUtils.isEmpty(purchaseInfo.getBillItemId()) ? JSONObject.NULL : purchaseInfo.getBillItemId());
                data.put("market_purchase_status", 1);
                data.put("request_type", 1);
                data.put("additionalinfo", IAPNetwork.checkNull(purchaseListener.additionalInfo));

                IAPNetwork.getInstance().purchase(data, new IAPNetwork.OnRequestNetworkTaskListener() {
                    @Override
                    public void onRequestNetworkTaskListener(IAPNetwork.Gateway.REQUEST_NETWORK_API api, IAPNetwork.Response response) {
                        LoggerImpl.i("[HiveIAP] LebiStore onRequestNetworkTaskListener REQUEST_PURCHASE: " + response);
                        LoggerImpl.iR(null, "[HiveIAP] onRequestNetworkTaskListener REQUEST_PURCHASE: " + ((response != null) ? response.mResult : ""));

                        ResultAPI result = null;
                        IAPNetwork.ResponsePurchase responsePurchase = null;
                        LebiStoreProduct product = null;
                        // A null or unexpected response gives -10 with IAPNeedRestore. The stored
                        // transaction stays in place for a later restore.
                        if (response == null) {
                            LoggerImpl.wB(null, "[HiveIAP] LebiStore purchase onRequestNetworkTaskListener response null");
                            result = new ResultAPI(-10, ResultAPI.Code.IAPNeedRestore, "[HiveIAP] LebiStore purchase response error");
                        } else if (response instanceof IAPNetwork.ResponsePurchase) {
                            responsePurchase = (IAPNetwork.ResponsePurchase) response;
                            LoggerImpl.dB(null, "[HiveIAP] LebiStore purchase REQUEST_PURCHASE was : " + responsePurchase.mResult);
                            // The stored entry is removed only when the server says the
                            // transaction is finished; otherwise restore will retry it.
                            if (responsePurchase.isTransactionFinish) {
                                TransactionInfo.remove(IAP.IAPType.HIVE_LEBI.getValue(), marketPid, pid);
                            }
                            result = responsePurchase.mResult;
                        } else {
                            LoggerImpl.wB(null, "[HiveIAP] LebiStore REQUEST_PURCHASE ResponsePurchase instance error");
                            result = new ResultAPI(-10, ResultAPI.Code.IAPNeedRestore, "[HiveIAP] LebiStore ResponsePurchase instance error");
                        }

                        // On success the receipt JSON is attached to the product with the same
                        // market pid. If no product matches, product stays null and is reported as
                        // null.
                        if (result.isSuccess()) {
                            for (LebiStoreProduct item : lebiStoreProducts) {
                                if (TextUtils.equals(marketPid, item.getMarketPid())) {
                                    item.setReceipt(jsonReceipt.toString());
                                    product = item;
                                    break;
                                }
                            }
                        }
                        // The flag is cleared before the listener is called, so the listener may
                        // start another purchase.
                        isPurchasing = false;
                        IAPImpl.getInstance().onPurchaseFinish(result, product, responsePurchase, purchaseListener);
                    }
                });
                // null means the result will be reported from the network callback above, so the
                // final block below skips it.
                purchaseResult = null;
            } catch (JSONException e) {
                String message = "[HiveIAP] LebiStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: " + e.toString();
                LoggerImpl.eB(null, message);
                purchaseResult = new ResultAPI(-10, ResultAPI.Code.IAPNeedRestore, "[HiveIAP] LebiStore purchase Error : " + e.toString());
            }
        }

        // Reached for failures and JSON errors. Only the deferred success path skips this report.
        if (purchaseResult != null) {
            isPurchasing = false;
            IAPImpl.getInstance().onPurchaseFinish(purchaseResult, null, purchaseListener);
        }
    }

    /**
     * Runs on a new thread because purchaseSync blocks. Each stored entry for this market is
     * parsed, rebuilt into a receipt and sent with request_type 2. Entries the server finishes are
     * collected and reported together. onRestoreFinish is called from this background thread, not
     * through a main-thread handler.
     */
    private void finishRestoreTransaction(final IAPImpl.InternalRestoreListener restoreListener) {
        LoggerImpl.dB(null, "[HiveIAP] LebiStore finish restore transaction");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ResultAPI finishRestoreTransactionResult = null;

                List<IAPNetwork.ResponsePurchase> responseList = null;
                List<TransactionInfo.Transaction> transactionList = null;
                // A copy is walked, since finished entries are removed from the stored list.
                List<TransactionInfo.Transaction> transactions = new ArrayList<>(TransactionInfo.get());
                for (TransactionInfo.Transaction transaction : transactions) {
                    if (transaction.marketId == IAP.IAPType.HIVE_LEBI.getValue()) {
                        LebiStorePurchaseInfo purchaseInfo = null;
                        try {
                            // If the stored receipt cannot be parsed, the entry is skipped and a
                            // network error is recorded. A later response can replace that error.
                            purchaseInfo = new LebiStorePurchaseInfo(transaction.receipt);
                        } catch(Exception e) {
                            LoggerImpl.wB(null, "[HiveIAP] LebiStore invalid response data: " + e.toString());
                            finishRestoreTransactionResult = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPLebiRestoreNetworkError, "[HiveIAP] LebiStore create LebiStorePurchaseInfo, invalid response data: " + e.toString());
                        }

                        if (purchaseInfo == null) {
                            LoggerImpl.wB(null, "[HiveIAP] LebiStore invalid response data");
                            finishRestoreTransactionResult = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPLebiRestoreNetworkError, "[HiveIAP] LebiStore create LebiStorePurchaseInfo, invalid response data");
                            continue;
                        }

                        JSONObject data = new JSONObject();
                        final JSONObject jsonReceipt;
                        try {
                            jsonReceipt = new JSONObject();
                            jsonReceipt.put("uid", purchaseInfo.getUid());
                            jsonReceipt.put("vid", purchaseInfo.getVid());
                            String lebiVid = String.valueOf(purchaseInfo.getVid());
                            if (lebiVid != null) {
                                AuthV4Impl.AccountV4 authV4Account = AuthV4Impl.getAccountV4();
                                if (authV4Account != null && lebiVid.equals(authV4Account.vid)) {
                                    jsonReceipt.put("vid_type", authV4Account.vidType);
                                }
                            }
                            jsonReceipt.put("tradeno", purchaseInfo.getTradeNo());
                            jsonReceipt.put("billitemid", TextUtils.isEmpty(purchaseInfo.getBillItemId()) ? JSONObject.NULL : purchaseInfo.getBillItemId());

                            data.put("receipt", jsonReceipt);
                            data.put("pid", transaction.gamePid);
                            data.put("market_pid", TextUtils.isEmpty(purchaseInfo.getBillItemId()) ? JSONObject.NULL : purchaseInfo.getBillItemId());
                            data.put("market_purchase_status", 1);
                            // request_type 2 marks a restore, where purchase sends 1. server_id
                            // and additionalinfo come from the stored entry, not from a listener.
                            data.put("request_type", 2);
                            data.put("server_id", IAPNetwork.checkNull(transaction.serverId));
                            data.put("additionalinfo", IAPNetwork.checkNull(transaction.additionalInfo));

                            IAPNetwork.ResponsePurchase responsePurchase = IAPNetwork.getInstance().purchaseSync(data);
                            LoggerImpl.i("[HiveIAP] LebiStore restore REQUEST_PURCHASE was: " + responsePurchase);
                            LoggerImpl.iR(null, "[HiveIAP] LebiStore restore REQUEST_PURCHASE was: " + ((responsePurchase != null) ? responsePurchase.mResult : ""));
                            // Finished entries are removed and added by index to two parallel
                            // lists. Their signature field holds the rebuilt receipt, which is
                            // later attached to the product.
                            if (responsePurchase.isTransactionFinish) {
                                TransactionInfo.remove(transaction);
                                if (responseList == null) {
                                    responseList = new ArrayList<>();
                                    transactionList = new ArrayList<>();
                                }
                                responseList.add(responsePurchase);
                                transaction.signature = jsonReceipt.toString();
                                transactionList.add(transaction);
                            }

                            // Keeps the result with the highest errorCode seen so far. With
                            // responses whose codes are 0 and then 3, the kept result is the one
                            // with 3.
                            if (finishRestoreTransactionResult == null) {
                                finishRestoreTransactionResult = responsePurchase.mResult;
                            } else if (finishRestoreTransactionResult.errorCode < responsePurchase.mResult.errorCode) {
                                finishRestoreTransactionResult = responsePurchase.mResult;
                            }

                            LoggerImpl.iB(null, "[HiveIAP] LebiStore restore finishRestoreTransactionResult : " + finishRestoreTransactionResult);
                        } catch (Exception e) {
                            e.printStackTrace();
                            String message = "[HiveIAP] LebiStore restore HIVEIAP_PURCHASE_TRANSACTION_ERROR: " + e.toString();
                            LoggerImpl.eB(null, message);
                            finishRestoreTransactionResult = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailRestore, message);
                        }
                    }
                }

                // If at least one entry finished, the whole restore is reported as a success, even
                // when other entries failed.
                if (responseList != null) {
                    List<MarketProduct> marketProductList = new ArrayList<MarketProduct>();
                    List<IAP.IAPProduct> iapProductList = new ArrayList<IAP.IAPProduct>();
                    List<String> iapTransactionIdList = new ArrayList<String>();
                    List<String> additionalInfoList = new ArrayList<String>();
                    for (int i = 0; i < responseList.size(); i++) {
                        // Each finished entry is paired with its response by index i. An entry
                        // with no matching product is left out of all four lists, so they stay
                        // aligned. The reported count is the matched count, which can be lower
                        // than the logged responseList size.
                        for (LebiStoreProduct product : lebiStoreProducts) {
                            if (TextUtils.equals(transactionList.get(i).marketPid, product.getMarketPid())) {
                                String receipt = transactionList.get(i).signature;
                                product.setReceipt(receipt);
                                marketProductList.add(product);
                                iapProductList.add(responseList.get(i).mProduct);
                                iapTransactionIdList.add(responseList.get(i).mIapTransactionId);
                                additionalInfoList.add(transactionList.get(i).additionalInfo);
                                break;
                            }
                        }
                    }
                    isPurchasing = false;
                    LoggerImpl.iB(null, "[HiveIAP] LebiStore restore success: " + responseList.size());
                    IAPImpl.getInstance().onRestoreFinish(new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] LebiStore restore success: " + marketProductList.size()),
                            marketProductList.toArray(new MarketProduct[marketProductList.size()]), iapProductList.toArray(new IAP.IAPProduct[iapProductList.size()]),
                            iapTransactionIdList.toArray(new String[iapTransactionIdList.size()]), additionalInfoList.toArray(new String[additionalInfoList.size()]), restoreListener);
                } else if (finishRestoreTransactionResult != null) {
                    isPurchasing = false;
                    LoggerImpl.wB(null, "[HiveIAP] LebiStore restore error: " + finishRestoreTransactionResult);
                    IAPImpl.getInstance().onRestoreFinish(finishRestoreTransactionResult, null, restoreListener);
                } else {
                    isPurchasing = false;
                    LoggerImpl.iB(null, "[HiveIAP] LebiStore restore transaction is nothing.");
                    ResultAPI funcResult = new ResultAPI(10, ResultAPI.Code.IAPNothingToRestore, "[HiveIAP] LebiStore restore HIVEIAP_RESTORE_NOT_OWNED");
                    IAPImpl.getInstance().onRestoreFinish(funcResult, null, restoreListener);
                }
            }
        });
        // restore returns as soon as the thread starts; the listener is called later from that
        // thread.
        thread.start();
    }
}
