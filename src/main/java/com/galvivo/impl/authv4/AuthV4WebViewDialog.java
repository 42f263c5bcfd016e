/*
 * Shows a full-screen dialog holding a web view that loads a URL, by GET or by POST when post data
 * is given, and waits for the page to navigate either to a URL whose scheme and host match the
 * ones passed in or to a "hive" or "c2shub" action URL. The public constructor builds the dialog
 * and configures the web view; show() then starts loading and displays the dialog on the main
 * thread. The inner WebViewClient shows a progress dialog per page, retries once on a mirror URL
 * after a timeout, and records a load error. Each dismissal through the dialog reports to the
 * listener: onWebViewFinish with the URL kept in select when no error was recorded, otherwise
 * onReceivedError with the stored error, unless the context is a HiveInternalActivity, which is
 * finished instead.
 */
package com.galvivo.impl.authv4;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.HiveInternalActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;
import com.galvivo.base.UrlManager;
import com.galvivo.base.WebViewCI;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.social.HivePicture;

import java.io.UnsupportedEncodingException;

@SuppressWarnings("deprecation")
public class AuthV4WebViewDialog {
	public static final String DIALOG_URL = "url";
	public static final String DIALOG_POST_DATA = "postData";
	public static final String DIALOG_SCHEME = "scheme";
	public static final String DIALOG_HOST = "host";
	public static final String CLOSE_BUTTON_TYPE = "closeButtonType";
	public static final String PROVIDERHIVELOGIN_TAG = "AuthV4WebViewDialogHiveLogin";
	public static final String CHECKGDPRAGREEMENT_TAG = "AuthV4WebViewDialogCheckGDPRAgreement";
	public static final String SHOWPROFILE_TAG = "AuthV4WebViewDialogShowProfile";
	public static final String SHOWCONFILICTSELECTION_TAG = "AuthV4WebViewDialogShowConflictSelection";
	public static final String SHOWSIGNIN_TAG = "AuthV4WebViewDialogShowSingIn";

	/**
	 * Only the public constructor creates this; with the short constructor both it and webView
	 * stay null until createWebViewDialog runs.
	 */
	public AuthV4Dialog webViewDialog = null;
	WebViewCI webView = null;
	String url = null;
	String postData = null;
	String scheme = null;
	String host = null;
	CloseButtonType closeButtonType = CloseButtonType.TYPE_X;
	AuthV4WebViewDialogListener authV4WebViewDialogListener = null;
	String loadingText = "Loading...";
	ProgressDialog webProgressDialog = null;
	/**
	 * URL that ended the dialog, handed to onWebViewFinish; stays null when the dialog is closed
	 * by the close button or back key.
	 */
	private String select = null;
	/**
	 * Zero means no error; any other value makes the dismissal report onReceivedError, and nothing
	 * in this class resets it.
	 */
	int webViewErrorCode = 0;
	String webViewDescription = null;
	String webViewFailingUrl = null;
	Context context;

	/**
	 * Sets only the context and loading text; url, scheme, host and the listener stay null.
	 */
	AuthV4WebViewDialog(Context context) {
		this.context = context;
		this.loadingText = Resource.getString("hive_useragree_dialog_loading");
	}

	public AuthV4WebViewDialog(Context context, String url, String postData, String scheme, String host, CloseButtonType closeButtonType, AuthV4WebViewDialogListener authV4WebViewDialogListener) {
		LoggerImpl.i(AuthV4.TAG, "[AuthV4WebViewDialog] \nurl : " + url + "\npostData : " + postData);
		// Logs lengths rather than contents; empty post data counts as length 0.
		LoggerImpl.iR(AuthV4.TAG, "[AuthV4WebViewDialog] \nurl : " + url.length() + "\npostData : " + (TextUtils.isEmpty(postData) ? 0 : postData.length()));

		this.context = context;
		this.url = url;
		// Null or empty post data becomes "", which makes loadWebView choose GET.
		this.postData = (TextUtils.isEmpty(postData)) ? "" : postData;
		this.scheme = scheme;
		this.host = host;
		this.closeButtonType = closeButtonType;
		this.authV4WebViewDialogListener = authV4WebViewDialogListener;

		this.loadingText = Resource.getString("hive_useragree_dialog_loading");
		// Built last because createWebViewDialog reads closeButtonType and context set above.
		this.webViewDialog = createWebViewDialog(new WebViewCallBack());
	}

