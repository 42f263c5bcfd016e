package com.galvivo.impl.authv4;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.galvivo.Auth;
import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Resource;
import com.galvivo.impl.AuthV4Impl;

import java.util.ArrayList;

public class AuthV4AgreementDialog extends AuthV4WebViewDialog {
    /**
     * Runs the timeout and error runnable on the main looper; dismiss() removes everything still
     * pending on it.
     */
    private Handler mainHandler = null;
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that runs
     * the constructor; message 0 ends the back-key window.
     */
    private Handler backKeyHandler = null;

    /**
     * True while the current agreement is REQUIRE; closeAgreement then dismisses without recording
     * it, and the listener reports a deny result when exit events are enabled.
     */
    boolean destroyParentActivity = true;
    /**
     * Stays true for 2000 ms after the first back press; a second press in that window dismisses
     * the dialog.
     */
    private boolean backKeyFlag = false;
    private boolean webViewTimeoutFlag = true;
    private boolean webViewErrorFlag = false;
    private int agreement_version = -1;
    private ArrayList<AuthV4Impl.Agreement> agreementList;
    /**
     * Filled in list order with each agreement that is closed while destroyParentActivity is
     * false, including agreements skipped for having no show flag or URL.
     */
    private ArrayList<AuthV4Impl.Agreement> agreedList = new ArrayList<>();
    private AuthV4Impl.Agreement currentAgreement = null;
    /**
     * Index of the next agreement nextAgreement hands out; it stops growing once it reaches the
     * list size.
     */
    private int agreementCount = 0;

    /**
     * Holds the last string the page passed to hiveInterface.postMessage, or "" if the page never
     * called it.
     */
    private String jsMessage = "";
    private String backKeyText = "Back press again to exit.";

    public static final String TAG = "AuthV4AgreementDialog";

    public interface AuthV4AgreementDialogListener {
        void onAgreementDeny(ResultAPI result);

        void onAgreementFinish(ArrayList<AuthV4Impl.Agreement> agreedList, String jsMessage);
    }

