/*
 * Adapts a store's PurchaseClient to the BaseMarketAPI contract. It connects, checks billing
 * support, loads in-app product details and the purchases not yet consumed, then serves purchase,
 * restore and consume requests, turning each client callback into a ResultAPI for a listener or
 * for IAPV4Impl. Setup is a chain of callbacks: marketConnect creates the client,
 * connectOneStoreService connects it, checkBillingSupport marks the market initialized,
 * loadProducts fills oneStoreProducts, and queryPurchasesAsync fills mPurchaseDataList before the
 * market-info listener gets its answer. marketConnect must therefore complete before purchase,
 * restore or transactionFinish, which rely on the client and both caches. The isPurchasing flag is
 * shared across requests: purchase and restore refuse to start while it is set, transactionFinish
 * sets it for the length of a consume, and most of their callbacks clear it.
 */
package com.galvivo.impl.iapv4.onestore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.HiveActivity;
import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.IAPV4Impl;
import com.galvivo.impl.iap.onestore.OneStoreProduct;
import com.galvivo.impl.iapv4.BaseMarketAPI;
import com.valralio.iap.api.IapEnum;
import com.valralio.iap.api.IapResult;
import com.valralio.iap.api.ProductDetail;
import com.valralio.iap.api.PurchaseClient;
import com.valralio.iap.api.PurchaseData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * Lazily created singleton (see getInstance). Its fields hold the client, the product cache and
 * the owned-purchase cache for the whole process, so a second marketConnect rebuilds the client
 * and clears owned purchases but reuses this same object.
 */
public class OneStore extends BaseMarketAPI {
    /**
     * Holds the single instance; it is set on the first getInstance call and never reset in this
     * class.
     */
    private static OneStore mOneStore = null;
    /**
     * Product details from the last successful product query, one entry per returned ProductDetail
     * in reply order. It is null until loadProducts succeeds, and purchase scans it for the price
     * that goes into the developer payload.
     */
    OneStoreProduct[] oneStoreProducts;

    /**
     * Created in marketConnect from the market's licenseKey. purchase, restore, transactionFinish
     * and onActivityResult use it directly, so marketConnect must have created it first.
     */
    private PurchaseClient mPurchaseClient;

    /**
     * Purchases the store reports as owned and not yet consumed. queryPurchasesAsync fills it
     * during setup, a successful purchase adds to it and a successful consume removes from it.
     * purchase checks it for duplicates, and transactionFinish picks the PurchaseData to consume
     * from it.
     */
    List<PurchaseData> mPurchaseDataList = new ArrayList<>();
    /**
     * Busy flag shared by purchase and the consume path. purchase and restore answer IN_PROGRESS
     * while it is true.
     */
    boolean isPurchasing = false;

    /**
     * Request code passed to launchPurchaseFlowAsync; onActivityResult forwards only results that
     * carry this same value.
     */
    final int PURCHASE_REQUEST_CODE = 19823;
    /**
     * Key under which purchase stores the product price, so the developer payload is a JSON object
     * with this single key.
     */
    public static final String JSONTOKEN_PRICE = "price";
    /**
     * API version passed as the first argument to every PurchaseClient request in this class.
     */
    final int IAP_API_VERSION = 5;

    /**
     * Private so that instances come only from getInstance. The context and market go into
     * inherited fields that the rest of the class reads.
     */
    private OneStore(Context context, IAPV4Impl.IAPV4Market market) {
        LoggerImpl.vB(null, "[HiveIAP] create OneStore");
        this.context = context;
        this.market = market;
    }

    /**
     * Creates the instance on the first call only. Later calls return that instance and ignore
     * their context and market arguments.
     */
    public static OneStore getInstance(Context context, IAPV4Impl.IAPV4Market market) {
        LoggerImpl.vB(null, "[HiveIAP] OneStore getInstance");
        if (mOneStore == null) {
            mOneStore = new OneStore(context, market);
        }
        return mOneStore;
    }

    /**
     * Starts the setup chain and returns before it completes. Most answers carry a one-element
     * list holding ONESTORE. The billing-check failures and the missing-client case pass a null
     * list instead, so callers must accept null there.
     */
    @Override
    public void marketConnect(IAPV4.IAPV4MarketInfoListener marketInfoListener) {
        LoggerImpl.vB(null, "[HiveIAP] OneStore marketConnect");

        // Cleared first so purchases cached from an earlier connection cannot be consumed, or
        // flagged as duplicates, after reconnecting. queryPurchasesAsync refills it only if the
        // whole chain gets that far.
        mPurchaseDataList.clear();
        List<IAPV4.IAPV4Type> iapV4TypeList = new ArrayList<>();
        iapV4TypeList.add(IAPV4.IAPV4Type.ONESTORE);
        // Without market data there is no license key or pid list, so the chain stops here with
        // IAPV4FailMarketConnect and isInitialized false.
        if (market == null) {
            LoggerImpl.eB(null, "[HiveIAP] OneStore market data is nothing.");
            isInitialized = false;
            marketInfoListener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] OneStore market data is nothing."), iapV4TypeList);
            return;
        }
        mPurchaseClient = new PurchaseClient(context, this.market.licenseKey);

        // Only logs each configured pid; loadProducts later sends the same list unchanged to
        // queryProductsAsync.
        for (String pid : this.market.marketPidList) {
            LoggerImpl.iB(null, "[HiveIAP] OneStore pid : " + pid);
        }

