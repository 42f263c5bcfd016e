/*
 * Bridges engine calls to com.galvivo.IAPV4 with the same asynchronous pattern. executeNative,
 * once a HiveActivity is present, routes the method name to a public method on the UI thread,
 * which reads its arguments from param, starts the SDK call and returns "" immediately. Each
 * listener builds a JSONObject through HivePlugin.createResponse, adds its payload (market types,
 * products, receipts, balance or marketPid) and hands the serialized string to callEngine with
 * targetObject. Two private converters flatten products and receipts, and the receipt converter
 * adds store-specific fields chosen by receipt type.
 */
package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Same bridge pattern for com.galvivo.IAPV4. Each public method returns "" at once and answers later
 * through callEngine with targetObject.
 */
public class IAPV4 {
    /**
     * Receives every serialized response and is set once by the constructor; every listener in
     * this class sends through it.
     */
    private ICallEngine callEngine;
    public IAPV4(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }
    // ============ public method ============
    public String marketConnect(final String targetObject, final JSONObject param) {
        // The listener fires after this method returns, so the engine learns the market list only
        // through callEngine.
        com.galvivo.IAPV4.marketConnect(new com.galvivo.IAPV4.IAPV4MarketInfoListener() {
            @Override
            public void onIAPV4MarketInfo(ResultAPI resultAPI, List<com.galvivo.IAPV4.IAPV4Type> list) {
                JSONObject response = HivePlugin.createResponse(resultAPI, param);
                JSONArray jsonArray = new JSONArray();
                // The loop and the put share one try that catches Exception, so a null list is
                // absorbed. The NullPointerException skips iapV4TypeList, and the response is
                // still sent without that key.
                try {
                    for (com.galvivo.IAPV4.IAPV4Type iapv4Type : list) {
                        jsonArray.put(iapv4Type.name());
                    }
                    response.put("iapV4TypeList", jsonArray);
                } catch (Exception e){
                    //do nothing
                }

                String jsonString = response.toString();
                callEngine.callEngine(targetObject, jsonString);
            }
        });
        return "";
    }

    public String getProductInfo(final String targetObject, final JSONObject param) {
        com.galvivo.IAPV4.getProductInfo(new com.galvivo.IAPV4.IAPV4ProductInfoListener() {
            @Override
            public void onIAPV4ProductInfo(ResultAPI resultAPI, List<com.galvivo.IAPV4.IAPV4Product> list, int i) {
                JSONObject response = HivePlugin.createResponse(resultAPI, param);
                JSONArray jsonArray = new JSONArray();
                // A null list makes the loop throw before either put, so both iapV4ProductList and
                // balance are left out. With a non-null list, balance is the integer passed as the
                // listener's third argument.
                try {
                    for (com.galvivo.IAPV4.IAPV4Product iapv4Product : list) {
                        JSONObject json = IAPV4ProductToJson(iapv4Product);
                        jsonArray.put(json);
                    }
                    response.put("iapV4ProductList", jsonArray);
                    response.put("balance", i);
                } catch (Exception e) {
                    //do nothing
                }
                String jsonString = response.toString();
                callEngine.callEngine(targetObject, jsonString);
            }
        });
        return "";
    }

    public String purchase(final String targetObject, final JSONObject param) {
        // Both values come through optString, so missing keys are sent to the SDK as empty
        // strings.
        String marketPid = param.optString("marketPid");
        String additionalInfo = param.optString("additionalInfo");
        com.galvivo.IAPV4.purchase(marketPid, additionalInfo, new com.galvivo.IAPV4.IAPV4PurchaseListener() {
            @Override
            public void onIAPV4Purchase(ResultAPI resultAPI, com.galvivo.IAPV4.IAPV4Receipt iapv4Receipt) {
                JSONObject response = HivePlugin.createResponse(resultAPI, param);
                try {
                    // IAPV4ReceiptToReceiptJson needs a non-null receipt, so it is called only
                    // inside this check; otherwise iapV4Receipt is simply absent.
                    if (iapv4Receipt != null) {
                        JSONObject jsonObject = IAPV4ReceiptToReceiptJson(iapv4Receipt);
                        response.put("iapV4Receipt", jsonObject);
                    }
                } catch (JSONException e) {
                    //do nothing
                }

                String jsonString = response.toString();
                callEngine.callEngine(targetObject, jsonString);
            }
        });
        return "";
    }