	/**
	 * Reads the current url field, so after the timeout swaps in a mirror URL the same method
	 * reloads with the same post data; if UTF-8 encoding fails nothing is loaded.
	 */
	void loadWebView() {
		if (TextUtils.isEmpty(postData)) {
			webView.loadUrl(url);
		} else {
			try {
				webView.postUrlCI(url, postData.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void show() {
		LoggerImpl.iB(AuthV4.TAG, "[AuthV4WebViewDialog] show");

		// Loading starts before the showing check, so calling show() on a visible dialog reloads
		// the page without showing it twice.
		loadWebView();

		if (webViewDialog.isShowing())
			return;
		// Posting to the main looper lets show() be called from any thread; the dialog appears
		// after the current main-thread task.
		new Handler(Looper.getMainLooper())
				.post(new Runnable() {
					public void run() {
						webViewDialog.show();
					}
				});
	}

	AuthV4Dialog createWebViewDialog(WebViewClient webViewCallBack) {

		final AuthV4Dialog dialog;

		dialog = new AuthV4Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		final ColorDrawable cd = new ColorDrawable(Color.BLACK);
		// Alpha 204 of 255 gives a black backdrop about 80% opaque behind the translucent
		// fullscreen theme.
		cd.setAlpha(204);
		dialog.getWindow().setBackgroundDrawable(cd);
		dialog.setContentView(Resource.getLayoutId(context, "hive_authv4_dialog"));
		// Must follow setContentView, since the resizer looks up the first child of the content
		// view.
		dialog.setDialogResizer();

		webView = (WebViewCI) dialog.findViewById(Resource.getViewId(context, "hive_authv4_webview"));

		ProgressBar progressBar;
		ImageView closeImage;

		progressBar = (ProgressBar) dialog.findViewById(Resource.getViewId(context, "hive_authv4_webview_spinner"));
		closeImage = (ImageView) dialog.findViewById(Resource.getViewId(context, "hive_authv4_close_button"));

		// TYPE_NONE hides the button, TYPE_CIRCLE swaps the image and sets 5dp top and right
		// margins (10px at density 2.0), and TYPE_X or anything else uses the plain X image.
		switch (closeButtonType) {
			case TYPE_NONE:
				closeImage.setVisibility(View.GONE);
				break;
			case TYPE_CIRCLE:
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) closeImage.getLayoutParams();
				params.topMargin = params.rightMargin = (int)(5.0f * Configuration.getContext().getResources().getDisplayMetrics().density);
				closeImage.setImageResource(Resource.getDrawableId(context, "authv4_btn_circle_x"));
				break;
			default:
				closeImage.setImageResource(Resource.getDrawableId(context, "authv4_btn_x"));
				break;
		}

		// The layout's spinner stays hidden; load progress is shown by the ProgressDialog created
		// in onPageStarted.
		progressBar.setVisibility(View.GONE);

		closeImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Goes through the dismiss override, so the listener is still notified.
				dialog.dismiss();
			}
		});

		webView = (WebViewCI) setWebViewSettings(webView, webViewCallBack);

		return dialog;
	}

	/**
	 * Reports the same outcome as a dismissal in a non-activity context, using select and the
	 * error fields as they are when the posted runnable runs.
	 */
	public void onDestroy() {
		new Handler(Looper.getMainLooper())
				.post(new Runnable() {
					public void run() {
						if (authV4WebViewDialogListener != null) {
							LoggerImpl.wB(AuthV4.TAG, "[AuthV4WebViewDialog] \nCode check :::: " + webViewErrorCode + "\n");
							if(webViewErrorCode == 0) {
								authV4WebViewDialogListener.onWebViewFinish(select);
							} else {
								authV4WebViewDialogListener.onReceivedError(webViewErrorCode, webViewDescription, webViewFailingUrl);
							}
						}
					}
				});
	}

