/*
 * Builds and sends the in-app purchase server requests (market, shop, shop badge, purchase,
 * purchase check) and turns each JSON reply into a typed Response. Every request body starts from
 * basePostBody, which adds app, device and account fields to the caller's data, and is then posted
 * to the IAP URL through HttpClient. The asynchronous calls hand their Response to an
 * OnRequestNetworkTaskListener on the main thread through a main-looper Handler, while
 * purchaseSync returns it directly. market first probes for the Play Store billing service with
 * checkGoogleService and puts that answer in the body. Response maps the server's numeric "result"
 * to a ResultAPI, and each subclass reads its own payload only when that result is a success.
 */
package com.galvivo.impl.iap;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.IAP;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPImpl;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPNetwork
{
	/**
	 * Holds the connection of the most recent Play Store probe. It is shared by every
	 * checkGoogleService call and replaced on each one, and onServiceConnected unbinds whatever it
	 * holds at that moment.
	 */
	private static ServiceConnection mServiceConn = null;

	/**
	 * Created eagerly when the class loads; the private constructor makes this the only instance.
	 */
	private static IAPNetwork iapNetwork = new IAPNetwork();

	public static IAPNetwork getInstance()
	{
		return iapNetwork;
	}

	private IAPNetwork()
	{
	}

	/**
	 * Maps both null and "" to JSONObject.NULL. The body then carries the key with an explicit
	 * JSON null, whereas putting a Java null into a JSONObject would drop the key.
	 */
	public static Object checkNull(String src)
	{
		if(TextUtils.isEmpty(src))
		{
			return JSONObject.NULL;
		}
		else
		{
			return  src;
		}
	}

	/**
	 * The caller's object is rebuilt from its JSON text, and the common fields are then added on
	 * top of that copy. Passing null starts from an empty body.
	 */
	private static JSONObject basePostBody(final Context context, final Gateway.REQUEST_NETWORK_API reqApi, final JSONObject jsonObject) throws JSONException
	{
		LoggerImpl.iB(null, "[HiveIAPNetwork] basePostBody");

		// Properties are loaded on first use, so "auth.did" can be read before anything else has
		// loaded them.
		if(!Property.getInstance().isLoaded())
		{
			Property.getInstance().loadProperties(context);
		}

		String authDid = Property.getInstance().getValue("auth.did");
		String vid = null;
		String vidSesionKey = null;
		// Account fields are added only when an account is present. Without one, the body has no
		// uid or session keys at all, not even null entries.
		AuthV4Impl.AccountV4 accountV4 = AuthV4Impl.getAccountV4();
		if(accountV4 != null)
		{
			vid = accountV4.uid;
			vidSesionKey = accountV4.uidSession;
		}

		JSONObjectCI basePost;
		if(jsonObject != null)
		{
			basePost = new JSONObjectCI(jsonObject.toString());
		}
		else
		{
			basePost = new JSONObjectCI();
		}

		basePost.put("api", reqApi.getValue());
		// A selected market of 0 is sent as JSON null. For example, getSelectedMarket() returning
		// 0 gives "market_id": null, and returning 3 gives "market_id": 3.
		basePost.put("market_id", IAPImpl.getSelectedMarket() == 0 ? JSONObject.NULL : IAPImpl.getSelectedMarket());
		basePost.put("appid", checkNull(ConfigurationImpl.getInstance().getAppId()));
		basePost.put("appversion", checkNull(Android.getAppVersion(context)));
		basePost.put("did", checkNull(authDid));
		basePost.put("country", checkNull(Android.getCountry()));
		basePost.put("mcc", checkNull(Android.getMobileCountryCode(context)));
		basePost.put("mnc", checkNull(Android.getMobileNetworkCode(context)));

		if(accountV4 != null)
		{
			basePost.put(new JSONObjectCI.KEY[] { JSONObjectCI.KEY.VID });
			basePost.put("uid", checkNull(vid));
			basePost.put("vid_sessionkey", checkNull(accountV4.accessToken));
			basePost.put("uid_sessionkey", checkNull(vidSesionKey));
		}

		// server_id is written again only when the caller supplied a non-null value. optString
		// turns it into text, and checkNull sends an empty string as JSON null.
		if(jsonObject != null && !jsonObject.isNull("server_id"))
		{
			basePost.put("server_id", checkNull(jsonObject.optString("server_id")));
		}

		basePost.put("device_model", checkNull(Android.getDeviceModel()));
		basePost.put("os_version", checkNull(Android.getOSVersion()));
		basePost.put("os_api_level", Android.getOSVersionCode());
		basePost.put("api_ver", 1);

		return basePost;
	}

	/**
	 * Runs on a new thread because it has to wait for checkGoogleService before it can build the
	 * body. The request is therefore built on whichever thread delivers the probe's answer, which
	 * may be the main thread when the answer comes from a ServiceConnection callback.
	 */
	public void market(final OnRequestNetworkTaskListener listener)
	{
		if(listener == null)
		{
			LoggerImpl.wB(null, "[HiveIAPNetwork] listener is null");
			return;
		}

		// A Handler on the main looper makes sure the listener is always called on the main
		// thread, whatever thread the HTTP callback arrives on.
		final Handler handler = new Handler(Looper.getMainLooper());
		final Context context = Configuration.getContext();
		final Gateway.REQUEST_NETWORK_API requestCmd = Gateway.REQUEST_NETWORK_API.REQUEST_MARKET;
		// A random tag from 0 to 99998. It appears only in the log lines and error messages, so
		// that the lines of one request can be matched; it is not sent to the server.
		final int requestCode = new Random().nextInt(99999);

		new Thread(new Runnable() {
			@Override
			public void run() {
				checkGoogleService(context, new OnCheckGoogleServiceFinishedListener() {
					@Override
					public void onCheckGoogleServiceFinishedListener(boolean isGoogleServiceAvailable) {
				try
				{
					JSONObject basePost = basePostBody(context, requestCmd, null);
					basePost.put("google_service_available", isGoogleServiceAvailable);
					basePost.put("ios_service_available", false);

					LoggerImpl.iB(null, "[HiveIAPNetwork] [" + requestCode + "] internalRequestNetwork");

					HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAP));
					httpClient.requestHttp(basePost, new HttpClient.HttpRequestListener()
					{
						@Override
						public void onHttpRequest(ResultAPI resultApi, final HttpClient.HttpClientResponse httpClientResponse)
						{
							String content = null;
							ResultAPI customResultApi = null;
							// Only market checks the transport result. A failed ResultAPI becomes
							// an IAPNetworkError response here, without any attempt to parse the
							// content.
							if(resultApi.isSuccess())
							{
								if(httpClientResponse != null)
								{
									content = httpClientResponse.content;
								}
								else
								{
									LoggerImpl.wB(null, "[HiveIAPNetwork] [" + requestCode + "] httpClientResponse is null");
									customResultApi = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPNetworkError, "[HiveIAPNetwork] [" + requestCode + "] httpClientResponse is null");
								}

								// A successful transport with no response object still produces a
								// ResponseMarket. It is built from customResultApi, so the
								// listener is told in every case.
								final ResponseMarket responseMarket =
										content != null ? new ResponseMarket(content) :
												new ResponseMarket(customResultApi);

								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										listener.onRequestNetworkTaskListener(requestCmd, responseMarket);
									}
								});
							}
							else
							{
								LoggerImpl.wB(null, "[HiveIAPNetwork] [" + requestCode + "] REQUEST_MARKET : bad response" + resultApi.toString());
								final ResponseMarket responseMarket = new ResponseMarket(new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPNetworkError, "[HiveIAPNetwork] [" + requestCode + "] REQUEST_MARKET : bad response" + resultApi.toString()));
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										listener.onRequestNetworkTaskListener(requestCmd, responseMarket);
									}
								});
							}
						}
					});
				}
				catch(JSONException e)
				{
					// A JSON error while building the body is reported through the listener like
					// any other failure, with the IAPNetworkJsonException code and the result code
					// -1.
					LoggerImpl.wB(null, "[HiveIAPNetwork] [" + requestCode + "] REQUEST_MARKET JSONException: " + e.toString());

					final ResponseMarket responseMarket = new ResponseMarket(new ResultAPI(-1, ResultAPI.Code.IAPNetworkJsonException, "[HiveIAPNetwork] [" + requestCode + "] REQUEST_MARKET JSONException: " + e.toString()));
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							listener.onRequestNetworkTaskListener(requestCmd, responseMarket);
						}
					});
				}
					}
				});
			}
		}).start();
	}

	public void shop(JSONObject data, final OnRequestNetworkTaskListener listener)
	{
		shop(Gateway.REQUEST_NETWORK_API.REQUEST_SHOP, data, listener);
	}

	/**
	 * The shop_badge request: the same request and reply as shop, read as a badge.
	 */
	public void shopBadge(JSONObject data, final OnRequestNetworkTaskListener listener)
	{
		shop(Gateway.REQUEST_NETWORK_API.REQUEST_SHOP_BADGE, data, listener);
	}

	/**
	 * Shared by shop and shopBadge. The API value decides both which request is sent and whether
	 * the reply is parsed as a ResponseShopBadge or a ResponseShop; the listener sees the declared
	 * Response type either way.
	 */
	private void shop(final Gateway.REQUEST_NETWORK_API requestCmd, JSONObject data, final OnRequestNetworkTaskListener listener)
	{
		if(listener == null)
		{
			LoggerImpl.wB(null, "[HiveIAPNetwork] listener is null");
			return;
		}

		final Handler handler = new Handler(Looper.getMainLooper());
		final Context context = Configuration.getContext();
		final boolean isBadge = (requestCmd == Gateway.REQUEST_NETWORK_API.REQUEST_SHOP_BADGE);
		final int requestCode = new Random().nextInt(99999);

		try
		{
			JSONObject basePost = basePostBody(context, requestCmd, data);

			LoggerImpl.iB(null, "[HiveIAPNetwork] [" + requestCode + "] internalRequestNetwork");

			HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAP));
			httpClient.requestHttp(basePost, new HttpClient.HttpRequestListener()
			{
				@Override
				public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse)
				{
					String content = null;
					ResultAPI customResultApi = null;
					// The shop, purchase and purchase-check callbacks ignore resultApi. Whenever a
					// response object exists, its content is parsed, and the server's "result"
					// field or a parse error decides the outcome.
					if(httpClientResponse != null)
					{
						content = httpClientResponse.content;
					}
					else
					{
						LoggerImpl.wB(null, "[HiveIAPNetwork] [" + requestCode + "] bad response");
						customResultApi = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPNetworkError, "bad response");
					}

					// Example: REQUEST_SHOP_BADGE with content present gives new
					// ResponseShopBadge(content); REQUEST_SHOP with no response object gives new
					// ResponseShop(customResultApi).
					final Response responseShop = isBadge ?
							(content != null ? new ResponseShopBadge(content) : new ResponseShopBadge(customResultApi)) :
							(content != null ? new ResponseShop(content) : new ResponseShop(customResultApi));

					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							listener.onRequestNetworkTaskListener(requestCmd, responseShop);
						}
					});
				}
			});
		}
		catch(JSONException e)
		{
			LoggerImpl.wB(null, "[HiveIAPNetwork] [" + requestCode + "] REQUEST_SHOP JSONException: " + e.toString());

			ResultAPI jsonError = new ResultAPI(-1, ResultAPI.Code.IAPNetworkJsonException, "[HiveIAPNetwork] [" + requestCode + "] REQUEST_SHOP JSONException: " + e.toString());
			final Response responseShop = isBadge ? new ResponseShopBadge(jsonError) : new ResponseShop(jsonError);
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					listener.onRequestNetworkTaskListener(requestCmd, responseShop);
				}
			});
		}
	}

	/**
	 * Same steps as shop, but it always sends REQUEST_PURCHASE and replies with a
	 * ResponsePurchase.
	 */
	public void purchase(JSONObject data, final OnRequestNetworkTaskListener listener)
	{
		if(listener == null)
		{
			LoggerImpl.wB(null, "[HiveIAPNetwork] listener is null");
			return;
		}

		final Handler handler = new Handler(Looper.getMainLooper());
		final Context context = Configuration.getContext();
		final Gateway.REQUEST_NETWORK_API requestCmd = Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE;
		final int requestCode = new Random().nextInt(99999);

		try
		{
			JSONObject basePost = basePostBody(context, requestCmd, data);

			LoggerImpl.iB(null, "[HiveIAPNetwork] [" + requestCode + "] internalRequestNetwork");

			HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAP));
			httpClient.requestHttp(basePost, new HttpClient.HttpRequestListener()
			{
				@Override
				public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse)
				{
					String content = null;
					ResultAPI customResultApi = null;
					if(httpClientResponse != null)
					{
						content = httpClientResponse.content;
					}
					else
					{
						LoggerImpl.wB(null, "[HiveIAPNetwork] [" + requestCode + "] bad response");
						customResultApi = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPNetworkError, "bad response");
					}

					final ResponsePurchase responsePurchase =
							content != null ? new ResponsePurchase(content) :
									new ResponsePurchase(customResultApi);

					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							listener.onRequestNetworkTaskListener(requestCmd, responsePurchase);
						}
					});
				}
			});
		}
		catch(JSONException e)
		{
			LoggerImpl.wB(null, "[HiveIAPNetwork] [" + requestCode + "] REQUEST_PURCHASE JSONException: " + e.toString());

			final ResponsePurchase responsePurchase = new ResponsePurchase(new ResultAPI(-1, ResultAPI.Code.IAPNetworkJsonException, "[HiveIAPNetwork] [" + requestCode + "] REQUEST_PURCHASE JSONException: " + e.toString()));
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					listener.onRequestNetworkTaskListener(requestCmd, responsePurchase);
				}
			});
		}
	}

	/**
	 * Blocks the calling thread on the request, since requestHttp is given no listener and its
	 * returned response is used. It should therefore not run on the main thread, and it returns
	 * the ResponsePurchase rather than posting it.
	 */
	public ResponsePurchase purchaseSync(JSONObject data)
	{
		final Context context = Configuration.getContext();
		final Gateway.REQUEST_NETWORK_API requestCmd = Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE;
		final int requestCode = new Random().nextInt(99999);

		try
		{
			JSONObject basePost = basePostBody(context, requestCmd, data);

			LoggerImpl.iB(null, "[HiveIAPNetwork] [" + requestCode + "] internalRequestNetwork");

			HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAP));
			HttpClient.HttpClientResponse httpClientResponse = httpClient.requestHttp(basePost, null);

			String content = null;
			ResultAPI customResultApi = null;
			// Unlike the asynchronous purchase call, the transport result is checked here. A null
			// response or a failed resultApi skips parsing, and the response's text is placed in
			// the error message.
			if(httpClientResponse != null && httpClientResponse.resultApi.isSuccess())
			{
				content = httpClientResponse.content;
			}
			else
			{
				LoggerImpl.wB(null, "[HiveIAPNetwork] [" + requestCode + "] bad response : " + httpClientResponse);
				customResultApi = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPNetworkError, "bad response : " + httpClientResponse);
			}
			final ResponsePurchase responsePurchase =
					content != null ? new ResponsePurchase(content) :
							new ResponsePurchase(customResultApi);
			return responsePurchase;
		}
		catch(JSONException e)
		{
			LoggerImpl.wB(null, "[HiveIAPNetwork] [" + requestCode + "] REQUEST_PURCHASE JSONException: " + e.toString());
			final ResponsePurchase responsePurchase = new ResponsePurchase(new ResultAPI(-1, ResultAPI.Code.IAPNetworkJsonException, "[HiveIAPNetwork] [" + requestCode + "] REQUEST_PURCHASE JSONException: " + e.toString()));
			return responsePurchase;
		}
	}

	/**
	 * Same steps as purchase, but it sends REQUEST_PURCHASE_CHECK and replies with a
	 * ResponsePurchaseCheck, which carries only the parsed result and JSON.
	 */
	public void purchaseCheck(JSONObject data, final OnRequestNetworkTaskListener listener)
	{
		if(listener == null)
		{
			LoggerImpl.wB(null, "[HiveIAPNetwork] listener is null");
			return;
		}

		final Handler handler = new Handler(Looper.getMainLooper());
		final Context context = Configuration.getContext();
		final Gateway.REQUEST_NETWORK_API requestCmd = Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE_CHECK;
		final int requestCode = new Random().nextInt(99999);

		try
		{
			JSONObject basePost = basePostBody(context, requestCmd, data);

			LoggerImpl.iB(null, "[HiveIAPNetwork] [" + requestCode + "] internalRequestNetwork");

			HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAP));
			httpClient.requestHttp(basePost, new HttpClient.HttpRequestListener()
			{
				@Override
				public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse)
				{
					String content = null;
					ResultAPI customResultApi = null;
					if(httpClientResponse != null)
					{
						content = httpClientResponse.content;
					}
					else
					{
						LoggerImpl.wB(null, "[HiveIAPNetwork] [" + requestCode + "] bad response");
						customResultApi = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPNetworkError, "bad response");
					}

					final ResponsePurchaseCheck responsePurchaseCheck =
							content != null ? new ResponsePurchaseCheck(content) :
									new ResponsePurchaseCheck(customResultApi);

					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							listener.onRequestNetworkTaskListener(requestCmd, responsePurchaseCheck);
						}
					});
				}
			});
		}
		catch(JSONException e)
		{
			LoggerImpl.wB(null, "[HiveIAPNetwork] [" + requestCode + "] REQUEST_PURCHASE_CHECK JSONException: " + e.toString());

			final ResponsePurchaseCheck responsePurchaseCheck = new ResponsePurchaseCheck(new ResultAPI(-1, ResultAPI.Code.IAPNetworkJsonException, "[HiveIAPNetwork] [" + requestCode + "] REQUEST_PURCHASE_CHECK JSONException: " + e.toString()));
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					listener.onRequestNetworkTaskListener(requestCmd, responsePurchaseCheck);
				}
			});
		}
	}

	/**
	 * Receives a single yes or no: whether a Play Store billing service could be bound.
	 */
	private interface OnCheckGoogleServiceFinishedListener
	{
		void onCheckGoogleServiceFinishedListener(boolean isGoogleServiceAvailable);
	}

	/**
	 * Each path ends in one answer to resultListener. The answer is false if the Play Store
	 * package is missing, if no service matches the billing intent, if bindService returns false
	 * or if an exception occurs. Otherwise it comes later from the connection callbacks.
	 */
	private static void checkGoogleService(final Context context, final OnCheckGoogleServiceFinishedListener resultListener)
	{
		// The bind callbacks may report more than once (a disconnect follows the unbind): only the
		// first answer is passed on.
		final OnCheckGoogleServiceFinishedListener listener = new OnCheckGoogleServiceFinishedListener()
		{
			// Guarded by the synchronized method, because the answers can come from the caller's
			// thread and from ServiceConnection callbacks on the main thread.
			boolean answered = false;

			public synchronized void onCheckGoogleServiceFinishedListener(boolean isGoogleServiceAvailable)
			{
				if (!answered)
				{
					answered = true;
					resultListener.onCheckGoogleServiceFinishedListener(isGoogleServiceAvailable);
				}
			}
		};

		LoggerImpl.iB(null, "[HiveIAPNetwork] checkGoogleService");

		// The Play Store package must be installed before binding to its billing service.
		PackageManager packageManager = context.getPackageManager();

		try {
			packageManager.getPackageInfo("com.android.vending", 0);
		} catch (PackageManager.NameNotFoundException e) {
			LoggerImpl.wB(null, "[HiveIAPNetwork] CheckGoogleService, Device does not have package com.android.vending");
			listener.onCheckGoogleServiceFinishedListener(false);
			return;
		}

		mServiceConn = new ServiceConnection()
		{
			@Override
			public void onServiceDisconnected(ComponentName name) {
				LoggerImpl.wB(null, "[HiveIAPNetwork] CheckGoogleService, onServiceDisconnected");
				listener.onCheckGoogleServiceFinishedListener(false);
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				LoggerImpl.iB(null, "[HiveIAPNetwork] CheckGoogleService, onServiceConnected");
				// Only a successful connection unbinds; on disconnect, dead binding or null
				// binding the listener is told false and the binding is left in place. Only the
				// first answer of a check reaches the caller, so a disconnect after a connect is
				// not passed on.
				listener.onCheckGoogleServiceFinishedListener(true);

				if(mServiceConn != null)
				{
					context.unbindService(mServiceConn);
				}
			}

			// Called by the framework only from API 26 on. The annotation only quiets the lint
			// check, and older devices simply never call this method.
			@TargetApi(Build.VERSION_CODES.O)
			@Override
			public void onBindingDied(ComponentName name)
			{
				LoggerImpl.wB(null, "[HiveIAPNetwork] CheckGoogleService, onBindingDied");
				listener.onCheckGoogleServiceFinishedListener(false);
			}

			// Called only from API 28 on. It means the service was bound but returned no binder,
			// and that counts as unavailable.
			@TargetApi(Build.VERSION_CODES.P)
			@Override
			public void onNullBinding(ComponentName name)
			{
				LoggerImpl.wB(null, "[HiveIAPNetwork] CheckGoogleService, onNullBinding");
				listener.onCheckGoogleServiceFinishedListener(false);
			}
		};

		try
		{
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");

			// Binding is tried only when the package manager resolves at least one service for the
			// billing intent. This turns a missing service into an immediate false instead of a
			// failed bind.
			if(!context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty())
			{
				// When bindService returns true, this method returns without an answer; the answer
				// arrives asynchronously through mServiceConn.
				if(!context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
				{
					LoggerImpl.wB(null, "[HiveIAPNetwork] CheckGoogleService, bindService failed. Connection is not made.");
					listener.onCheckGoogleServiceFinishedListener(false);
				}
			}
			else
			{
				LoggerImpl.wB(null, "[HiveIAPNetwork] CheckGoogleService, No matching google services");
				listener.onCheckGoogleServiceFinishedListener(false);
			}
		}
		catch(Exception e)
		{
			LoggerImpl.wB(null, "[HiveIAPNetwork] CheckGoogleService, query google services exception");
			listener.onCheckGoogleServiceFinishedListener(false);
		}
	}

	/**
	 * Receives the request type along with its Response. Callers downcast the Response to the
	 * subclass that matches the request type.
	 */
	public interface OnRequestNetworkTaskListener
	{
		void onRequestNetworkTaskListener(final Gateway.REQUEST_NETWORK_API commandType, final Response response);
	}

	public interface Gateway
	{
		/**
		 * Each value's text is what basePostBody sends as the "api" field, for example
		 * REQUEST_SHOP_BADGE sends "shop_badge".
		 */
		enum REQUEST_NETWORK_API
		{
			REQUEST_MARKET("market"),
			REQUEST_SHOP("shop"),
			REQUEST_SHOP_BADGE("shop_badge"),
			REQUEST_PURCHASE("purchase"),
			REQUEST_PURCHASE_CHECK("purchase_check");

			private String value;

			REQUEST_NETWORK_API(String value)
			{
				this.setValue(value);
			}

			public String getValue()
			{
				return value;
			}

			private void setValue(String value)
			{
				this.value = value;
			}
		}
	}

	/**
	 * Base reply. mResult is always set by either constructor, mJson is set only when the text
	 * parsed, and mOriginalJson keeps the raw text so it can be logged.
	 */
	public static class Response
	{
		public ResultAPI mResult;
		public JSONObject mJson;
		public String mOriginalJson;

		/**
		 * A null result is replaced by a generic IAPNetworkError, so isSuccess and the subclasses
		 * never see a null mResult.
		 */
		public Response(ResultAPI result)
		{
			if(result == null)
			{
				mResult = new ResultAPI(ResultAPI.NETWORK,ResultAPI.Code.IAPNetworkError, "bad response content");
			}
			else
			{
				mResult = result;
			}
		}

		public Response(String json)
		{
			mOriginalJson = json;

			try
			{
				// Empty or null content counts as a failed request and leaves mJson null, so
				// subclasses skip their parsing because mResult is not a success.
				if(TextUtils.isEmpty(mOriginalJson))
				{
					mResult = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPNetworkError, "request network failed");
				}
				else
				{
					mJson = new JSONObject(mOriginalJson);
					// getInt throws if "result" is missing or not a number. The catch below then
					// records IAPResponseError with the exception text.
					int resultCode = mJson.getInt("result");
					int errorCode = 0;
					ResultAPI.Code iapCode = ResultAPI.Code.Success;

					// Example: {"result":1000515,"result_msg":"used"} gives
					// IAPPromoCodeAlreadyUsed with error code -14 and the message "(1000515)
					// used". Any code that is not listed, such as 42, gives IAPServerDefaultError
					// with -8.
					switch(resultCode)
					{
						case 0:
							iapCode = ResultAPI.Code.Success;
							errorCode = 0;
							break;
						case 1000008:
							iapCode = ResultAPI.Code.IAPBlockedUser;
							errorCode = -12;
							break;

						case 1000513:
							iapCode = ResultAPI.Code.IAPPromoCodeMatchMultiMarketPID;
							errorCode = -13;
							break;

						case 1000514:
							iapCode = ResultAPI.Code.IAPPromoCodeNotMatchMarketPID;
							errorCode = -13;
							break;

						case 1000515:
							iapCode = ResultAPI.Code.IAPPromoCodeAlreadyUsed;
							errorCode = -14;
							break;

						case 1000516:
							iapCode = ResultAPI.Code.IAPAppleReceiptNotConnected;
							errorCode = -5;
							break;

						default:
							iapCode = ResultAPI.Code.IAPServerDefaultError;
							errorCode = -8;
							break;
					}

					mResult = new ResultAPI(errorCode, iapCode, "(" + resultCode + ") " + mJson.optString("result_msg"));
				}
			}
			catch(Exception e)
			{
				LoggerImpl.w("create Response Exception: " + e.toString() + ", original: " + mOriginalJson);
				// Unlike the line before it, this one logs only the length of the raw text, not
				// the text itself.
				LoggerImpl.wR(null, "create Response Exception: " + e.toString() + ", original: " + mOriginalJson.length());

				mResult = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPResponseError, e.toString());
			}
		}

		public boolean isSuccess()
		{
			// Only false when mResult is null, which neither constructor allows, so in practice
			// this reflects mResult.
			return mResult != null ? mResult.isSuccess() : false;
		}

		@Override
		public String toString()
		{
			return "Response Info: " + mResult + "\n"
					+ "Original Message: " + mOriginalJson;
		}
	}

	public static class ResponseMarket extends Response
	{
		public IAPImpl.IAPMarket[] mMarket_list;

		public String mMarketSelectUrl;

		public ResponseMarket(ResultAPI result)
		{
			super(result);
		}

		/**
		 * The list is read only after the base constructor has reported success. A successful
		 * reply without "market_list" is turned into IAPInitializeMarketListIsEmpty.
		 */
		public ResponseMarket(String json)
		{
			super(json);

			if(mResult.isSuccess())
			{
				try
				{
					JSONArray jsonArray = mJson.optJSONArray("market_list");

					if(jsonArray != null)
					{
						mMarket_list = new IAPImpl.IAPMarket[jsonArray.length()];
						for(int i = 0; i < jsonArray.length(); ++i)
						{
							// Each array element is read as text and parsed into a market object.
							// If an element fails, the catch replaces the result and the array
							// stays partly filled.
							mMarket_list[i] = new IAPImpl.IAPMarket(jsonArray.getString(i));
						}
					}
					else
					{
						mResult = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPInitializeMarketListIsEmpty, "market list is empty");
					}

					// Read even when the list is missing. If the key is absent, optString gives
					// "".
					mMarketSelectUrl = mJson.optString("market_select_url");
				}
				catch(Exception e)
				{
					LoggerImpl.w("create ResponseMarket Exception: " + e.toString() + ", original: " + mOriginalJson);
					LoggerImpl.wR(null, "create ResponseMarket Exception: " + e.toString() + ", original: " + mOriginalJson.length());

					mResult = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPResponseError, e.toString());
				}
			}
		}
	}

	public static class ResponseShop extends Response
	{
		public IAP.IAPShop mShop;

		public ResponseShop(ResultAPI result)
		{
			super(result);
		}

		public ResponseShop(String json)
		{
			super(json);

			if(mResult.isSuccess())
			{
				try
				{
					// The "shop" object is required. It is passed on as JSON text, and when it is
					// absent the success is downgraded to a RESPONSE_FAIL "shop info is empty".
					JSONObject jsonShopSub = mJson.optJSONObject("shop");
					if(jsonShopSub != null)
					{
						mShop = new IAP.IAPShop(jsonShopSub.toString());
					}
					else
					{
						mResult = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNetworkError, "shop info is empty");
					}
				}
				catch(Exception e)
				{
					LoggerImpl.w("create ResponseShop Exception: " + e.toString() + ", original: " + mOriginalJson);
					LoggerImpl.wR(null, "create ResponseShop Exception: " + e.toString() + ", original: " + mOriginalJson.length());

					mResult = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPResponseError, e.toString());
				}
			}
		}
	}

	public static class ResponseShopBadge extends Response
	{
		public IAP.IAPBadge mBadge;

		public ResponseShopBadge(ResultAPI result)
		{
			super(result);
		}

		public ResponseShopBadge(String json)
		{
			super(json);

			if(mResult.isSuccess())
			{
				try
				{
					// The badge is read from the same "shop" key as ResponseShop, only into a
					// badge object instead of a shop.
					JSONObject jsonShopSub = mJson.optJSONObject("shop");
					if(jsonShopSub != null)
					{
						mBadge = new IAP.IAPBadge(jsonShopSub.toString());
					}
					else
					{
						mResult = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNetworkError, "badge info is empty");
					}
				}
				catch(Exception e)
				{
					// A badge parse error is recorded in mResult but, unlike the other responses,
					// is not logged.
					mResult = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPResponseError, e.toString());
				}
			}
		}
	}

	public static class ResponsePurchase extends Response
	{
		public IAP.IAPProduct mProduct;
		public String mIapTransactionId;
		public boolean isTransactionFinish;

		public ResponsePurchase(ResultAPI result)
		{
			super(result);
		}

		public ResponsePurchase(String json)
		{
			super(json);

			if(mResult.isSuccess())
			{
				try
				{
					// The product is optional: a successful reply without "product" stays a
					// success and leaves mProduct null. The transaction id becomes "" when it is
					// absent.
					JSONObject productJsonObject = mJson.optJSONObject("product");
					if(productJsonObject != null)
					{
						mProduct = new IAP.IAPProduct(productJsonObject.toString());
					}

					mIapTransactionId = mJson.optString("hiveiap_transaction_id");
				}
				catch(Exception e)
				{
					LoggerImpl.w("create ResponsePurchase Exception: " + e.toString() + ", original: " + mOriginalJson);
					LoggerImpl.wR(null, "create ResponsePurchase Exception: " + e.toString() + ", original: " + mOriginalJson.length());

					mResult = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPResponseError, e.toString());
				}
			}

			// Worked out whenever the JSON parsed, even when the server reported an error.
			// Examples: result 1000008 with is_restore "Y" gives false; is_restore "N" gives true
			// whatever the result; result 0 gives true.
			if(mJson != null)
			{
				isTransactionFinish = TextUtils.equals(mJson.optString("is_restore"), "N") ||
						mResult.errorCode == 0;
			}
		}

		@Override
		public String toString()
		{
			return super.toString() + "\n"
					+ "    isTransactionFinish: " + isTransactionFinish + "\n";
		}
	}

	/**
	 * Adds nothing to Response: the caller only needs the mapped result and the parsed JSON.
	 */
	public static class ResponsePurchaseCheck extends Response
	{
		public ResponsePurchaseCheck(ResultAPI result)
		{
			super(result);
		}

		public ResponsePurchaseCheck(String json)
		{
			super(json);
		}
	}
}
