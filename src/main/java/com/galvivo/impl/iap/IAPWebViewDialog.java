/*
 * Shows a full-screen dialog that hosts a web view for a payment page or a store page, and tells a
 * listener when the dialog closes. The constructor uses ACTION_TYPE to choose the layout. The
 * payment type puts the bare web view in a dialog that back cannot close, and the store type adds
 * a title row with back and close buttons. show() then loads a bundled local payment page, POSTs
 * postString to url, or loads url, and shows the dialog on the UI thread. WebViewCallBack watches
 * each load, swaps in the local page for the payment type after a main-frame error or a 10-second
 * stall, and intercepts c2s and gcp URLs. Closing goes through IAPDialog.dismiss, which passes the
 * captured c2s URL, or null, to the listener.
 */
package com.galvivo.impl.iap;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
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
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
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

import com.galvivo.HiveActivity;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Resource;
import com.galvivo.base.UrlManager;
import com.galvivo.base.WebViewCI;
import com.galvivo.impl.iapv4.lebi.LebiOnWXPay;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPWebViewDialog {
    /**
     * Decides three things: the layout the constructor builds, whether back can close the dialog,
     * and whether load failures fall back to the local payment page. Only ACTION_PAYMENT uses that
     * fallback.
     */
    public static enum ACTION_TYPE {
        ACTION_PAYMENT,
        ACTION_LEBISTORE
    }

    public static interface IAPWebViewDialogListener {
        public void onWebViewFinish(String data);
    }

    Activity activity = null;
    ACTION_TYPE actionType = null;
    String url = null;
    String postString = null;
    IAPWebViewDialogListener listener = null;
    IAPDialog iapDialog = null;
    /**
     * Bound to the activity's main looper. WebViewCallBack uses it to queue the delayed
     * load-timeout check.
     */
    Handler mHandler = null;
    /**
     * Placeholder only. The constructor replaces it with a localized resource string before any
     * progress dialog can use it.
     */
    String loadingText = "Loading...";
    /**
     * Read by IAPDialog.onBackPressed. It is false for payment, so back at the first history entry
     * does nothing there.
     */
    boolean isCancelable = true;

    private String scheme;

    WebViewCI mWebView = null;
    /**
     * Both buttons are created only by createBaseView, the store layout. They stay null for
     * payment, which is why onPageFinished checks mBackButton before using it.
     */
    ImageView mBackButton = null;
    ImageView mCloseButton = null;

    public IAPWebViewDialog(ACTION_TYPE actionType, String url, String postString, IAPWebViewDialogListener listener) {
        // Every dialog, handler and view below is built on this activity, so it must exist before
        // the dialog is constructed.
        this.activity = HiveActivity.getRecentActivity();
        this.actionType = actionType;
        this.url = url;
        this.postString = postString;
        this.listener = listener;
        this.iapDialog = new IAPDialog(this.activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.mHandler = new Handler(this.activity.getMainLooper());
        this.loadingText = Resource.getString("hive_useragree_dialog_loading");

        // Both known types build their web view here. Payment shows it alone, and the store type
        // wraps it in the button row.
        switch (actionType) {
            case ACTION_PAYMENT:
                this.isCancelable = false;
                this.mWebView = createWebView();
                this.iapDialog.setContentView(this.mWebView);
                break;

            case ACTION_LEBISTORE:
                this.isCancelable = true;
                this.mWebView = createWebView();
                Bitmap prevBitmap = BitmapFactory.decodeResource(this.activity.getResources(), android.R.drawable.ic_media_rew);
                Bitmap closeBitmap = BitmapFactory.decodeResource(this.activity.getResources(), android.R.drawable.ic_menu_close_clear_cancel);
                // The system close icon is redrawn as pure black or white pixels so it stands out
                // on the title row.
                closeBitmap = convertBlackNWhite(closeBitmap);
                this.iapDialog.setContentView(createBaseView(this.activity, this.mWebView, prevBitmap, closeBitmap));
                break;

            default:
                this.iapDialog.dismiss();
                break;
        }
    }

    public void show() {
        // The branches are checked in order. An empty url loads the local page only for payment.
        // Otherwise a non-empty postString turns the load into a POST, and anything else is a
        // plain GET of url.
        if (TextUtils.isEmpty(this.url) && this.actionType == ACTION_TYPE.ACTION_PAYMENT) {
            LoggerImpl.dB(null, "[HiveIAP] IAPWebViewDialog webview local loadData");
            String HTMLSource = IAPWardCatalog.getShowPaymentLocalHTMLSource(this.activity);
            // Below Jelly Bean, every % is written as an HTML entity and the MIME type carries no
            // charset, so loadData does not read a literal % as the start of an escape.
            this.mWebView.loadData(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? HTMLSource.replaceAll("%", "&#37;") : HTMLSource,
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? "text/html" : "text/html;charset=UTF-8",
                    "UTF-8");
        } else if (!TextUtils.isEmpty(this.postString)) {
            byte[] data = null;
            try {
                // If encoding fails, data stays null and postUrlCI is still called with it.
                data = this.postString.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                LoggerImpl.wB(null, "[HiveIAP] IAPWebViewDialog showWebView error: " + e.toString());
            }
            // The first log line records the full URL and post body. The second records only their
            // lengths.
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog webview postUrl: " + this.url + ", postData: " + this.postString);
            LoggerImpl.dR(null, "[HiveIAP] IAPWebViewDialog webview postUrl: " + this.url.length() + ", postData: " + this.postString.length());
            this.mWebView.postUrlCI(this.url, data);
        } else {
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog webview loadUrl: " + this.url);
            LoggerImpl.dB(null, "[HiveIAP] IAPWebViewDialog webview loadUrl: " + this.url.length());
            this.mWebView.loadUrlCI(this.url);
        }

        // The dialog itself is shown through runOnUiThread. The load calls above run on the
        // calling thread.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iapDialog.show();
            }
        });
    }

    /**
     * Builds a vertical column: a horizontal row with the back and close buttons on top, then the
     * web view filling the rest. The buttons are stored in fields so onPageFinished can enable or
     * grey out the back button.
     */
    private View createBaseView(final Context context, final WebView webView, Bitmap prevBitmap, Bitmap closeBitmap) {
        // parent view(linear layout)
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.TOP);

        // title view(linear layout)
        LinearLayout titleLayout = new LinearLayout(context);
        titleLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.setGravity(Gravity.CENTER);

        // title view - previous button
        mBackButton = new ImageView(context);
        // Both buttons have weight 1, so each takes half the row's width.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
        mBackButton.setLayoutParams(params1);
        mBackButton.setImageBitmap(prevBitmap);
        mBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no history entry, a tap does nothing, and onPageFinished has already greyed
                // the button out.
                if (webView.canGoBack() == true) {
                    webView.goBack();
                }
            }
        });

        // title view - close button
        mCloseButton = new ImageView(context);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
        mCloseButton.setLayoutParams(params2);
        mCloseButton.setImageBitmap(closeBitmap);
        mCloseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing through the dialog's dismiss also fires the listener callback.
                iapDialog.dismiss();
            }
        });

        // add UI.
        titleLayout.addView(mBackButton);
        titleLayout.addView(mCloseButton);
        linearLayout.addView(titleLayout);
        linearLayout.addView(webView);

        return linearLayout;
    }

    /**
     * Dialog subclass that turns the back key into web history navigation and reports every
     * dismissal to the listener.
     */
    class IAPDialog extends Dialog {
        public IAPDialog(Context context, int theme) {
            super(context, theme);
        }

        @Override
        public void onBackPressed() {
            // Back first steps through the web view's history. Only at the first entry does the
            // cancelable rule below apply.
            if (mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                // Only a cancelable dialog closes on back, and it is dismissed once.
                if(isCancelable) {
                    dismiss();
                }
            }
        }

        @Override
        public void dismiss() {
            // Any load still running on a visible web view is stopped, so no page callback arrives
            // after the dialog is gone.
            if (mWebView != null && mWebView.isShown()) {
                mWebView.stopLoading();
            }

            // The listener gets scheme, which is either the intercepted c2s URL or null. On the UI
            // thread, runOnUiThread runs this at once, so the listener is called before
            // super.dismiss() closes the window.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onWebViewFinish(scheme);
                    }
                }
            });
            super.dismiss();
        }
    }

    // 위버뷰 생성
    @SuppressLint("SetJavaScriptEnabled")
    private WebViewCI createWebView() {
        // Zoom controls and JavaScript are on, and WebViewCallBack supplies the load handling.
        // JavaScript alerts are shown as native dialogs.
        WebViewCI webView = new WebViewCI(this.activity);
        webView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // A scale of 0 leaves the initial zoom to the WebView's default behaviour.
        webView.setInitialScale(0);
        webView.setPadding(0, 0, 0, 0);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewCallBack());
        // The cache is skipped only above API 18. For example, on API 18 the test 18 < 18 is
        // false, so the default cache mode stays.
        if (Build.VERSION_CODES.JELLY_BEAN_MR2 < Build.VERSION.SDK_INT) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        webView.setWebChromeClient(new WebChromeClient() {
            // Shows the page's alert as a native dialog that cannot be cancelled. The only way out
            // is OK, which confirms the JsResult so the page's script continues. Returning true
            // tells WebView the alert is handled.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(activity)
                        .setTitle("AlertDialog")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }
        });
        return webView;
    }

    /**
     * Scales every pixel's alpha by opacity/255 using a DST_IN fill whose colour holds only alpha.
     * An immutable bitmap is first copied to mutable ARGB_8888. Only the low 8 bits count, so 300
     * acts as 44, and 128 roughly halves the alpha.
     */
    private Bitmap adjustOpacity(Bitmap src, int opacity){
        if (src.isMutable() == false) {
            src = src.copy(Bitmap.Config.ARGB_8888, true);
        }

        Canvas canvas = new Canvas(src);
        canvas.drawColor((opacity & 0xFF) << 24, PorterDuff.Mode.DST_IN);
        return src;
    }

    /**
     * Thresholds each pixel to pure black or white and raises its alpha. An immutable source is
     * copied first, and the copy is what gets edited and returned.
     */
    private Bitmap convertBlackNWhite(Bitmap src) {
        Bitmap retBitmap = src;
        if (src.isMutable() == false) {
            retBitmap = src.copy(Bitmap.Config.ARGB_8888, true);
        }

        int width = src.getWidth();
        int height = src.getHeight();
        int threshold = 128;

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int pixel = retBitmap.getPixel(x, y);
                int a = Color.alpha(pixel);
                int r = Color.red(pixel);
                int g = Color.green(pixel);
                int b = Color.blue(pixel);

                // This is a weighted luma. For example, (200,200,200) gives 59.98 + 117.4 + 22.8 =
                // 200.18, cast to 200, which is above 128, so the pixel becomes white. A grey of
                // exactly 128 becomes black, because the test is strict.
                int grey = (int) ((0.2999 * r) + (0.587 * g) + (0.114 * b));
                int rgb = (grey > threshold) ? 0xFF : 0x00;

                // Alpha goes up by 200 and is capped at 255. So alpha 30 becomes 230, alpha 100
                // becomes 255, and a fully transparent pixel becomes 200.
                a += 200;
                if (a > 0xFF) a = 0xFF;
                retBitmap.setPixel(x, y,  Color.argb(a, rgb, rgb, rgb));
            }
        }

        return retBitmap;
    }

    /**
     * Per-load callbacks for the dialog's web view: a timeout check, a progress dialog, error
     * fallbacks, URL interception and back button state.
     */
    class WebViewCallBack extends WebViewClient {
        /**
         * Created on the first resource load and kept afterwards. The field is never reset, so
         * later loads reuse the same instance.
         */
        ProgressDialog webProgressDialog = null;
        /**
         * True from a page start until a page finishes. The delayed check reads it to decide
         * whether the load stalled.
         */
        boolean webViewTimeoutFlag = false;
        /**
         * The check queued by the latest page start, kept so the next start can remove it from
         * mHandler.
         */
        Runnable timeoutRunnable = null;
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog onPageStarted url : " + url);
            LoggerImpl.dR(null, "[HiveIAP] IAPWebViewDialog onPageStarted url : " + url.length());
            // The flag is shared by every page load: a load that finishes clears it, and a new
            // start sets it again.
            webViewTimeoutFlag = true;
            // falls back to the local payment page if loading has not finished within 10 seconds
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    // The fallback fires only if no page has finished since this start, and only
                    // for payment. The store type just lets the load continue.
                    if(webViewTimeoutFlag) {
                        if(actionType == ACTION_TYPE.ACTION_PAYMENT) {
                            String HTMLSource = IAPWardCatalog.getShowPaymentLocalHTMLSource(activity);
                            mWebView.loadData(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? HTMLSource.replaceAll("%", "&#37;") : HTMLSource,
                                    Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? "text/html" : "text/html;charset=UTF-8",
                                    "UTF-8");
                        }
                    }
                }
            };
            // A page start replaces the check queued by the one before, so only the latest start
            // can fall back.
            if (timeoutRunnable != null) {
                mHandler.removeCallbacks(timeoutRunnable);
            }
            timeoutRunnable = run;
            // 10 * 1000 = 10000 ms, a ten-second window. Loading the local page starts a new page
            // and a new check.
            mHandler.postDelayed(run, 10 * 1000);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // The progress dialog is built and shown once, on the first resource load.
            // onPageFinished dismisses it, and it is not shown again for later pages.
            if (webProgressDialog == null) {
                webProgressDialog = new ProgressDialog(activity);
                webProgressDialog.setMessage(loadingText);
                webProgressDialog.setCancelable(true);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webProgressDialog.show();
                    }
                });
            }
            super.onLoadResource(view, url);
        }

        /**
         * Older error callback. For payment, any reported error replaces the page with the bundled
         * local HTML. The store type keeps the default handling.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            LoggerImpl.w("[HiveIAP] IAPWebViewDialog (Deprecated) onReceivedError errorCode: " + errorCode + ", " + description + ", failingUrl: " + failingUrl);
            LoggerImpl.wR(null, "[HiveIAP] IAPWebViewDialog (Deprecated) onReceivedError errorCode: " + errorCode + ", " + description + ", failingUrl: " + failingUrl.length());
            if(actionType == ACTION_TYPE.ACTION_PAYMENT) {
                String HTMLSource = IAPWardCatalog.getShowPaymentLocalHTMLSource(activity);
                view.loadData(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? HTMLSource.replaceAll("%", "&#37;") : HTMLSource,
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? "text/html" : "text/html;charset=UTF-8",
                        "UTF-8");
            } else {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only a main-frame failure triggers the fallback. A failed image or script on the
            // page goes to the default handling.
            if (request.isForMainFrame()) {
                LoggerImpl.w("[HiveIAP] IAPWebViewDialog onReceivedError errorCode: " + error.getErrorCode() + ", " + error.getDescription() + ", failingUrl: " + request.getUrl());
                LoggerImpl.wR(null, "[HiveIAP] IAPWebViewDialog onReceivedError errorCode: " + error.getErrorCode() + ", " + error.getDescription() + ", failingUrl: " + request.getUrl().toString().length());
                if (actionType == ACTION_TYPE.ACTION_PAYMENT) {
                    String HTMLSource = IAPWardCatalog.getShowPaymentLocalHTMLSource(activity);
                    view.loadData(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? HTMLSource.replaceAll("%", "&#37;") : HTMLSource,
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? "text/html" : "text/html;charset=UTF-8",
                            "UTF-8");
                } else {
                    super.onReceivedError(view, request, error);
                }
            } else {
                super.onReceivedError(view, request, error);
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog onReceivedHttpError statusCode: " + errorResponse.getStatusCode() + ", failingUrl: " + request.getUrl());
            LoggerImpl.dR(null, "[HiveIAP] IAPWebViewDialog onReceivedHttpError statusCode: " + errorResponse.getStatusCode() + ", failingUrl: " + request.getUrl().toString().length());
            // HTTP error statuses are only logged. They do not trigger the local-page fallback.
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            LoggerImpl.dB(null, "[HiveIAP] IAPWebViewDialog onReceivedSslError error: " + error.getPrimaryError());
            // After logging, the SSL error is left to WebViewClient's default handling.
            super.onReceivedSslError(view, handler, error);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog shouldOverrideUrlLoading url : " + url);
            LoggerImpl.dR(null, "[HiveIAP] IAPWebViewDialog shouldOverrideUrlLoading url : " + url.length());
            try {
                // Two custom URLs are handled here. Any other URL, or any exception while parsing,
                // ends in return false, which lets the WebView load it normally.
                if (url != null) {
                    Uri uri = Uri.parse(url);
                    if (TextUtils.equals("c2s", uri.getScheme())) {
                        if (TextUtils.equals("marketSelectResult", uri.getHost())) {
                            // The whole URL, query included, is kept for the listener. Dismissing
                            // right away hands it over through IAPDialog.dismiss.
                            scheme = url;
                            iapDialog.dismiss();
                            return true;
                        }
                    }
                    if (TextUtils.equals("gcp", uri.getScheme())) {
                        if (TextUtils.equals("purchaseRequest", uri.getHost())) {
                            // The purchase is handed to LebiOnWXPay. Success, failure and cancel
                            // all post the same form back to the server page, so the web content
                            // shows the outcome.
                            LebiOnWXPay.purchaseLebiOnWechat(activity, uri, new LebiOnWXPay.OnWXPayListener() {
                                @Override
                                public void onPurchaseSuccess(JSONObject jsonObject) {
                                    sendResults(jsonObject);
                                }

                                @Override
                                public void onPurchaseFail(JSONObject jsonObject) {
                                    sendResults(jsonObject);
                                }

                                @Override
                                public void onPurchaseCancel(JSONObject jsonObject) {
                                    sendResults(jsonObject);
                                }

                                void sendResults(JSONObject jsonObject) {
                                    try {
                                        // appId, orderId and isSvc are required: a missing one
                                        // throws JSONException, and nothing is posted. errCode is
                                        // read with optString, so its absence does not stop the
                                        // post.
                                        String paramStr = "wid=" + jsonObject.getString("appId");
                                        paramStr = paramStr + "&orderid=" + jsonObject.getString("orderId");
                                        paramStr = paramStr + "&isSvc=" + jsonObject.getString("isSvc");
                                        paramStr = paramStr + "&errCode=" + jsonObject.optString("errCode");

                                        Uri uri = Uri.parse(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAP_LEBI_WEB));
                                        String callBackURL = uri.getScheme() + "://" + uri.getHost() + "/cn/cash/wechatpay/callBack.jsp";

                                        try {
                                            view.postUrl (callBackURL, paramStr.getBytes("UTF-8"));
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // true stops the WebView from trying to load the gcp URL itself.
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                LoggerImpl.wB(null, "[HiveIAP] IAPWebViewDialog url scheme error: " + e.toString());
            }

            return false;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The newer callback passes the request's URL string to the older overload, so both
            // follow the same interception rules.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog WebViewCallBack onPageFinished url: " + url);
            LoggerImpl.dR(null, "[HiveIAP] IAPWebViewDialog WebViewCallBack onPageFinished url: " + url.length());
            // A finished load clears the flag, so the pending ten-second check does nothing.
            webViewTimeoutFlag = false;
            if (webProgressDialog != null && webProgressDialog.isShowing()) {
                webProgressDialog.dismiss();
            }
            // The back button follows web history: it is enabled and uncoloured when there is a
            // page to go back to, and disabled and tinted dark grey when there is not. It is null
            // for payment, so the checks skip it there.
            if (mWebView.canGoBack()) {
                if (mBackButton != null) {
                    mBackButton.setEnabled(true);
                    mBackButton.getDrawable().clearColorFilter();
                }
            } else {
                if (mBackButton != null) {
                    mBackButton.setEnabled(false);
                    mBackButton.getDrawable().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
    }
}
