/*
 * Connects the IAPV4 in-app purchase layer to the LEBI store through a LebiStoreHelper.
 * marketConnect builds the helper and caches its product list. purchase checks sign-in and the
 * LEBI balance, opens a charge flow when the balance is short, and records each successful helper
 * purchase as a pending transaction. transactionFinish, transactionMultiFinish and restore later
 * consume or replay those transactions. The isPurchasing and isRestoring flags are shared by these
 * paths, so only one purchase or restore runs at a time. Helper callbacks are reposted to the main
 * looper before listeners are called.
 */
package com.galvivo.impl.iapv4.lebi;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPV4Impl;
import com.galvivo.impl.iap.IAPWebViewDialog;
import com.galvivo.impl.iap.lebi.LebiStoreBalance;
import com.galvivo.impl.iap.lebi.LebiStoreChargeDialog;
import com.galvivo.impl.iap.lebi.LebiStoreHelper;
import com.galvivo.impl.iap.lebi.LebiStoreItemList;
import com.galvivo.impl.iap.lebi.LebiStoreProduct;
import com.galvivo.impl.iap.lebi.LebiStorePurchaseInfo;
import com.galvivo.impl.iapv4.BaseMarketAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LebiStore extends BaseMarketAPI {
    /**
     * Single shared instance created on the first getInstance call; later calls return it and
     * ignore their own arguments.
     */
    private static LebiStore mLebiStore = null;
    /**
     * Created only in marketConnect, while getBalanceInfo, purchase and showCharge all call into
     * it, so marketConnect has to run before any of them.
     */
    LebiStoreHelper mHelper = null;
    /**
     * Set once a purchase passes the sign-in check. Cleared by finishPurchaseTransaction, the
     * missing-product and charge-cancel paths, both transaction-finish methods and onDestroy.
     * While set, purchase and restore reject new calls with an IN_PROGRESS result.
     */
    boolean isPurchasing = false;
    /**
     * Set by restore when at least one stored HIVE_LEBI transaction exists. Cleared at the end of
     * finishRestoreTransaction, by both transaction-finish methods and by onDestroy.
     */
    boolean isRestoring = false;

    /**
     * Private so instances only come from getInstance; context and market are fields of
     * BaseMarketAPI, filled here.
     */
    private LebiStore(Context _context, IAPV4Impl.IAPV4Market _market) {
        LoggerImpl.vB(null, "[HiveIAP] create LebiStore");
        context = _context;
        market = _market;
    }

    /**
     * return a singleton object.
     *
     * @return LebiStore instance
     */
    public static LebiStore getInstance(Context _context, IAPV4Impl.IAPV4Market _market) {
        LoggerImpl.vB(null, "[HiveIAP] LebiStore getInstance");
        // The first caller's context and market are kept; a later call with a different market
        // still gets the original instance.
        if (mLebiStore == null) {
            mLebiStore = new LebiStore(_context, _market);
        }

        return mLebiStore;
    }

    /**
     * Read once when the class is initialized, falling back to an empty string when the key is
     * absent; showCharge uses this id and the payment key below to decide the isWcht flag.
     */
    protected static String wechatAppId = ConfigurationImpl.getInstance().getProviderFromHiveConfig("wechat").optString("@id", "");
    protected static String wechatPaymentKey = ConfigurationImpl.getInstance().getProviderFromHiveConfig("wechat").optString("@paymentKey", "");

    @Override
    public void marketConnect(final IAPV4.IAPV4MarketInfoListener _listener) {
        LoggerImpl.vB(null, "[HiveIAP] LebiStore marketConnect");
        // On the initialize path the listener is invoked through this main-looper handler,
        // whatever thread the helper reports on.
        final Handler handler = new Handler(Looper.getMainLooper());

        // Each connect builds a new helper that replaces any earlier one.
        mHelper = new LebiStoreHelper(context);
        // The market-info callback receives this one-element list holding HIVE_LEBI, on failure as
        // well as on success.
        final List<IAPV4.IAPV4Type> iapTypeList = new ArrayList<IAPV4.IAPV4Type>();
        iapTypeList.add(IAPV4.IAPV4Type.HIVE_LEBI);

        // Without market data the helper is never initialized, and the listener is called
        // synchronously on the caller's thread rather than through the handler.
        if (market == null) {
            final String errMsg = "[HiveIAP] LebiStore market data is nothing.";
            LoggerImpl.eB(null, errMsg);
            isInitialized = false;

            _listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, errMsg), iapTypeList);
            return;
        }

        for (String pid : market.marketPidList) {
            LoggerImpl.iB(null, "[HiveIAP] LebiStore pid : " + pid);
        }

        mHelper.initialize(new LebiStoreHelper.OnLebiStoreInitializeListener() {
            @Override
            public void onLebiStoreInitializeListener(final ResultAPI _result, final LebiStoreItemList _itemList) {
                LoggerImpl.iB(null, "[HiveIAP] LebiStore onLebiStoreInitializeListener: " + _result + ", itemList: " + _itemList);
                // Rewrites the code and message of _result in place, so the failure check and the
                // listener both see the converted values.
                lebiIAPV4ErrorCodeConvert(_result);

                if (_result.isFailure()) {
                    LoggerImpl.wB(null, "[HiveIAP] LebiStore initialize failed");
                    isInitialized = false;
                }

                else {
                    LoggerImpl.iB(null, "[HiveIAP] LebiStore initialize success");
                    // Cached for getProductInfo and for the price lookup in purchase; a failed
                    // initialize leaves the previous value, which is null before the first
                    // success.
                    lebiStoreProducts = _itemList.getLebiStoreProductList();
                    isInitialized = true;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        _listener.onIAPV4MarketInfo(_result, iapTypeList);
                    }
                });
            }
        });
    }

    /**
     * Product list from the last successful initialize; null until then.
     */
    LebiStoreProduct[] lebiStoreProducts;

    @Override
    public void getProductInfo(final IAPV4.IAPV4ProductInfoListener _listener) {
        LoggerImpl.vB(null, "[HiveIAP] LebiStore shopInfo");

        internalProductInfo("LebiStore", lebiStoreProducts, _listener);
    }

    /**
     * Synchronized on this instance, so the flag checks and the setting of isPurchasing cannot
     * interleave with another purchase call.
     */
    @Override
    public synchronized void purchase(final String _marketPid, final String _additionalInfo, final IAPV4.IAPV4PurchaseListener _listener) {
        LoggerImpl.vB(null, "[HiveIAP] LebiStore purchase");
        final Handler handler = new Handler(Looper.getMainLooper());

        // A second call while a purchase or restore is in flight fails at once with IN_PROGRESS
        // and leaves both flags as they are.
        if (isPurchasing) {
            final String errMsg = "[HiveIAP] LebiStore purchase error: now Purchasing!";
            LoggerImpl.eB(null, errMsg);
            IAPV4Impl.getInstance().onPurchaseFinish(
                    new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, errMsg), null, _listener);
            return;
        }

        else if (isRestoring) {
            final String errMsg = "[HiveIAP] LebiStore purchase error: now Restoring!";
            LoggerImpl.eB(null, errMsg);
            IAPV4Impl.getInstance().onPurchaseFinish(
                    new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring, errMsg), null, _listener);
            return;
        }

        else {
            // A HIVE uid is required; with no signed-in account uid stays empty and the error
            // dialog path below is taken.
            String uid = "";
            AuthV4Impl.AccountV4 account = AuthV4Impl.getAccountV4();
            if (account != null) {
                uid = account.uid;
            }
            if (TextUtils.isEmpty(uid)) {
                final String errMsg = "[HiveIAP] LebiStore purchase error: Need to sync to HIVE!";
                LoggerImpl.eB(null, errMsg);
                // The listener is notified only when the user clicks the error dialog, and
                // isPurchasing was never set on this path, so there is nothing to reset.
                LebiStorePurchaseErrorDialog lebiStorePurchaseErrorDialog = new LebiStorePurchaseErrorDialog(context, new LebiStorePurchaseErrorDialog.OnClickListener() {
                    @Override
                    public void onClick() {
                        IAPV4Impl.getInstance().onPurchaseFinish(
                                new ResultAPI(-9, ResultAPI.Code.IAPV4NeedSignIn, ""), null, _listener);
                    }
                });
                lebiStorePurchaseErrorDialog.show();

                return;
            }

            // Set before the asynchronous balance query, so other calls are rejected while the
            // query and the purchase are still running.
            isPurchasing = true;
        }

        // Fetches the balance first, and the callback chooses between a direct purchase and a
        // charge step. The balance result code is not examined here; a failed query arrives as
        // balance 0.
        getBalanceInfo(new IAPV4.IAPV4BalanceInfoListener() {
            @Override
            public void onIAPV4Balance(final ResultAPI _result, int balance) {
                final String marketPid = _marketPid;
                final String additionalInfo = _additionalInfo;
                final double productPrice;
                // Price comes from the cached product list; null when the pid is unknown or no
                // products were loaded.
                IAPV4.IAPV4Product product = getProductInfo(marketPid);
                if (product != null) {
                    productPrice = product.price;
                }
                else {
                    productPrice = 0;
                }

                LoggerImpl.iB(null, "[HiveIAP] LebiStore purchase marketPid: " + marketPid);
                // A missing pid or product ends the purchase here and clears isPurchasing, so the
                // next call is accepted.
                if (TextUtils.isEmpty(marketPid) || product == null) {
                    final String errMsg = "[HiveIAP] LebiStore purchase error: need product info for market pid: " + marketPid;
                    LoggerImpl.wB(null, errMsg);
                    IAPV4Impl.getInstance().onPurchaseFinish(
                            new ResultAPI(-1, ResultAPI.Code.IAPV4EmptyParamMarketPID, "[HiveIAP] LebiStore purchase error: need product info for market pid"), null, _listener);

                    isPurchasing = false;
                    return;
                }

                LoggerImpl.iB(null, "[HiveIAP] LebiStore purchase - productPrice : " + productPrice + ", balance : " + balance);

                // Compares the double price with the int balance. For example, a price of 6.0
                // against a balance of 5 opens the charge dialog, while 5.0 against 5 goes
                // straight to mHelper.purchase below.
                if (productPrice > balance) {
                    // LEBI charge popup
                    LebiStoreChargeDialog lebiChargePopup = new LebiStoreChargeDialog(context, balance, new LebiStoreChargeDialog.LebiChargeListener() {
                        @Override
                        public void onCharge() {
                            // showCharge calls back after the web view closes and the balance has
                            // been fetched again. That refreshed result and balance are not
                            // examined; the helper purchase runs next, and its result decides the
                            // outcome.
                            showCharge(new IAPV4.IAPV4BalanceInfoListener() {
                                @Override
                                public void onIAPV4Balance(final ResultAPI _result, int balance) {
                                    final String marketPid = _marketPid;
                                    final String additionalInfo = _additionalInfo;

                                    // marketPid fills both of the first two parameters; the
                                    // callback is handled the same way as in the direct path
                                    // below.
                                    mHelper.purchase(marketPid, marketPid, additionalInfo, new LebiStoreHelper.OnLebiStorePurchaseListener() {
                                        @Override
                                        public void onLebiStorePurchaseListener(final ResultAPI _result, final String _marketId, final String _marketPid, final String _additionalInfo, final LebiStorePurchaseInfo _purchase) {
                                            lebiIAPV4ErrorCodeConvert(_result);

                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (_result.isSuccess()) {
                                                        // Only successful purchases are stored, as pending
                                                        // transactions tagged with HIVE_LEBI. The raw
                                                        // receipt JSON is kept so that transactionFinish and
                                                        // restore can parse it again later.
                                                        IAPV4Impl.TransactionInfo.Transaction transaction = new IAPV4Impl.TransactionInfo.Transaction();
                                                        transaction.marketId = IAPV4.IAPV4Type.HIVE_LEBI.getValue();
                                                        transaction.marketPid = _marketPid;
                                                        transaction.serverId = ConfigurationImpl.getInstance().getServerId();
                                                        transaction.additionalInfo = _additionalInfo;
                                                        transaction.purchaseVid = String.valueOf(_purchase.getVid());
                                                        transaction.receipt = _purchase.getOriginalJson();

                                                        IAPV4Impl.TransactionInfo.add(transaction);
                                                    }
                                                    // Runs on success and on failure alike; it clears
                                                    // isPurchasing and reports to the caller.
                                                    finishPurchaseTransaction(_result, _marketPid, _additionalInfo, _purchase, _listener);
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onCancel() {
                            String errMsg = "[HiveIAP] LebiStore purchase error: lebi charge popup user canceled.";
                            LoggerImpl.wB(null, errMsg);
                            IAPV4Impl.getInstance().onPurchaseFinish(
                                    new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPV4LebiCancel, errMsg), null, _listener);
                            // Cleared after the cancel is reported, so a retry is accepted.
                            isPurchasing = false;
                        }
                    });
                    // The balance callback already runs on the main looper; posting again shows
                    // the dialog on a later turn of the loop.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            lebiChargePopup.show();
                        }
                    });

                    return;
                }

                // The balance covers the price, so the purchase goes through directly, with
                // marketPid in both id slots.
                mHelper.purchase(marketPid, marketPid, additionalInfo, new LebiStoreHelper.OnLebiStorePurchaseListener() {
                    @Override
                    public void onLebiStorePurchaseListener(final ResultAPI _result, final String _marketId, final String _marketPid, final String _additionalInfo, final LebiStorePurchaseInfo _purchase) {
                        lebiIAPV4ErrorCodeConvert(_result);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The same recording as in the charge path: a pending transaction
                                // is stored before the result is reported, and only on success.
                                if (_result.isSuccess()) {
                                    IAPV4Impl.TransactionInfo.Transaction transaction = new IAPV4Impl.TransactionInfo.Transaction();
                                    transaction.marketId = IAPV4.IAPV4Type.HIVE_LEBI.getValue();
                                    transaction.marketPid = _marketPid;
                                    transaction.serverId = ConfigurationImpl.getInstance().getServerId();
                                    transaction.additionalInfo = _additionalInfo;
                                    transaction.purchaseVid = String.valueOf(_purchase.getVid());
                                    transaction.receipt = _purchase.getOriginalJson();

                                    IAPV4Impl.TransactionInfo.add(transaction);
                                }
                                finishPurchaseTransaction(_result, _marketPid, _additionalInfo, _purchase, _listener);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Restore never contacts the store. It rebuilds receipts from HIVE_LEBI transactions that were
     * stored locally and not yet finished.
     */
    @Override
    public void restore(final IAPV4.IAPV4RestoreListener _listener) {
        LoggerImpl.vB(null, "[HiveIAP] LebiStore restore");
        if (isPurchasing) {
            String errMsg = "[HiveIAP] LebiStore restore error: now Purchasing!";
            LoggerImpl.eB(null, errMsg);
            IAPV4Impl.getInstance().onRestoreFinish(
                    new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, errMsg), null, _listener);
            return;
        }

        else if (isRestoring) {
            String errMsg = "[HiveIAP] LebiStore restore error: now Restoring!";
            LoggerImpl.eB(null, errMsg);
            IAPV4Impl.getInstance().onRestoreFinish(
                    new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring, errMsg), null, _listener);
            return;
        }

        else {
            // Any stored entry tagged HIVE_LEBI marks a restore as in progress, and entries of
            // other markets are ignored; the flag also serves as the found-one result of this
            // scan.
            for (IAPV4Impl.TransactionInfo.Transaction t : IAPV4Impl.TransactionInfo.get()) {
                if (t.marketId == IAPV4.IAPV4Type.HIVE_LEBI.getValue()) {
                    isRestoring = true;
                }
            }

            if (isRestoring) {
                finishRestoreTransaction(_listener);
            }

            else {
                LoggerImpl.iB(null, "[HiveIAP] LebiStore restore transaction is nothing");
                // Nothing LEBI is pending, so the call reports IAPV4NothingToRestore and
                // isRestoring stays false.
                IAPV4Impl.getInstance().onRestoreFinish(
                        new ResultAPI(10, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] LebiStore restore HIVEIAP_RESTORE_NOT_OWNED"), null, _listener);
            }
        }
    }

    /**
     * Consumes one stored LEBI transaction by id. It parses the saved receipt, builds an
     * IAPV4ReceiptLebi when parsing works, removes the entry either way, and reports through
     * IAPV4Impl.
     */
    @Override
    public void transactionFinish(final String transactionId, IAPV4.IAPV4TransactionFinishListener _listener) {
        LoggerImpl.vB(null, "[HiveIAP] LebiStore transactionFinish : " + transactionId);
        ResultAPI result = null;
        IAPV4.IAPV4Receipt receipt = null;

        // 내부에 저장된 트랜잭션이 있을경우 이를 소모시켜준다.
        IAPV4Impl.TransactionInfo.Transaction transaction = IAPV4Impl.TransactionInfo.get(
                IAPV4.IAPV4Type.HIVE_LEBI.getValue(), transactionId);
        if (transaction != null) {
            LebiStorePurchaseInfo purchase = null;
            try {
                // A parse failure is caught and logged; purchase stays null, and the branch below
                // reports IAPV4LebiFinishFail with no receipt.
                purchase = new LebiStorePurchaseInfo(transaction.receipt);
            } catch (Exception e) {
                LoggerImpl.wB(null, "[HiveIAP] LebiStore invalid transaction data: " + e.toString());
            }
            if (purchase == null) {
                LoggerImpl.wB(null, "[HiveIAP] LebiStore invalid transaction data");
                result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4LebiFinishFail, "[HiveIAP] LebiStore invalid response data");
                receipt = null;

            } else {
                LoggerImpl.dB(null, "[HiveIAP] LebiStore transaction consume : " + transaction);
                result = new ResultAPI();
                receipt = new IAPV4.IAPV4ReceiptLebi(getProductInfo(transaction.marketPid), transaction.additionalInfo, purchase);
            }

            // Removed even when its receipt failed to parse, so restore cannot return that entry
            // again.
            IAPV4Impl.TransactionInfo.remove(transaction);

        } else {
            LoggerImpl.wB(null, "[HiveIAP] LebiStore transactionFinish consume - not owned purchase item : " + transactionId);
            String errMsg = "[HiveIAP] LebiStore transactionFinish - not owned purchase item : " + transactionId;
            result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4LebiFinishFail, errMsg);
        }

        // Both flags are cleared whatever the outcome, including an unknown id.
        isPurchasing = false;
        isRestoring = false;
        IAPV4Impl.getInstance().onTransactionFinish(result, transactionId, receipt, _listener);
    }

    /**
     * Does the same per-id work as transactionFinish and collects it into two lists that stay
     * index-aligned with transactionIdList; a failed id adds its result and a null receipt. An
     * empty id list reports two empty lists.
     */
    @Override
    public void transactionMultiFinish(final List<String> transactionIdList,
            IAPV4.IAPV4TransactionMultiFinishListener _listener) {
        LoggerImpl.vB(null, "[HiveIAP] LebiStore transactionMultiFinish");

        List<ResultAPI> listResult = new ArrayList<ResultAPI>();
        List<IAPV4.IAPV4Receipt> listReceipt = new ArrayList<IAPV4.IAPV4Receipt>();

        for (String transactionId : transactionIdList) {
            LoggerImpl.vB(null, "[HiveIAP] LebiStore transactionMultiFinish : " + transactionId);
            ResultAPI result = null;
            IAPV4.IAPV4Receipt receipt = null;
            // 내부에 저장된 트랜잭션이 있을경우 이를 소모시켜준다.
            IAPV4Impl.TransactionInfo.Transaction transaction = IAPV4Impl.TransactionInfo.get(IAPV4.IAPV4Type.HIVE_LEBI.getValue(), transactionId);
            if (transaction != null) {
                LebiStorePurchaseInfo purchase = null;
                try {
                    purchase = new LebiStorePurchaseInfo(transaction.receipt);
                } catch (Exception e) {
                    LoggerImpl.wB(null, "[HiveIAP] LebiStore invalid transaction data: " + e.toString());
                }
                if (purchase == null) {
                    LoggerImpl.wB(null, "[HiveIAP] LebiStore invalid transaction data");
                    result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4LebiFinishFail, "[HiveIAP] LebiStore invalid response data");
                    receipt = null;

                } else {
                    LoggerImpl.dB(null, "[HiveIAP] LebiStore transaction consume : " + transaction);
                    result = new ResultAPI();
                    receipt = new IAPV4.IAPV4ReceiptLebi(getProductInfo(transaction.marketPid), transaction.additionalInfo, purchase);
                }

                IAPV4Impl.TransactionInfo.remove(transaction);

            } else {
                LoggerImpl.wB(null, "[HiveIAP] LebiStore transactionFinish consume - not owned purchase item : " + transactionId);
                String errMsg = "[HiveIAP] LebiStore transactionFinish - not owned purchase item : " + transactionId;
                result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4LebiFinishFail, errMsg);
            }

            listResult.add(result);
            listReceipt.add(receipt);
        }

        // Cleared once after the loop, not once per id.
        isPurchasing = false;
        isRestoring = false;
        IAPV4Impl.getInstance().onTransactionMultiFinish(listResult, transactionIdList,
                listReceipt, _listener);
    }

    /**
     * Asks the helper for the balance and reposts the converted result to the main looper. On
     * failure the listener gets 0, so by the number alone a caller cannot tell an empty balance
     * from a failed query.
     */
    @Override
    public void getBalanceInfo(final IAPV4.IAPV4BalanceInfoListener _listener) {
        LoggerImpl.vB(null, "[HiveIAP] LebiStore balance");
        final Handler handler = new Handler(Looper.getMainLooper());

        mHelper.balance(new LebiStoreHelper.OnLebiStoreBalanceListener() {
            @Override
            public void onLebiStoreBalanceListener(final ResultAPI _result, final LebiStoreBalance _balance) {
                lebiIAPV4ErrorCodeConvert(_result);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // _balance is only dereferenced when the result is a success.
                        int balanceCount = (_result.isSuccess() ? _balance.getTotal() : 0);
                        _listener.onIAPV4Balance(_result, balanceCount);
                    }
                });
            }
        });
    }

    /**
     * Always answers NOT_SUPPORTED with a null type list, synchronously on the caller's thread.
     */
    @Override
    public void showMarketSelection(IAPV4.IAPV4MarketInfoListener _listener) {
        LoggerImpl.vB(null, "[HiveIAP] LebiStore showPayment");

        String logMsg = "[HiveIAP] LebiStore showPayment not supported mIWXAPI";
        LoggerImpl.wB(null, logMsg);

        _listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4MarketNotSupportedAPI,
                logMsg), null);
    }

    /**
     * Gathers account, app and device values into a URL-encoded form string and opens the helper's
     * charge URL in a web view. When the web view finishes, the balance is fetched again and that
     * result goes to _listener.
     */
    @Override
    public void showCharge(final IAPV4.IAPV4BalanceInfoListener _listener) {
        LoggerImpl.vB(null, "[HiveIAP] LebiStore showCharge");

        // (0) Property 로드
        if (!Property.getInstance().isLoaded()) {
            // Loading here makes auth.did and the session-key properties read below available.
            Property.getInstance().loadProperties(context);
        }

        // (1) HIVE Auth 에서 획득한 테이터 로드
        AuthV4Impl.AccountV4 account = AuthV4Impl.getAccountV4();
        String vid = ""; // VID
        String vidType = ""; // VIDType
        String sessionKey = ""; // LC, PC 에서 받은 token 값
        String uid = ""; // HIVE UID
        String uidSession = ""; // HIVE Session
        // Without an account, all five values stay empty strings and are sent that way.
        if (account != null) {
            vid = account.vid;
            vidType = account.vidType;
            sessionKey = account.accessToken;
            uid = account.uid;
            uidSession = account.uidSession;
        }
        String appId = ConfigurationImpl.getInstance().getAppId(); // HIVE 설정 App ID
        String did = Property.getInstance().getValue("auth.did");

        Map<String, String> data = new HashMap<>();
        // Each account value is turned into an empty string when empty, so none of these keys ends
        // up without a value; appid is put exactly as the configuration returns it.
        data.put("uid", (TextUtils.isEmpty(uid) ? "" : uid));
        data.put("sessionKey_hive", (TextUtils.isEmpty(uidSession) ? "" : uidSession));
        data.put("vid", (TextUtils.isEmpty(vid) ? "" : vid));
        data.put("vid_type", (TextUtils.isEmpty(vidType) ? "" : vidType));
        data.put("sessionKey_lc", (TextUtils.isEmpty(sessionKey) ? "" : sessionKey));
        data.put("appid", appId);
        data.put("did", (TextUtils.isEmpty(did) ? "" : did));

        data.put("wid", wechatAppId);
        // isWcht is Y only when the WeChat app id and payment key are both configured and the
        // WeChat app is installed. Every other case sends N; for example, an id with an empty
        // payment key gives N without checking the install.
        if (!TextUtils.isEmpty(wechatAppId)) {
            if (!TextUtils.isEmpty(wechatPaymentKey)) {
                if (LebiOnWXPay.isWechatAppInstalled(context)) {
                    data.put("isWcht", "Y");
                } else {
                    data.put("isWcht", "N");
                }
            } else {
                data.put("isWcht", "N");
            }
        } else {
            data.put("isWcht", "N");
        }

        data.put("accType", "i");
        String vSessionKey = "";
        // The session key depends on vidType: v1 reads auth.account_session_key, v4 reads
        // authv4.hive_session, and anything else, including an empty type, sends an empty
        // sessionkey.
        if (!TextUtils.isEmpty(vidType)) {
            if (vidType.equals("v1")) {
                vSessionKey = Property.getInstance().getValue("auth.account_session_key", "");
            } else if (vidType.equals("v4")) {
                vSessionKey = Property.getInstance().getValue("authv4.hive_session", "");
            }
        }
        data.put("sessionkey", vSessionKey);
        data.put("enable_cookie", "no");

        // Builds key=value pairs joined by '&' without a trailing separator. Values are URL-encoded,
        // and HashMap gives no fixed key order, so the server must not rely on order.
        StringBuilder builder = new StringBuilder();
        Iterator<Map.Entry<String, String>> it = data.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            builder.append(entry.getKey());
            builder.append('=').append(Uri.encode(entry.getValue()));
            if (it.hasNext()) {
                builder.append('&');
            }
        }
        String dataStr = builder.toString();

        // ACTION_LEBISTORE selects the dialog's LEBI mode; dataStr carries the form built above to
        // the charge URL.
        IAPWebViewDialog iapWebViewDialog = new IAPWebViewDialog(IAPWebViewDialog.ACTION_TYPE.ACTION_LEBISTORE, mHelper.getChargeUrl(), dataStr,
                new IAPWebViewDialog.IAPWebViewDialogListener() {
                    @Override
                    public void onWebViewFinish(String resultUrl) {
                        // 잔액정보를 새로 업데이트한다.
                        getBalanceInfo(_listener);
                    }
                });
        iapWebViewDialog.show();
    }

    /**
     * Resets all three state flags before delegating, so the store no longer counts as initialized
     * until marketConnect succeeds again; the helper and the cached products are kept.
     */
    @Override
    public void onDestroy(Activity activity) {
        LoggerImpl.vB(null, "[HiveIAP] LebiStore destroy");

        isInitialized = false;
        isPurchasing = false;
        isRestoring = false;

        super.onDestroy(activity);
    }

    /**
     * Final step of each helper purchase callback. It builds a receipt only on success, clears
     * isPurchasing, and hands the result and receipt to IAPV4Impl. The pending transaction
     * recorded earlier stays until a transaction-finish call consumes it.
     */
    private void finishPurchaseTransaction(ResultAPI result, String marketPid, String extraInfo, LebiStorePurchaseInfo purchase, IAPV4.IAPV4PurchaseListener listener) {
        LoggerImpl.dB(null, "[HiveIAP] LebiStore finish purchase transaction: " + result);

        IAPV4.IAPV4Receipt receipt = null;
        if (result.isSuccess()) {
            receipt = new IAPV4.IAPV4ReceiptLebi(getProductInfo(marketPid), extraInfo, purchase);
        }

        isPurchasing = false;

        IAPV4Impl.getInstance().onPurchaseFinish(result, receipt, listener);
    }

    /**
     * Scans the stored transactions again and turns each parsable HIVE_LEBI entry into a receipt;
     * entries that fail to parse are skipped but stay stored.
     */
    private void finishRestoreTransaction(IAPV4.IAPV4RestoreListener _listener) {
        LoggerImpl.dB(null, "[HiveIAP] LebiStore finish restore transaction");
        List<IAPV4.IAPV4Receipt> listReceipt = new ArrayList<IAPV4.IAPV4Receipt>();
        List<IAPV4Impl.TransactionInfo.Transaction> transactionList = IAPV4Impl.TransactionInfo.get();

        for (IAPV4Impl.TransactionInfo.Transaction t : transactionList) {
            if (t.marketId == IAPV4.IAPV4Type.HIVE_LEBI.getValue()) {
                LebiStorePurchaseInfo purchase = null;
                try {
                    purchase = new LebiStorePurchaseInfo(t.receipt);
                } catch (Exception e) {
                    LoggerImpl.wB(null, "[HiveIAP] LebiStore invalid response data: " + e.toString());
                }
                if (purchase == null) {
                    LoggerImpl.wB(null, "[HiveIAP] LebiStore invalid response data");
                    continue;
                }

                listReceipt.add(new IAPV4.IAPV4ReceiptLebi(getProductInfo(t.marketPid), t.additionalInfo, purchase));
            }
        }

        // When every LEBI entry failed to parse, the list is empty and this reports nothing to
        // restore, even though the scan in restore found entries.
        if (listReceipt.isEmpty()) {
            LoggerImpl.iB(null, "[HiveIAP] LebiStore restore not owned.");
            isRestoring = false;

            IAPV4Impl.getInstance().onRestoreFinish(
                    new ResultAPI(10, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] LebiStore restore not owned"), null, _listener);
        }

        else {
            // Entries stay stored after a successful restore; they are removed only by
            // transactionFinish or transactionMultiFinish.
            isRestoring = false;
            LoggerImpl.iB(null, "[HiveIAP] LebiStore restore success: " + listReceipt.size());
            IAPV4Impl.getInstance().onRestoreFinish(
                    new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] LebiStore restore success: " + listReceipt.size()), listReceipt, _listener);
        }
    }

    /**
     * Maps the IAPLebi* codes reported by the helper to their IAPV4Lebi* counterparts and changes
     * the passed result in place. A matched code also gets a localized message looked up by the
     * new code's key; any other code, Success included, returns early with code and message
     * unchanged.
     */
    private void lebiIAPV4ErrorCodeConvert(ResultAPI _result) {
        switch (_result.code) {
            case IAPLebiInitializeNetworkError:
                _result.code = ResultAPI.Code.IAPV4LebiInitializeNetworkError;
                break;
            case IAPLebiInitializeJsonException:
                _result.code = ResultAPI.Code.IAPV4LebiInitializeJsonException;
                break;
            case IAPLebiPurchaseNetworkError:
                _result.code = ResultAPI.Code.IAPV4LebiPurchaseNetworkError;
                break;
            case IAPLebiPurchaseJsonException:
                _result.code = ResultAPI.Code.IAPV4LebiPurchaseJsonException;
                break;
            case IAPLebiVerifyOrderNetworkError:
                _result.code = ResultAPI.Code.IAPV4LebiVerifyOrderNetworkError;
                break;
            case IAPLebiVerifyOrderJsonException:
                _result.code = ResultAPI.Code.IAPV4LebiVerifyOrderJsonException;
                break;
            case IAPLebiBalanceNetworkError:
                _result.code = ResultAPI.Code.IAPV4LebiBalanceNetworkError;
                break;
            case IAPLebiBalanceParamJsonException:
                _result.code = ResultAPI.Code.IAPV4LebiBalanceParamJsonException;
                break;
            case IAPLebiPostException:
                _result.code = ResultAPI.Code.IAPV4LebiPostException;
                break;
            case IAPLebiInternalRequestException:
                _result.code = ResultAPI.Code.IAPV4LebiInternalRequestException;
                break;
            case IAPLebiRestoreNetworkError:
                _result.code = ResultAPI.Code.IAPV4LebiRestoreNetworkError;
                break;
            default:
                return;
        }
        // Replaces whatever message the helper had set with the resource text for the converted
        // code.
        _result.setMessage(Resource.getString(_result.code.getKey()));
    }
}