	@SuppressLint("SetJavaScriptEnabled")
	private WebView setWebViewSettings(WebView wv, WebViewClient cb) {
		// Transparent background lets the dim backdrop show through; JavaScript is needed for the
		// pages and for the getPictureCallback calls made in handleHiveScheme, and LOAD_NO_CACHE
		// makes each load go to the network.
		wv.setBackgroundColor(0x00000000);
		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setUseWideViewPort(true);
		wv.getSettings().setDefaultTextEncodingName("UTF-8");
		wv.setPadding(0, 0, 0, 0);

		wv.setWebViewClient(cb);
		wv.getSettings().setJavaScriptEnabled(true);

		wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		return wv;
	}

	/**
	 * Returns true only when the web view stepped back in its history, keeping the dialog open;
	 * otherwise it stops loading, hides the progress dialog and returns false so the dialog's
	 * default back handling proceeds.
	 */
	boolean internalBackPressed() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else if (webView != null && webView.isShown()) {
			webView.stopLoading();
		}

		if (webProgressDialog != null && webProgressDialog.isShowing())
			webProgressDialog.dismiss();

		return false;
	}

	class WebViewCallBack extends WebViewClient {
		/**
		 * Starts true and is only ever set to false, so at most one mirror retry happens, and none
		 * once any page has finished or failed.
		 */
		boolean webViewTimeoutFlag = true;

		/**
		 * Handles message 0 queued by onPageStarted; queued messages are never removed, so after
		 * the flag is cleared they do nothing.
		 */
		private Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 0:
						if (webViewTimeoutFlag == true && webViewDialog.isShowing()) {
							webViewTimeoutFlag = false;

							if (webProgressDialog != null && webProgressDialog.isShowing())
								webProgressDialog.dismiss();

							// Replaces the url field itself; if no mirror is returned the field
							// becomes empty and no reload happens.
							url = UrlManager.getInstance().getMirrorUrl(url);
							if (!TextUtils.isEmpty(url)) {
								LoggerImpl.e("\n[AuthV4WebView] Mirror Url: " + url);
								LoggerImpl.eR(null, "\n[AuthV4WebView] Mirror Url: " + url.length());
								// The toast appears only when logging is enabled.
								if (Configuration.getUseLog())
									Android.runOnMainThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(Configuration.getContext(), "[AuthV4WebView] Mirror Url: " + url, Toast.LENGTH_LONG).show();
										}
									});

								loadWebView();
							}
						}
				}
				super.handleMessage(msg);
			}
		};

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			LoggerImpl.i(AuthV4.TAG, "[AuthV4WebViewDialog] \nonPageStarted: " + url + "\n");
			LoggerImpl.iR(AuthV4.TAG, "[AuthV4WebViewDialog] \nonPageStarted: " + url.length() + "\n");

			// A new progress dialog is created only when none is showing; being cancelable, back
			// closes just the progress dialog.
			if (webProgressDialog == null || !webProgressDialog.isShowing()) {
				webProgressDialog = new ProgressDialog(context);
				webProgressDialog.setMessage(loadingText);
				webProgressDialog.setCancelable(true);
				webProgressDialog.show();
			}

			// Every page start, including redirects and the mirror reload, queues another timeout;
			// for example a 30 second connect timeout gives a 30000 ms delay.
			if (timeoutHandler != null)
				timeoutHandler.sendEmptyMessageDelayed(0, ConfigurationImpl.getInstance().getHttpConnectTimeout() * 1000);

			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LoggerImpl.i(AuthV4.TAG, "[AuthV4WebViewDialog] \nshouldOverrideUrlLoading: " + url + "\n");
			LoggerImpl.iR(AuthV4.TAG, "[AuthV4WebViewDialog] \nshouldOverrideUrlLoading: " + url.length() + "\n");

			// Checks run in order: a matching scheme and host first, stored in select and closing
			// the dialog without loading it; then the two custom action schemes; anything else, or
			// a URI that throws while being handled, falls through to default loading.
			if (url != null) {
				try {
					Uri uri = Uri.parse(url);

					if (TextUtils.equals(scheme, uri.getScheme()) && TextUtils.equals(host, uri.getHost())) {
						select = url;
						webViewDialog.dismiss();
						return true;
					}

					if (TextUtils.equals("hive", uri.getScheme()) || TextUtils.equals("c2shub", uri.getScheme())) {

						return handleHiveScheme(uri);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The request-based overload delegates to the string one so both paths behave the
			// same.
			return this.shouldOverrideUrlLoading(view, request.getUrl().toString());
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			LoggerImpl.i(AuthV4.TAG, "[AuthV4WebViewDialog] \nonPageFinished: " + url + "\n");
			LoggerImpl.iR(AuthV4.TAG, "[AuthV4WebViewDialog] \nonPageFinished: " + url.length() + "\n");

			// Clearing the flag turns any pending timeout message into a no-op.
			webViewTimeoutFlag = false;

			if (webProgressDialog != null && webProgressDialog.isShowing())
				webProgressDialog.dismiss();
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			LoggerImpl.wB(AuthV4.TAG, "[AuthV4WebViewDialog] \nonReceivedError(Old?): " + errorCode + description + "\n");

			// Stored so the dismissal below reports onReceivedError instead of onWebViewFinish.
			webViewErrorCode = errorCode;
			webViewDescription = description;
			webViewFailingUrl = failingUrl;

			webViewTimeoutFlag = false;
			if (webProgressDialog != null && webProgressDialog.isShowing())
				webProgressDialog.dismiss();
			webViewDialog.dismiss();

			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			LoggerImpl.wB(AuthV4.TAG, "[AuthV4WebViewDialog] \nonReceivedError: " + error.getDescription() + "\n");

			// The base implementation forwards main-frame errors to the older overload above,
			// which records the error and closes; other request errors are only logged here.
			super.onReceivedError(view, request, error);
		}

		@TargetApi(21)
		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			LoggerImpl.wB(AuthV4.TAG, "[AuthV4WebViewDialog] \nonReceivedHttpError: " + errorResponse.getReasonPhrase() + "\n");
			// HTTP error responses are only logged; the page stays on screen.
			super.onReceivedHttpError(view, request, errorResponse);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			LoggerImpl.wB(AuthV4.TAG, "[AuthV4WebViewDialog] \nonReceivedSslError: " + error + "\n");

			// The base implementation cancels the load that hit the certificate error.
			super.onReceivedSslError(view, handler, error);
		}
	}

	/**
	 * Always returns true so an action URL is never loaded as a page; isClosed defaults to true,
	 * so "login", "close" and unknown hosts close the dialog, while "logout" returns early and
	 * closes from its asynchronous callback.
	 */
	boolean handleHiveScheme(Uri uri) {
		boolean isClosed = true;
		String redirectUrl = null;

		LoggerImpl.i(AuthV4.TAG, "[AuthV4WebViewDialog] \nhandleHiveScheme: " + uri + "\n");
		LoggerImpl.iR(AuthV4.TAG, "[AuthV4WebViewDialog] \nhandleHiveScheme: " + uri.toString().length() + "\n");

		// A URI without a host makes this switch throw, and the caller's catch then falls back to
		// default loading.
		switch (uri.getHost()) {
			case "login":
				String hiveSessionKey = null;
				String hiveUid = null;
				String hiveMemberSession = null;
				String hiveDeviceId = null;
				String profileName = null;
				String profileImg = null;

				try {
					// A login URI with member set, close=false and redirect set stores the session
					// values and loads the redirect instead of closing.
					isClosed = uri.getBooleanQueryParameter("close", true);
					hiveSessionKey = getQueryParameter(uri, "sessionkey");
					hiveUid = getQueryParameter(uri, "uid");
					hiveDeviceId = getQueryParameter(uri, "did");
					hiveMemberSession = getQueryParameter(uri, "member");
					redirectUrl = getQueryParameter(uri, "redirect");
					profileName = getQueryParameter(uri, "profile_name");
					profileImg = getQueryParameter(uri, "profile_img");
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The five values are saved only when a member session is present; missing
				// parameters are stored as null before being written out.
				if (!TextUtils.isEmpty(hiveMemberSession)) {
					Property.getInstance().setValue("authv4.hive_uid", hiveUid);
					Property.getInstance().setValue("authv4.hive_session", hiveSessionKey);
					Property.getInstance().setValue("authv4.hive_member_session", hiveMemberSession);
					Property.getInstance().setValue("authv4.hive_profile_name", profileName);
					Property.getInstance().setValue("authv4.hive_profile_img", profileImg);
					Property.getInstance().writeProperties();
				}

				break;
			case "logout":
				// Returns true at once so the dialog stays open until the disconnect callback
				// re-reads close and redirect and then closes or redirects.
				AuthV4Impl.getInstance().disconnect(AuthV4.ProviderType.HIVE, new AuthV4.AuthV4DisconnectListener() {
					@Override
					public void onAuthV4Disconnect(ResultAPI result) {
						boolean isClosed = true;
						String redirectUrl = null;
						try {
							isClosed = uri.getBooleanQueryParameter("close", true);
							redirectUrl = getQueryParameter(uri, "redirect");
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (isClosed) {
							select = uri.toString();
							webViewDialog.dismiss();
						} else if (!TextUtils.isEmpty(redirectUrl)) {
							webView.loadUrl(redirectUrl);
						}

					}
				});
				return true;
			case "close":
				break;
			case "openbrowser":
				try {
					// The dialog stays open unless close=true; a missing url parameter or no
					// activity to handle it throws, and the catch then closes the dialog.
					isClosed = uri.getBooleanQueryParameter("close", false);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(getQueryParameter(uri, "url")));
					context.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					isClosed = true;
				}
				break;
			case "getpicture":
				// The dialog stays open while the picture is being picked
				isClosed = false;
				String pictureSource = "gallery";
				int maxLongSize = 500;
				String outputFileType = "JPEG";
				int maxQuality = 100;

				try {
					String type = getQueryParameter(uri, "type");
					if (!TextUtils.isEmpty(type))
						pictureSource = type;
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					// A missing or non-numeric value makes parseInt throw, keeping 500; quality
					// behaves the same with 100.
					maxLongSize = Integer.parseInt(getQueryParameter(uri, "maxLongSize"));
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					// No exception occurs for a missing parameter, so outputFileType becomes null
					// rather than keeping "JPEG".
					outputFileType = getQueryParameter(uri, "outputFileType");
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					maxQuality = Integer.parseInt(getQueryParameter(uri, "quality"));
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Only "camera" and "gallery" start a picker; any other type does nothing and the
				// dialog stays open.
				if (pictureSource.equals("camera")) {
					(new HivePicture()).getPictureFromCamera(maxLongSize, outputFileType, maxQuality, new HivePicture.HivePictureResultListener() {
						@Override
						public void onHivePictureResult(ResultAPI result, String pictureFilePath) {
							// The page receives the picked file path, or an empty string when
							// picking failed.
							String param = (!result.isSuccess()) ? "" : pictureFilePath;
							new JSONObjectCI().toString();
							webView.loadUrl("javascript:window['native'].getPictureCallback('" + param + "')");
						}
					});
				} else if (pictureSource.equals("gallery")) {
					(new HivePicture()).getPictureFromGallery(maxLongSize, outputFileType, maxQuality, new HivePicture.HivePictureResultListener() {
						@Override
						public void onHivePictureResult(ResultAPI result, String pictureFilePath) {
							String param = (!result.isSuccess()) ? "" : pictureFilePath;
							new JSONObjectCI().toString();
							webView.loadUrl("javascript:window['native'].getPictureCallback('" + param + "')");
						}
					});
				}
				break;

		}

		// Runs for every host except "logout": close and record the full URI, or, when staying
		// open, load the redirect if one was given.
		if (isClosed) {
			select = uri.toString();
			webViewDialog.dismiss();
		} else if (!TextUtils.isEmpty(redirectUrl)) {
			LoggerImpl.d("[AuthV4WebViewDialog] redirect : " + redirectUrl);
			LoggerImpl.dR(null, "[AuthV4WebViewDialog] redirect : " + redirectUrl.length());
			webView.loadUrl(redirectUrl);
		}
		return true;

	}



	String getQueryParameter(Uri uri, String key) {
		// Returns null for a null URI or empty key; below API 16 the platform leaves '+'
		// undecoded, so "a+b" is turned into "a b" here.
		if (uri == null || TextUtils.isEmpty(key))
			return null;

		String value = uri.getQueryParameter(key);
		if (!TextUtils.isEmpty(value) && Build.VERSION.SDK_INT < 16)
			value = value.replace('+', ' ');

		return value;
	}


	public class AuthV4Dialog extends Dialog {

		public AuthV4Dialog(Context context) {
			super(context);
		}

		public AuthV4Dialog(Context context, int themeResId) {
			super(context, themeResId);
		}

		@Override
		public void onBackPressed() {
			// Web history is consumed before the dialog itself responds to back.
			if (!internalBackPressed())
				super.onBackPressed();
		}

		@Override
		public void dismiss() {
			// Stops any load in progress before the window is removed.
			if (webView != null && webView.isShown()) {
				webView.stopLoading();
			}
			super.dismiss();
			// With a HiveInternalActivity context the activity is finished and the listener is not
			// called from here.
			if (context instanceof HiveInternalActivity) {
				((HiveInternalActivity) context).finish();
			} else {
				// Posted so the listener runs after dismiss returns, reading select and the error
				// fields at that moment.
				new Handler(Looper.getMainLooper())
						.post(new Runnable() {
							public void run() {
								if (authV4WebViewDialogListener != null) {
									LoggerImpl.wB(AuthV4.TAG, "[AuthV4WebViewDialog] \nCode check :::: " + webViewErrorCode + "\n");
									if(webViewErrorCode == 0) {
										authV4WebViewDialogListener.onWebViewFinish(select);
									} else {
										authV4WebViewDialogListener.onReceivedError(webViewErrorCode, webViewDescription, webViewFailingUrl);
									}
								}
							}
						});
			}

		}

		public void setDialogResizer() {
			new DialogResizer(this);
		}

		// Shrinks the dialog content when the visible area gets smaller, e.g. when the soft keyboard is shown
		class DialogResizer {
			private View mChildOfContent;
			private int visibleHeightPrevious;

			/**
			 * Registers a global layout listener on the content's first child; it stays registered
			 * for the dialog's lifetime.
			 */
			private DialogResizer(Dialog dialog) {
				visibleHeightPrevious = 0;

				FrameLayout content = (FrameLayout) dialog.findViewById(android.R.id.content);
				mChildOfContent = content.getChildAt(0);
				mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						resizeChildOfContent();
					}
				});
			}

			/**
			 * Acts only when the visible height changed; with a root height of 2000, a visible
			 * height of 1200 hides 800 (more than 500), so the child gets 1200, while 1900 hides
			 * only 100 and restores 2000.
			 */
			private void resizeChildOfContent() {
				int visibleHeightNow = getVisibleHeight();
				if (visibleHeightNow != visibleHeightPrevious) {
					ViewGroup.LayoutParams params;
					int rootViewHeight = mChildOfContent.getRootView().getHeight();
					int heightDifference = rootViewHeight - visibleHeightNow;

					if (heightDifference > rootViewHeight / 4) {
						params = mChildOfContent.getLayoutParams();
						params.height = rootViewHeight - heightDifference;
					} else {
						params = mChildOfContent.getLayoutParams();
						params.height = rootViewHeight;
					}

					mChildOfContent.requestLayout();
					visibleHeightPrevious = visibleHeightNow;


				}
			}

			private int getVisibleHeight() {
				Rect r = new Rect();
				// The window's visible frame excludes areas covered by system windows such as the
				// soft keyboard.
				mChildOfContent.getWindowVisibleDisplayFrame(r);
				return r.height();
			}
		}
	}

	public enum CloseButtonType {
		TYPE_NONE, TYPE_X, TYPE_CIRCLE
	}


	/**
	 * Each report calls exactly one of these two methods.
	 */
	public interface AuthV4WebViewDialogListener {
		void onWebViewFinish(String select);
		void onReceivedError(int errorCode, String description, String failingUrl);
	}
}
