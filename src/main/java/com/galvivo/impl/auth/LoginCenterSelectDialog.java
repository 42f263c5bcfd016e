package com.galvivo.impl.auth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvivo.Auth;
import com.galvivo.Configuration;
import com.galvivo.HiveInternalActivity;
import com.galvivo.base.Android;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Resource;
import com.galvivo.base.WebViewCI;

import java.io.UnsupportedEncodingException;

public class LoginCenterSelectDialog {
    private Context context = null;
    private Dialog webViewDialog = null;

    private ImageView hiveLogo;
    private RelativeLayout topLayout;
    private ImageView closeButton;
    private TextView closeButtonText;

    /**
     * These are the target of the first interception rule. Constructors that don't take them leave
     * both null, and TextUtils.equals treats two nulls as equal.
     */
    private String scheme = null;
    private String host = null;

    private AuthLoginCenterSelectDialogListener authLoginCenterSelectDialogListener = null;

    /**
     * The callback sets this at most once, because isProgressingScheme guards it. The dismiss
     * listener reads it.
     */
    private String select = null;

    /**
     * This constructor builds no dialog. webViewDialog stays null, so show() needs one of the
     * constructors that take a url, while dismiss() simply does nothing.
     */
    public LoginCenterSelectDialog(Context context) {
        this.context = context;
        this.authLoginCenterSelectDialogListener = null;
    }

    public LoginCenterSelectDialog(Context context, String url, String postData, AuthLoginCenterSelectDialogListener authLoginCenterSelectDialogListener) {
        LoggerImpl.i(Auth.TAG, "[AuthLoginCenterSelectDialog] url : " + url + " , postData : " + postData);
        // This second log line records only postData's length, not its content.
        LoggerImpl.iR(Auth.TAG, "[AuthLoginCenterSelectDialog] url : " + url + " , postData : " + (postData != null ? postData.length() : ""));

        this.context = context;
        this.authLoginCenterSelectDialogListener = authLoginCenterSelectDialogListener;
        webViewDialog = onCreateWebViewDialog(url, postData);
    }

    public LoginCenterSelectDialog(Context context, String url, String postData, String scheme, String host, AuthLoginCenterSelectDialogListener authLoginCenterSelectDialogListener) {
        LoggerImpl.i(Auth.TAG, "[AuthLoginCenterSelectDialog] url : " + url + " , postData : " + postData);
        LoggerImpl.iR(Auth.TAG, "[AuthLoginCenterSelectDialog] url : " + url + " , postData : " + (postData != null ? postData.length() : ""));

        this.context = context;
        this.scheme = scheme;
        this.host = host;
        this.authLoginCenterSelectDialogListener = authLoginCenterSelectDialogListener;
        webViewDialog = onCreateWebViewDialog(url, postData);
    }

