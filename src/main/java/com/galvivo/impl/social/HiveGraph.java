/*
 * Builds and sends the requests for the social server's profile, friend, message, address-book and
 * device endpoints, and turns their JSON replies into result objects. Each request method follows
 * the same path: it picks a base URL from UrlManager, assembles a JSON body, attaches the map from
 * getDefaultData under "cookies", and hands the body and the caller's listener to a fresh
 * HttpClient. The nested Response classes parse a reply's "error_code" and map it to a ResultAPI,
 * and some also fill profile or badge objects. The only shared state is the static
 * additionalDefaultData map, which the synchronized static methods merge into every request body
 * and into the WebView cookies set by restoreCookie.
 */
package com.galvivo.impl.social;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;

import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.base.Android;
import com.galvivo.base.Crypto;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.userengagement.UserEngagementEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HiveGraph {
	/**
	 * Created eagerly when the class loads, so getInstance needs no locking. The instance holds no
	 * fields; all shared state is static.
	 */
	private static HiveGraph hiveGraph = new HiveGraph();

	public static HiveGraph getInstance() {
		return hiveGraph;
	}

	private HiveGraph() {
	}

	/**
	 * The retry count is read from a stored property and sent as an integer. Unlike the other
	 * request methods, this one sets no content-type or accept header and passes an MD5 hash type
	 * to requestHttp.
	 */
	public void deviceUsePGS(HttpClient.HttpRequestListener listener) {
		Context context = Configuration.getContext();
		String pgour = Property.getInstance().getValue("social.pgs.retry_count", "0");
		// The parse runs outside the try block, so a stored value that is not a whole number
		// throws NumberFormatException to the caller before any request is built.
		int pgurc = Integer.parseInt(pgour);

		JSONObjectCI json = new JSONObjectCI();
		try {
			json.put(new JSONObjectCI.KEY[] { JSONObjectCI.KEY.VID_SOCIAL });
			json.put("appid", Configuration.getAppId());
			json.put("mcc", Android.getMobileCountryCode(context));
			json.put("dcc", Android.getNetworkCountryIso(context));
			json.put("retrypgs", pgurc);
			// If any put above throws, the exception is only printed and the body is sent with
			// whatever keys were added before the failure.
			json.put("cookies", new JSONObject(getDefaultData()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		String postString = json.toString();

		String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_API_CN) + "/device/use_pgs";
		LoggerImpl.iB("SOCIAL_URL_TEST", url);
		HttpClient client = new HttpClient(url);

		client.requestHttp(postString, Crypto.CryptoHashType.MD5, listener);
	}

	/**
	 * Sends only the VID_SOCIAL key set and the cookies map. Replies are meant to be read by
	 * ResponseUserMe.
	 */
	public void userMe(HttpClient.HttpRequestListener listener) {
		String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_API_CN) + "/user/me";
		LoggerImpl.iB("SOCIAL_URL_TEST", url);
		HttpClient client = new HttpClient(url);
		client.setContentTypeHeader(HttpClient.HttpContentType.TEXT_PLAIN.getValue());
		client.setAcceptHeader(HttpClient.HttpContentType.JSON.getValue());

		JSONObjectCI postKey = new JSONObjectCI();
		try {
			postKey.put(new JSONObjectCI.KEY[] { JSONObjectCI.KEY.VID_SOCIAL });
			postKey.put("cookies", new JSONObject(getDefaultData()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.requestHttp(postKey.toString(), listener);
	}

	/**
	 * Unlike most methods here, this passes the JSONObjectCI itself to requestHttp rather than its
	 * string, and returns the client's response object. The reply is parsed by ResponseUsers.
	 */
	public HttpClient.HttpClientResponse users(Collection<String> pIdentifier, HttpClient.HttpRequestListener listener) {
		String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_API_CN) + "/users";
		LoggerImpl.iB("SOCIAL_URL_TEST", url);
		JSONObjectCI postKey = new JSONObjectCI();
		try {
			postKey.put(new JSONObjectCI.KEY[] { JSONObjectCI.KEY.VID_SOCIAL });
			// Each identifier in the collection becomes one element of "uid_list". An empty
			// collection sends an empty array.
			postKey.put("uid_list", new JSONArray(pIdentifier));
			postKey.put("cookies", new JSONObject(getDefaultData()));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		HttpClient client = new HttpClient(url);
		client.setContentTypeHeader(HttpClient.HttpContentType.TEXT_PLAIN.getValue());
		client.setAcceptHeader(HttpClient.HttpContentType.JSON.getValue());

		return client.requestHttp(postKey, listener);
	}

	/**
	 * The caller's JSONObject is changed in place: "cookies" is added to it, replacing any earlier
	 * value. No VID_SOCIAL key set is added here, so the caller must supply every other field.
	 */
	public void userModify(JSONObject postKey, HttpClient.HttpRequestListener listener) {
		String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_API_CN) + "/user/modify_info";
		LoggerImpl.iB("SOCIAL_URL_TEST", url);

		try {
			postKey.put("cookies", new JSONObject(getDefaultData()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		HttpClient client = new HttpClient(url);
		client.setContentTypeHeader(HttpClient.HttpContentType.TEXT_PLAIN.getValue());
		client.setAcceptHeader(HttpClient.HttpContentType.JSON.getValue());

		client.requestHttp(postKey.toString(), listener);
	}

	/**
	 * Each FriendType maps to one path under the friend API base URL. For example, IN_GAME posts
	 * to base + "/friends/game".
	 */
	public void getFriends(SocialHive.FriendType type, HttpClient.HttpRequestListener listener) {
		String friendUrl = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_FRIEND_API);
		String url = "";

		switch (type) {
		case ALL_GAME:
			url = friendUrl + "/friends";
			break;
		case IN_GAME:
			url = friendUrl + "/friends/game";
			break;
		case OUT_GAME:
			url = friendUrl + "/friends/other";
			break;
		case INVITED:
			url = friendUrl + "/message/get_invitations";
			break;
		// For a type with no case, nothing is sent and the listener is never called, so callers
		// get no reply for that type.
		default:
			LoggerImpl.wB(null, "Unknown request : " + type);
			LoggerImpl.iB("SOCIAL_URL_TEST", "unknown friendType");
			return;
		}
		LoggerImpl.iB("SOCIAL_URL_TEST", url);

		HttpClient client = new HttpClient(url);
		client.setContentTypeHeader(HttpClient.HttpContentType.TEXT_PLAIN.getValue());
		client.setAcceptHeader(HttpClient.HttpContentType.JSON.getValue());

		JSONObjectCI postKey = new JSONObjectCI();
		try {
			postKey.put(new JSONObjectCI.KEY[] { JSONObjectCI.KEY.VID_SOCIAL });
			postKey.put("cookies", new JSONObject(getDefaultData()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.requestHttp(postKey.toString(), listener);
	}

	/**
	 * Copies each field of the message content into the body and adds the invite flag. Null fields
	 * in the content are passed to put as they are.
	 */
	public HttpClient.HttpClientResponse messageWrite(SocialHive.MessageContent content, boolean isInvite, HttpClient.HttpRequestListener listener) {
		String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_FRIEND_API) + "/message/write";
		LoggerImpl.iB("SOCIAL_URL_TEST", url);

		JSONObjectCI postKey = new JSONObjectCI();
		try {
			postKey.put(new JSONObjectCI.KEY[] { JSONObjectCI.KEY.VID_SOCIAL });
			postKey.put("uid", content.uid);
			postKey.put("text", content.message);
			postKey.put("picture", content.imageUrl);
			postKey.put("thumbnail", content.thumbnailUrl);
			postKey.put("push", content.usePush);
			postKey.put("invite", isInvite);
			postKey.put("cookies", new JSONObject(getDefaultData()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The cast requires appendQueryParameters to return a JSONObjectCI. If it returns another
		// JSONObject type, a ClassCastException is thrown before any request is sent.
		postKey = (JSONObjectCI) UserEngagementEvent.appendQueryParameters(postKey);

		HttpClient client = new HttpClient(url);
		client.setContentTypeHeader(HttpClient.HttpContentType.TEXT_PLAIN.getValue());
		client.setAcceptHeader(HttpClient.HttpContentType.JSON.getValue());

		return client.requestHttp(postKey.toString(), listener);
	}

	public void getAddressBookSyncCount(HttpClient.HttpRequestListener listener) {
		String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_FRIEND_API)
				+ "/addressbook/addressbooksynccount";
		LoggerImpl.iB("SOCIAL_URL_TEST", url);
		HttpClient client = new HttpClient(url);
		client.setContentTypeHeader(HttpClient.HttpContentType.TEXT_PLAIN.getValue());
		client.setAcceptHeader(HttpClient.HttpContentType.JSON.getValue());

		JSONObjectCI postKey = new JSONObjectCI();
		try {
			postKey.put(new JSONObjectCI.KEY[] { JSONObjectCI.KEY.VID_SOCIAL });
			postKey.put("cookies", new JSONObject(getDefaultData()));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		client.requestHttp(postKey.toString(), listener);
	}

	/**
	 * Like userModify, this adds "cookies" to the caller's object in place and sends the result as
	 * it is.
	 */
	public void setAddressBookSync(JSONObject postKey, HttpClient.HttpRequestListener listener) {
		String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_FRIEND_API)
				+ "/addressbook/addressbooksync";
		LoggerImpl.iB("SOCIAL_URL_TEST", url);

		try {
			postKey.put("cookies", new JSONObject(getDefaultData()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpClient client = new HttpClient(url);
		client.setContentTypeHeader(HttpClient.HttpContentType.TEXT_PLAIN.getValue());
		client.setAcceptHeader(HttpClient.HttpContentType.JSON.getValue());

		client.requestHttp(postKey.toString(), listener);
	}

	/**
	 * The reply is parsed by ResponseMessageNotiCount.
	 */
	public void messageNotiCount(HttpClient.HttpRequestListener listener) {
		String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_FRIEND_API)
				+ "/message/noticount";
		LoggerImpl.iB("SOCIAL_URL_TEST", url);

		HttpClient client = new HttpClient(url);
		client.setContentTypeHeader(HttpClient.HttpContentType.TEXT_PLAIN.getValue());
		client.setAcceptHeader(HttpClient.HttpContentType.JSON.getValue());

		JSONObjectCI postKey = new JSONObjectCI();
		try {
			postKey.put(new JSONObjectCI.KEY[] { JSONObjectCI.KEY.VID_SOCIAL });
			postKey.put("cookies", new JSONObject(getDefaultData()));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		client.requestHttp(postKey.toString(), listener);
	}

	/**
	 * Base class for all parsed replies. Subclasses call this constructor first and then branch on
	 * errorCode.
	 */
	public static class Response {
		/**
		 * The value -1 stays when the body is empty, is not valid JSON, or has no integer
		 * "error_code". The value 0 means the server reported success.
		 */
		public int errorCode = -1;
		public String errorMessage = null;
		public String originalJson = null;
		public JSONObject responseJson = null;
		public ResultAPI resultApi = new ResultAPI();

		public Response(String responseContent) {
			originalJson = responseContent;

			try {
				// An empty or null body goes to the outer catch. In that case resultApi keeps its
				// default-constructed value, and only errorMessage records the cause.
				if (TextUtils.isEmpty(originalJson))
					throw new JSONException("responseContent is null");

				try {
					responseJson = new JSONObject(originalJson);
					// The body may parse but lack "error_code". Then getInt throws into the inner
					// catch, which leaves errorCode at -1 while responseJson is already set.
					errorCode = responseJson.getInt("error_code");
					if (errorCode == 0) {
						resultApi = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "");
					} else {
						errorMessage = responseJson.optString("error_msg");
						resultApi = new ResultAPI(-1, ResultAPI.Code.SocialHIVEResponseFail, errorMessage);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Parse failures give a failed ResultAPI, but errorMessage stays null. Only
					// the empty-body path sets errorMessage.
					resultApi = new ResultAPI(-1, ResultAPI.Code.SocialHIVEResponseFail, "JSON parse error");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Plain error codes replace the base result only for 1101 and 1300; any other
				// nonzero code gets the generic combined message. This overwrites the resultApi,
				// carrying the server's error_msg, that the base class built.
				errorCode = -1;
				errorMessage = "[JSONException] " + e.toString();
			}
		}
	}
	
	public static class ResponseUserMe extends Response {
		public SocialHive.ProfileHive profile = null;
		
		public ResponseUserMe(String responseContent) {
			super(responseContent);
			if (errorCode == 0) {
				// success
				if (responseJson != null) {
					profile = new SocialHive.ProfileHive();
					// The vid comes from the locally stored account property, not from the reply.
					// ResponseUsers does not set it.
					profile.vid = Property.getInstance().getValue("auth.account_vid");
					profile.uid = responseJson.optString("uid");
					profile.identifier = responseJson.optString("id");
					profile.userName = responseJson.optString("name", null);
					profile.email = responseJson.optString("email", null);
					profile.facebookId = responseJson.optString("fbid", null);
					profile.profileImageUrl = responseJson.optString("picture");
					profile.country = responseJson.optString("country");
					profile.birthday = responseJson.optString("birthday", null);
					profile.gender = responseJson.optString("gender", null);
					profile.comment = responseJson.optString("comment", null);
					// optInt returns 0 when the key is missing or not a number, so a missing flag
					// reads as not a test account.
					profile.testAccount = responseJson.optInt("is_test_account") == 0 ? false : true;
					profile.cached = responseJson.optBoolean("cached");
				}
			} else if (errorCode == 1101) {
				// server or DB error
				resultApi = new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialHIVEResponseFail, "hive-getMyProfile-DB ERROR Failed");
			} else if (errorCode == 1300) {
				// authorization error
				resultApi = new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialHIVEResponseFail, "hive-getMyProfile-Authorization Failed");
			} else {
				resultApi = new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialHIVEResponseFail, "hive-getMyProfile-DB ERROR or Authorization Failed");
			}
		}
	}
	
	/**
	 * On success, profileList holds one profile per entry of "user_list". A missing array, or
	 * entries that are not objects, are skipped, leaving the list empty or shorter.
	 */
	public static class ResponseUsers extends Response {
		public ArrayList<SocialHive.ProfileHive> profileList = new ArrayList<SocialHive.ProfileHive>();
		
		public ResponseUsers(String responseContent) {
			super(responseContent);
			if (errorCode == 0) {
				// success
				if (responseJson != null) {
					JSONArray array = responseJson.optJSONArray("user_list");
					JSONObject jsonUser = null;
					for (int i = 0; array != null && i < array.length(); i++) {
						jsonUser = array.optJSONObject(i);
						if (jsonUser != null) {
							SocialHive.ProfileHive profile = new SocialHive.ProfileHive();
							profile.uid = jsonUser.optString("uid");
							profile.identifier = jsonUser.optString("id");
							profile.userName = jsonUser.optString("name", null);
							profile.email = jsonUser.optString("email", null);
							profile.facebookId = jsonUser.optString("fbid", null);
							profile.profileImageUrl = jsonUser.optString("picture");
							profile.country = jsonUser.optString("country");
							profile.birthday = jsonUser.optString("birthday", null);
							profile.gender = jsonUser.optString("gender", null);
							profile.comment = jsonUser.optString("comment", null);
							profile.testAccount = jsonUser.optInt("is_test_account") == 0 ? false : true;
							profile.cached = jsonUser.optBoolean("cached");
							profileList.add(profile);
						}
					}
				}
			} else if (errorCode == 1201) {
				// For error codes other than 0 and 1201, the base class's resultApi, which holds
				// the server's error_msg, is kept.
				resultApi = new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialHIVEResponseFail, "hive-Users ERROR Failed");
			}
		}
	}

	/**
	 * Adds nothing to Response. Callers read only errorCode and resultApi.
	 */
	public static class ResponseMessageWrite extends Response {
		public ResponseMessageWrite(String responseContent) {
			super(responseContent);
		}
	}
	
	public static class ResponseMessageNotiCount extends Response {
		public SocialHive.SocialBadge badge = null;
		public ResponseMessageNotiCount(String responseContent) {
			super(responseContent);
			
			if (errorCode == 0) {
				// errorCode can only be 0 after responseJson was parsed, so responseJson is not
				// null here. If "data" is missing, the badge still exists with a count of 0; on
				// any error, badge stays null.
				JSONObject jData = responseJson.optJSONObject("data");
				badge = new SocialHive.SocialBadge();
				if (jData != null) {
					badge.messageCount = jData.optInt("messages_count");
				} else {
					badge.messageCount = 0;
				}
			}
		}
		
	}

	/**
	 * Extra entries merged into every getDefaultData result, and so into every request body and
	 * restored cookie. The add, remove, restore and get methods all lock on the class monitor.
	 */
	public static HashMap<String, String> additionalDefaultData = new HashMap<String, String>();

	/**
	 * Null keys are ignored, but null values are stored. restoreCookie writes a null value as an
	 * empty cookie value.
	 */
	public static synchronized void addDefaultData(String key, String value) {
		if (key != null) {
			additionalDefaultData.put(key, value);
		}
	}

	public static synchronized void removeDefaultData(String key) {
		if (key != null) {
			additionalDefaultData.remove(key);
		}
	}

	/**
	 * Puts the default data (with the stored peppermint and did) as cookies on the social web
	 * hosts, so the Hive web pages see the current session.
	 */
	public static void restoreCookie() {
		restoreCookie(null);
	}

	/**
	 * Keeps the given values (e.g. a member session as "peppermint" and "vid_type") in the default
	 * data sent with every social request, then restores the cookies with them.
	 */
	public static synchronized void restoreCookie(Map<String, String> header) {
		// Header entries are stored permanently in additionalDefaultData, not just for this call.
		// They go on being sent with every later request until removeDefaultData drops them.
		if (header != null) {
			for (Map.Entry<String, String> entry : header.entrySet()) {
				addDefaultData(entry.getKey(), entry.getValue());
			}
		}
		// The map is built after the header entries are added, so new values are included. Fixed
		// keys such as "appid" still override any added entry of the same name.
		HashMap<String, String> data = getDefaultData();
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		for (UrlManager.UrlKeys key : new UrlManager.UrlKeys[] { UrlManager.UrlKeys.SOCIAL_WEB_CN, UrlManager.UrlKeys.SOCIAL_FRIEND_WEB, UrlManager.UrlKeys.CUSTOMER_CENTER }) {
			String url = UrlManager.getInstance().getUrl(key);
			// Hosts whose URL is empty or unset are skipped, so only the configured ones get
			// cookies.
			if (TextUtils.isEmpty(url)) continue;
			for (Map.Entry<String, String> entry : data.entrySet()) {
				// Each entry is set as its own "key=value" cookie on each host. For example, three
				// configured hosts and ten entries give thirty setCookie calls.
				cookieManager.setCookie(url, entry.getKey() + "=" + (entry.getValue() == null ? "" : entry.getValue()));
			}
		}
		// Writes the cookie store to persistent storage, so the cookies outlast the current
		// process.
		cookieManager.flush();
	}

	public static synchronized HashMap<String, String> getDefaultData() {
		// Starts from a copy, so the fixed values put below never change additionalDefaultData.
		// Where keys match, the fixed values take precedence.
		HashMap<String, String> data = new HashMap<String, String>(additionalDefaultData);
		
		data.put("peppermint_version", "Hub v.2.5.5");
		data.put("appid", Configuration.getAppId());
		data.put("device", Android.getDeviceModel());
		data.put("platform", "android");
		data.put("os_version", Build.VERSION.RELEASE);
		data.put("did", Property.getInstance().getValue("auth.did"));
		data.put("enable_cookie", "no");

		String peppermint = Property.getInstance().getValue("peppermint");
		// An added "peppermint" entry survives only when the stored property is empty. Otherwise
		// the stored value replaces it.
		if (!TextUtils.isEmpty(peppermint)) data.put("peppermint", peppermint);
		
		// One timestamp is shared by both encodings in this call. It changes on every call, so the
		// encoded IMEI and Android ID differ from one request to the next.
		String timetoken = String.valueOf(System.currentTimeMillis());
		String imei = null;
		String android_id = null;
		
		imei = Android.getDeviceID(Configuration.getContext());
		android_id = Android.getAndroidId(Configuration.getContext());
		
		try {
			// A null identifier is encoded as the text "null" rather than omitted. The two puts
			// come after both encodings, so if either encoding throws, neither key is added.
			String encodedImei = HiveGraph.encodeHashAES(timetoken, imei == null ? "null" : imei);
			String encodedAndroidId = HiveGraph.encodeHashAES(timetoken, android_id == null ? "null" : android_id);

			data.put("imei", encodedImei);
			data.put("android_id", encodedAndroidId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// "vid_type" and "vid" are overwritten only when the current account has a nonempty
		// vidType. Otherwise any values stored through addDefaultData remain.
		AuthV4Impl.AccountV4 accountV4 = AuthV4Impl.getAccountV4();
		if (accountV4 != null && !TextUtils.isEmpty(accountV4.vidType)) {
			data.put("vid_type", accountV4.vidType);
			if (!TextUtils.isEmpty(accountV4.vid)) data.put("vid", accountV4.vid);
		}
		
		LoggerImpl.i("imei present=" + (imei != null) + ", androidId present=" + (android_id != null));
		
		return data;
	}

	// MD5 of the token, MD5 of the value, then the value AES-encrypted with the token
	public static String encodeHashAES(String timetoken, String imei) throws Exception {
		// getBytes("UTF-8") can throw only for an unsupported charset, which UTF-8 never is. The
		// method also throws on a null token or value.
		String hashtoken = Crypto.createHash(Crypto.CryptoHashType.MD5, timetoken.getBytes("UTF-8"));
		String hashimei = Crypto.createHash(Crypto.CryptoHashType.MD5, imei.getBytes("UTF-8"));
		byte[] buf = Crypto.encryptAES(
				Crypto.CryptoHashType.MD5,
				timetoken,
				imei.getBytes("UTF-8"),
				Base64.NO_WRAP);
		// The three parts are joined with no separator. new String decodes the encrypted bytes
		// with the platform's default charset.
		return hashtoken + hashimei + new String(buf);
	}

}
