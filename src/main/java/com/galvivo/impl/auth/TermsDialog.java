package com.galvivo.impl.auth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import com.galvivo.Auth;
import com.galvivo.HiveInternalActivity;
import com.galvivo.base.Android;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Resource;
import com.galvivo.impl.ConfigurationImpl;

import java.util.Locale;

/**
 * This Dialog class displays the terms view.
 */
@SuppressLint("SetJavaScriptEnabled")
public class TermsDialog extends DialogFragment {

    public static final String V4_TAG = "TermsDialogV4";
    public static final String V1_TAG = "TermsDialogV1";
    static final float[] DIMENSIONS_DIFF_LANDSCAPE = {50, 50};
    static final float[] DIMENSIONS_DIFF_PORTRAIT = {50, 50};
    static final String THRID_PARTY_LOGO_NAME = "auth_terms_logo";
    public static final String REVIEW_URL = "reviewUrl";

    private LinearLayout mainLayout;
    private WebView webView;

    private Dialog termsDialog;
    private String url;
    private volatile boolean destroyed = false;
    private ProgressDialog mSpinner;

    private DialogInterface.OnDismissListener dismissListener;

    enum WebViewType{
        Kindle,
        Other
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        termsDialog = new Dialog(getActivity());

        getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mSpinner = new ProgressDialog(getActivity());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("Loading...");
        mSpinner.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        TermsDialog.this.destroy();
                    }
                }
                return true;
            }
        });
        mSpinner.setCanceledOnTouchOutside(false);
        termsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        buildUI();
        setContentTermsView();

        return termsDialog;
    }

    /**
     * This functions is called when the dialog is dismissed.
     *
     * @param dialog The dialog that was dismissed will be passed into the
     *               method.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        Activity activity = getActivity();
        if (activity instanceof HiveInternalActivity) {
            activity.finish();
        }
    }

    /**
     * This method sets the URL of the terms view.
     *
     * @param url The url of the view.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * This method destroys the Dialog.
     */
    void destroy() {
        destroyed = true;

        if (webView != null && webView.isShown()) {
            webView.stopLoading();
        }
        if (mSpinner != null && mSpinner.isShowing()) {
            mSpinner.hide();
            mSpinner.dismiss();
        }
        dismiss();
    }

    /**
     * THis method creates the title of the dialog.
     */
    private void createTitle() {

        float scale = getActivity().getResources().getDisplayMetrics().density;

        RelativeLayout top = new RelativeLayout(getActivity());
        ImageView thirdPartyLogo = new ImageView(getActivity());
        String company = ConfigurationImpl.getInstance().getCompany().toUpperCase(Locale.US);

        String logoName;

        if(company != null && (company.equals("GAMEVIL") || company.equals("COM2US")))
            logoName = THRID_PARTY_LOGO_NAME + "_" + ConfigurationImpl.getInstance().getCompany().toLowerCase(Locale.US);
        else
            logoName = THRID_PARTY_LOGO_NAME;
        int imageID = Resource.getDrawableId(getActivity(), logoName);

        if (imageID != 0)
            thirdPartyLogo.setImageResource(imageID);

        thirdPartyLogo.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        ImageView close = new ImageView(getActivity());
        close.setImageResource(Resource.getDrawableId(getActivity(), "auth_terms_btn_x"));
        close.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TermsDialog.this.destroy();
            }
        });
        RelativeLayout.LayoutParams leftImgLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        leftImgLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftImgLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        leftImgLp.leftMargin = (int) (13 * scale);

        RelativeLayout.LayoutParams rightImgLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        rightImgLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightImgLp.addRule(RelativeLayout.CENTER_VERTICAL);
        top.addView(thirdPartyLogo, leftImgLp);
        top.addView(close, rightImgLp);
        top.setBackgroundColor(Color.rgb(167, 169, 171));
        mainLayout.addView(top);

    }

    /**
     * THis method creates the webview if the device is a kindle device.
     */
    @SuppressWarnings("deprecation")
    private void createWebViewForKindle() {
        LinearLayout content = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        content.setLayoutParams(layoutParams);
        webView = new WebView(getActivity());
        webView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        webView.setWebViewClient(new UserAgreeWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        content.addView(webView);

        mainLayout.addView(content, layoutParams);

    }

    /**
     * THis method creates the webview for other devices.
     */
    private void createWebView() {
        LinearLayout content = new LinearLayout(getActivity());
        content.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView = new WebView(getActivity());
        webView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        webView.setWebViewClient(new UserAgreeWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        content.addView(webView);

        mainLayout.addView(content);
    }

    /**
     * This method is called when the configuration of the device changes.
     *
     * @param newConfig The new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LoggerImpl.d(Auth.TAG, "[UserAgreeDialog] onConfigurationChanged called..");
        setContentTermsView();
    }

    /**
     * This method builds the UI of the dialog.
     */
    private void buildUI() {
        mainLayout = new LinearLayout(getActivity());
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(0xFFFFFFFF);

        createTitle();

        termsDialog.setCanceledOnTouchOutside(false);

        if (android.os.Build.MODEL.trim().startsWith("Kindle Fire")) {
            createWebViewForKindle();
        } else
            createWebView();

    }

    /**
     * This method sizes the terms dialog to the screen minus a fixed margin.
     */
    @SuppressWarnings("deprecation")
    private void setContentTermsView() {
        Display display = getActivity().getWindow().getWindowManager().getDefaultDisplay();
        float scale = getActivity().getResources().getDisplayMetrics().density;
        float[] dimensions = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                DIMENSIONS_DIFF_LANDSCAPE : DIMENSIONS_DIFF_PORTRAIT;
        if (android.os.Build.MODEL.trim().startsWith("Kindle Fire")) {
            termsDialog.setContentView(mainLayout, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            Point size = new Point();
            try {
                display.getSize(size);
            } catch (NoSuchMethodError e) {
                size.x = display.getWidth();
                size.y = display.getHeight();
            }

            termsDialog.setContentView(mainLayout,
                    new LinearLayout.LayoutParams(size.x - (int) (dimensions[0] * scale + 0.5f), size.y - (int) (dimensions[1] * scale + 0.5f)));
        }
    }

    /**
     * This method is the Webviewclient of this dialog.
     */
    private class UserAgreeWebViewClient extends WebViewClient {
        /**
         * This method is overridden to handle URL updates when running on
         * versions of android less than 24.
         *
         * @param view The current webview.
         * @param url  The updated url.
         * @return True for hive://close, which closes the dialog; false for any other url, which
         * the webview loads itself.
         */
        @Deprecated
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LoggerImpl.dB(Auth.TAG, "[UserAgreeDialog][UserAgreeWebViewClient][(Deprecated)shouldOverrideUrlLoading]" + url);

            if (url != null && url.startsWith("hive://close")) {
                TermsDialog.this.destroy();
                return true;
            }
            return false;
        }

        /**
         * This method is used to handle URL updates when running on versions of
         * android greater than or equal to 24.
         * @param view The current webview.
         * @param request The request to load the url.
         * @return As the url form answers.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        /**
         * This method handles errors from loading content when run of android
         * versions less than 23.
         * @param view The current view.
         * @param errorCode The error code.
         * @param description The description of the error.
         * @param failingUrl  The url that failed.
         */
        @Deprecated
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            LoggerImpl.dB(Auth.TAG, "[UserAgreeDialog][UserAgreeWebViewClient][(Deprecated)ReceivedError] url : " + failingUrl);
            LoggerImpl.dB(Auth.TAG, "[UserAgreeDialog][UserAgreeWebViewClient][(Deprecated)ReceivedError] errorCode : " + errorCode);
            LoggerImpl.dB(Auth.TAG, "[UserAgreeDialog][UserAgreeWebViewClient][(Deprecated)ReceivedError] description : " + description);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * This method processes errors from loading content when running on
         * version of android greater than or equal to 23.
         * @param view The current view.
         * @param request The request that was used to load the url.
         * @param error The error that occured.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            LoggerImpl.dB(Auth.TAG, "[UserAgreeDialog][UserAgreeWebViewClient][ReceivedError] url : " + request.getUrl());
            LoggerImpl.dB(Auth.TAG, "[UserAgreeDialog][UserAgreeWebViewClient][ReceivedError] errorCode : " + error.getErrorCode());
            LoggerImpl.dB(Auth.TAG, "[UserAgreeDialog][UserAgreeWebViewClient][ReceivedError] description : " + error.getDescription());
            super.onReceivedError(view, request, error);
        }

        /**
         * This method handles http errors when running on versions of android
         * greater than or equal to M.
         * @param view The current view.
         * @param request The request used to load the url.
         * @param errorResponse The error that occured.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

            LoggerImpl.dB(Auth.TAG, "[UserAgreeDialog][UserAgreeWebViewClient][onReceivedHttpError] url : " + request.getUrl());
            LoggerImpl.dB(Auth.TAG, "[UserAgreeDialog][UserAgreeWebViewClient][onReceivedHttpError] statusCode : " + errorResponse.getStatusCode());
            super.onReceivedHttpError(view, request, errorResponse);
        }

        /**
         * This method handles ssl errors.
         * @param view The current view.
         * @param handler The error handler used to handle the error.
         * @param error The error that occured.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            LoggerImpl.dB(Auth.TAG, "[UserAgreeDialog][UserAgreeWebViewClient][onReceivedSslError] url : " + error.getUrl());
            LoggerImpl.dB(Auth.TAG, "[UserAgreeDialog][UserAgreeWebViewClient][onReceivedSslError] statusCode : " + error.getPrimaryError());

            // Date errors are let through only on Chrome 53/54 based webviews.
            if(error.getPrimaryError() == SslError.SSL_DATE_INVALID){
                WebSettings webSettings = view.getSettings();
                String userAgentString = webSettings.getUserAgentString();
                int chromeVerCode = 0;
                String[] splits = userAgentString.split(" ");
                for(String part : splits){
                    if(part.contains("Chrome")){
                        String[] chromeVer = part.split("/");
                        if(!TextUtils.isEmpty(chromeVer[1])){
                            chromeVerCode = Integer.parseInt(chromeVer[1].split("\\.")[0]);
                        }
                        break;
                    }
                }
                if(chromeVerCode == 54 || chromeVerCode == 53) {
                    handler.proceed();
                    return;
                }
            }
            super.onReceivedSslError(view, handler, error);
        }

        /**
         * This method is called when a page starts loading.
         * @param view The current view.
         * @param url The url being loaded.
         * @param favicon The favicon of the page.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LoggerImpl.dB(Auth.TAG, "[UserAgreeDialog][UserAgreeWebViewClient][onPageStarted]" + url);
            super.onPageStarted(view, url, favicon);

            if (!mSpinner.isShowing() && !destroyed) {
                Android.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity() != null)
                            mSpinner.show();
                    }
                });
            }
        }

        /**
         * This method is called when page finishes loading.
         * @param view The current view.
         * @param url The url that was loaded.
         */
        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);
            LoggerImpl.dB(Auth.TAG, "[UserAgreeDialog][UserAgreeWebViewClient][onPageFinished]" + url);
            if (getActivity() != null && mSpinner != null && mSpinner.isShowing()) {
                mSpinner.dismiss();
            }
            view.clearCache(true);
        }

        /**
         * This method is called when the webview loads a resource.
         * @param view The current view.
         * @param url The url of the resource.
         */
        @Override
        public void onLoadResource(WebView view, String url) {
            LoggerImpl.dB(Auth.TAG, "[UserAgreeDialog][onLoadResource]" + url);
            super.onLoadResource(view, url);
        }
    }

    /**
     * This method sets the listener used when dismissing the dialog.
     * @param dismissListener The listener used when dismissing the dialog.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

}