    public void show() {
        LoggerImpl.iB(Auth.TAG, "[AuthLoginCenterSelectDialog] show");
        // Posting to the main looper lets callers invoke show() from any thread. The dialog
        // appears on the UI thread later, after this method has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                webViewDialog.show();
            }
        });
    }


    /**
     * Closes the dialog if it is showing, which reports the selection (or null) to the listener.
     */
    public void dismiss() {
        if (webViewDialog != null && webViewDialog.isShowing()) {
            webViewDialog.dismiss();
        }
    }

    private Dialog onCreateWebViewDialog(String url, String postData) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // select is still null when the dialog closed without the page reaching a
                // selection link, for example through the close arrow or close text.
                if(authLoginCenterSelectDialogListener != null) {
                    authLoginCenterSelectDialogListener.onWebViewFinish(select);
                }
                // Like TermsDialog, the dialog closes the HiveInternalActivity that hosts it.
                if(context instanceof HiveInternalActivity) {
                    ((Activity) context).finish();
                }
            }
        });

        dialog.setContentView(Resource.getLayoutId(context, "social_dialog"));

        topLayout = (RelativeLayout) dialog.findViewById(Resource.getViewId(context, "social_DialogTopBar"));

        WebView webView = (WebView) dialog.findViewById(Resource.getViewId(context, "social_HiveWebview"));
        ProgressBar spinner = (ProgressBar) dialog.findViewById(Resource.getViewId(context, "social_HiveSpinner"));

        hiveLogo = (ImageView) dialog.findViewById(Resource.getViewId(context, "social_HiveHome"));
        closeButton = (ImageView) dialog.findViewById(Resource.getViewId(context, "social_BackToGameArrow"));
        closeButtonText = (TextView) dialog.findViewById(Resource.getViewId(context, "social_BackToGame"));

        // This needs topLayout, hiveLogo, closeButton and closeButtonText to be looked up first,
        // because it resizes their layout params.
        updateNativeTopBar();

        spinner.setVisibility(View.GONE);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        closeButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The POST starts here, during construction, so the page may already be loading before
        // show() runs.
        createWebView(webView, url, postData);
        return dialog;
    }

    /**
     * Divides a design size by a factor chosen from the screen width in dp, with separate tables
     * for landscape and portrait. When px is true the scaled number is rounded and returned as is.
     * Otherwise it is floored, converted from dp to pixels, then rounded. Landscape example: 800
     * dp wide and size 68 gives 68/1.25 = 54.4, floored to 54 dp, which is 108 px at density 2.0.
     * Portrait example: 360 dp wide gives 68/1.7777778 = 38.25, floored to 38 dp.
     */
    private int setTopBarSize(int size, boolean px) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float value = 0;

        Point display = null;

        // getDisplaySize is used in multi-window mode and getRealDisplaySize otherwise. Both are
        // queried with Configuration.getContext(), not with this dialog's context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && context != null && context instanceof Activity) {
            if(((Activity)context).isInMultiWindowMode()) {
                display = Android.getDisplaySize(Configuration.getContext());
            } else {
                display = Android.getRealDisplaySize(Configuration.getContext());
            }
        } else {
            display = Android.getRealDisplaySize(Configuration.getContext());
        }

        // Dividing pixels by density gives dp, which is the unit the width thresholds below use.
        float dp_width = display.x / metrics.density;
        float dp_height = display.y / metrics.density;

        // A screen wider than it is tall takes the landscape table. Both branches compare only the
        // width.
        if (dp_width > dp_height) {
            if (dp_width >= 1024) {
                value = size / 1.0F;
            } else if (dp_width >= 768) {
                value = size / 1.25F;
            } else if (dp_width >= 736) {
                value = size / 1.3043479F;
            } else if (dp_width >= 640) {
                value = size / 1.5F;
            } else if (dp_width >= 568) {
                value = size / 1.6901408F;
            } else if (dp_width >= 480) {
                value = size / 2.0F;
            } else {
                value = size / 2.0F;
            }
        } else {
            if (dp_width >= 640) {
                value = size / 1.0F;
            } else if (dp_width >= 600) {
                value = size / 1.0666667F;
            } else if (dp_width >= 480) {
                value = size / 1.3333334F;
            } else if (dp_width >= 414) {
                value = size / 1.5458937F;
            } else if (dp_width >= 360) {
                value = size / 1.7777778F;
            } else {
                value = size / 2.0F;
            }
        }

        return Math.round(px ? value : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) Math.floor(value), metrics));
    }

    private void updateNativeTopBar() {
        topLayout.getLayoutParams().height = setTopBarSize(68, false);

        RelativeLayout.LayoutParams hiveLogoLayoutParam = (RelativeLayout.LayoutParams) hiveLogo.getLayoutParams();
        hiveLogoLayoutParam.width = setTopBarSize(125, false);
        hiveLogoLayoutParam.height = setTopBarSize(24, false);
        hiveLogoLayoutParam.leftMargin = setTopBarSize(20, false);

        RelativeLayout.LayoutParams closeLpParam = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
        closeLpParam.width = setTopBarSize(16, false);
        closeLpParam.height = setTopBarSize(26, false);
        closeLpParam.rightMargin = setTopBarSize(20, false);

        RelativeLayout.LayoutParams closeTextParam = (RelativeLayout.LayoutParams) closeButtonText.getLayoutParams();
        closeTextParam.rightMargin = setTopBarSize(10, false);

        // The px flag skips the dp conversion, so the scaled number goes straight to setTextSize,
        // which reads it as scaled pixels.
        closeButtonText.setTextSize(setTopBarSize(28, true));
        topLayout.invalidate();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private View createWebView(WebView webView, String url, String postData) {

        // Null or empty post data becomes an empty body, so getBytes below never receives null.
        if (TextUtils.isEmpty(postData)) {
            postData = "";
        }

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setPadding(0, 0, 0, 0);
        webView.setWebViewClient(new WebViewCallBack());
        webView.getSettings().setJavaScriptEnabled(true);

        try {
            // A WebViewCI from the layout loads through its own postUrlCI, while a plain WebView
            // uses postUrl. Java requires every platform to support UTF-8, so the catch is not
            // expected to run.
            if (webView instanceof WebViewCI) {
                ((WebViewCI) webView).postUrlCI(url, postData.getBytes("UTF-8"));
            } else {
                webView.postUrl(url, postData.getBytes("UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return webView;
    }

    class WebViewCallBack extends WebViewClient {
        /**
         * Created on the first resource load and dismissed when a page finishes. The field stays
         * non-null afterwards, so the loading dialog appears at most once per callback instance.
         */
        ProgressDialog webProgressDialog = null;
        /**
         * Set on the first matching link, so later navigations can neither overwrite select nor
         * dismiss the dialog again.
         */
        boolean isProgressingScheme = false;

        @Override
        public void onLoadResource(WebView view, String url) {
            if(webProgressDialog == null) {
                webProgressDialog = new ProgressDialog(context);
                webProgressDialog.setMessage(setLoadingText());
                webProgressDialog.setCancelable(true);
                webProgressDialog.show();
            }

            super.onLoadResource(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the selection link. Any other URL, or
            // an exception while parsing, returns false, and the page loads normally.
            if (url != null) {
                try {
                    Uri uri = Uri.parse(url);

                    if(TextUtils.equals(scheme, uri.getScheme()) && TextUtils.equals(host, uri.getHost()) && !isProgressingScheme) {
                        isProgressingScheme = true;
                        select = url;
                        webViewDialog.dismiss();
                        return true;
                    } else {
                        if(TextUtils.equals("c2s", uri.getScheme()) && TextUtils.equals("logincenter", uri.getHost()) && !isProgressingScheme) {
                            isProgressingScheme = true;
                            select = uri.getQueryParameter("vid");
                            webViewDialog.dismiss();
                            return true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return false;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // This is the request-based overload. It converts the request URL to a string and
            // applies the same rules as the string version above.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if(webProgressDialog != null && webProgressDialog.isShowing()) {
                webProgressDialog.dismiss();
            }
        }

        private String setLoadingText() {
            return Resource.getString(context, "hive_logincenter_select_dialog_loading");
        }
    }

    /**
     * Receives select once the dialog is dismissed: a full URL, a vid value, or null.
     */
    public interface AuthLoginCenterSelectDialogListener {
        void onWebViewFinish(String select);
    }
}