    public String restore(final String targetObject, final JSONObject param) {
        com.galvivo.IAPV4.restore(new com.galvivo.IAPV4.IAPV4RestoreListener() {
            @Override
            public void onIAPV4Restore(ResultAPI resultAPI, List<com.galvivo.IAPV4.IAPV4Receipt> list) {
                JSONObject response = HivePlugin.createResponse(resultAPI, param);
                JSONArray jsonArray = new JSONArray();
                try {
                    // Null receipts are skipped, so the array can be shorter than list; a null
                    // list throws, is caught below, and the key is left out.
                    for(com.galvivo.IAPV4.IAPV4Receipt iapv4Receipt : list) {
                        if(iapv4Receipt != null) {
                            JSONObject json = IAPV4ReceiptToReceiptJson(iapv4Receipt);
                            jsonArray.put(json);
                        }
                    }
                    // The key is spelled iapv4 with a lowercase v, unlike iapV4 elsewhere in this
                    // class, and engine code must read it exactly as written.
                    response.put("iapv4ReceiptList", jsonArray);
                } catch (Exception e) {
                    //do nothing
                }
                String jsonString = response.toString();
                callEngine.callEngine(targetObject, jsonString);
            }
        });
        return "";
    }

    public String transactionFinish(final String targetObject, final JSONObject param) {
        String marketPid = param.optString("marketPid");
        com.galvivo.IAPV4.transactionFinish(marketPid, new com.galvivo.IAPV4.IAPV4TransactionFinishListener() {
            @Override
            public void onIAPV4TransacionFinish(ResultAPI resultAPI, String pid) {
                JSONObject response = HivePlugin.createResponse(resultAPI, param);

                try {
                    // The marketPid sent back is the one the listener reports, not the one read
                    // from param.
                    response.put("marketPid", pid);
                } catch (JSONException e) {
                    //do nothing
                }

                String jsonString = response.toString();
                callEngine.callEngine(targetObject, jsonString);
            }
        });
        return "";
    }