        // The outcome reaches marketInfoListener later, from the client's connection callbacks.
        connectOneStoreService(marketInfoListener);
    }

    /**
     * Asks the client to start its update or install flow on the activity from
     * HiveActivity.getRecentActivity(). Every onErrorNeedUpdateException handler calls it before
     * reporting IAPV4OneStoreV5NeedUpdateException.
     */
    private void updateOrInstallOneStoreService() {
        PurchaseClient.launchUpdateOrInstallFlow(HiveActivity.getRecentActivity());
    }

    /**
     * Connects the client and, once connected, moves on to checkBillingSupport. A disconnect or a
     * needed service update ends setup with isInitialized false.
     */
    private void connectOneStoreService(IAPV4.IAPV4MarketInfoListener marketInfoListener) {
        // Reached only if marketConnect did not create the client; answers NOT_SUPPORTED with a
        // null type list.
        if (mPurchaseClient == null) {
            marketInfoListener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] OneStore market data is nothing."), null);
            return;
        }

        List<IAPV4.IAPV4Type> iapV4TypeList = new ArrayList<>();
        iapV4TypeList.add(IAPV4.IAPV4Type.ONESTORE);
        // Whenever the client reports a disconnect, isInitialized is cleared and this same
        // marketConnect listener receives IAPV4OneStoreError, even if it has already been
        // answered.
        PurchaseClient.ServiceConnectionListener serviceConnectionListener = new PurchaseClient.ServiceConnectionListener() {
            @Override
            public void onConnected() {
                LoggerImpl.dB(null, "[HiveIAP] Onestore Service connected");
                // Connecting alone does not set isInitialized; that waits for the billing check.
                checkBillingSupport(marketInfoListener);
            }

            @Override
            public void onDisconnected() {
                LoggerImpl.dB(null, "[HiveIAP] Onestore Service disconnected");
                isInitialized = false;
                marketInfoListener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreError, "[HiveIAP] Onestore Service disconnected."), iapV4TypeList);
            }

            @Override
            public void onErrorNeedUpdateException() {
                LoggerImpl.eB(null, "[HiveIAP] Onestore Service connect onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                updateOrInstallOneStoreService();
                isInitialized = false;
                marketInfoListener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreV5NeedUpdateException, "[HiveIAP] Onestore Service connect onError, 원스토어 서비스앱의 업데이트가 필요합니다."), iapV4TypeList);
            }
        };
        // The answer comes later through serviceConnectionListener; nothing after this call waits
        // for it.
        mPurchaseClient.connect(serviceConnectionListener);
    }

    /**
     * Asks the client whether billing is supported at IAP_API_VERSION. Its onSuccess is the only
     * place in this class that sets isInitialized to true, and it then loads products. Each error
     * path clears isInitialized and answers the listener with a null type list.
     */
    private void checkBillingSupport(IAPV4.IAPV4MarketInfoListener marketInfoListener) {
        PurchaseClient.BillingSupportedListener billingSupportedListener = new PurchaseClient.BillingSupportedListener() {
            @Override
            public void onSuccess() {
                LoggerImpl.dB(null, "[HiveIAP] OneStore isBillingSupportedAsync onSuccess");
                isInitialized = true;
                // Product loading starts only after billing is confirmed, so isInitialized is
                // already true while products and owned purchases are still loading.
                loadProducts(market.marketPidList, marketInfoListener);
            }

            @Override
            public void onError(IapResult iapResult) {
                LoggerImpl.eB(null, "[HiveIAP] OneStore isBillingSupportedAsync onError, " + iapResult.toString());
                isInitialized = false;
                // oneStoreIapResult turns the client's numeric code into a ResultAPI; for example,
                // a code of 10 becomes IAPV4OneStoreNeedSignIn.
                ResultAPI resultAPI = oneStoreIapResult(iapResult, "[HiveIAP] OneStore isBillingSupportedAsync onError, ");
                marketInfoListener.onIAPV4MarketInfo(resultAPI, null);
            }

            @Override
            public void onErrorRemoteException() {
                LoggerImpl.eB(null, "[HiveIAP] OneStore isBillingSupportedAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
                isInitialized = false;
                marketInfoListener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreV5RemoteException, "[HiveIAP] OneStore isBillingSupportedAsync onError, 원스토어 서비스와 연결을 할 수 없습니다"), null);
            }

            @Override
            public void onErrorSecurityException() {
                LoggerImpl.eB(null, "[HiveIAP] OneStore isBillingSupportedAsync onError, 비정상 앱에서 결제가 요청되었습니다");
                isInitialized = false;
                marketInfoListener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreV5SecurityException, "[HiveIAP] OneStore isBillingSupportedAsync onError, 비정상 앱에서 결제가 요청되었습니다"), null);
            }

            @Override
            public void onErrorNeedUpdateException() {
                LoggerImpl.eB(null, "[HiveIAP] OneStore isBillingSupportedAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                updateOrInstallOneStoreService();
                isInitialized = false;
                marketInfoListener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreV5NeedUpdateException, "[HiveIAP] OneStore isBillingSupportedAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다"), null);
            }
        };
        mPurchaseClient.isBillingSupportedAsync(IAP_API_VERSION, billingSupportedListener);
    }

    /**
     * Queries in-app product details for the given pids, rebuilds oneStoreProducts from the reply
     * and then chains into queryPurchasesAsync. Error paths answer the listener directly and leave
     * oneStoreProducts as it was.
     */
    private void loadProducts(List<String> pid, IAPV4.IAPV4MarketInfoListener marketInfoListener) {
        List<IAPV4.IAPV4Type> iapV4TypeList = new ArrayList<>();
        iapV4TypeList.add(IAPV4.IAPV4Type.ONESTORE);
        // Every error callback here answers with the one-element ONESTORE type list and leaves
        // isInitialized alone, so it stays true after a failed product query.
        PurchaseClient.QueryProductsListener queryProductsListener = new PurchaseClient.QueryProductsListener() {
            @Override
            public void onSuccess(List<ProductDetail> productDetails) {
                LoggerImpl.dB(null, "[HiveIAP] OneStore queryProductsAsync onSuccess, " + productDetails.toString());
                if (productDetails != null) {
                    // The array is replaced, not merged, so a pid the store stops returning drops
                    // out of the lookup in purchase. For example, three details give a
                    // three-element array in reply order.
                    oneStoreProducts = new OneStoreProduct[productDetails.size()];
                    for (int i = 0; i < productDetails.size(); i++) {
                        oneStoreProducts[i] = new OneStoreProduct(productDetails.get(i));
                    }
                }
                // The listener is answered once, by queryPurchasesAsync: with this success if that
                // query succeeds, or with its error if it fails.
                ResultAPI resultAPI = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] OneStore queryProductsAsync onSuccess, " + productDetails.toString());
                queryPurchasesAsync(resultAPI, iapV4TypeList, marketInfoListener);
            }

            @Override
            public void onError(IapResult iapResult) {
                LoggerImpl.eB(null, "[HiveIAP] OneStore queryProductsAsync onError, " + iapResult.toString());
                ResultAPI resultAPI = oneStoreIapResult(iapResult, "[HiveIAP] OneStore queryProductsAsync onError, ");
                marketInfoListener.onIAPV4MarketInfo(resultAPI, iapV4TypeList);
            }

            @Override
            public void onErrorRemoteException() {
                LoggerImpl.eB(null, "[HiveIAP] OneStore queryProductsAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
                marketInfoListener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreV5RemoteException, "[HiveIAP] OneStore queryProductsAsync onError, 원스토어 서비스와 연결을 할 수 없습니다"), iapV4TypeList);
            }

            @Override
            public void onErrorSecurityException() {
                LoggerImpl.eB(null, "[HiveIAP] OneStore queryProductsAsync onError, 비정상 앱에서 결제가 요청되었습니다");
                marketInfoListener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreV5SecurityException, "[HiveIAP] OneStore queryProductsAsync onError, 비정상 앱에서 결제가 요청되었습니다"), iapV4TypeList);
            }

            @Override
            public void onErrorNeedUpdateException() {
                LoggerImpl.eB(null, "[HiveIAP] OneStore queryProductsAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                updateOrInstallOneStoreService();
                marketInfoListener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreV5NeedUpdateException, "[HiveIAP] OneStore queryProductsAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다"), iapV4TypeList);
            }
        };

        // Only IN_APP products are queried, matching the product type this class uses for
        // purchases and purchase queries.
        String productType = IapEnum.ProductType.IN_APP.getType();
        // Copies the pids into a fresh ArrayList for the query; an empty pid list is sent as an
        // empty query.
        ArrayList<String> productIdList = new ArrayList<>();
        for (String productId : pid) {
            productIdList.add(productId);
        }
        mPurchaseClient.queryProductsAsync(IAP_API_VERSION, productIdList, productType, queryProductsListener);
    }

    /**
     * Answers from the cached oneStoreProducts through the base-class internalProductInfo without
     * contacting the store, so the result reflects the last successful loadProducts.
     */
    @Override
    public void getProductInfo(IAPV4.IAPV4ProductInfoListener shopInfoListener) {
        LoggerImpl.vB(null, "[HiveIAP] OneStore shopInfo");
        internalProductInfo("OneStore", oneStoreProducts, shopInfoListener);
    }

    /**
     * Validates the pid, marks the market busy, builds the developer payload, and then either
     * diverts to IAPV4NeedRestore when the same pid is already owned or opens the store's purchase
     * screen. Each outcome handled here or in its listener ends in IAPV4Impl.onPurchaseFinish,
     * either directly or through finishPurchaseTransaction.
     */
    @Override
    public void purchase(final String marketPid, final String additionalInfo, final IAPV4.IAPV4PurchaseListener purchaseListener) {
        LoggerImpl.vB(null, "[HiveIAP] OneStore purchase");
        Handler handler = new Handler(Looper.getMainLooper());
        // A purchase started while an earlier purchase, or a consume from transactionFinish, is
        // still pending is refused with IN_PROGRESS and a null receipt. The running request is
        // left untouched.
        if (isPurchasing) {
            LoggerImpl.eB(null, "[HiveIAP] OneStore purchase error: now Purchasing!");
            IAPV4Impl.getInstance().onPurchaseFinish(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] OneStore purchase error: now Purchasing!"), null, purchaseListener);
            return;
        }

        // Two lookups must both succeed: the base-class product info, which goes into receipts,
        // and the matching OneStoreProduct from oneStoreProducts, which supplies the price.
        IAPV4.IAPV4Product product = getProductInfo(marketPid);
        OneStoreProduct oneStoreProduct = null;
        if (product != null) {
            LoggerImpl.iB(null, "[HiveIAP] PlayStore purchase marketPid: " + marketPid);
            for (OneStoreProduct item : oneStoreProducts) {
                if (TextUtils.equals(marketPid, item.getId())) {
                    oneStoreProduct = item;
                    break;
                }
            }
        }

        // Checked before isPurchasing is set, so a rejected pid leaves the market free for the
        // next request. The answer is status -1 with IAPV4EmptyParamMarketPID.
        if (TextUtils.isEmpty(marketPid) || product == null || oneStoreProduct == null) {
            LoggerImpl.wB(null, "[HiveIAP] OneStore purchase error: need product info for market pid: " + marketPid);
            IAPV4Impl.getInstance().onPurchaseFinish(new ResultAPI(-1, ResultAPI.Code.IAPV4EmptyParamMarketPID, "[HiveIAP] OneStore purchase error: need product info for market pid"), null, purchaseListener);
            return;
        }

        LoggerImpl.iB(null, "[HiveIAP] OneStore Purchasing");
        // Set before the payload and duplicate checks. From here each exit clears it again,
        // through finishPurchaseTransaction or the flow listener.
        isPurchasing = true;

        // The payload carries only the product price under JSONTOKEN_PRICE. If the put throws, the
        // exception is logged and an empty JSON object is sent instead.
        JSONObject developerPayload = new JSONObject();
        try {
            developerPayload.put(JSONTOKEN_PRICE, oneStoreProduct.getPrice());
        } catch (Exception e) {
            LoggerImpl.wB(null, "[HiveIAP] PlayStore developer payload exception: " + e.toString());
        }

        LoggerImpl.iB(null, "[HiveIAP] PlayStore developer payload size :  " + developerPayload.toString().getBytes().length + ", payload data : " + developerPayload.toString());

        // A pid already in mPurchaseDataList was bought but not consumed. Instead of opening a new
        // purchase, the stored PurchaseData is passed on with status -10 and IAPV4NeedRestore.
        // Whether a receipt is built then depends on how ResultAPI.isSuccess treats that status.
        if (mPurchaseDataList != null && mPurchaseDataList.size() > 0) {
            for (PurchaseData data : mPurchaseDataList) {
                if (marketPid.equals(data.getProductId())) {
                    finishPurchaseTransaction(new ResultAPI(-10, ResultAPI.Code.IAPV4NeedRestore, "[HiveIAP] OneStore need restore"), marketPid, additionalInfo, data, purchaseListener);
                    return;
                }
            }
        }

        // All five callbacks clear isPurchasing and go through finishPurchaseTransaction. Only
        // onSuccess passes a PurchaseData, so only it can yield a receipt.
        PurchaseClient.PurchaseFlowListener purchaseFlowListener = new PurchaseClient.PurchaseFlowListener() {
            @Override
            public void onSuccess(PurchaseData purchaseData) {
                LoggerImpl.dB(null, "[HiveIAP] OneStore launchPurchaseFlowAsync onSuccess, " + purchaseData.toString());
                IAPV4.IAPV4Product product = getProductInfo(marketPid);
                IAPV4.IAPV4ReceiptOneStoreV5 receiptOneStore = new IAPV4.IAPV4ReceiptOneStoreV5(
                        product,
                        additionalInfo,
                        AuthV4Impl.getInstance().getAccountV4().vid,
                        purchaseData
                );
                // The new purchase is cached so a later transactionFinish for this pid can consume
                // it. Until then, buying the same pid again is diverted to IAPV4NeedRestore.
                mPurchaseDataList.add(purchaseData);
                isPurchasing = false;
                ResultAPI resultAPI = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] OneStore purchase success");
                // purchaseData is passed on so the receipt built in finishPurchaseTransaction
                // carries the store's purchase record.
                finishPurchaseTransaction(resultAPI, marketPid, additionalInfo, purchaseData, purchaseListener);
            }

            @Override
            public void onError(IapResult iapResult) {
                LoggerImpl.eB(null, "[HiveIAP] Onestore launchPurchaseFlowAsync onError, " + iapResult.toString());
                isPurchasing = false;
                // For example, code 1 maps to CANCELED with IAPV4OneStoreCancelPayment.
                ResultAPI resultAPI = oneStoreIapResult(iapResult, "[HiveIAP] Onestore launchPurchaseFlowAsync onError, ");
                finishPurchaseTransaction(resultAPI, marketPid, additionalInfo, null, purchaseListener);
            }

            @Override
            public void onErrorRemoteException() {
                LoggerImpl.eB(null, "[HiveIAP] Onestore launchPurchaseFlowAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
                isPurchasing = false;
                ResultAPI resultAPI = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreV5RemoteException, "[HiveIAP] Onestore launchPurchaseFlowAsync onError, 원스토어 서비스와 연결을 할 수 없습니다.");
                finishPurchaseTransaction(resultAPI, marketPid, additionalInfo, null, purchaseListener);
            }

            @Override
            public void onErrorSecurityException() {
                LoggerImpl.eB(null, "[HiveIAP] Onestore launchPurchaseFlowAsync onError, 비정상 앱에서 결제가 요청되었습니다");
                isPurchasing = false;
                ResultAPI resultAPI = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreV5SecurityException, "[HiveIAP] Onestore launchPurchaseFlowAsync onError, 비정상 앱에서 결제가 요청되었습니다.");
                finishPurchaseTransaction(resultAPI, marketPid, additionalInfo, null, purchaseListener);
            }

            @Override
            public void onErrorNeedUpdateException() {
                LoggerImpl.eB(null, "[HiveIAP] Onestore launchPurchaseFlowAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                updateOrInstallOneStoreService();
                isPurchasing = false;
                ResultAPI resultAPI = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreV5NeedUpdateException, "[HiveIAP] Onestore launchPurchaseFlowAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다.");
                finishPurchaseTransaction(resultAPI, marketPid, additionalInfo, null, purchaseListener);
            }
        };

        // The account vid is sent as the game user id here and is also stored in every receipt
        // this class builds.
        String gameUserId = AuthV4Impl.getInstance().getAccountV4().vid;
        // Opens the store's purchase UI on the most recent activity with PURCHASE_REQUEST_CODE.
        // The resulting activity result must be routed to onActivityResult, which passes it to the
        // client's handlePurchaseData.
        mPurchaseClient.launchPurchaseFlowAsync(
                IAP_API_VERSION,
                HiveActivity.getRecentActivity(),
                PURCHASE_REQUEST_CODE,
                marketPid,
                "",
                IapEnum.ProductType.IN_APP.getType(),
                developerPayload.toString(),
                gameUserId,
                false,
                purchaseFlowListener
        );
    }

    /**
     * Last step of setup: loads owned in-app purchases into mPurchaseDataList. On success it
     * answers the listener with the product-query success that loadProducts built; on error the
     * listener gets the purchase-query failure instead.
     */
    private void queryPurchasesAsync(ResultAPI resultAPI, List<IAPV4.IAPV4Type> iapV4TypeList, IAPV4.IAPV4MarketInfoListener marketInfoListener) {
        PurchaseClient.QueryPurchaseListener queryPurchaseListener = new PurchaseClient.QueryPurchaseListener() {
            @Override
            public void onSuccess(List<PurchaseData> purchaseDataList, String productType) {
                LoggerImpl.dB(null, "[HiveIAP] OneStore queryPurchasesAsync onSuccess, " + purchaseDataList.toString());
                // Only an IN_APP reply replaces the cache. A reply for another type leaves
                // mPurchaseDataList as marketConnect cleared it, yet the listener is still told
                // success.
                if (IapEnum.ProductType.IN_APP.getType().equalsIgnoreCase(productType)) {
                    // The field now refers to the list object from the callback, so later add and
                    // remove calls in purchase and transactionFinish act on that list.
                    mPurchaseDataList = purchaseDataList;
                }

                marketInfoListener.onIAPV4MarketInfo(resultAPI, iapV4TypeList);
            }

            @Override
            public void onError(IapResult iapResult) {
                LoggerImpl.eB(null, "[HiveIAP] OneStore queryPurchasesAsync onError, " + iapResult.toString());
                ResultAPI resultAPI = oneStoreIapResult(iapResult, "[HiveIAP] OneStore queryPurchasesAsync onError, ");
                marketInfoListener.onIAPV4MarketInfo(resultAPI, iapV4TypeList);
            }

            @Override
            public void onErrorRemoteException() {
                LoggerImpl.eB(null, "[HiveIAP] OneStore queryPurchasesAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
                marketInfoListener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreV5RemoteException, "[HiveIAP] OneStore queryPurchasesAsync onError, 원스토어 서비스와 연결을 할 수 없습니다"), iapV4TypeList);
            }

            @Override
            public void onErrorSecurityException() {
                LoggerImpl.eB(null, "[HiveIAP] OneStore queryPurchasesAsync onError, 비정상 앱에서 결제가 요청되었습니다");
                marketInfoListener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreV5SecurityException, "[HiveIAP] OneStore queryPurchasesAsync onError, 비정상 앱에서 결제가 요청되었습니다"), iapV4TypeList);
            }

            @Override
            public void onErrorNeedUpdateException() {
                LoggerImpl.eB(null, "[HiveIAP] OneStore queryPurchasesAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                updateOrInstallOneStoreService();
                marketInfoListener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreV5NeedUpdateException, "[HiveIAP] OneStore queryPurchasesAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다"), iapV4TypeList);
            }
        };

        String productType = IapEnum.ProductType.IN_APP.getType();
        mPurchaseClient.queryPurchasesAsync(IAP_API_VERSION, productType, queryPurchaseListener);
    }

    /**
     * Queries owned in-app purchases and reports them as receipts, without consuming them and
     * without changing mPurchaseDataList. Unlike purchase it does not set isPurchasing; it only
     * refuses to start while a purchase or consume is pending.
     */
    @Override
    public void restore(final IAPV4.IAPV4RestoreListener restoreListener) {
        LoggerImpl.vB(null, "[HiveIAP] OneStore restore");
        if (isPurchasing) {
            LoggerImpl.eB(null, "[HiveIAP] OneStore restore error: now Purchasing!");
            IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] OneStore restore error: now Purchasing!"), null, restoreListener);
            return;
        }

        // Every error callback answers restoreListener with a null receipt list.
        PurchaseClient.QueryPurchaseListener queryPurchaseListener = new PurchaseClient.QueryPurchaseListener() {
            @Override
            public void onSuccess(List<PurchaseData> purchaseDataList, String productType) {
                LoggerImpl.dB(null, "[HiveIAP] OneStore queryPurchasesAsync onSuccess, " + purchaseDataList.toString());
                // Only IN_APP replies build receipts.
                if (IapEnum.ProductType.IN_APP.getType().equalsIgnoreCase(productType)) {
                    List<IAPV4.IAPV4Receipt> restoredReceiptList = new ArrayList<>();
                    // A null or empty list is answered with status 10 and IAPV4NothingToRestore
                    // and no receipts.
                    if (purchaseDataList == null || purchaseDataList.isEmpty()) {
                        LoggerImpl.iB(null, "[HiveIAP] OneStore restore not owned.");
                        isPurchasing = false;
                        IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(10, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] OneStore restore not owned"), null, restoreListener);
                    } else {
                        LoggerImpl.iB(null, "[HiveIAP] OneStore Restore owned. : " + purchaseDataList.size());
                        for (PurchaseData item : purchaseDataList) {
                            // Each owned purchase becomes one receipt. Its stored developer
                            // payload fills the receipt slot that purchase fills with
                            // additionalInfo. For example, two owned purchases give a list of two
                            // receipts and a default ResultAPI.
                            IAPV4.IAPV4Product product = getProductInfo(item.getProductId());
                            IAPV4.IAPV4ReceiptOneStoreV5 receipt = new IAPV4.IAPV4ReceiptOneStoreV5(
                                    product,
                                    item.getDeveloperPayload(),
                                    AuthV4Impl.getInstance().getAccountV4().vid,
                                    item);
                            restoredReceiptList.add(receipt);
                        }
                        isPurchasing = false;
                        IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(), restoredReceiptList, restoreListener);
                    }
                }
            }

            @Override
            public void onError(IapResult iapResult) {
                LoggerImpl.eB(null, "queryPurchasesAsync onError, " + iapResult.toString());
                isPurchasing = false;
                ResultAPI resultAPI = oneStoreIapResult(iapResult, "queryPurchasesAsync onError, ");
                IAPV4Impl.getInstance().onRestoreFinish(resultAPI, null, restoreListener);
            }

            @Override
            public void onErrorRemoteException() {
                LoggerImpl.eB(null, "[HiveIAP] OneStore queryPurchasesAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
                isPurchasing = false;
                ResultAPI resultAPI = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreV5RemoteException, "queryPurchasesAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
                IAPV4Impl.getInstance().onRestoreFinish(resultAPI, null, restoreListener);
            }

            @Override
            public void onErrorSecurityException() {
                LoggerImpl.eB(null, "[HiveIAP] OneStore queryPurchasesAsync onError, 비정상 앱에서 결제가 요청되었습니다");
                isPurchasing = false;
                ResultAPI resultAPI = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreV5SecurityException, "queryPurchasesAsync onError, 비정상 앱에서 결제가 요청되었습니다");
                IAPV4Impl.getInstance().onRestoreFinish(resultAPI, null, restoreListener);
            }

            @Override
            public void onErrorNeedUpdateException() {
                LoggerImpl.eB(null, "queryPurchasesAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                updateOrInstallOneStoreService();
                isPurchasing = false;
                ResultAPI resultAPI = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreV5NeedUpdateException, "queryPurchasesAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                IAPV4Impl.getInstance().onRestoreFinish(resultAPI, null, restoreListener);
            }
        };
        String productType = IapEnum.ProductType.IN_APP.getType();
        mPurchaseClient.queryPurchasesAsync(IAP_API_VERSION, productType, queryPurchaseListener);
    }

    /**
     * Consumes the first cached purchase whose product id equals marketPid. While the consume
     * runs, isPurchasing is true, which blocks purchase and restore. On success the purchase
     * leaves the cache and a receipt built from the consumed data is returned.
     */
    @Override
    public void transactionFinish(final String marketPid, final IAPV4.IAPV4TransactionFinishListener transactionListener) {
        LoggerImpl.vB(null, "[HiveIAP] OneStore transactionFinish : " + marketPid);

        // Each callback clears isPurchasing and calls IAPV4Impl.onTransactionFinish; only
        // onSuccess supplies a receipt.
        PurchaseClient.ConsumeListener consumeListener = new PurchaseClient.ConsumeListener() {
            @Override
            public void onSuccess(PurchaseData purchaseData) {
                LoggerImpl.dB(null, "[HiveIAP] OneStore consumeAsync onSuccess, " + purchaseData.toString());
                isPurchasing = false;
                // Removing the consumed purchase from the cache is what lets the same pid be
                // bought again without the IAPV4NeedRestore diversion in purchase.
                mPurchaseDataList.remove(purchaseData);
                IAPV4.IAPV4Product product = getProductInfo(marketPid);
                // The receipt uses the consumed purchase's developer payload, not the
                // additionalInfo from the original purchase call.
                IAPV4.IAPV4ReceiptOneStoreV5 receipt = new IAPV4.IAPV4ReceiptOneStoreV5(
                        product,
                        purchaseData.getDeveloperPayload(),
                        AuthV4Impl.getInstance().getAccountV4().vid,
                        purchaseData
                );
                ResultAPI resultAPI = new ResultAPI();
                IAPV4Impl.getInstance().onTransactionFinish(resultAPI, marketPid, receipt, transactionListener);
            }

            @Override
            public void onError(IapResult iapResult) {
                LoggerImpl.eB(null, "[HiveIAP] OneStore consumeAsync onError, " + iapResult.toString());
                isPurchasing = false;
                ResultAPI resultAPI = oneStoreIapResult(iapResult, "[HiveIAP] OneStore consumeAsync onError, ");
                IAPV4Impl.getInstance().onTransactionFinish(resultAPI, marketPid, null, transactionListener);
            }

            @Override
            public void onErrorRemoteException() {
                LoggerImpl.eB(null, "[HiveIAP] OneStore consumeAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
                isPurchasing = false;
                ResultAPI resultAPI = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreV5RemoteException, "[HiveIAP] OneStore consumeAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
                IAPV4Impl.getInstance().onTransactionFinish(resultAPI, marketPid, null, transactionListener);
            }

            @Override
            public void onErrorSecurityException() {
                LoggerImpl.eB(null, "[HiveIAP] OneStore consumeAsync onError, 비정상 앱에서 결제가 요청되었습니다");
                isPurchasing = false;
                ResultAPI resultAPI = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreV5SecurityException, "[HiveIAP] OneStore consumeAsync onError, 비정상 앱에서 결제가 요청되었습니다");
                IAPV4Impl.getInstance().onTransactionFinish(resultAPI, marketPid, null, transactionListener);
            }

            @Override
            public void onErrorNeedUpdateException() {
                LoggerImpl.eB(null, "[HiveIAP] OneStore consumeAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                updateOrInstallOneStoreService();
                isPurchasing = false;
                ResultAPI resultAPI = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreV5NeedUpdateException, "[HiveIAP] OneStore consumeAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                IAPV4Impl.getInstance().onTransactionFinish(resultAPI, marketPid, null, transactionListener);
            }
        };

        // Only the first match is consumed; a second cached purchase with the same id would need
        // another call.
        for (PurchaseData data : mPurchaseDataList) {
            if (marketPid.equals(data.getProductId())) {
                // Set before the asynchronous consume so purchase and restore stay blocked until a
                // consume callback clears it.
                isPurchasing = true;
                mPurchaseClient.consumeAsync(IAP_API_VERSION, data, consumeListener);
                return;
            }
        }
        // A pid with no cached purchase is answered at once with RESPONSE_FAIL and
        // IAPV4NothingToRestore, without contacting the store.
        ResultAPI resultAPI = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] OneStore transactionFinish - not owned purchase item : " + marketPid);
        isPurchasing = false;
        IAPV4Impl.getInstance().onTransactionFinish(resultAPI, marketPid, null, transactionListener);
    }

    /**
     * Consumes several pids in parallel and reports them together. The latch starts at the number
     * of pids. Each consume callback counts it down once, each pid with no cached purchase counts
     * down immediately, and await blocks the calling thread until the count reaches zero. Example:
     * pids [a, b] with only a cached gives a latch of 2; b drops it to 1 at once, a's callback
     * drops it to 0, and the final call receives one result and one receipt alongside both pids.
     */
    @Override
    public void transactionMultiFinish(List<String> marketPidList, final IAPV4.IAPV4TransactionMultiFinishListener transactionMultiListener) {
        LoggerImpl.vB(null, "[HiveIAP] OneStore transactionMultiFinish");
        // Filled from consume callbacks on other threads; both lists are read only after await
        // returns.
        final List<ResultAPI> resultAPIList = new ArrayList<>();
        final List<IAPV4.IAPV4Receipt> iapv4ReceiptOneStoreV5List = new ArrayList<>();
        // An empty pid list gives a latch of 0, so await returns at once and empty lists are
        // reported.
        CountDownLatch countDownLatch = new CountDownLatch(marketPidList.size());

        for (final String id : marketPidList) {
            boolean owned = false;
            for (final PurchaseData purchaseData : mPurchaseDataList) {
                if (id.equals(purchaseData.getProductId())) {
                    owned = true;
                    // Each matching purchase gets its own thread that calls transactionFinish. Its
                    // callback adds a receipt built from this loop's purchaseData whatever the
                    // consume result was, so the receipt list and the result list grow together.
                    final Thread newThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            transactionFinish(id, new IAPV4.IAPV4TransactionFinishListener() {
                                @Override
                                public void onIAPV4TransacionFinish(ResultAPI resultAPI, String marketPid) {
                                    IAPV4.IAPV4Product product = getProductInfo(marketPid);
                                    IAPV4.IAPV4ReceiptOneStoreV5 receiptOneStore = new IAPV4.IAPV4ReceiptOneStoreV5(
                                            product,
                                            purchaseData.getDeveloperPayload(),
                                            AuthV4Impl.getInstance().getAccountV4().vid,
                                            purchaseData
                                    );

                                    iapv4ReceiptOneStoreV5List.add(receiptOneStore);
                                    resultAPIList.add(resultAPI);
                                    countDownLatch.countDown();
                                }
                            });
                        }
                    });
                    newThread.start();
                }
            }
            // an id with no owned purchase gets no callback, so release its slot here
            if (!owned) {
                countDownLatch.countDown();
            }
        }
        // An interrupt ends the wait early. The stack trace is printed and the lists are reported
        // with whatever callbacks had arrived.
        try {
            //스레드 완료 대기
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        isPurchasing = false;
        // The lists are in callback completion order, which need not match the order of
        // marketPidList.
        IAPV4Impl.getInstance().onTransactionMultiFinish(resultAPIList, marketPidList, iapv4ReceiptOneStoreV5List, transactionMultiListener);
    }

    /**
     * This market offers no balance: the listener gets NOT_SUPPORTED with
     * IAPV4MarketNotSupportedAPI and a balance of 0.
     */
    @Override
    public void getBalanceInfo(IAPV4.IAPV4BalanceInfoListener balanceInfoListener) {
        LoggerImpl.vB(null, "[HiveIAP] OneStore balance");
        LoggerImpl.wB(null, "[HiveIAP] OneStore balance not supported api");
        balanceInfoListener.onIAPV4Balance(
                new ResultAPI(ResultAPI.NOT_SUPPORTED,
                        ResultAPI.Code.IAPV4MarketNotSupportedAPI,
                        "[HiveIAP] OneStore balance not supported api"
                ),
                0
        );
    }

    /**
     * Same NOT_SUPPORTED answer, here with a null market type list.
     */
    @Override
    public void showMarketSelection(IAPV4.IAPV4MarketInfoListener marketInfoListener) {
        LoggerImpl.vB(null, "[HiveIAP] OneStore showPayment");
        LoggerImpl.wB(null, "[HiveIAP] OneStore showPayment not supported api");
        marketInfoListener.onIAPV4MarketInfo(
                new ResultAPI(ResultAPI.NOT_SUPPORTED,
                        ResultAPI.Code.IAPV4MarketNotSupportedAPI,
                        "[HiveIAP] OneStore showPayment not supported api"
                ),
                null
        );
    }

    /**
     * Same NOT_SUPPORTED answer as getBalanceInfo, again with a balance of 0.
     */
    @Override
    public void showCharge(IAPV4.IAPV4BalanceInfoListener balanceInfoListener) {
        LoggerImpl.vB(null, "[HiveIAP] OneStore showCharge");
        LoggerImpl.wB(null, "[HiveIAP] OneStore showCharge not supported api");
        balanceInfoListener.onIAPV4Balance(
                new ResultAPI(ResultAPI.NOT_SUPPORTED,
                        ResultAPI.Code.IAPV4MarketNotSupportedAPI,
                        "[HiveIAP] OneStore showCharge not supported api"
                ),
                0
        );
    }

    /**
     * Clears both flags and runs the base-class teardown before ending the client connection. A
     * client that was never created is only logged. A later marketConnect builds a fresh client,
     * so setup can run again.
     */
    @Override
    public void onDestroy(Activity activity) {
        LoggerImpl.vB(null, "[HiveIAP] OneStore destroy");
        isInitialized = false;
        isPurchasing = false;
        super.onDestroy(activity);

        if (mPurchaseClient == null){
            LoggerImpl.dB(null, "[HiveIAP] OneStore PurchaseClient is not initialized");
            return;
        }

        mPurchaseClient.terminate();
    }

    /**
     * Funnel for every purchase outcome. A success result gets a receipt built from the pid's
     * product info, the caller's additionalInfo, the account vid and purchaseData; any other
     * result gets a null receipt. It clears isPurchasing before handing off to
     * IAPV4Impl.onPurchaseFinish.
     */
    private void finishPurchaseTransaction(ResultAPI resultAPI, String marketPid, String additionalInfo, PurchaseData purchaseData, IAPV4.IAPV4PurchaseListener purchaseListener) {
        LoggerImpl.dB(null, "[HiveIAP] OneStore finish purchase transaction: " + resultAPI);

        IAPV4.IAPV4ReceiptOneStoreV5 receipt = null;
        if (resultAPI.isSuccess()) {
            IAPV4.IAPV4Product product = getProductInfo(marketPid);
            receipt = new IAPV4.IAPV4ReceiptOneStoreV5(
                    product,
                    additionalInfo,
                    AuthV4Impl.getInstance().getAccountV4().vid,
                    purchaseData);
        }

        // Cleared before the hand-off, so code that reacts to the result can start a new purchase
        // right away.
        isPurchasing = false;
        IAPV4Impl.getInstance().onPurchaseFinish(resultAPI, receipt, purchaseListener);
    }

    /**
     * Maps the client's numeric result code to a ResultAPI whose message is the caller's prefix
     * plus the IapResult text. A null result gives RESPONSE_FAIL with IAPV4OneStoreError and the
     * bare prefix. A code of 7 gives status -10 with IAPV4OneStoreNeedRestore, the same -10 status
     * purchase uses for its own duplicate check.
     */
    private ResultAPI oneStoreIapResult(IapResult iapResult, String prefix) {
        if (iapResult == null) {
            return new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreError, prefix);
        }
        switch (iapResult.getCode()) {
            // Code 0 yields a default ResultAPI, the same value restore and transactionFinish use
            // to report success.
            case 0:
                return new ResultAPI();
            case 1:
                return new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPV4OneStoreCancelPayment, prefix + iapResult.toString());
            // Seven codes, 2 to 6, 9 and 12, share the payment-failure mapping.
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 12:
                return new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreFailPayment, prefix + iapResult.toString());
            case 7:
                return new ResultAPI(-10, ResultAPI.Code.IAPV4OneStoreNeedRestore, prefix + iapResult.toString());
            case 8:
                return new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreNothingToRestore, prefix + iapResult.toString());
            case 10:
                return new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreNeedSignIn, prefix + iapResult.toString());
            case 11:
                return new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreV5NeedUpdateException, prefix + iapResult.toString());
            // Code 1003 is the only case with status -1 rather than RESPONSE_FAIL; any code not
            // listed falls through to the generic IAPV4OneStoreError.
            case 1003:
                return new ResultAPI(-1, ResultAPI.Code.IAPV4OneStoreError, prefix + iapResult.toString());
            default:
                return new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreError, prefix + iapResult.toString());
        }
    }

    /**
     * The host activity's results must reach this method for the purchase flow to complete. Only
     * PURCHASE_REQUEST_CODE is handled; other request codes are ignored.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LoggerImpl.vB(null, "[HiveIAP] OneStore onActivityResult: requestCode : " + requestCode + ", resultCode : " + resultCode + ", data : " + (data == null ? "is null" : data.toString()));

        if (requestCode == PURCHASE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // A RESULT_OK intent goes to the client's handlePurchaseData. A false return is
                // only logged, and no listener is called from here.
                if (!mPurchaseClient.handlePurchaseData(data)) {
                    LoggerImpl.eB(null, "[HiveIAP] OneStore onActivityResult handlePurchaseData false ");
                }
            } else {
                // Any other result code is only logged; this method does not answer the purchase
                // listener.
                LoggerImpl.eB(null, "[HiveIAP] OneStore onActivityResult user canceled");
            }
        }
    }
}
