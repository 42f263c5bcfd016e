package com.galvivo.impl.auth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.galvivo.Auth;
import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.ResultAPI.Code;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.HttpClient.HttpClientResponse;
import com.galvivo.base.HttpClient.HttpRequestListener;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AuthImpl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPImpl;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AdultConfirmDialog extends Dialog	{
	/**
	 * Static, so it is shared by every instance and also read by the static basePostBody. Each
	 * constructor given a non-null listener overwrites it, so the last dialog constructed decides
	 * which credentials all instances send.
	 */
	static AuthV4.PlayerInfo playerInfo = null;
	WebView mWebView = null;
	ImageView mBackButton = null;
	ImageView mCloseButton = null;
	/**
	 * Holds the outcome handed to the listener; the network callback, the invalid-user path and
	 * the dismiss handler each replace it before reporting.
	 */
	ResultAPI result = new ResultAPI(ResultAPI.UNKNOWN, Code.CommonUnknown, "");
	Auth.AuthAdultConfirmListener listener = null;
	String queryParameterResult = null;
	String queryParameterResultMsg = null;
	
	public AdultConfirmDialog(final Context context, final Auth.AuthAdultConfirmListener listener) {
		super(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);

		LoggerImpl.vB(null, "[AdultConfirm] create");

		// With a null listener the constructor returns early, leaving listener null and playerInfo
		// untouched; show() still sends its request, but no result is delivered.
		if(null == listener)
		{
			LoggerImpl.wB(null, "[AdultConfirm] show - listener is null");
			return;
		}
		
		// Resetting the static value makes this instance use the signed-in account from AuthImpl
		// instead of a player left behind by an earlier dialog.
		AdultConfirmDialog.playerInfo = null;
		this.listener = listener;
	}
	
	public AdultConfirmDialog(final Context context, final AuthV4.PlayerInfo playerInfo, final Auth.AuthAdultConfirmListener listener) {
		super(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);

		LoggerImpl.vB(null, "[AdultConfirm] create");

		if(null == listener)
		{
			LoggerImpl.wB(null, "[AdultConfirm] show - listener is null");
			return;
		}
		
		AdultConfirmDialog.playerInfo = playerInfo;
		this.listener = listener;
	}

	/**
	 * Does not display the dialog right away: it asks the server first, and super.show() can only
	 * run from the main-thread runnable at the end of the response callback.
	 */
	@Override
	public void show() {
		//-- post body
		JSONObject basePostBody = null;
		try {
			basePostBody = basePostBody(getContext());
		} catch (Exception e) {
			LoggerImpl.wB(null, "[AdultConfirm] basePostBody exception");
			// If building the body throws, an empty JSON object is sent instead so the request
			// still goes out.
			basePostBody = new JSONObject();
		}

		//-- 서버 체크
		final HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ADULT_CONFIRM));
		httpClient.requestHttp(basePostBody, new HttpRequestListener(){
			@Override
			public void onHttpRequest(final ResultAPI result, final HttpClientResponse httpClientResponse) {
				String responseResult_msg = null;
				if(result.isSuccess())
				{
					//-- 응답 처리
					String responseResult = null;
					String auth_url = null;
					try {
						// A null body is raised as a JSONException so it takes the parse-failure
						// path, leaving responseResult null and producing
						// AuthInvalidServerResponse below.
						if(null == httpClientResponse.content)
							throw new JSONException("response content is null");
						JSONObject jsonContent = new JSONObject(httpClientResponse.content);
						// optString returns "" for a missing key, so a response without "result"
						// also lands in the empty check.
						responseResult = jsonContent.optString("result");
						responseResult_msg = jsonContent.optString("result_msg");
						auth_url = jsonContent.optString("auth_url");
					} catch(Exception e) {
						LoggerImpl.wB(null, "[AdultConfirm] httpClientResponse error : " + e.toString());
					}
					if(TextUtils.isEmpty(responseResult))
					{
						LoggerImpl.wB(null, "[AdultConfirm] httpClientResponse error");
						AdultConfirmDialog.this.result = new ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthInvalidServerResponse, "httpClientResponse error : responseResult is null");
					}
					else if(TextUtils.equals("Y", responseResult.toUpperCase(Locale.US)))
					{
						// Reached for "Y" in either case, because the value is upper-cased with
						// Locale.US first; this is the path where the user must confirm in the web
						// page.
						LoggerImpl.dB(null, "[AdultConfirm] responseResult success");
						
						//-- 백버튼과 닫기버튼 이미지 로드 및 색상변경
						final Bitmap backImg = BitmapFactory.decodeResource(AdultConfirmDialog.this.getContext().getResources(), android.R.drawable.ic_media_rew);
						Bitmap closeImg = BitmapFactory.decodeResource(AdultConfirmDialog.this.getContext().getResources(), android.R.drawable.ic_menu_close_clear_cancel);
						// Only the close icon goes through convertBlackNWhite; the back icon keeps
						// its colors and is grayed or cleared later by onPageFinished.
						final Bitmap closeImgB = convertBlackNWhite(closeImg);
						
						//-- 추가 팝업 내용
						JSONObjectCI postBody = new JSONObjectCI();
						try
						{
							String vidSessionKey = null;
							// The page credentials come from the static playerInfo when set, else
							// from the signed-in account; with no account the JSONException sends
							// control to the invalid-user branch.
							if(null == playerInfo)
							{
								Auth.Account account = AuthImpl.getInstance().getAccount();
								if(null == account)
									throw new JSONException("[AdultConfirm] invalid user");
								@SuppressWarnings("unused")
								String vid = account.vid;
								vidSessionKey = account.accessToken;
							}
							else
							{
								@SuppressWarnings("unused")
								String vid = ""+AdultConfirmDialog.playerInfo.playerId;
								vidSessionKey = AdultConfirmDialog.playerInfo.playerToken;
							}
							postBody.put("appid", ConfigurationImpl.getInstance().getAppId());
							postBody.put(new JSONObjectCI.KEY[]{JSONObjectCI.KEY.VID});
							// A null or empty token is sent as JSON null through checkNull.
							postBody.put("vid_sessionkey", checkNull(vidSessionKey));
						} catch (JSONException e) {
							LoggerImpl.wB(null, "[AdultConfirm] show - invalid user.");
							// The early return skips the runnable at the end of the callback, so
							// the listener is called once, from here, and the dialog is never
							// shown.
							AdultConfirmDialog.this.result = new ResultAPI(-9, Code.AuthInvalidUser, "[AdultConfirm] invalid user.");
							
							//-- 실패 결과 전달
							final Handler handler = new Handler(Looper.getMainLooper());
							handler.post(new Runnable()	{
								@Override
								public void run() {
									//-- 실패 결과 전달
									if(null != AdultConfirmDialog.this.listener)
										AdultConfirmDialog.this.listener.onAuthAdultConfirm(AdultConfirmDialog.this.result);
								}
							});
							return;
						}
						
						//-- 닫기 콜백 정의
						AdultConfirmDialog.this.setOnDismissListener(new DialogInterface.OnDismissListener(){
							// Registered before the content exists, so every way of closing (close
							// button, back key with no history, or the result URL) ends in this
							// one report to the listener.
							@Override
							public void onDismiss(DialogInterface dialog) {
								//-- 즉시 실행  
								Handler handler = new Handler(Looper.getMainLooper());
								handler.post(new Runnable()
								{
									@Override
									public void run() {
										//-- auth url 검사 결과로 결과를 만듬
										if(TextUtils.equals("Y", AdultConfirmDialog.this.queryParameterResult))
										{
											LoggerImpl.dB(null, "[AdultConfirm] authorization success");
											
											if(TextUtils.isEmpty(AdultConfirmDialog.this.queryParameterResultMsg))
												AdultConfirmDialog.this.queryParameterResultMsg = "authorization success";
											AdultConfirmDialog.this.result = new ResultAPI(ResultAPI.SUCCESS, AdultConfirmDialog.this.result.code = Code.Success, AdultConfirmDialog.this.queryParameterResultMsg);
										}
										else
										{
											LoggerImpl.dB(null, "[AdultConfirm] authorization failed");
											
											if(TextUtils.isEmpty(AdultConfirmDialog.this.queryParameterResultMsg))
												AdultConfirmDialog.this.queryParameterResultMsg = "user canceled";
											AdultConfirmDialog.this.result = new ResultAPI(ResultAPI.CANCELED, AdultConfirmDialog.this.result.code = Code.AuthUserCanceled, AdultConfirmDialog.this.queryParameterResultMsg);
										}
										
										//-- 결과 전달
										if(null != AdultConfirmDialog.this.listener)
											AdultConfirmDialog.this.listener.onAuthAdultConfirm(AdultConfirmDialog.this.result);
										
										//-- clear
										AdultConfirmDialog.this.queryParameterResult = null;
										// Clearing both fields keeps a later dismissal of the same
										// instance from reusing this outcome.
										AdultConfirmDialog.this.queryParameterResultMsg = null;
									}
								});
							}
						});
						
						//== 화면 표시 (dismiss 할때 결과 전달)
						Handler handler = new Handler(Looper.getMainLooper());
						// Copied into a final local so the runnable can capture it; it is "" if
						// the server omitted auth_url.
						final String authUrl = auth_url;
						handler.post(new Runnable()
						{
							@Override
							public void run() {
								// The WebView and layout are built on the main looper, and the
								// auth page is requested with postBody as the POST body.
								AdultConfirmDialog.this.mWebView = createWebView(AdultConfirmDialog.this.getContext(), authUrl, postBody.toString());
								AdultConfirmDialog.this.setContentView(createBaseView(AdultConfirmDialog.this.getContext(), AdultConfirmDialog.this.mWebView, backImg, closeImgB));
							}
						});
					}
					else if(TextUtils.equals("N", responseResult.toUpperCase(Locale.US)))
					{
						// "N" means no confirmation is needed; it becomes SUCCESS with "adult
						// confirm skip" and no page is shown.
						LoggerImpl.dB(null, "[AdultConfirm] onRequestNetworkTaskListener skip");
						AdultConfirmDialog.this.result = new ResultAPI(ResultAPI.SUCCESS, AdultConfirmDialog.this.result.code = Code.Success, "adult confirm skip");
					}
					else
					{
						LoggerImpl.wB(null, "[AdultConfirm] onRequestNetworkTaskListener failed");
						// Any other result value is treated as a server refusal and carries the
						// server's result_msg, which may be "".
						AdultConfirmDialog.this.result = new ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthServerResponseNotSuccessful, responseResult_msg);
					}
				}
				else
				{
					LoggerImpl.wB(null, "[AdultConfirm] onRequestNetworkTaskListener network error");
					// Keeps the error code from the HTTP layer's own result.
					AdultConfirmDialog.this.result = new ResultAPI(result.errorCode, Code.AuthNetworkErrorRequestAdultConfirm, result.toString());
				}
				
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable()
				{
					@Override
					public void run() {
						// Shows the dialog only when result's errorCode is -99, otherwise hands
						// result to the listener; the Y branch leaves result as it was, while the
						// other branches replace it.
						if(AdultConfirmDialog.this.result.errorCode == -99)
							AdultConfirmDialog.super.show();
						else if(null != AdultConfirmDialog.this.listener)
							AdultConfirmDialog.this.listener.onAuthAdultConfirm(AdultConfirmDialog.this.result);
					}
				});
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and only closes the dialog (firing the dismiss
		// report) when there is nothing to go back to; returning true stops the default dialog
		// cancel.
		if(event.getAction() == KeyEvent.ACTION_DOWN){
			LoggerImpl.vB(null, "[AdultConfirm] onKeyDown: ACTION_DOWN");
			
			switch(keyCode)
			{
				case KeyEvent.KEYCODE_BACK:
					//-- app back 처리
					if(null!=mWebView && mWebView.canGoBack())
						mWebView.goBack();
					else
						AdultConfirmDialog.this.dismiss();
					return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Maps both null and "" to JSONObject.NULL, so the field is sent as JSON null rather than as
	 * an empty string.
	 */
	private static Object checkNull(String strObj)	{
		return TextUtils.isEmpty(strObj) ? JSONObject.NULL : strObj;
	}
	
	/**
	 * Properties are loaded on first use so auth.did and the social values can be read. Without
	 * playerInfo and without an account, vid, uid and both session keys stay null and go out as
	 * JSON null; uid and uid_sessionkey are filled only on the account path.
	 */
	private static JSONObject basePostBody(Context context) throws JSONException	{
		LoggerImpl.iB(null, "[AdultConfirm] basePostBody");
		//-- load property
		if(!Property.getInstance().isLoaded())
			Property.getInstance().loadProperties(context);
		String did = Property.getInstance().getValue("auth.did");
		String country = Android.getCountry();
		String mcc = Android.getMobileCountryCode(context);
		String mnc = Android.getMobileNetworkCode(context);
		String vid = null;
		String vid_sessionkey = null;
		String uid = null;
		String uid_sessionkey = null;
		if(null == playerInfo)
		{
			Auth.Account account = AuthImpl.getInstance().getAccount();
			if(null != account)	{
				vid = account.vid;
				vid_sessionkey = account.accessToken;
				uid = Property.getInstance().getValue("social.uid");
				uid_sessionkey = Property.getInstance().getValue("social.session_token");
			}
		}
		else
		{
			vid = ""+playerInfo.playerId;
			vid_sessionkey = playerInfo.playerToken;
		}
		
		JSONObjectCI jsonBody = new JSONObjectCI();
		jsonBody.put("api", "adult_auth_check");
		// A selected market of 0 is sent as null; any other value is sent as the number.
		jsonBody.put("market_id", 0==IAPImpl.getSelectedMarket()?JSONObject.NULL:IAPImpl.getSelectedMarket());
		jsonBody.put("appid", checkNull(ConfigurationImpl.getInstance().getAppId()));
		jsonBody.put("appversion", checkNull(Android.getAppVersion(context)));
		jsonBody.put("did", checkNull(did));
		jsonBody.put("country", checkNull(country));
		jsonBody.put("mcc", checkNull(mcc));
		jsonBody.put("mnc", checkNull(mnc));
		jsonBody.put(new JSONObjectCI.KEY[]{JSONObjectCI.KEY.VID});
		jsonBody.put("uid", checkNull(uid));
		jsonBody.put("vid_sessionkey", checkNull(vid_sessionkey));
		jsonBody.put("uid_sessionkey", checkNull(uid_sessionkey));
		jsonBody.put("world", checkNull(ConfigurationImpl.getInstance().getServerId()));
		return jsonBody;
	}
	
	/**
	 * Drives the auth page: shows a loading dialog, intercepts the result URL, and keeps the back
	 * button state in step with the WebView history.
	 */
	class WebViewCallBack extends WebViewClient	{
		Context context = null;
		ProgressDialog webProgressDialog = null;
		boolean webViewTimeoutFlag = false;

		// constructor
		public WebViewCallBack(Context context) {
			this.context = context;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			LoggerImpl.dB(null, "[AdultConfirm] onPageStarted url : " + url);
			webViewTimeoutFlag = true;
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			// Created on the first resource load, and the field is never reset, so the loading
			// dialog is shown at most once per client; later loads can only dismiss it if it is
			// still up.
			if (webProgressDialog == null) {
				webProgressDialog = new ProgressDialog(context);
				webProgressDialog.setMessage("loading...");
				webProgressDialog.setCancelable(true);
				// show() is posted to the main looper rather than called directly from the
				// callback.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						webProgressDialog.show();
					}
				});
			}
			super.onLoadResource(view, url);
		}

		//-- Android 6.0.X(API23) 이하
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LoggerImpl.dB(null, "[AdultConfirm] shouldOverrideUrlLoading url : " + url);
			// Returning false lets the WebView load the URL itself.
			if(null == url)
				return false;

			// -- auth url scheme parsing
			try {
				Uri uri = Uri.parse(url);
				if (!TextUtils.equals("c2s", uri.getScheme()) || !TextUtils.equals("adultAuthResult", uri.getHost()))
					return false;

				//result
				String result = uri.getQueryParameter("result");
				// A missing parameter is stored as null, which the dismiss handler treats as
				// cancel with its default message.
				AdultConfirmDialog.this.queryParameterResult = result;
				//-- result message
				String result_msg = uri.getQueryParameter("result_msg");
				AdultConfirmDialog.this.queryParameterResultMsg = result_msg;
				LoggerImpl.dB(null, "[AdultConfirm] queryParameterResult : " + AdultConfirmDialog.this.queryParameterResult);
				LoggerImpl.dB(null, "[AdultConfirm] queryParameterResultMsg : " + AdultConfirmDialog.this.queryParameterResultMsg);
				//-- dialog close
				AdultConfirmDialog.this.dismiss();
			} catch (Exception e) {
				LoggerImpl.wB(null, "[AdultConfirm] url scheme error: " + e.toString());
				// On a parse failure the WebView is left to load the URL, and the flow does not
				// end.
				return false;
			}
			// True marks the URL as handled, so the custom-scheme URL is never loaded by the
			// WebView.
			return true;
		}

		//-- Android 7.0. 이상(API 24)
		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Delegates to the string overload so both API levels share one parsing path.
			return shouldOverrideUrlLoading(view, request.getUrl().toString());
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			LoggerImpl.dB(null, "[AdultConfirm] onPageFinished url: " + url);
			webViewTimeoutFlag = false;
			if (null != webProgressDialog && webProgressDialog.isShowing())
				webProgressDialog.dismiss();

			// With history the back button is enabled with its filter cleared; without it, it is
			// disabled and tinted DKGRAY with SRC_ATOP.
			if (AdultConfirmDialog.this.mWebView.canGoBack()) {
				if (AdultConfirmDialog.this.mBackButton != null) {
					AdultConfirmDialog.this.mBackButton.setEnabled(true);
					AdultConfirmDialog.this.mBackButton.getDrawable().clearColorFilter();
				}
			} else {
				if (AdultConfirmDialog.this.mBackButton != null) {
					AdultConfirmDialog.this.mBackButton.setEnabled(false);
					AdultConfirmDialog.this.mBackButton.getDrawable().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
				}
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
			LoggerImpl.wB(null, "[AdultConfirm] (Deprecated) onReceivedError errorCode: " + errorCode + ", " + description + ", failingUrl: " + failingUrl);
			// This older callback closes the loading dialog for every error, without the
			// main-frame check of the newer overload.
			webViewTimeoutFlag = false;
			if (null != webProgressDialog && webProgressDialog.isShowing())
				webProgressDialog.dismiss();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		//-- Android 6.0. 이상(API 23))
		@TargetApi(23)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Only main-frame failures close the loading dialog; a failed subresource such as an
			// image leaves it showing.
			if(request.isForMainFrame()){
				LoggerImpl.wB(null, "[AdultConfirm] onReceivedError errorCode: " + error.getErrorCode() + ", " + error.getDescription() + ", failingUrl: " + request.getUrl());
				webViewTimeoutFlag = false;
				if (null != webProgressDialog && webProgressDialog.isShowing())
					webProgressDialog.dismiss();
			}
			super.onReceivedError(view, request, error);
		}

		// Android 6.0. 이상(API 23)) 전용
		@TargetApi(23)
		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			LoggerImpl.dB(null, "[AdultConfirm] onReceivedHttpError statusCode: " + errorResponse.getStatusCode() + ", failingUrl: " + request.getUrl());
			super.onReceivedHttpError(view, request, errorResponse);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			LoggerImpl.dB(null, "[AdultConfirm] onReceivedSslError errorCode: " + error.getPrimaryError() + ", failingUrl: " + error.getUrl());

			super.onReceivedSslError(view, handler, error);
		}
	}
	
	/**
	 * Builds a full-size WebView with JavaScript, wide viewport and zoom controls on, then starts
	 * loading: a non-empty postBody is POSTed as UTF-8 bytes through postUrl, otherwise the URL is
	 * fetched with loadUrl. From show() the body is a JSON object string, so that page is always
	 * POSTed.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private WebView createWebView(Context context, String uri, String postBody)	{
		WebView webView = new WebView(context);
		webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// A scale of 0 leaves the starting zoom to the WebView's default, with overview mode
		// fitting the page to the width.
		webView.setInitialScale(0);
		webView.setPadding(0, 0, 0, 0);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewCallBack(context));
		// The test is strict and JELLY_BEAN_MR2 is API 18, so caching is turned off from API 19
		// upward.
		if (android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 < android.os.Build.VERSION.SDK_INT)
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setWebChromeClient(new WebChromeClient(){
			// JavaScript alerts become native dialogs that cannot be cancelled, so the page
			// resumes only when OK calls result.confirm(); returning true stops the WebView's own
			// alert.
			@Override
			public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
				LoggerImpl.dB(null, "[AdultConfirm] onJsAlert: " + message);
				new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()	{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				}).setCancelable(false).create().show();
				return true;
			}
		});

		if(!TextUtils.isEmpty(postBody))	{
			byte[] postData = null;
			try {
				postData = postBody.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				LoggerImpl.wB(null, "[AdultConfirm] showWebView error: " + e.toString());
			}
			webView.postUrl(uri, postData);
		} else {
			webView.loadUrl(uri);
		}

		return webView;
	}

	/**
	 * Stacks a black button bar above the WebView in a vertical layout. Back and close both use
	 * MATCH_PARENT width with weight 1, so they split the bar equally. It also assigns mBackButton
	 * and mCloseButton, which onPageFinished later enables or grays.
	 */
	private View createBaseView(Context context, WebView webView, Bitmap backImg, Bitmap closeImg)	{
		LinearLayout baseLayout = new LinearLayout(context); { // -- 베이스 리니어 레이아웃
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			baseLayout.setLayoutParams(params);
			baseLayout.setOrientation(LinearLayout.VERTICAL);
			baseLayout.setGravity(Gravity.TOP);
			{ //-- 버튼 레이아웃
				LinearLayout linearLayout = new LinearLayout(context);
				LayoutParams paramsLinerLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				linearLayout.setLayoutParams(paramsLinerLayout);
				linearLayout.setBackgroundColor(Color.BLACK);
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				linearLayout.setGravity(Gravity.CENTER);
				{ //-- 백버튼
					mBackButton = new ImageView(context);
					LayoutParams paramsBackLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
					mBackButton.setLayoutParams(paramsBackLayout);
					mBackButton.setImageBitmap(backImg);
					mBackButton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View view) {
							if (webView.canGoBack())
								webView.goBack();
						}
					});
				}
				{ //-- 닫기버튼
					mCloseButton = new ImageView(context);
					LayoutParams paramsAuthLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
					mCloseButton.setLayoutParams(paramsAuthLayout);
					mCloseButton.setImageBitmap(closeImg);
					mCloseButton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							// Dismissing runs the dismiss listener, which reports cancel unless a
							// result URL has already set the query fields.
							AdultConfirmDialog.this.dismiss();
						}
					});
				}
				linearLayout.addView(mBackButton);
				linearLayout.addView(mCloseButton);
				baseLayout.addView(linearLayout);
			}
			baseLayout.addView(webView);
		}
		return baseLayout;
	}
	
	private Bitmap adjustOpacity(Bitmap bitmap, int opacity)	{
		Bitmap mutableBitmap = bitmap.isMutable()
				? bitmap
				: bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(mutableBitmap);
		int colour = (opacity & 0xFF) << 24;
		canvas.drawColor(colour, PorterDuff.Mode.DST_IN);
		return mutableBitmap;
	}
	
	/**
	 * Turns each pixel pure black or white by luminance and raises its alpha, changing the bitmap
	 * in place if it is mutable, otherwise working on an ARGB_8888 copy.
	 */
	private Bitmap convertBlackNWhite(Bitmap bmpOriginal)	{        
	    int width, height, value;

	    Bitmap bmpBlackWhite = bmpOriginal.isMutable()
	            ? bmpOriginal
	            : bmpOriginal.copy(Bitmap.Config.ARGB_8888, true);

	    width = bmpOriginal.getWidth();
	    height = bmpOriginal.getHeight();
	    
	    int opacityPlus = 200;
	    int opacity = 0;
	    int a = 0, r = 0, g = 0, b = 0;

	    for (int x = 0; x < width; ++x)
    	{
	        for (int y = 0; y < height; ++y)
	    	{
	            int pixel = bmpBlackWhite.getPixel(x, y);
	            a = Color.alpha(pixel);
	            r = Color.red(pixel);
	            g = Color.green(pixel);
	            b = Color.blue(pixel);

	            // Weighted luminance: r=g=b=200 gives 200, above 128, so the pixel becomes white
	            // (255); r=g=b=100 gives 100 and becomes black (0).
	            value = (int)(0.2999 * r + 0.587 * g + 0.114 * b);
	            if(value>128){
	            	value = 255;
	            } else {
	            	value = 0;
	            }
	                
	            // use 128 as threshold, above -> white, below -> black
	            opacity = a + opacityPlus;
	            // Alpha is raised by 200 and capped at 255: a fully transparent pixel (a=0) ends
	            // at 200, and one at a=100 ends at 255, so transparent areas become mostly opaque.
	            if(opacity > 255){
	            	opacity = 255;
	            }
	            bmpBlackWhite.setPixel(x, y, Color.argb(opacity, value, value, value));
	        }
	    }

	    return bmpBlackWhite;
	}
}
