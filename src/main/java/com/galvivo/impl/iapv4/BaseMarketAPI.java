/*
 * Abstract base for one store's in-app purchase backend. Subclasses supply connection, product,
 * balance, purchase, restore and transaction-finish operations, while the base holds the
 * initialized flag and two cached product lists. Subclasses pass store products to
 * internalProductInfo or internalSubscriptionProductInfo, which post them as JSON to IAPV4Network,
 * store the returned list in the matching field, then fetch the balance through IAPV4Impl before
 * answering the listener on the main thread. getProductInfo(String) reads only those cached lists,
 * so it finds nothing until a product request has succeeded.
 */
package com.galvivo.impl.iapv4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.IAPV4Impl;
import com.galvivo.impl.iap.MarketProduct;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseMarketAPI
{
    /**
     * This class never assigns market or context.
     */
    protected IAPV4Impl.IAPV4Market market;
    protected Context               context;
    /**
     * onDestroy resets this to false; nothing in this class sets it to true.
     */
    protected boolean               isInitialized    = false;
    /**
     * Null means the list has not been fetched yet; isGetProductList and getProductInfo(String)
     * rely on that. A successful consumable request replaces it.
     */
    protected List<IAPV4.IAPV4Product>    productList  = null;
    protected List<IAPV4.IAPV4Product>    subscriptionProductList = null;

    public boolean isInitialized()
    {
        return isInitialized;
    }

    public boolean isGetProductList()
    {
        return productList != null;
    }

    /**
     * Reads the same field as isGetProductList, so the two always give the same answer.
     */
    public boolean isGetConsumableProductList()
    {
        return productList != null;
    }

    public boolean isGetSubscriptionProductList()
    {
        return subscriptionProductList != null;
    }

    public abstract void marketConnect(IAPV4.IAPV4MarketInfoListener marketListener);
    public abstract void showMarketSelection(IAPV4.IAPV4MarketInfoListener listener);
    public abstract void getProductInfo(IAPV4.IAPV4ProductInfoListener productListener);
    public abstract void getBalanceInfo(IAPV4.IAPV4BalanceInfoListener balanceListener);

    /**
     * Markets without subscriptions answer the subscription calls with IAPV4MarketNotSupportedAPI.
     */
    public void getSubscriptionProductInfo(IAPV4.IAPV4ProductInfoListener productListener)
    {
        // Answers at once on the calling thread with a null list and zero balance, unlike
        // internalProductInfo, which posts its answers to the main looper.
        productListener.onIAPV4ProductInfo(notSupported("getSubscriptionProductInfo"), null, 0);
    }

    public void purchaseSubscriptionUpdate(String marketPid, String oldMarketPid, String devinfo, IAPV4.IAPV4PurchaseListener purchaseListener)
    {
        // Purchase and restore failures go through IAPV4Impl's finish hooks instead of calling the
        // listener directly, with null in place of any purchase data.
        IAPV4Impl.getInstance().onPurchaseFinish(notSupported("purchaseSubscriptionUpdate"), null, purchaseListener);
    }

    public void restoreSubscription(IAPV4.IAPV4RestoreListener restoreListener)
    {
        IAPV4Impl.getInstance().onRestoreFinish(notSupported("restoreSubscription"), null, restoreListener);
    }

    /**
     * The logged warning names the concrete subclass, but the returned message carries only the
     * API name.
     */
    private ResultAPI notSupported(String api)
    {
        LoggerImpl.wB(null, "[HiveIAP] " + getClass().getSimpleName() + " " + api + " not supported api");
        return new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4MarketNotSupportedAPI, "[HiveIAP] " + api + " not supported api");
    }

    /**
     * Returns null both before any product list has loaded and when nothing matches. Null entries
     * are skipped, and TextUtils.equals lets a null marketPid match a product whose marketPid is
     * null. The consumable list is searched first, then the subscription list.
     */
    public IAPV4.IAPV4Product getProductInfo(String marketPid)
    {
        LoggerImpl.vB(null, "[HiveIAP] getProductInfo (marketPid) :" + marketPid);

        // The early return happens only when both lists are null. If just one has loaded, the loop
        // below skips the other through its list != null check.
        if (productList == null && subscriptionProductList == null)
        {
            LoggerImpl.wB(null, "[HiveIAP] getProductInfo error : product list is null. plz first getProductInfo()");
            return null;
        }

        // The array order sets the search order, so a marketPid present in both lists resolves to
        // the consumable entry.
        for (List<IAPV4.IAPV4Product> list : new List[] { productList, subscriptionProductList })
        {
            for (int i = 0; list != null && i < list.size(); i++)
            {
                IAPV4.IAPV4Product product = list.get(i);
                if (product != null && TextUtils.equals(product.marketPid, marketPid))
                {
                    return product;
                }
            }
        }

        return null;
    }

    public abstract void purchase(String marketPid, String devinfo, IAPV4.IAPV4PurchaseListener purchaseListener);
    public abstract void restore(IAPV4.IAPV4RestoreListener restoreListener);
    public abstract void showCharge(IAPV4.IAPV4BalanceInfoListener balanceInfoListener);

    public abstract void transactionFinish(String transactionId, IAPV4.IAPV4TransactionFinishListener finishListener);
    public abstract void transactionMultiFinish(List<String> trasactionIds, IAPV4.IAPV4TransactionMultiFinishListener finishListener);

    /**
     * Lifecycle hooks do nothing by default, so subclasses override only the ones they need.
     */
    public void onActivityResult(Activity paramActivity, int paramInt1, int paramInt2, Intent paramIntent) {}
    public void onResume(Activity paramActivity) {}
    public void onPause(Activity paramActivity) {}
    /**
     * Only the flag is cleared; both product lists stay cached, so getProductInfo(String) can
     * still answer after this.
     */
    public void onDestroy(Activity paramActivity) { isInitialized = false; }



    protected void internalProductInfo(String logTag, MarketProduct[] products, IAPV4.IAPV4ProductInfoListener listener)
    {
        // Any pidType other than "subscription" is written to productList by the check in the
        // network callback.
        internalProductInfo("consumable", logTag, products, listener);
    }

    protected void internalSubscriptionProductInfo(String logTag, MarketProduct[] products, IAPV4.IAPV4ProductInfoListener listener)
    {
        internalProductInfo("subscription", logTag, products, listener);
    }

    /**
     * Asks the server for the products of one pid type and caches the answer in the list of that
     * type.
     */
    private void internalProductInfo(final String pidType,
                                     final String logTag,
                                     MarketProduct[] products,
                                     final IAPV4.IAPV4ProductInfoListener listener)
    {
        LoggerImpl.vB(null, "[HiveIAP] internal " + logTag + " productInfo");

        // Each listener call below is posted through this handler, so it runs on the main thread
        // whichever thread the network callback uses.
        final Handler hd = new Handler(Looper.getMainLooper());
        JSONObject jobj = new JSONObject();
        JSONArray jarr = new JSONArray();
        try
        {
            // A null array still sends a request, with an empty market_product_list.
            if (products != null)
            {
                for (MarketProduct product : products)
                {
                    jarr.put(product.toJSONObject());
                }
            }
            jobj.put("market_product_list", jarr);
        }
        catch (final JSONException e)
        {
            // A JSON failure reports code -1 and sends no network request, so neither cached list
            // changes.
            LoggerImpl.wB(null, "[HiveIAP] " + logTag + " productInfo Error : " + e.toString());
            hd.post(new Runnable()
            {
                public void run()
                {
                    listener.onIAPV4ProductInfo(new ResultAPI(-1, ResultAPI.Code.IAPV4ProductInfoJsonException, "[HiveIAP] " + logTag + " productInfo Error : " + e.toString()), null, 0);
                }
            });
            return;
        }

        IAPV4Network.getInstance().product(pidType, jobj, new IAPV4Network.OnRequestNetworkTaskListener()
        {
            public void onRequestNetworkTaskListener(IAPV4Network.Gateway.REQUEST_NETWORK_API iapNwType, final IAPV4Network.Response response)
            {
                LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_PRODUCT: " + response);
                LoggerImpl.iR(null, "[HiveIAP] onRequestNetworkTaskListener REQUEST_PRODUCT: " + (response != null ? (Object) response.mResult : ""));

                // A null response is reported as a network error with a null list and zero
                // balance.
                if (response == null)
                {
                    hd.post(new Runnable()
                    {
                        public void run()
                        {
                            listener.onIAPV4ProductInfo(new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4NetworkError, "[HiveIAP] " + logTag + " productInfo response error"), null, 0);
                        }
                    });
                    return;
                }

                if (response.isSuccess())
                {
                    // A success whose object is not a ResponseProduct is also reported as a
                    // network error, and the cached lists stay as they were.
                    if(!(response instanceof IAPV4Network.ResponseProduct))
                    {
                        LoggerImpl.wB(null, "[HiveIAP] " + logTag + " REQUEST_PRODUCT ResponseProduct instance error");
                        hd.post(new Runnable()
                        {
                            public void run()
                            {
                                listener.onIAPV4ProductInfo(new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4NetworkError, "[HiveIAP] " + logTag + " ResponseProduct instance error"), null, 0);
                            }
                        });
                        return;
                    }

                    final IAPV4Network.ResponseProduct responseProduct = (IAPV4Network.ResponseProduct)response;
                    LoggerImpl.dB(null, "[HiveIAP] " + logTag + " ProductInfo REQUEST_PRODUCT was successful. " + responseProduct.mResult);
                    // The cache is replaced before the balance call, so getProductInfo(String)
                    // already sees the new list before the listener fires. The field holds the
                    // response's own list reference.
                    if ("subscription".equals(pidType))
                        BaseMarketAPI.this.subscriptionProductList = responseProduct.productList;
                    else
                        BaseMarketAPI.this.productList = responseProduct.productList;

                    // getBalanceInfo
                    IAPV4Impl.getInstance().getBalanceInfo(new IAPV4.IAPV4BalanceInfoListener()
                    {
                        // The balance call's result is ignored. balanceCash is passed on whatever
                        // that result was, and the listener gets the product response's result.
                        public void onIAPV4Balance(ResultAPI result, final int balanceCash)
                        {
                            hd.post(new Runnable()
                            {
                                public void run()
                                {
                                    listener.onIAPV4ProductInfo(responseProduct.mResult, responseProduct.productList, balanceCash);
                                }
                            });
                        }
                    });
                }
                else
                {
                    // A failed request leaves the cached list unchanged and passes the server's
                    // result through with a null list.
                    LoggerImpl.wB(null, "[HiveIAP] " + logTag + " REQUEST_PRODUCT error: " + response.mResult);
                    hd.post(new Runnable()
                    {
                        public void run()
                        {
                            listener.onIAPV4ProductInfo(response.mResult, null, 0);
                        }
                    });
                }
            }
        });
    }
}