    public String transactionMultiFinish(final String targetObject, final JSONObject param) {
        // The list starts empty. If marketPidList is missing or not an array, getJSONArray throws,
        // the catch leaves input empty, and the SDK is still called with an empty list. If an
        // element fails partway, the entries read before it are kept.
        List<String> input = new ArrayList<>();
        try {
            JSONArray jsonArray = param.getJSONArray("marketPidList");
            for(int i=0; i<jsonArray.length(); i++) {
                input.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            //do nothing
        }
        com.galvivo.IAPV4.transactionMultiFinish(input, new com.galvivo.IAPV4.IAPV4TransactionMultiFinishListener() {
            @Override
            public void onIAPV4TransacionMultiFinish(List<ResultAPI> list, List<String> list1) {
                // No single ResultAPI exists for this call, so createResponse gets null, and the
                // per-item outcomes go into resultList instead.
                JSONObject response = HivePlugin.createResponse(null, param);

                try {
                    JSONArray resultJsonArray = new JSONArray();
                    // Both arrays are copied in the listener's order, each ResultAPI through its
                    // toJson(). A null list throws and is caught, so the keys not yet put are left
                    // out.
                    for (ResultAPI resultAPI : list) {
                        resultJsonArray.put(resultAPI.toJson());
                    }
                    response.put("resultList", resultJsonArray);

                    JSONArray marketPidJsonArray = new JSONArray();
                    for (String pid : list1) {
                        marketPidJsonArray.put(pid);
                    }
                    response.put("marketPidList", marketPidJsonArray);
                } catch (Exception e) {
                    //do nothing
                }

                String jsonString = response.toString();
                callEngine.callEngine(targetObject, jsonString);
            }
        });
        return "";
    }

    public String showMarketSelection(final String targetObject, final JSONObject param) {
        // Gives the same response shape as marketConnect, with iapV4TypeList holding the enum
        // names.
        com.galvivo.IAPV4.showMarketSelection(new com.galvivo.IAPV4.IAPV4MarketInfoListener() {
            @Override
            public void onIAPV4MarketInfo(ResultAPI resultAPI, List<com.galvivo.IAPV4.IAPV4Type> list) {
                JSONObject response = HivePlugin.createResponse(resultAPI, param);
                JSONArray jsonArray = new JSONArray();
                try {
                    for (com.galvivo.IAPV4.IAPV4Type iapv4Type : list) {
                        jsonArray.put(iapv4Type.name());
                    }
                    response.put("iapV4TypeList", jsonArray);
                } catch (Exception e){
                    //do nothing
                }

                String jsonString = response.toString();
                callEngine.callEngine(targetObject, jsonString);
            }
        });
        return "";
    }

    public String getBalanceInfo(final String targetObject, final JSONObject param) {
        // Only the balance integer is added to the base response.
        com.galvivo.IAPV4.getBalanceInfo(new com.galvivo.IAPV4.IAPV4BalanceInfoListener() {
            @Override
            public void onIAPV4Balance(ResultAPI resultAPI, int balance) {
                JSONObject response = HivePlugin.createResponse(resultAPI, param);

                try {
                    response.put("balance", balance);
                } catch (JSONException e) {
                    //do nothing
                }

                String jsonString = response.toString();
                callEngine.callEngine(targetObject, jsonString);
            }
        });
        return "";
    }

    public String showCharge(final String targetObject, final JSONObject param) {
        // Uses the same balance listener type as getBalanceInfo, so both respond with the same
        // balance key.
        com.galvivo.IAPV4.showCharge(new com.galvivo.IAPV4.IAPV4BalanceInfoListener() {
            @Override
            public void onIAPV4Balance(ResultAPI resultAPI, int balance) {
                JSONObject response = HivePlugin.createResponse(resultAPI, param);

                try {
                    response.put("balance", balance);
                } catch (JSONException e) {
                    //do nothing
                }

                String jsonString = response.toString();
                callEngine.callEngine(targetObject, jsonString);
            }
        });
        return "";
    }

    public String checkPromotePurchase(final String targetObject, final JSONObject param) {
        // Responds with the marketPid the listener supplies under the key marketPid.
        com.galvivo.IAPV4.checkPromotePurchase(new com.galvivo.IAPV4.IAPV4CheckPromotePurchaseListener() {
            @Override
            public void onIAPV4CheckPromotePurchase(ResultAPI resultAPI, String marketPid) {
                JSONObject response = HivePlugin.createResponse(resultAPI, param);

                try {
                    response.put("marketPid", marketPid);
                } catch (JSONException e) {
                    //do nothing
                }

                String jsonString = response.toString();
                callEngine.callEngine(targetObject, jsonString);
            }
        });
        return "";
    }

    // ============ private method ============
    private JSONObject IAPV4ProductToJson(com.galvivo.IAPV4.IAPV4Product product) {
        JSONObject json =  new JSONObject();
        if(product != null) {
            try {
                json.put("marketPid", product.marketPid);
                json.put("currency", product.currency);
                json.put("price", product.price);
                json.put("displayPrice", product.displayPrice);
                json.put("title", product.title);
                json.put("productDescription", product.description);
                json.put("originalJson", product.originalJson);
            } catch(Exception ignore) {}
        }
        return json;
    }

    private JSONObject IAPV4ReceiptToReceiptJson(com.galvivo.IAPV4.IAPV4Receipt receipt) {
        // The first put reads receipt.type, so a null receipt or a null type throws there, and the
        // catch returns an empty object; callers check for null first.
        JSONObject json = new JSONObject();

        try {
            // The common fields come first, so if a store-specific step below throws, they remain
            // in the returned object.
            json.put("type", receipt.type.name());
            json.put("product", IAPV4ProductToJson(receipt.product));
            json.put("additionalInfo", receipt.additionalInfo);
            json.put("hiveiapReceipt", receipt.hiveiapReceipt);
            json.put("bypassInfo", receipt.bypassInfo);
            // The receipt is cast to the subclass that matches its type, and any type other than
            // these three gets only the common fields. If the object is not of that subclass, the
            // ClassCastException is caught and only the fields put so far are returned.
            if(receipt.type == com.galvivo.IAPV4.IAPV4Type.GOOGLE_PLAYSTORE) {
                com.galvivo.IAPV4.IAPV4ReceiptGoogle googleReceipt = (com.galvivo.IAPV4.IAPV4ReceiptGoogle)receipt;
                json.put("purchaseData", googleReceipt.purchaseData);
                json.put("signature", googleReceipt.signature);
                json.put("itemType", googleReceipt.itemType);
                json.put("orderId", googleReceipt.orderId);
                json.put("packageName", googleReceipt.packageName);
                json.put("sku", googleReceipt.sku);
                json.put("developerPayload", googleReceipt.developerPayload);
                json.put("token", googleReceipt.token);
                json.put("vid", googleReceipt.vid);
                json.put("gameCurrency", googleReceipt.gameCurrency);
                json.put("gamePrice", googleReceipt.gamePrice);
                json.put("serverId", googleReceipt.serverId);
            }
            else if(receipt.type == com.galvivo.IAPV4.IAPV4Type.ONESTORE) {
                com.galvivo.IAPV4.IAPV4ReceiptOneStoreV5 oneStoreReceiptV5 = (com.galvivo.IAPV4.IAPV4ReceiptOneStoreV5)receipt;
                json.put("orderId", oneStoreReceiptV5.orderId);
                json.put("packageName", oneStoreReceiptV5.packageName);
                json.put("productId", oneStoreReceiptV5.productId);
                json.put("purchaseTime", oneStoreReceiptV5.purchaseTime);
                json.put("developerPayload", oneStoreReceiptV5.developerPayload);
                json.put("purchaseId", oneStoreReceiptV5.purchaseId);
                json.put("purchaseState", oneStoreReceiptV5.purchaseState);
                json.put("signature", oneStoreReceiptV5.signature);
                json.put("recurringState", oneStoreReceiptV5.recurringState);
                json.put("originPurchaseData", oneStoreReceiptV5.originPurchaseData);
            }
            else if(receipt.type == com.galvivo.IAPV4.IAPV4Type.HIVE_LEBI) {
                com.galvivo.IAPV4.IAPV4ReceiptLebi lebiReceipt = (com.galvivo.IAPV4.IAPV4ReceiptLebi)receipt;
                json.put("tradeno", lebiReceipt.tradeno);
                json.put("uid", lebiReceipt.uid);
                json.put("vid", lebiReceipt.vid);
                json.put("billItemId", lebiReceipt.billItemId);
                json.put("gameName", lebiReceipt.gameName);
                json.put("appId", lebiReceipt.appId);
                json.put("tradeMoney", lebiReceipt.tradeMoney);
                json.put("tradeDate", lebiReceipt.tradeDate);
                json.put("itemName", lebiReceipt.itemName);
                json.put("originalJson", lebiReceipt.originalJson);
            }

        } catch(Exception e) {
            //do nothing
        }

        return json;
    }


    // ======== Plugin Function ========
    @SuppressWarnings("SameReturnValue")
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        // Without a current activity the call is logged and dropped, and no response ever reaches
        // targetObject.
        if (HiveActivity.getRecentActivity() == null) {
            LoggerImpl.eB("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }
        // Posting to the UI thread means the SDK call starts only after this method has returned
        // "".
        HiveActivity.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Names are matched exactly; an unknown method name matches no branch and produces
                // no response.
                if("marketConnect".equals(method)) {
                    marketConnect(targetObject, jsonParam);
                }
                else if("getProductInfo".equals(method)) {
                    getProductInfo(targetObject, jsonParam);
                }
                else if("purchase".equals(method)) {
                    purchase(targetObject, jsonParam);
                }
                else if("restore".equals(method)) {
                    restore(targetObject, jsonParam);
                }
                else if("transactionFinish".equals(method)) {
                    transactionFinish(targetObject, jsonParam);
                }
                else if("transactionMultiFinish".equals(method)) {
                    transactionMultiFinish(targetObject, jsonParam);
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
                else if("checkPromotePurchase".equals(method)) {
                    checkPromotePurchase(targetObject, jsonParam);
                }
            }
        });
        return "";
    }
}
