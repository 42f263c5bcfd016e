/*
 * Bridges an engine's string-named calls to the com.galvivo.IAP API and answers them later.
 * executeNative checks for a current HiveActivity, then on its UI thread routes the method name to
 * one public method. That method reads its arguments from jsonParam, starts the matching
 * com.galvivo.IAP call and returns "" at once. When the listener fires, HivePlugin.createResponse
 * builds a JSONObject from the ResultAPI and jsonParam, and the method adds its payload keys. The
 * serialized object then goes to callEngine.callEngine with the caller's targetObject, and the
 * ICallEngine from the constructor is the only state every callback shares.
 */
package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges engine calls to com.galvivo.IAP. Every public method returns "" right away, and the real
 * result comes later as a JSON string sent through callEngine to the caller's targetObject.
 */
public class IAP {
    /**
     * Receives every serialized response from this instance; it is set once in the constructor and
     * read by each listener, so all results go to the same engine bridge.
     */
    private ICallEngine callEngine;

    /**
     * The ICallEngine passed here is stored as given and is not called until a listener has a
     * response ready.
     */
    public IAP(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    @SuppressWarnings("SameReturnValue")
    public String initialize(final String targetObject, final JSONObject jsonParam) {
        // The listener runs when com.galvivo.IAP reports market info, so the response reaches the
        // engine only after this method has already returned "".
        com.galvivo.IAP.initialize(new com.galvivo.IAP.IAPMarketInfoListener() {
            @Override public void onIAPMarketInfo(ResultAPI result, List<com.galvivo.IAP.IAPType> marketList) {
                JSONObject response = HivePlugin.createResponse(result, jsonParam);
                JSONArray marketArray = new JSONArray();
                // A null list still yields an empty iapTypeList array, so the key is present in
                // the response; with two markets the array holds the two name() strings in list
                // order.
                if (marketList != null) {
                    for (com.galvivo.IAP.IAPType market : marketList) {
                        marketArray.put(market.name());
                    }
                }
                // The put is wrapped on its own, so a JSONException cannot stop the response from
                // being sent.
                try { response.put("iapTypeList", marketArray); } catch (JSONException ignore) {}
                String jsonString = response.toString();
                callEngine.callEngine(targetObject, jsonString);
            }
        });
        return "";
    }
    /**
     * Flattens a product into a JSONObject with one key per field, and a null product gives an
     * empty object. All puts share one try, so if any put throws, the keys written before it stay
     * and the rest are missing.
     */
    private JSONObject IAPProductToJson(com.galvivo.IAP.IAPProduct product) {
        JSONObject json =  new JSONObject();
        if(product != null) {
            try {
                json.put("gamePid", product.gamePid);
                json.put("marketPid", product.marketPid);
                json.put("currency", product.currency);
                json.put("price", product.price);
                json.put("displayPrice", product.displayPrice);
                json.put("title", product.title);
                json.put("productDescription", product.productDescription);
                json.put("productImageUrl", product.productImageUrl);
                json.put("badgeImageUrl", product.badgeImageUrl);
                json.put("titleLandscapeImageUrl", product.titleLandscapeImageUrl);
                json.put("titlePortraitImageUrl", product.titlePortraitImageUrl);
                json.put("descLandscapeImageUrl", product.descLandscapeImageUrl);
                json.put("descPortraitImageUrl", product.descPortraitImageUrl);
                json.put("salesStartUTC", product.salesStartUTC);
                json.put("salesExpireUTC", product.salesExpireUTC);
                json.put("productType", product.productType);
                // seriesInfo is added only when present; when absent the key is left out rather
                // than set to an empty object.
                if(product.seriesInfo != null) {
                    json.put("seriesInfo", SeriesInfoToJson(product.seriesInfo));
                }
                json.put("originalJson", product.originalJson);
            } catch(Exception ignore) {}
        }
        return json;
    }
    /**
     * Uses the same pattern as IAPProductToJson for the nested series data: null input gives an
     * empty object, and a failing put leaves only the earlier keys.
     */
    private JSONObject SeriesInfoToJson(com.galvivo.IAP.IAPProduct.SeriesInfo seriesInfo) {
        JSONObject json = new JSONObject();
        if(seriesInfo != null) {
            try {
                json.put("seriesSeq", seriesInfo.seriesSeq);
                json.put("seriesTotalCount", seriesInfo.seriesTotalCount);
                json.put("seriesPurchaseStatus", seriesInfo.seriesPurchaseStatus);
                json.put("originalJson", seriesInfo.originalJson);
            } catch(Exception ignore) {}
        }
        return json;
    }
    @SuppressWarnings("SameReturnValue")
    public String getShopInfo(final String targetObject, final JSONObject jsonParam) {
        // optString yields an empty string when locationCode is missing, so the SDK call is still
        // made with "".
        String locationCode = jsonParam.optString("locationCode");
        com.galvivo.IAP.getShopInfo(locationCode, new com.galvivo.IAP.IAPShopInfoListener() {
            @Override
            public void onIAPShopInfo(ResultAPI result, com.galvivo.IAP.IAPShop shop, int balance) {
                JSONObject response = HivePlugin.createResponse(result,  jsonParam);
                try {
                    // Without a shop the iapShop key is left out, but balance below is outside
                    // this block and is still added.
                    if(shop != null) {
                        JSONObject shopJson = new JSONObject();
                        shopJson.put("locationCode", shop.locationCode);
                        shopJson.put("shopId", shop.shopId);
                        shopJson.put("shopType", shop.shopType);
                        shopJson.put("badgeExist", shop.badgeExist);
                        shopJson.put("badgeImageUrl", shop.badgeImageUrl);
                        shopJson.put("originalJson", shop.originalJson);
                        JSONArray productArray = new JSONArray();
                        // Each product becomes one array element, in list order, through
                        // IAPProductToJson.
                        for (com.galvivo.IAP.IAPProduct product : shop.productList) {
                            productArray.put(IAPProductToJson(product));
                        }
                        shopJson.put("productList", productArray);
                        response.put("iapShop", shopJson);
                    }
                    // balance is put last in the same try, so if any earlier put in this try
                    // throws, balance is skipped too.
                    response.put("balance", balance);
                } catch (JSONException ignore) {}
                String jsonString = response.toString();
                callEngine.callEngine(targetObject, jsonString);
            }
        });
        return "";
    }
    @SuppressWarnings("SameReturnValue")
    public String purchase(final String targetObject, final JSONObject jsonParam) {
        // A missing pid becomes "" through optString and is passed on unchanged.
        String pid = jsonParam.optString("pid");
        com.galvivo.IAP.purchase(pid, new com.galvivo.IAP.IAPPurchaseListener() {
            @Override
            public void onIAPPurchase(ResultAPI result, com.galvivo.IAP.IAPProduct product, String jsonReceipt) {
                JSONObject response = HivePlugin.createResponse(result,  jsonParam);
                try {
                    if(product != null) {
                        JSONObject productJson = IAPProductToJson(product);
                        response.put("iapProduct", productJson);
                    }
                    // The receipt string from the listener is published under the key
                    // iapTransactionId, so engine code reads it there.
                    if(jsonReceipt != null) {
                        response.put("iapTransactionId", jsonReceipt);
                    }
                } catch (JSONException ignore) {}
                String jsonString = response.toString();
                callEngine.callEngine(targetObject, jsonString);
            }
        });
        return "";
    }
    @SuppressWarnings("SameReturnValue")
    public String purchaseReceipt(final String targetObject, final JSONObject jsonParam) {
        String pid = jsonParam.optString("pid");
        String additionalInfo = jsonParam.optString("additionalInfo");
        // This overload also takes additionalInfo and answers with an IAPReceipt instead of a
        // product and a receipt string.
        com.galvivo.IAP.purchase(pid, additionalInfo, new com.galvivo.IAP.IAPPurchaseReceiptListener() {
            @Override
            public void onIAPPurchaseReceipt(ResultAPI result, com.galvivo.IAP.IAPReceipt receipt) {
                JSONObject response = HivePlugin.createResponse(result,  jsonParam);
                try {
                    JSONObject receiptJson = new JSONObject();
                    // iapReceipt is added only for a non-null receipt; receipt.product goes
                    // through IAPProductToJson, which turns a null product into an empty object.
                    if(receipt != null) {
                        receiptJson.put("product", IAPProductToJson(receipt.product));
                        receiptJson.put("iapTransactionId", receipt.iapTransactionId);
                        receiptJson.put("additionalInfo", receipt.additionalInfo);
                        response.put("iapReceipt", receiptJson);
                    }
                } catch (JSONException ignore) {}
                String jsonString = response.toString();
                callEngine.callEngine(targetObject, jsonString);
            }
        });
        return "";
    }
    @SuppressWarnings("SameReturnValue")
    public String restore(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.IAP.restore(new com.galvivo.IAP.IAPRestoreListener() {
            @Override
            public void onIAPRestore(ResultAPI result, com.galvivo.IAP.IAPProduct[] productList, String[] transactionIdList) {
                JSONObject response = HivePlugin.createResponse(result,  jsonParam);
                try {
                    // Null entries in productList are skipped, while transactionIdList below is
                    // copied in full, so the two arrays can differ in length and position. For
                    // example, products [a, null, c] with ids [1, 2, 3] give two products and
                    // three ids.
                    if(productList != null) {
                        JSONArray productArray = new JSONArray();
                        for (com.galvivo.IAP.IAPProduct product : productList) {
                            if(product != null) {
                                JSONObject productJson = IAPProductToJson(product);
                                productArray.put(productJson);
                            }
                        }
                        response.put("productList", productArray);
                    }
                    if(transactionIdList != null) {
                        JSONArray transactionIdArray = new JSONArray();
                        for(String transactionId : transactionIdList) {
                            transactionIdArray.put(transactionId);
                        }
                        response.put("iapTransactionIdList", transactionIdArray);
                    }
                } catch (JSONException ignore) {}
                String jsonString = response.toString();
                callEngine.callEngine(targetObject, jsonString);
            }
        });
        return "";
    }
    @SuppressWarnings("SameReturnValue")
    public String restoreReceipt(final String targetObject, final JSONObject jsonParam) {
        // Each receipt this restore delivers carries its product, transaction id and
        // additionalInfo together.
        com.galvivo.IAP.restoreRecipt(new com.galvivo.IAP.IAPRestoreReceiptListener() {
            @Override
            public void onIAPRestoreReceipt(ResultAPI result, com.galvivo.IAP.IAPReceipt[] receiptList) {
                JSONObject response = HivePlugin.createResponse(result,  jsonParam);
                try {
                    if(receiptList != null) {
                        JSONArray receiptArray = new JSONArray();
                        // Unlike restore, a null receipt still adds an empty object, so
                        // receiptList keeps the same length and order as the listener's array.
                        for(com.galvivo.IAP.IAPReceipt receipt : receiptList) {
                            JSONObject receiptJson = new JSONObject();
                            if(receipt != null) {
                                receiptJson.put("product", IAPProductToJson(receipt.product));
                                receiptJson.put("iapTransactionId", receipt.iapTransactionId);
                                receiptJson.put("additionalInfo", receipt.additionalInfo);
                            }
                            receiptArray.put(receiptJson);
                        }
                        response.put("receiptList", receiptArray);
                    }
                } catch (JSONException ignore) {}
                String jsonString = response.toString();
                callEngine.callEngine(targetObject, jsonString);
            }
        });
        return "";
    }
    @SuppressWarnings("SameReturnValue")
    public String getBadgeInfo(final String targetObject, final JSONObject jsonParam) {
        String locationCode = jsonParam.optString("locationCode");
        com.galvivo.IAP.getBadgeInfo(locationCode, new com.galvivo.IAP.IAPBadgeInfoListener() {
            @Override
            public void onIAPBadge(ResultAPI result, com.galvivo.IAP.IAPBadge badge) {
                JSONObject response = HivePlugin.createResponse(result,  jsonParam);
                try {
                    if(badge != null) {
                        // badge.toJSON() supplies the badge's JSON form, so no field-by-field copy
                        // is done here.
                        JSONObject badgeJson = badge.toJSON();
                        response.put("iapBadge", badgeJson);
                    }
                } catch (JSONException ignore) {}
                String jsonString = response.toString();
                callEngine.callEngine(targetObject, jsonString);
            }
        });
        return "";
    }
    public String showMarketSelection(final String targetObject, final JSONObject jsonParam) {
        // Gives the same response shape as initialize: iapTypeList holds the enum names and is
        // empty when the list is null.
        com.galvivo.IAP.showMarketSelection(new com.galvivo.IAP.IAPMarketInfoListener() {
            @Override
            public void onIAPMarketInfo(ResultAPI result, List<com.galvivo.IAP.IAPType> marketList) {
                JSONObject response = HivePlugin.createResponse(result, jsonParam);
                JSONArray marketArray = new JSONArray();
                if (marketList != null) {
                    for (com.galvivo.IAP.IAPType market : marketList) {
                        marketArray.put(market.name());
                    }
                }
                try { response.put("iapTypeList", marketArray); } catch (JSONException ignore) {}
                String jsonString = response.toString();
                callEngine.callEngine(targetObject, jsonString);
            }
        });
        return "";
    }
    public String getBalanceInfo(final String targetObject, final JSONObject jsonParam) {
        // Responds with the listener's balance integer under the key balance.
        com.galvivo.IAP.getBalanceInfo(new com.galvivo.IAP.IAPBalanceInfoListener() {
            @Override
            public void onIAPBalance(ResultAPI result, int balance) {
                JSONObject response = HivePlugin.createResponse(result, jsonParam);
                try { response.put("balance", balance); } catch (JSONException ignore) {}
                String jsonString = response.toString();
                callEngine.callEngine(targetObject, jsonString);
            }
        });
        return "";
    }
    public String showCharge(final String targetObject, final JSONObject jsonParam) {
        // Reuses the balance listener, so the response after the charge step carries the same
        // balance key as getBalanceInfo.
        com.galvivo.IAP.showCharge(new com.galvivo.IAP.IAPBalanceInfoListener() {
            @Override
            public void onIAPBalance(ResultAPI result, int balance) {
                JSONObject response = HivePlugin.createResponse(result, jsonParam);
                try { response.put("balance", balance); } catch (JSONException ignore) {}
                String jsonString = response.toString();
                callEngine.callEngine(targetObject, jsonString);
            }
        });
        return "";
    }
    // ======== Plugin Function ========
    @SuppressWarnings("SameReturnValue")
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        // Without a current activity there is no UI thread to post to, so the call is logged and
        // dropped and no response ever reaches targetObject.
        if (HiveActivity.getRecentActivity() == null) {
            LoggerImpl.eB("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }
        // Dispatch is posted to the UI thread, so this method returns "" before any SDK call
        // starts, and the real answer comes only through callEngine.
        HiveActivity.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Method names are matched exactly and case-sensitively; an unknown name runs
                // nothing and sends no response.
                if("initialize".equals(method)) {
                    initialize(targetObject, jsonParam);
                }
                else if("getShopInfo".equals(method)) {
                    getShopInfo(targetObject, jsonParam);
                }
                else if("purchase".equals(method)) {
                    purchase(targetObject, jsonParam);
                }
                else if("purchaseReceipt".equals(method)) {
                    purchaseReceipt(targetObject, jsonParam);
                }
                else if("restore".equals(method)) {
                    restore(targetObject, jsonParam);
                }
                else if("restoreReceipt".equals(method)) {
                    restoreReceipt(targetObject,jsonParam);
                }
                else if("getBadgeInfo".equals(method)) {
                    getBadgeInfo(targetObject,jsonParam);
                }
                else if("showMarketSelection".equals(method)) {
                    showMarketSelection(targetObject,jsonParam);
                }
                else if("getBalanceInfo".equals(method)) {
                    getBalanceInfo(targetObject, jsonParam);
                }
                else if("showCharge".equals(method)) {
                    showCharge(targetObject, jsonParam);
                }
            }
        });
        return "";
    }
}
