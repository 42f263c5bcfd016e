/*
 * Builds the IAPV4 server requests, sends them and turns their JSON replies into result objects.
 * basePostBody gives every request the API name, the selected market, app, device and network
 * fields, and the account fields when signed in. market() and product() send that body through
 * HttpClient and post the parsed ResponseMarket or ResponseProduct to the caller's listener on the
 * main looper. purchase() only queues the body with IAPV4LogSender, whose queue IAPV4LogWorker
 * drains. Before market() sends, it tries to bind the Play Store billing service and reports in
 * the request whether that worked.
 */
package com.galvivo.impl.iapv4;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPV4Impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPV4Network {
    /**
     * Created eagerly at class load, so getInstance needs no locking.
     */
    static private IAPV4Network mInstance = new IAPV4Network();
    /**
     * Non-null once any check has passed the package lookup, because it is assigned before
     * bindService; onServiceConnected tests it before unbinding.
     */
    static private ServiceConnection mServiceConn = null;

    static public IAPV4Network getInstance() {
        return mInstance;
    }

    private IAPV4Network() {}

    /**
     * One-shot answer from checkGoogleService saying whether the billing service could be bound.
     */
    private interface OnCheckGoogleServiceFinishedListener {
        public void onCheckGoogleServiceFinishedListener(boolean bAvailable);
    }

    /**
     * Returns JSONObject.NULL for a null or empty string, so the key is still written and
     * serialises as JSON null instead of being dropped by put; for example "" gives null and "KR"
     * stays "KR".
     */
    public static Object checkNull(String item) {
        if (TextUtils.isEmpty(item))
            return JSONObject.NULL;
        return item;
    }

    /**
     * Copies requestData through its string form, so the caller's object is left unchanged, then
     * writes the common fields on top. Throws JSONException if the copy cannot be reparsed or a
     * put fails; market(), product() and purchase() all catch it.
     */
    private static JSONObject basePostBody(Context context,
                                           Gateway.REQUEST_NETWORK_API api,
                                           JSONObject requestData) throws JSONException {
        LoggerImpl.iB(null, "[HiveIAPNetwork] basePostBody");

        // Loaded lazily here so that auth.did can be read even when nothing loaded the properties
        // earlier.
        if (Property.getInstance().isLoaded() == false) {
            Property.getInstance().loadProperties(context);
        }

        String did = Property.getInstance().getValue("auth.did");

        AuthV4Impl.AccountV4 account = AuthV4Impl.getAccountV4();

        String vid = (account != null) ? account.uid : null;
        String vid_sessionkey = (account != null) ? account.uidSession : null;

        JSONObjectCI baseRequestData;
        if (requestData != null) {
            baseRequestData = new JSONObjectCI(requestData.toString());
        } else {
            baseRequestData = new JSONObjectCI();
        }

        baseRequestData.put("api", api.getValue());
        // A selected market of 0 means none is chosen, so the field is sent as JSON null instead
        // of 0.
        baseRequestData.put("market_id", (IAPV4Impl.getSelectedMarket() == 0) ? JSONObject.NULL : IAPV4Impl.getSelectedMarket());
        baseRequestData.put("appid", checkNull(ConfigurationImpl.getInstance().getAppId()));

        baseRequestData.put("appversion", checkNull(Android.getAppVersion(context)));
        baseRequestData.put("did", checkNull(did));
        baseRequestData.put("country", checkNull(Android.getCountry()));
        baseRequestData.put("mcc", checkNull(Android.getMobileCountryCode(context)));
        baseRequestData.put("mnc", checkNull(Android.getMobileNetworkCode(context)));

        // Account fields appear only when signed in: "uid" carries account.uid, "vid_sessionkey"
        // the access token and "uid_sessionkey" account.uidSession.
        if (account != null) {
            baseRequestData.put(new JSONObjectCI.KEY[] { JSONObjectCI.KEY.VID });
            baseRequestData.put("uid", checkNull(vid));
            baseRequestData.put("vid_sessionkey", checkNull(account.accessToken));
            baseRequestData.put("uid_sessionkey", checkNull(vid_sessionkey));
        }

        if (requestData != null) {
            // isNull is true both for a missing key and an explicit null, so only a present value
            // is copied again; an empty string becomes JSON null through checkNull.
            if (requestData.isNull("server_id") == false) {
                baseRequestData.put("server_id", checkNull(requestData.optString("server_id")));
            }
        }

        baseRequestData.put("device_model", checkNull(Android.getDeviceModel()));
        baseRequestData.put("os_version", checkNull(Android.getOSVersion()));
        // Sent as a raw integer, without checkNull, unlike the string fields.
        baseRequestData.put("os_api_level", Android.getOSVersionCode());

        baseRequestData.put("api_ver", 1);

        return baseRequestData;
    }

    /**
     * Outcome of one IAPV4 call. Both constructors always set mResult; mOriginalJson and mJson are
     * set only by the string constructor, and mJson only when the text parsed.
     */
    public static class Response {
        public ResultAPI mResult;
        public String mOriginalJson;
        public JSONObject mJson;

        /**
         * A null result becomes a generic IAPV4NetworkError, so mResult is never null after
         * construction.
         */
        public Response(ResultAPI resultApi) {
            if (resultApi == null) {
                mResult = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4NetworkError, "bad response content");
            } else {
                mResult = resultApi;
            }
        }

        /**
         * Null or empty text counts as a network failure. Otherwise the integer "result" field
         * decides: 0 is success and any other value is a server error. For example, result 3 with
         * result_msg "x" gives "(3) x". Unparseable JSON or a missing "result" ends in the catch
         * as IAPV4ResponseError.
         */
        public Response(String json_string) {
            mOriginalJson = json_string;
            try {
                if (TextUtils.isEmpty(mOriginalJson)) {
                    mResult = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4NetworkError, "request network failed");
                } else {
                    mJson = new JSONObject(mOriginalJson);
                    int result = mJson.getInt("result");
                    if (result != 0) {
                        mResult = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ServerResponseError, "(" + result + ") " + mJson.optString("result_msg"));
                    } else {
                        mResult = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "(" + result + ") " + mJson.optString("result_msg"));
                    }
                }
            } catch (Exception e) {
                LoggerImpl.w("create Response Exception: " + e.toString() + ", original: " + mOriginalJson);
                // This copy of the log carries only the length of the reply, not its content.
                LoggerImpl.wR(null, "create Response Exception: " + e.toString() + ", original: " + mOriginalJson.length());
                mResult = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4ResponseError, e.toString());
            }
        }

        public boolean isSuccess() {
            return mResult != null ? mResult.isSuccess() : false;
        }


        @Override
        public String toString() {
            return "Response Info: " + mResult + "\nOriginal Message: " + mOriginalJson;
        }
    }

    public interface OnRequestNetworkTaskListener {
        public void onRequestNetworkTaskListener(Gateway.REQUEST_NETWORK_API api, final Response response);
    }

    public static class ResponseMarket extends Response {
        public IAPV4Impl.IAPV4Market[] mMarket_list;
        public String mMarketSelectUrl;
        public ResponseMarket(ResultAPI resultApi) {
            super(resultApi);
        }

        public ResponseMarket(String json_string) {
            super(json_string);
            // Market data is parsed only when the base reply succeeded; a missing or empty
            // market_list turns the success into IAPV4EmptyMarketList.
            if (mResult.isSuccess()) {
                try {
                    JSONArray market_array = mJson.optJSONArray("market_list");
                    if (market_array != null && market_array.length() > 0) {
                        // One IAPV4Market per array element, built from the element's string form;
                        // any exception from an element turns the whole reply into
                        // IAPV4ResponseError.
                        mMarket_list = new IAPV4Impl.IAPV4Market[market_array.length()];
                        for (int i = 0; i < market_array.length(); ++i) {
                            mMarket_list[i] = new IAPV4Impl.IAPV4Market(market_array.getString(i));
                            // ONESTORE entries take their license key from the top-level reply, so
                            // every such entry gets the same key, or "" if the field is absent.
                            if (mMarket_list[i].iapType == IAPV4.IAPV4Type.ONESTORE) {
                                mMarket_list[i].licenseKey = mJson.optString("onestore_license_key");
                            }
                        }
                    } else {
                        mResult = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4EmptyMarketList, "market list is empty");
                    }
                    // Read even when the list was empty; optString gives "" when the field is
                    // absent.
                    mMarketSelectUrl = mJson.optString("market_select_url");
                } catch (Exception e) {
                    LoggerImpl.w("create ResponseMarket Exception: " + e.toString() + ", original: " + json_string);
                    LoggerImpl.wR(null, "create ResponseMarket Exception: " + e.toString() + ", original: " + json_string.length());
                    mResult = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4ResponseError, e.toString());
                }
            }
        }
    }

    public static class ResponseProduct extends Response {
        public List<IAPV4.IAPV4Product> productList;
        public ResponseProduct(ResultAPI resultApi) {
            super(resultApi);
        }

        public ResponseProduct(String json_string) {
            super(json_string);
            if (mResult.isSuccess()) {
                try {
                    JSONArray product_array = mJson.optJSONArray("product_list");
                    // Unlike market_list, an empty product_list array still succeeds with an empty
                    // list; only a missing or non-array field fails as IAPV4EmptyProductList.
                    if (product_array != null) {
                        productList = new ArrayList<IAPV4.IAPV4Product>(product_array.length());
                        for (int i = 0; i < product_array.length(); ++i) {
                            // Each product is rebuilt from the element's JSON text; an element
                            // that is not an object throws into the catch.
                            productList.add(new IAPV4.IAPV4Product(product_array.getJSONObject(i).toString()));
                        }
                    } else {
                        mResult = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4EmptyProductList, "product info is empty");
                    }
                } catch (Exception e) {
                    LoggerImpl.w("create ResponseShop Exception: " + e.toString() + ", original: " + json_string);
                    LoggerImpl.wR(null, "create ResponseShop Exception: " + e.toString() + ", original: " + json_string.length());
                    mResult = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4ResponseError, e.toString());
                }
            }
        }
    }

    public interface Gateway {
        /**
         * Each value is the wire name that basePostBody sends as the "api" field.
         */
        public enum REQUEST_NETWORK_API {
            REQUEST_MARKET("market"),
            REQUEST_PRODUCT("product"),
            REQUEST_PRE_PURCHASE("pre-purchase"),
            REQUEST_PURCHASE("purchase"),
            REQUEST_POST_PURCHASE("post-purchase");

            private String value;

            REQUEST_NETWORK_API(String _value) {
                setValue(_value);
            }

            public String getValue() {
                return value;
            }

            private void setValue(String value) {
                this.value = value;
            }
        }
    }

    /**
     * Does its work on a new thread: first the Google service check, then the request. A null
     * listener aborts with nothing sent. Every handled outcome, including a JSONException, is
     * delivered by posting to the main looper.
     */
    public void market(final String marketPidType, final OnRequestNetworkTaskListener listener) {
        if (listener == null) {
            LoggerImpl.wB(null, "[HiveIAPNetwork] listener is null");
            return;
        }

        // Bound to the main looper, so the listener runs on the UI thread whatever thread
        // HttpClient calls back on.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        final Context context = Configuration.getContext();
        final Gateway.REQUEST_NETWORK_API requestCmd = Gateway.REQUEST_NETWORK_API.REQUEST_MARKET;

        // A value from 0 to 99998, used only to tie together the log lines of this one call.
        final int requestCode = new Random().nextInt(99999);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The answer may come on this thread (the early false paths) or later from a
                // ServiceConnection callback, which Android delivers on the main thread; the body
                // is built and sent on whichever thread answers.
                checkGoogleService(context, new OnCheckGoogleServiceFinishedListener() {
                    @Override
                    public void onCheckGoogleServiceFinishedListener(boolean bAvailable) {
                        try {
                            JSONObject requestData = basePostBody(context, requestCmd, null);

                            if (TextUtils.isEmpty(marketPidType) == false) {
                                requestData.put("market_pid_type", marketPidType);
                            }

                            // Carries the bind check's result; the iOS flag is always false on
                            // this platform.
                            requestData.put("google_service_available", bAvailable);
                            requestData.put("ios_service_available", false);

                            LoggerImpl.iB(null, "[HiveIAPNetwork] [" + requestCode + "] internalRequestNetwork");

                            HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAPV4));
                            httpClient.requestHttp(requestData, new HttpClient.HttpRequestListener() {
                                public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                                    ResponseMarket responseMarket = null;
                                    // On a failed HTTP result the content is ignored, and a
                                    // NETWORK error carrying the result's text is reported
                                    // instead.
                                    if (result.isSuccess()) {
                                        String jsonString = null;
                                        ResultAPI resultApi = null;

                                        if (response != null) {
                                            jsonString = response.content;
                                        } else {
                                            LoggerImpl.wB(null, "[HiveIAPNetwork] [" + requestCode + "] httpClientResponse is null");
                                            resultApi = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4NetworkError, "[HiveIAPNetwork] [" + requestCode + "] httpClientResponse is null");
                                        }

                                        // A response that is present but has null content also
                                        // ends here, as ResponseMarket(null), which becomes "bad
                                        // response content".
                                        if (jsonString != null) {
                                            responseMarket = new ResponseMarket(jsonString);
                                        } else {
                                            responseMarket = new ResponseMarket(resultApi);
                                        }

                                        final ResponseMarket finalResponse = responseMarket;
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onRequestNetworkTaskListener(requestCmd, finalResponse);
                                            }
                                        });
                                    } else {
                                        LoggerImpl.wB(null, "[HiveIAPNetwork] [" + requestCode + "] REQUEST_MARKET : bad response" + result.toString());

                                        responseMarket = new ResponseMarket(new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4NetworkError, "[HiveIAPNetwork] [" + requestCode + "] REQUEST_MARKET : bad response" + result.toString()));
                                        final ResponseMarket finalResponse = responseMarket;
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onRequestNetworkTaskListener(requestCmd, finalResponse);
                                            }
                                        });
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            LoggerImpl.wB(null,"[HiveIAPNetwork] [" + requestCode + "] REQUEST_MARKET JSONException: " + e.toString());

                            final ResponseMarket responseMarket = new ResponseMarket(new ResultAPI(-1, ResultAPI.Code.IAPV4RequestMarketJsonException, "[HiveIAPNetwork] [" + requestCode + "] REQUEST_MARKET JSONException: " + e.toString()));
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onRequestNetworkTaskListener(requestCmd, responseMarket);
                                }
                            });
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Unlike market(), it builds and sends on the calling thread with no Google service check, and
     * it does not look at the HTTP ResultAPI. Whatever content arrives is parsed, so the server's
     * "result" field alone decides success.
     */
    public void product(final String marketPidType, final JSONObject requestData, final OnRequestNetworkTaskListener listener) {
        if (listener == null) {
            LoggerImpl.wB(null, "[HiveIAPNetwork] listener is null");
            return;
        }

        Handler mainHandler = new Handler(Looper.getMainLooper());
        final Context context = Configuration.getContext();
        final Gateway.REQUEST_NETWORK_API requestCmd = Gateway.REQUEST_NETWORK_API.REQUEST_PRODUCT;
        final int requestCode = new Random().nextInt(99999);

        try {
            // requestData may be null; a non-null server_id in it is carried into the body by
            // basePostBody.
            JSONObject postBodyData = basePostBody(context, requestCmd, requestData);
            if (TextUtils.isEmpty(marketPidType) == false) {
                postBodyData.put("market_pid_type", marketPidType);
            }

            LoggerImpl.iB(null, "[HiveIAPNetwork] [" + requestCode + "] internalRequestNetwork");

            HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAPV4));
            httpClient.requestHttp(postBodyData, new HttpClient.HttpRequestListener() {
                public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                    String jsonString = null;
                    ResultAPI resultApi = null;
                    if (response != null) {
                        jsonString = response.content;
                    } else {
                        LoggerImpl.wB(null, "[HiveIAPNetwork] [" + requestCode + "] bad response");
                        resultApi = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4NetworkError, "bad response");
                    }

                    ResponseProduct responseProduct;
                    // Null content, either from a null response or a response with no body, gives
                    // ResponseProduct(null) and so a network error.
                    if (jsonString != null) {
                        responseProduct = new ResponseProduct(jsonString);
                    } else {
                        responseProduct = new ResponseProduct(resultApi);
                    }

                    final ResponseProduct finalResponse = responseProduct;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestNetworkTaskListener(requestCmd, finalResponse);
                        }
                    });
                }
            });
        } catch (JSONException e) {
            LoggerImpl.wB(null,"[HiveIAPNetwork] [" + requestCode + "] REQUEST_PRODUCT JSONException: " + e.toString());

            final ResponseProduct responseProduct = new ResponseProduct(new ResultAPI(-1, ResultAPI.Code.IAPV4RequestProductJsonException, "[HiveIAPNetwork] [" + requestCode + "] REQUEST_PRODUCT JSONException: " + e.toString()));
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRequestNetworkTaskListener(requestCmd, responseProduct);
                }
            });
        }
    }

    /**
     * Fire-and-forget: nothing is returned to the caller. The body is queued with the IAPV4 URL
     * for IAPV4LogWorker to send and retry, and a JSONException is only logged, so that request is
     * lost.
     */
    public void purchase(Gateway.REQUEST_NETWORK_API api, JSONObject requestData) {
        try {
            Context context = Configuration.getContext();

            JSONObject baseRequestData = basePostBody(context, api, requestData);

            IAPV4LogSender.getInstance()
                    .offer(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAPV4)
                            , baseRequestData.toString());
        } catch (JSONException e) {
            LoggerImpl.wB(null, "[HiveIAPNetwork] " + api + " JSONException: " + e.toString());
        }
    }

    // Reports whether the Play Store billing service can be bound on this device.
    private static void checkGoogleService(final Context context, final OnCheckGoogleServiceFinishedListener resultListener) {
        // The bind callbacks may report more than once (a disconnect follows the unbind): only the
        // first answer is passed on.
        final OnCheckGoogleServiceFinishedListener listener = new OnCheckGoogleServiceFinishedListener() {
            boolean answered = false;

            // Synchronized because answers can arrive both from the calling thread and from
            // main-thread connection callbacks.
            public synchronized void onCheckGoogleServiceFinishedListener(boolean bAvailable) {
                if (!answered) {
                    answered = true;
                    resultListener.onCheckGoogleServiceFinishedListener(bAvailable);
                }
            }
        };
        LoggerImpl.iB(null, "[HiveIAPNetwork] checkGoogleService");

        PackageManager packageManager = context.getPackageManager();

        try {
            // Throws NameNotFoundException when the Play Store package is not installed, which
            // answers false at once.
            packageManager.getPackageInfo("com.android.vending", 0);
        } catch (PackageManager.NameNotFoundException e) {
            LoggerImpl.wB(null, "[HiveIAPNetwork] CheckGoogleService, Device does not have package com.android.vending");
            listener.onCheckGoogleServiceFinishedListener(false);
            return;
        }

        // Held in a static field; onServiceConnected unbinds its own connection, and a later check replaces the field.
        mServiceConn = new ServiceConnection() {
            // The framework calls this only from API 26 and onNullBinding only from API 28; on
            // older devices just the connect and disconnect callbacks can answer.
            @TargetApi(26)
            public void onBindingDied(ComponentName name) {
                LoggerImpl.wB(null, "[HiveIAPNetwork] CheckGoogleService, onBindingDied");
                listener.onCheckGoogleServiceFinishedListener(false);
            }

            @TargetApi(28)
            public void onNullBinding (ComponentName name) {
                LoggerImpl.wB(null, "[HiveIAPNetwork] CheckGoogleService, onNullBinding");
                listener.onCheckGoogleServiceFinishedListener(false);
            }

            public void onServiceDisconnected(ComponentName name) {
                LoggerImpl.wB(null, "[HiveIAPNetwork] CheckGoogleService, onServiceDisconnected");
                listener.onCheckGoogleServiceFinishedListener(false);
            }

            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                LoggerImpl.iB(null, "[HiveIAPNetwork] CheckGoogleService, onServiceConnected");

                // The listener is told before unbinding; the disconnect that may follow is not
                // passed on, since only the first answer is.
                listener.onCheckGoogleServiceFinishedListener(true);

                // Always true here, since the field is set before bindService; unbinding this, not
                // the field, releases this connection even if a later check replaced the field.
                if (mServiceConn != null) {
                    context.unbindService(this);
                }
            }
        };

        try {
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            // No service handles the billing bind action, so there is nothing to bind and the
            // answer is false.
            if (context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty() == true) {
                LoggerImpl.wB(null, "[HiveIAPNetwork] CheckGoogleService, No matching google services");
                listener.onCheckGoogleServiceFinishedListener(false);
                return;
            } else {
                // On true the answer arrives later through the connection callbacks; only a
                // refused bind answers false here.
                if (context.bindService(serviceIntent, mServiceConn,
                        Context.BIND_AUTO_CREATE) == false) {
                    LoggerImpl.wB(null, "[HiveIAPNetwork] CheckGoogleService, bindService failed. Connection is not made.");
                    listener.onCheckGoogleServiceFinishedListener(false);
                }
            }
        } catch (Exception e) {
            LoggerImpl.wB(null, "[HiveIAPNetwork] CheckGoogleService, query google services exception");
            listener.onCheckGoogleServiceFinishedListener(false);
            return;
        }
    }
}