    public AuthV4AgreementDialog(
            Context context, ArrayList<AuthV4Impl.Agreement> agreementList, final AuthV4AgreementDialogListener agreementDialogListener) {
        super(context);

        mainHandler = new Handler(Looper.getMainLooper());
        backKeyHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    backKeyFlag = false;
                }
                super.handleMessage(msg);
            }
        };

        backKeyText = Resource.getString("hive_useragree_dialog_backkey");

        this.agreementList = agreementList;

        // Taking the first agreement here lets show() test it; for a non-empty list agreementCount
        // becomes 1.
        currentAgreement = this.nextAgreement();
        this.url = "";
        this.postData = TextUtils.isEmpty(this.postData) ? "" : this.postData;
        this.scheme = "c2s";
        this.host = "activeuser";
        this.closeButtonType = CloseButtonType.TYPE_NONE;

        // Both callbacks report a deny only when exit events are enabled and destroyParentActivity
        // is true; in every other case they pass agreedList and jsMessage to onAgreementFinish.
        // The error path differs only in its result code.
        this.authV4WebViewDialogListener = new AuthV4WebViewDialogListener() {
            @Override
            public void onWebViewFinish(String message) {
                if (agreementDialogListener != null) {
                    if (Configuration.getExitEventEnabled()) {
                        if (destroyParentActivity) {
                            agreementDialogListener.onAgreementDeny(new ResultAPI(ResultAPI.Code.AuthV4AgreementFail_DoExit, ""));
                        } else {
                            agreementDialogListener.onAgreementFinish(agreedList, jsMessage);
                        }
                    } else {
                        agreementDialogListener.onAgreementFinish(agreedList, jsMessage);
                    }
                }
            }

            @Override
            public void onReceivedError(int errorCode, String description, String failingUrl) {
                String errMessage = "[AgreementDialog] webView Error : errorCode : " + errorCode + " decsription : " + description + " failingURL : " + failingUrl;
                if (agreementDialogListener != null) {
                    if (Configuration.getExitEventEnabled()) {
                        if (destroyParentActivity) {
                            agreementDialogListener.onAgreementDeny(new ResultAPI(ResultAPI.Code.AuthV4AgreementFailWithWebviewError_DoExit, ""));
                        } else {
                            agreementDialogListener.onAgreementFinish(agreedList, jsMessage);
                        }
                    } else {
                        agreementDialogListener.onAgreementFinish(agreedList, jsMessage);
                    }
                }
            }
        };

        this.webViewDialog = createWebViewDialog(new AgreementWebViewCallback());

        // From API 19, whenever the navigation bar comes back, it is hidden again in sticky
        // immersive mode.
        if (Build.VERSION.SDK_INT >= 19) {
            webViewDialog.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
                                webViewDialog.getWindow().getDecorView()
                                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        }
                    });
        }
        this.webViewDialog.setCancelable(false);

        // The page reaches this object as hiveInterface. Each call overwrites jsMessage, so only
        // the latest message is passed on. The WebView invokes it on a background thread, not the
        // main thread.
        this.webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void postMessage(String message) {
                LoggerImpl.d(AuthV4.TAG, "JS Interface : " + message);
                LoggerImpl.dR(AuthV4.TAG, "JS Interface : " + (message != null ? message.length() : ""));
                jsMessage = message;
            }
        }, "hiveInterface");
    }

    /**
     * An agreement with show false or an empty URL is closed as accepted, and the next one is
     * tried. For example, with [A(show=false), B(show=true, url)], A is added to agreedList,
     * closeAgreement calls show() again, and B is displayed.
     */
    public void show() {
        if (this.currentAgreement == null || !this.currentAgreement.show || TextUtils.isEmpty(this.currentAgreement.url)) {
            this.destroyParentActivity = false;
            this.closeAgreement();
            return;
        }

        // Decided before super.show(), so a REQUIRE agreement closed without acceptance ends the
        // flow instead of moving on.
        this.destroyParentActivity = this.currentAgreement.VIEWMODE == AuthV4Impl.Agreement.ViewMode.REQUIRE;
        this.url = this.currentAgreement.url;

        super.show();
    }

    /**
     * The page's backKeyPressed() is called on every press. The first press only shows a toast and
     * opens a 2000 ms window; a second press inside it dismisses. True is returned in every case.
     */
    boolean internalBackPressed() {
        webView.loadUrl("javascript:backKeyPressed();");
        if (!backKeyFlag) {
            Toast.makeText(HiveActivity.getRecentActivity(), backKeyText, Toast.LENGTH_SHORT).show();
            backKeyFlag = true;
            if (backKeyHandler != null) {
                backKeyHandler.sendEmptyMessageDelayed(0, 2000);
            }
            return true;
        }

        // Uses the current destroyParentActivity, so for a REQUIRE agreement dismiss() also
        // finishes the activity when exit events are disabled.
        dismiss();

        return true;
    }

    /**
     * Returns the element at agreementCount and advances the index, or null when the list is null
     * or used up. With a list of size 2, calls return element 0, element 1, then null, and the
     * index stays at 2.
     */
    private AuthV4Impl.Agreement nextAgreement() {
        LoggerImpl.dB(AuthV4.TAG, "[AuthV4AgreementDialog] nextAgreement: " + this.agreementCount);
        AuthV4Impl.Agreement agreement = null;
        try {
            if (this.agreementList != null && agreementList.size() > agreementCount) {
                agreement = agreementList.get(agreementCount++);
            }
        } catch (Exception e) {
            LoggerImpl.wB(AuthV4.TAG, "nextAgreement exception: " + e.toString());
        }
        LoggerImpl.dB(AuthV4.TAG, "\n" + agreement);
        return agreement;
    }

    /**
     * When destroyParentActivity is true the dialog closes without recording or advancing.
     * Otherwise the current agreement, if any, is recorded, and the next one is shown, or the
     * dialog is dismissed when none remain.
     */
    private void closeAgreement() {
        if (this.destroyParentActivity) {
            this.dismiss();
        } else {

            if (this.currentAgreement != null) {
                agreedList.add(this.currentAgreement);
            }
            this.currentAgreement = this.nextAgreement();

            if (this.currentAgreement != null) {
                // show() sets these same values again and may still skip this agreement, which
                // recurses back into this method.
                this.destroyParentActivity = this.currentAgreement.VIEWMODE == AuthV4Impl.Agreement.ViewMode.REQUIRE;
                this.url = this.currentAgreement.url;
                this.show();
            } else {
                this.dismiss();
            }
        }
    }

    /**
     * Pending runnables are removed before closing, so a late timeout cannot call closeAgreement
     * after the dialog is gone. Android.finish() is reached only when destroyParentActivity is
     * true and exit events are disabled.
     */
    private void dismiss() {
        if (this.webView != null && this.webView.isShown()) {
            this.webView.stopLoading();
        }
        if (this.webProgressDialog != null && this.webProgressDialog.isShowing()) {
            this.webProgressDialog.dismiss();
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        if (this.destroyParentActivity) {
            this.webViewDialog.dismiss();
            if (!Configuration.getExitEventEnabled()) {
                Android.finish();
            }
        } else {
            this.webViewDialog.dismiss();
        }
    }

    class AgreementWebViewCallback extends WebViewClient {

        /**
         * One shared instance, so removeCallbacks in onPageStarted can find the earlier posts.
         */
        LocalDataRunnable localDataRunnable = new LocalDataRunnable();

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LoggerImpl.dB(Auth.TAG, "[AuthV4AgreementDialog] \nonPageStarted url : " + url);
            // A progress dialog that is already showing is reused instead of being stacked; the
            // user can cancel it.
            if (webProgressDialog == null || !webProgressDialog.isShowing()) {
                webProgressDialog = new ProgressDialog(context);
                webProgressDialog.setMessage(loadingText);
                webProgressDialog.setCancelable(true);
                webProgressDialog.show();
            }

            // Set on every page start and cleared in onPageFinished. The runnable posted below
            // still sees it true after 10 s only if this load never finished. The error flag is
            // cleared only here, as the WebView also reports a failed load as finished.
            webViewTimeoutFlag = true;
            webViewErrorFlag = false;

            if (mainHandler != null) {
                // Earlier posts of this runnable are removed, so only the latest is pending. It
                // acts only if a flag is set when it runs.
                mainHandler.removeCallbacks(localDataRunnable);
                // If onPageFinished does not run within 10000 ms, the runnable skips this
                // agreement.
                mainHandler.postDelayed(localDataRunnable, 10000);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LoggerImpl.dB(Auth.TAG, "[AuthV4AgreementDialog] \nshouldOverrideUrlLoading url : " + url);
            if (url != null) {
                try {
                    Uri uri = Uri.parse(url);
                    if (TextUtils.equals(scheme, uri.getScheme()) && TextUtils.equals(host, uri.getHost())) {
                        // Acceptance path: setting the flag to false makes closeAgreement record
                        // the agreement and advance, and the full URL is kept in
                        // currentAgreement.scheme.
                        destroyParentActivity = false;

                        currentAgreement.scheme = url;
                        closeAgreement();

                        // Returning true keeps the WebView from trying to load the c2s URL.
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // From API 24 this overload is called instead; it passes the request URL to the string
            // version so both follow one rule.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LoggerImpl.dB(Auth.TAG, "[AuthV4AgreementDialog] \nonPageFinished url : " + url);
            // A finished load clears the timeout flag; an error of this load keeps its flag, so
            // the runnable it posted still skips the agreement.
            webViewTimeoutFlag = false;
            if (webProgressDialog != null && webProgressDialog.isShowing()) {
                webProgressDialog.dismiss();
            }
            super.onPageFinished(view, url);

            // A page that finishes as about:blank counts as an error. The runnable is posted with
            // no delay, so it still runs asynchronously after this callback returns.
            if (TextUtils.equals(url, "about:blank")) {

                LoggerImpl.dB(AuthV4.TAG, "[AuthV4AgreementDialog] url is blank. try local view.\n");
                webViewErrorFlag = true;
                if (mainHandler != null) {
                    mainHandler.postDelayed(localDataRunnable, 0);
                }
            }
        }

        @Override
        @Deprecated
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            LoggerImpl.wB(AuthV4.TAG, "[AuthV4AgreementDialog] (Deprecated) onReceivedError url : " + failingUrl);
            LoggerImpl.wB(AuthV4.TAG, "[AuthV4AgreementDialog] (Deprecated) onReceivedError errorCode : " + errorCode);
            LoggerImpl.wB(AuthV4.TAG, "[AuthV4AgreementDialog] (Deprecated) onReceivedError description : " + description);

            // Used by the WebView on levels where the newer overload is not called; the agreement
            // is skipped 2000 ms later unless the flags are cleared by then.
            webViewErrorFlag = true;
            if (mainHandler != null) {
                mainHandler.postDelayed(localDataRunnable, 2000);
            }
        }

        @TargetApi(23)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            LoggerImpl.dB(Auth.TAG, "[AuthV4AgreementDialog] \nonReceivedError url : " + request.getUrl());
            // Only main-frame failures skip the agreement; failures of subresources go to the
            // default handling.
            if (request.isForMainFrame()) {
                LoggerImpl.wB(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedError MainFrame ErrorCode : " + error.getErrorCode());
                LoggerImpl.wB(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedError MainFrame Description : " + error.getDescription());

                webViewErrorFlag = true;
                if (mainHandler != null) {
                    mainHandler.postDelayed(localDataRunnable, 2000);
                }
            } else {
                super.onReceivedError(view, request, error);
            }
        }

        @TargetApi(23)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // HTTP error statuses are only logged and set no flag, so such a page stays on screen
            // as the agreement.
            if (request.isForMainFrame()) {
                LoggerImpl.dB(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedHttpError url : " + request.getUrl());
                LoggerImpl.dB(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedHttpError errorResponse : " + errorResponse.getStatusCode());
            }
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            LoggerImpl.wB(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedSslError ErrorCode : " + error.getPrimaryError());
            LoggerImpl.wB(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedSslError Description : " + error.toString());

            // The default WebViewClient handling cancels the load. The flag then makes the
            // runnable skip this agreement after 2000 ms.
            super.onReceivedSslError(view, handler, error);
            webViewErrorFlag = true;
            if (mainHandler != null) {
                mainHandler.postDelayed(localDataRunnable, 2000);
            }
        }

        /**
         * When either flag is set, currentAgreement is cleared and destroyParentActivity set to
         * false, so closeAgreement records nothing and shows the next agreement. For example, a
         * timeout on the second of three agreements leaves it out of agreedList and displays the
         * third.
         */
        class LocalDataRunnable implements Runnable {
            @Override
            public void run() {
                if (webViewTimeoutFlag || webViewErrorFlag) {
                    if (webProgressDialog != null && webProgressDialog.isShowing()) {
                        webProgressDialog.dismiss();
                    }
                    destroyParentActivity = false;
                    currentAgreement = null;
                    closeAgreement();
                }
            }
        }
    }
}
