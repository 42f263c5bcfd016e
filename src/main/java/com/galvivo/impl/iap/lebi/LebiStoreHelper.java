/*
 * Talks to the store server for three operations: fetching the item list, buying an item and
 * reading the balance. Each runs on a new background thread and posts its outcome to the main
 * thread through a listener. Every request goes through internalRequestNetwork, which builds the
 * form body in basePostBody (protocol name, account and device fields, per-protocol fields and a
 * signature from createSignString), sends it with post, and turns any failure into an
 * IAPException. The public methods then parse the JSON reply. A result_code of 200 yields a parsed
 * model object, and any other code or parse error yields a failure ResultAPI with a null model.
 */
package com.galvivo.impl.iap.lebi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.iap.IAPException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LebiStoreHelper {
	/**
	 * Set once in the constructor as the application context and used only to load properties when
	 * they are not yet loaded.
	 */
	Context context;

	public interface OnLebiStoreInitializeListener {
		public abstract void onLebiStoreInitializeListener(ResultAPI resultApi, LebiStoreItemList lebiStoreItemList);
	}

	public interface OnLebiStorePurchaseListener {
		public abstract void onLebiStorePurchaseListener(ResultAPI resultApi, String pid, String marketPid, String developerPayload,
				LebiStorePurchaseInfo lebiStorePurchaseInfo);
	}

	public interface OnLebiStoreBalanceListener {
		public abstract void onLebiStoreBalanceListener(ResultAPI resultApi, LebiStoreBalance lebiStoreBalance);
	}

	/**
	 * Each constant's value is sent as the protocol field, and the constant selects which extra
	 * fields basePostBody adds.
	 */
	private enum REQUEST_LEBISTORE_NETWORK_API {
		REQUEST_LEBISTORE_API_INITIALIZE("item_info"), REQUEST_LEBISTORE_API_PURCHASE("purchase"), REQUEST_LEBISTORE_API_BALANCE("balance_inquiry"), REQUEST_LEBISTORE_API_VERIFYORDER(
				"VerifyOrder");

		private String value;

		REQUEST_LEBISTORE_NETWORK_API(String value) {
			setValue(value);
		}

		public String getValue() {
			return value;
		}

		private void setValue(String value) {
			this.value = value;
		}
	}

	public LebiStoreHelper(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Fetches the item list; the listener is called on the main thread with a success result and
	 * the parsed list, or with a failure result and null.
	 */
	public void initialize(final OnLebiStoreInitializeListener listener) {
		LoggerImpl.vB(null, "[LebiStoreHelper] initialize");

		// Created on the calling thread but bound to the main looper, so every callback posted
		// below runs on the UI thread.
		final Handler handler = new Handler(Looper.getMainLooper());

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				String resultJson = null;
				ResultAPI resultApi = null;

				try {
					// null params is allowed; basePostBody creates a fresh map in that case.
					resultJson = internalRequestNetwork(REQUEST_LEBISTORE_NETWORK_API.REQUEST_LEBISTORE_API_INITIALIZE, null);
				} catch (IAPException e) {
					// Build and transport failures arrive already converted to a ResultAPI, which
					// skips the JSON parsing branch.
					resultApi = e.getIAPResult();
				}

				if (resultApi != null) { // error case
					LoggerImpl.wB(null, "[LebiStoreHelper] initialize failed: " + resultApi);
				} else { // success case
					try {
						JSONObject jsonData = new JSONObject(resultJson);
						// getInt throws if result_code is missing or not a number, which is caught
						// below and reported as a JSON failure.
						int resultCode = jsonData.getInt("result_code");
						// Uses the server message if present, else a fallback naming the code; for
						// example, code 500 with no result_msg gives a message ending in Code:
						// 500.
						final String resultMessage = jsonData.optString("result_msg", "[LebiStoreHelper] initialize failed. Code: " + resultCode);

						if (resultCode == 200) { // successful
							// The array is turned back into text because LebiStoreItemList parses
							// from a string; a missing itemlist key throws into the JSON catch.
							JSONArray jsonLebiStoreItemList = jsonData.getJSONArray("itemlist");
							final LebiStoreItemList lebiStoreItemList = new LebiStoreItemList(jsonLebiStoreItemList.toString());
							handler.post(new Runnable() {

								@Override
								public void run() {
									listener.onLebiStoreInitializeListener(new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, resultMessage), lebiStoreItemList);
								}
							});

							// Returning here skips the shared failure post, so the listener is not
							// called a second time.
							return; // return by successful
						} else { // failed
							LoggerImpl.wB(null, "[LebiStoreHelper] initialize failed: " + resultCode);

							resultApi = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPLebiInitializeNetworkError, resultMessage);
						}
					} catch (JSONException e) {
						LoggerImpl.wB(null, "[LebiStoreHelper] initialize failed: " + e.toString());
						// A malformed reply is reported with the NETWORK kind, not RESPONSE_FAIL,
						// which distinguishes it from a non-200 code.
						resultApi = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPLebiInitializeJsonException, "[LebiStoreHelper] initialize failed: " + e.toString());
					}

					// fall through if any exception or unknown error code
				}

				/* fall through */
				final ResultAPI handlerResultApi = resultApi;
				// The result is copied into a final local so the Runnable can capture it; on this
				// path the list argument is always null.
				handler.post(new Runnable() {

					@Override
					public void run() {
						LoggerImpl.wB(null, "[LebiStoreHelper] initialize result: " + String.valueOf(handlerResultApi));

						listener.onLebiStoreInitializeListener(handlerResultApi, null);
					}
				});
			}
		});

		thread.start();
	}

	/**
	 * Buys the item named by marketPid. pid and developerPayload are never sent to the server and
	 * are only passed back to the listener unchanged, on both success and failure.
	 */
	public void purchase(final String pid, final String marketPid, final String developerPayload, final OnLebiStorePurchaseListener listener) {
		LoggerImpl.vB(null, "[LebiStoreHelper] purchase");

		final Handler handler = new Handler(Looper.getMainLooper());
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				// The store item id goes out as billitemid; basePostBody adds trade_code, the
				// account fields and the signature.
				params.put("billitemid", marketPid);

				String resultJson = null;
				ResultAPI resultApi = null;

				try {
					resultJson = internalRequestNetwork(REQUEST_LEBISTORE_NETWORK_API.REQUEST_LEBISTORE_API_PURCHASE, params);
				} catch (IAPException e) {
					resultApi = e.getIAPResult();
				}

				if (resultApi != null) { // error case
					LoggerImpl.wB(null, "[LebiStoreHelper] purchase failed: " + resultApi);
				} else { // success case
					try {
						JSONObject jsonData = new JSONObject(resultJson);
						// As in initialize, a missing result_code throws and ends in the JSON
						// failure branch.
						int resultCode = jsonData.getInt("result_code");
						final String resultMessage = jsonData.optString("result_msg", "[LebiStoreHelper] purchase failed. Code: " + resultCode);

						if (resultCode == 200) { // success case
							// purchase_info must be a JSON object; its text is handed to
							// LebiStorePurchaseInfo, and any JSONException from that step also
							// ends in the failure branch.
							JSONObject jsonLebiStorePurchaseInfo = jsonData.getJSONObject("purchase_info");

							final LebiStorePurchaseInfo lebiStorePurchaseInfo = new LebiStorePurchaseInfo(jsonLebiStorePurchaseInfo.toString());
							handler.post(new Runnable() {

								@Override
								public void run() {
									LoggerImpl.dB(null, "[LebiStoreHelper] LebiStoreHelper purchase successful");

									listener.onLebiStorePurchaseListener(new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, resultMessage), pid, marketPid,
											developerPayload, lebiStorePurchaseInfo);
								}
							});

							return; // return by successful
						} else { // failed
							LoggerImpl.wB(null, "[LebiStoreHelper] purchase failed: " + resultCode);

							// Any code other than 200 is a failure, and the server's message (or
							// the fallback) is kept for the caller.
							resultApi = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPLebiPurchaseNetworkError, resultMessage);
						}
					} catch (JSONException e) {
						LoggerImpl.wB(null, "[LebiStoreHelper] purchase failed: " + e.toString());
						resultApi = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPLebiPurchaseJsonException, "[LebiStoreHelper] purchase failed: " + e.toString());
					}

					// fall through if any exception or unknown error code
				}

				/* fall through */

				final ResultAPI handlerResultApi = resultApi;
				handler.post(new Runnable() {

					@Override
					public void run() {
						LoggerImpl.wB(null, "[LebiStoreHelper] purchase result: " + String.valueOf(handlerResultApi));

						// The request identifiers are echoed on failure too, so the caller can
						// match the result to the purchase it started.
						listener.onLebiStorePurchaseListener(handlerResultApi, pid, marketPid, developerPayload, null);
					}
				});
			}
		});

		thread.start();
	}

	/**
	 * Reads the account balance with the same flow as initialize, parsing the balance object into
	 * LebiStoreBalance.
	 */
	public void balance(final OnLebiStoreBalanceListener listener) {
		LoggerImpl.vB(null, "[LebiStoreHelper] balance");

		final Handler handler = new Handler(Looper.getMainLooper());
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// An empty map is treated like null by basePostBody; the shared fields alone make
				// up the request.
				Map<String, String> params = new HashMap<String, String>();

				String resultJson = null;
				ResultAPI resultApi = null;

				try {
					resultJson = internalRequestNetwork(REQUEST_LEBISTORE_NETWORK_API.REQUEST_LEBISTORE_API_BALANCE, params);
				} catch (IAPException e) {
					resultApi = e.getIAPResult();
				}

				if (resultApi != null) { // error case
					LoggerImpl.wB(null, "[LebiStoreHelper] balance failed: " + resultApi);
				} else { // success case
					try {
						JSONObject jsonData = new JSONObject(resultJson);
						int resultCode = jsonData.getInt("result_code");
						final String resultMessage = jsonData.optString("result_msg", "[LebiStoreHelper] balance failed. Code: " + resultCode);

						if (resultCode == 200) { // success case
							// A missing or non-object balance key throws into the JSON catch
							// below.
							JSONObject jsonLebiStoreBalance = jsonData.getJSONObject("balance");

							// Parsing and logging happen on the worker thread before posting, so a
							// bad balance object is still reported through the failure path.
							final LebiStoreBalance lebiStoreBalance = new LebiStoreBalance(jsonLebiStoreBalance.toString());
							LoggerImpl.dB(null, "[LebiStoreHelper] LebiBalance: " + lebiStoreBalance);

							LoggerImpl.dB(null, "[LebiStoreHelper] LebiStoreHelper balance successful");
							handler.post(new Runnable() {

								@Override
								public void run() {
									listener.onLebiStoreBalanceListener(new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, resultMessage), lebiStoreBalance);
								}
							});

							return; // return by successful
						} else { // failed
							LoggerImpl.wB(null, "[LebiStoreHelper] balance failed: " + resultCode);

							resultApi = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPLebiBalanceNetworkError, resultMessage);
						}
					} catch (JSONException e) {
						LoggerImpl.wB(null, "[LebiStoreHelper] balance failed: " + e.toString());
						// As in the other operations, a parse failure is reported with the NETWORK
						// kind.
						resultApi = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPLebiBalanceParamJsonException, "[LebiStoreHelper] balance failed: " + e.toString());
					}
					// fall through if any exception or unknown error code
				}

				/* fall through */
				final ResultAPI handlerResultApi = resultApi;
				handler.post(new Runnable() {

					@Override
					public void run() {
						LoggerImpl.wB(null, "[LebiStoreHelper] balance result: " + String.valueOf(handlerResultApi));

						listener.onLebiStoreBalanceListener(handlerResultApi, null);
					}
				});
			}
		});

		thread.start();
	}

	/**
	 * Only looks up the charge page URL; no request is made.
	 */
	public String getChargeUrl() {
		return UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAP_LEBI_WEB);
	}

	/**
	 * Builds and sends one request on the calling thread and returns the raw reply text, or throws
	 * IAPException carrying a ResultAPI. It blocks on the network call, which is why the public
	 * methods call it from worker threads.
	 */
	private String internalRequestNetwork(REQUEST_LEBISTORE_NETWORK_API requestLebiApi, Map<String, String> params) throws IAPException {
		LoggerImpl.i("[LebiStoreHelper] internalRequestNetwork: " + requestLebiApi + ", params: " + params);
		LoggerImpl.iR(null, "[LebiStoreHelper] internalRequestNetwork: " + requestLebiApi + ", params: " + (params != null ? params.size() : 0));

		String resultJson = null;
		ResultAPI resultApi = null;

		try {
			Map<String, String> postParam = basePostBody(requestLebiApi, params);
			resultJson = post(postParam);
		} catch (IAPException e) {
			// An IAPException from post already carries its ResultAPI and is rethrown unchanged;
			// this catch must come before the general Exception catch, which would otherwise
			// rewrap it.
			throw e;
		} catch (JSONException e) {
			LoggerImpl.wB(null, "[LebiStoreHelper] post JSONException: " + e.toString());
			resultApi = new ResultAPI(-1, ResultAPI.Code.IAPLebiInternalRequestException, e.toString());
		} catch (IllegalArgumentException e) {
			LoggerImpl.wB(null, "[LebiStoreHelper] post IllegalArgumentException: " + e.toString());
			resultApi = new ResultAPI(-1, ResultAPI.Code.IAPLebiInternalRequestException, e.toString());
		} catch (IOException e) {
			LoggerImpl.wB(null, "[LebiStoreHelper] post IOException: " + e.toString());
			resultApi = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPLebiInternalRequestException, e.toString());
		} catch (Exception e) { // Unknown error
			LoggerImpl.wB(null, "[LebiStoreHelper] post Exception: " + e.toString());
			resultApi = new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.CommonUnknown, e.toString());
		}

		if (resultApi != null) { // error case
			throw new IAPException(resultApi);
		} else { // success case
			return resultJson;
		}
	}

	/**
	 * Adds the shared fields to params and then signs them, changing the caller's map when one is
	 * passed in. Fields are added in order: protocol, account fields, per-protocol fields, corp,
	 * and finally sign.
	 */
	private Map<String, String> basePostBody(REQUEST_LEBISTORE_NETWORK_API requestLebiApi, Map<String, String> params) throws UnsupportedEncodingException, Exception {

		LoggerImpl.iB(null, "[LebiStoreHelper] basePostBody");

		if (params == null) {
			params = new HashMap<String, String>();
		}

		// The protocol string tells the server which operation is requested, for example
		// balance_inquiry for the balance call.
		params.put("protocol", requestLebiApi.getValue());

		// Properties are loaded on demand because the device id read below comes from them.
		if (!Property.getInstance().isLoaded()) {
			Property.getInstance().loadProperties(context);
		}

		/* set LOGIN ACCOUNT information with any type of params */
		AuthV4Impl.AccountV4 account = AuthV4Impl.getAccountV4();
		// With no account, no uid, session, vid or did fields are sent; only the protocol and
		// per-protocol fields are.
		if (account != null) {

			// With no uid yet, uid is sent as 0 and the access token fills session_hive.
			if (TextUtils.isEmpty(account.uid)) {
				/* no uid yet, so send uid 0 with the access token */
				params.put("uid", "0");
				params.put("session_hive", account.accessToken);
			} else {
				params.put("uid", account.uid);
				// An empty or null uidSession is sent as an empty string, so the key is always
				// present once a uid exists.
				params.put("session_hive", TextUtils.isEmpty(account.uidSession) ? "" : account.uidSession);
			}

			// With a vid, the vid fields are added alongside the uid fields, and session_lc
			// carries the access token.
			if (!TextUtils.isEmpty(account.vid)) {
				/* case login VID */
				params.put("vid", account.vid);
				params.put("vidType", account.vidType);
				params.put("session_lc", account.accessToken);
			}

			if (!Property.getInstance().isLoaded()) {
				Property.getInstance().loadProperties(context);
			}

			params.put("did", Property.getInstance().getValue("auth.did"));
		}

		/* add params in protocol */
		switch (requestLebiApi) {
		case REQUEST_LEBISTORE_API_INITIALIZE:
			params.put("appid", ConfigurationImpl.getInstance().getAppId());
			break;
		case REQUEST_LEBISTORE_API_PURCHASE:
			params.put("trade_code", "03");
			break;
		case REQUEST_LEBISTORE_API_BALANCE:
			break;
		case REQUEST_LEBISTORE_API_VERIFYORDER:
			break;
		default:
			throw new Exception("invaild lebi protocol.");
		}

		params.put("corp", "c2s");

		// The signature covers only the fields present at this point, so sign must be added last;
		// any field added afterward would not be signed.
		params.put("sign", createSignString(params));

		LoggerImpl.i("[LebiStoreHelper] basePostBody params: " + params.keySet());
		LoggerImpl.iR(null, "[LebiStoreHelper] basePostBody params: " + (params != null ? params.size() : 0));

		return params;
	}

	/**
	 * Sorts the fields by key, joins them as raw key=value pairs separated by &, appends a fixed
	 * key pair, and returns the MD5 hex of the UTF-8 bytes. For example, {uid=7, did=ab} becomes
	 * did=ab&uid=7&key= followed by the fixed value before hashing.
	 */
	private String createSignString(Map<String, String> params) throws UnsupportedEncodingException {
		LoggerImpl.iB(null, "[LebiStoreHelper] createSignString");

		// A TreeMap orders the keys by natural String order, so the signed text does not depend on
		// HashMap iteration order.
		Map<String, String> sortedParams = new TreeMap<String, String>(params);

		StringBuilder query = new StringBuilder();
		Iterator<Map.Entry<String, String>> iter = sortedParams.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry<String, String> param = iter.next();
			// Values are appended without URL encoding, unlike in post, so the signature is
			// computed over the raw values.
			query.append(param.getKey()).append('=').append(param.getValue());
			if (iter.hasNext()) {
				query.append('&');
			}
		}

		query.append('&').append("key").append("=").append("LEBI_SIGN_KEY_PLACEHOLDER");
		return createHash("MD5", query.toString().getBytes("UTF-8"));
	}

	/**
	 * Digests message with the named algorithm and renders each byte as two lowercase hex digits,
	 * so MD5's 16 bytes become a 32-character string.
	 */
	private String createHash(String type, byte[] message) {
		LoggerImpl.iB(null, "[LebiStoreHelper] createHash");

		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance(type);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		md.update(message);

		byte[] bytes = md.digest();

		String valueHashed = new String();
		if (bytes != null) {
			for (int i = 0; i < bytes.length; i++) {
				// %02x keeps the leading zero and prints negative bytes as unsigned; for example,
				// byte 10 gives 0a and byte -1 gives ff.
				valueHashed += String.format("%02x", bytes[i]);
			}
		}

		return valueHashed;
	}

	/**
	 * Sends params as a URL-encoded form body in key order to the API URL, asks for JSON, and
	 * returns the response body text. A null params map throws IllegalArgumentException, and a
	 * missing response or body throws IAPException.
	 */
	private String post(Map<String, String> params) throws IOException, IllegalArgumentException, Exception {
		if (params == null) {
			throw new IllegalArgumentException("[LebiStoreHelper] invalid params: " + params);
		}

		final String urlPost = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAP_LEBI_API);

		Map<String, String> sortedParams = new TreeMap<String, String>(params);

		StringBuilder query = new StringBuilder();
		Iterator<Map.Entry<String, String>> iter = sortedParams.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry<String, String> param = iter.next();
			// Each value is URL-encoded as UTF-8; String.valueOf turns a null value into the text
			// null before encoding.
			query.append(param.getKey()).append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
			if (iter.hasNext()) {
				query.append('&');
			}
		}

		String dataPost = query.toString();
		LoggerImpl.vB(null, "[LebiStoreHelper] Posting " + sortedParams.keySet() + " to " + urlPost);

		HttpClient client = new HttpClient(urlPost, HttpClient.HttpMethodType.POST);
		client.setContentTypeHeader(HttpClient.HttpContentType.URL_ENCODING.getValue() + ";charset=UTF-8");
		client.setAcceptHeader(HttpClient.HttpContentType.JSON.getValue());

		HttpClient.HttpClientResponse httpClientResponse = client.requestHttp(dataPost, null);

		// Only a response with non-null content counts as success; the HTTP status is not checked
		// here, so status handling is left to the JSON result_code.
		if (httpClientResponse != null) {
			if (httpClientResponse.content != null) {
				return httpClientResponse.content;
			}
		}

		LoggerImpl.wB(null, "[LebiStoreHelper] post Exception: bad response");
		throw new IAPException(-5, ResultAPI.Code.IAPLebiPostException, "[LebiStoreHelper] post Exception: bad response");
	}

}
