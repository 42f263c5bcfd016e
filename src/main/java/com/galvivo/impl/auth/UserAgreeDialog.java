package com.galvivo.impl.auth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvivo.Auth;
import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.Push;
import com.galvivo.base.Android;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;
import com.galvivo.impl.AuthImpl;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.AuthV4Impl.Agreement;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.PushImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class UserAgreeDialog extends Activity {

    enum WebViewState {
        AGREEMENT,
        AGREEMENT_EX
    }

    // Drawable name - logo on the top board
    static final String THRID_PARTY_LOGO_NAME = "auth_logo";

    // Drawable name - copyright on the bottom board
    static final String THRID_PARTY_COPYRIGHT_NAME = "auth_copyright";

    /**
     * Null in the default (V3) mode; otherwise it holds the permission-check or V4 agreement
     * intent action. onStart, onKeyDown, closeAgreementUI, LocalDataRunnable, onDestroy and
     * onConfigurationChanged all branch on it.
     */
    private String ACTION_STATE = null;
    /**
     * Read from the "agreement_version" extra and -1 when that extra is absent. It is saved as
     * "auth.agreement_version" when the agreement callback arrives, and in V4 mode
     * LocalDataRunnable overwrites it with the current agreement's version.
     */
    private int agreement_version = -1; // V3 agreement version
    /**
     * Primary page for the V3 mode. When it is non-empty it is loaded first, and agreement_ex_url
     * is loaded only after its callback has been handled.
     */
    private String url = null;
    private String agreement_ex_url = null; // SMS Optional page url
    /**
     * Set only in V4 mode, from the "agreementList" parcelable extra; nextAgreement reads it in
     * order using agreementCount.
     */
    private ArrayList<AuthV4Impl.Agreement> agreementList;

    // UI element
    private ViewGroup mainLayout;
    private ViewGroup bodyLayout;
    /**
     * The single WebView for every page; onKeyDown also runs backKeyPressed() in it on each Back
     * press, which needs JavaScript enabled in createWebView.
     */
    private WebView webView;
    
    // Webview Container
    private ScrollView verticalScrollView = null;
    private HorizontalScrollView horizontalScrollView = null;
    /**
     * Created lazily in onStart, and only for the V3 and V4 modes, so it is still null while
     * onCreate and createWebView run and it stays null in permission mode.
     */
    private UserAgreeAnimation userAgreeAnimation = null;

    // Layout params
    private final LinearLayout.LayoutParams FILL_PARAMS = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    // Resolution Params.
    private int displayWidth;
    private int displayHeight;
    private float DP;
    /**
     * Scale factors derived from the physical dpi divided by 160 and then reduced by the
     * screen-diagonal tiers in onCreate; the xDP(int) and yDP(int) helpers apply them to padding
     * and margins.
     */
    private float xDP;
    private float yDP;
    private float fontDP;

    // Activity Background Color
    private int bodyBackgroundColor = Color.rgb(232, 232, 232);

    // WebView Background Color
    private int innerTextboxBackgroundColor = Color.rgb(216, 216, 216);

    // Flag for finish parent Activity.
    boolean destroyParentActivity = true;

    // handler for Start Runnable
    private Handler mHandler = null;
    /**
     * Starts true and is cleared only by onPageFinished, and nothing in this class sets it back to
     * true. The delayed progress dialog, the retry check and LocalDataRunnable all test it, so
     * once any page has finished only the error flag can trigger a fallback.
     */
    private boolean webViewTimeoutFlag = true;
    /**
     * Set by the main-frame error, SSL error and about:blank paths and cleared by onPageFinished;
     * LocalDataRunnable acts when either this or the timeout flag is true.
     */
    private boolean webViewErrorFlag = false;
    /**
     * Dismissed and cleared in onPageFinished, so a successful reload closes a retry dialog that
     * is still showing.
     */
    private AlertDialog webViewRetryDialog = null;
    /**
     * The English defaults below are replaced by setAgreementText in both agreement modes, but
     * they stay as they are in permission mode.
     */
    private String errorTitleText = "Privacy Policy";
    private String errorMsgText = "Network connection is unstable.Please try again after checking your network status.";
    private String retryText = "Retry";
    private String quitText = "Quit";
    private String backKeyText = "Back press again to exit.";
    private String loadingText = "Loading...";
    /**
     * Set on the first Back press and cleared by message 0 on mBackKeyHandler 2000 ms later, so
     * only a second Back press inside that window closes the screen.
     */
    private boolean backKeyFlag = false;
    private Handler mBackKeyHandler = null;

    // Permission Layout
    private Boolean useCheckPermissionUI = true;
    private CheckPermissionLayoutV2 newPermissionUILayout = null;

    // Play Flow
    private ArrayList<AuthV4Impl.Agreement> agreedList = new ArrayList<AuthV4Impl.Agreement>();
    private AuthV4Impl.Agreement currentAgreement = null;
    /**
     * Index of the next entry nextAgreement will return; it only grows, so no agreement is shown
     * twice.
     */
    private int agreementCount = 0;

    /**
     * Field initializers run before onCreate, so this density comes from the Configuration context
     * rather than from this activity's display metrics.
     */
    final float density = Configuration.getContext().getResources().getDisplayMetrics().density;
    /**
     * Board height is 35 dp in pixels; for example, a density of 3.0 gives 105 px. It is shared by
     * both boards and passed to UserAgreeAnimation.
     */
    private final int boardHeight = (int)(density * 35);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dims whatever lies behind this window to 80 percent so the agreement boards stand out.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams l = getWindow().getAttributes();
        l.dimAmount = 0.8f;
        getWindow().setAttributes(l);

        // Properties are loaded on demand because createWebView, the callback handlers and
        // LocalDataRunnable all read or write Property values.
        if (Property.getInstance().isLoaded() == false) {
            Property.getInstance().loadProperties(this);
        }

        // Created on the thread running onCreate, which is the main thread. Message 0 ends the
        // two-second double-Back window armed in onKeyDown.
        mBackKeyHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    backKeyFlag = false;
                }
                super.handleMessage(msg);
            }
        };

        useCheckPermissionUI = getIntent().getBooleanExtra("useUI", true);

        // Permission mode builds no layout and no mHandler, so every later post guarded by a
        // mHandler null check does nothing in this mode.
        if(TextUtils.equals(getIntent().getAction(), "com.galvivo.auth.CHECK_PERMISSION")) {
            ACTION_STATE = getIntent().getAction();
            LoggerImpl.vB(Auth.TAG, "[AuthUIActivity] AuthUIActivity onCreate - Action: " + ACTION_STATE);

            requestPermission();
        } else {
            // Strings are loaded before createUI because the WebView callbacks and the retry
            // dialog read these fields.
            setAgreementText(this);

            // mHandler exists only in the agreement modes; createWebView and WebViewCallBack post
            // their loads, timeouts and fallbacks through it.
            mHandler = new Handler();

            // To get the display size
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            displayWidth = displayMetrics.widthPixels;
            displayHeight = displayMetrics.heightPixels;
            DP = displayMetrics.density;
            // xDP and yDP begin as dpi / 160; for example, an xdpi of 480 gives 3.0 before the
            // diagonal tiers reduce it.
            float dpi_x = displayMetrics.xdpi;
            float dpi_y = displayMetrics.ydpi;
            xDP = dpi_x / 160;
            yDP = dpi_y / 160;

            // Screen diagonal in inches
            double diagonal = Math.sqrt((displayWidth / dpi_x) * (displayWidth / dpi_x) + (displayHeight / dpi_y) * (displayHeight / dpi_y));

            // Screens under 500 px on both sides get a fixed font factor of 1.7; any other screen
            // uses its density, capped at 1.5.
            fontDP = DP;
            if (displayHeight < 500 && displayWidth < 500) {
                fontDP = 1.7f;
            } else if (fontDP > 1.5f) {
                fontDP = 1.5f;
            }
            // Larger screens keep more of their dp scale. For example, the 4.59-inch screen above
            // lands in the > 4.5 tier: xDP goes from 3.0 × 0.6 to 1.8 and fontDP from 1.5 × 1.2 to
            // 1.8. Screens of 4.0 inches or less fall through to the 0.5 / 1.35 tier.
            if (diagonal > 10) {
                xDP *= 0.85f;
                yDP *= 0.85f;
                fontDP *= 0.85f;
            }
            else if (diagonal > 7) {
                xDP *= 0.8f;
                yDP *= 0.8f;
                fontDP *= 0.9f;
            }
            else if (diagonal > 6) {
                xDP *= 0.75f;
                yDP *= 0.75f;
                fontDP *= 0.95f;
            } else if (diagonal > 5) {
                xDP *= 0.7f;
                yDP *= 0.7f;
                fontDP *= 1.0f;
            }
            else if (diagonal > 4.75) {
                xDP *= 0.65f;
                yDP *= 0.65f;
                fontDP *= 1.15f;
            }
            else if (diagonal > 4.5) {
                xDP *= 0.6f;
                yDP *= 0.6f;
                fontDP *= 1.2f;
            } else if (diagonal > 4.0) {
                xDP *= 0.55f;
                yDP *= 0.55f;
                fontDP *= 1.3f;
            }
            else {
                xDP *= 0.5f;
                yDP *= 0.5f;
                fontDP *= 1.35f;
            } // small

            // In V4 mode url and agreement_ex_url stay null, so createWebView takes the
            // agreement-list branch, because ACTION_STATE is not null.
            if (TextUtils.equals(getIntent().getAction(), "com.galvivo.authv4.AUTHV4_AGREEMENT")) {
                ACTION_STATE = getIntent().getAction();
                LoggerImpl.vB(AuthV4.TAG, "[PlayerUIActivity] PlayerUIActivity onCreate - Action: " + ACTION_STATE);

                agreementList = getIntent().getParcelableArrayListExtra("agreementList");
            } else {
                // The V3 mode reads its version and page URLs from the extras; if both URLs are
                // empty, createWebView falls back to the local raw file.
                ACTION_STATE = null;

                agreement_version = getIntent().getIntExtra("agreement_version", -1);
                url = getIntent().getStringExtra("url");
                agreement_ex_url = getIntent().getStringExtra("agreement_ex_url");
            }

            // Setting UI for Agreement.
            bodyBackgroundColor = Color.rgb(232, 232, 232);
            innerTextboxBackgroundColor = Color.rgb(216, 216, 216);

            // UI Create
            mainLayout = createUI();
            setContentView(mainLayout);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The animation is only built for the two agreement modes and is reused across restarts,
        // while openAgreementUI runs again on every onStart.
        if (ACTION_STATE == null || TextUtils.equals(ACTION_STATE, "com.galvivo.authv4.AUTHV4_AGREEMENT")) {
            if (userAgreeAnimation == null) {
                userAgreeAnimation = new UserAgreeAnimation(this, mainLayout, xDP, yDP, displayWidth, displayHeight, boardHeight);
            }
            userAgreeAnimation.openAgreementUI();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before the activity uses it, so resources and strings are
        // resolved through that wrapper.
        super.attachBaseContext(HiveActivity.attachBaseContext(newBase));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The page is told about every Back press, whether or not the double-press window is
            // open.
            if (webView != null) {
                webView.loadUrl("javascript:backKeyPressed();");
            }

            // First press: show the toast, arm the two-second window and return without calling
            // super, so the default Back handling is skipped.
            if (backKeyFlag == false) {
                Toast.makeText(this, backKeyText, Toast.LENGTH_SHORT).show();
                backKeyFlag = true;
                if (mBackKeyHandler != null) {
                    mBackKeyHandler.sendEmptyMessageDelayed(0, 2000);
                }

                return false;
            } else {
                if (ACTION_STATE == null || TextUtils.equals(ACTION_STATE, "com.galvivo.authv4.AUTHV4_AGREEMENT")) {
                    if (userAgreeAnimation != null) {
                        // In V3 mode the result code is -1 while leaving still ends the app and 0
                        // once that has been cleared. In V4 mode closeAgreementUI ignores the code
                        // and either closes with 1 or, for a non-required agreement, moves to the
                        // next one.
                        this.closeAgreementUI(webView, destroyParentActivity ? -1 : 0);
                    } else {
                        // Without an animation object, for example before the first onStart, the
                        // activity finishes directly.
                        finish();
                    }

                    return false;
                } else if (TextUtils.equals(ACTION_STATE, "com.galvivo.auth.CHECK_PERMISSION")) {
                    if (newPermissionUILayout != null) {
                        // In permission mode the second press is handed to the permission layout,
                        // which decides how to leave.
                        newPermissionUILayout.onBackKeyDown();
                    }

                    return false;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private int xDP(int get) {
        // Truncates toward zero; for example, with xDP at 1.8, xDP(10) is 18 and xDP(3) is 5.
        return (int) (get * xDP);
    }

    private int yDP(int get) {
        return (int) (get * yDP);
    }

    // UI Create
    private ViewGroup createUI() {
        // A RelativeLayout stacks three children: the body is tied between the top board (id 1000)
        // and the bottom board (id 1100) through BELOW and ABOVE rules, so the boards must be
        // built before the body's rules are set.
        RelativeLayout parent = new RelativeLayout(this);
        RelativeLayout.LayoutParams parent_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        parent_params.addRule(RelativeLayout.CENTER_IN_PARENT);
        parent.setLayoutParams(parent_params);
        parent.setPadding(xDP(10), yDP(10), xDP(10), yDP(10));

        verticalScrollView = new ScrollView(this);
        verticalScrollView.setLayoutParams(FILL_PARAMS);
        verticalScrollView.setSmoothScrollingEnabled(true);

        horizontalScrollView = new HorizontalScrollView(this);
        horizontalScrollView.setLayoutParams(FILL_PARAMS);
        horizontalScrollView.setSmoothScrollingEnabled(true);

        ViewGroup boardTop = createBoardTop();
        ViewGroup boardDown = createBoardDown();

        bodyLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams bodyLayout_parms = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Negative top and bottom margins pull the body yDP(5) under each board, so the rounded
        // board images cover the body's edges.
        bodyLayout_parms.setMargins(xDP(10), -yDP(5), xDP(10), -yDP(5));
        bodyLayout_parms.addRule(RelativeLayout.BELOW, boardTop.getId()); // Position by Top Board
        bodyLayout_parms.addRule(RelativeLayout.ABOVE, boardDown.getId()); // Position by Down Board
        bodyLayout.setId(1200);
        bodyLayout.setLayoutParams(bodyLayout_parms);
        bodyLayout.setBackgroundColor(bodyBackgroundColor);

        // createWebView also posts or performs the first page load or an early close, so the body
        // must not be used as if a page were already shown.
        webView = createWebView();
        bodyLayout.addView(webView);

        // The body is added first so the boards, added after it, draw over the overlapping edges.
        parent.addView(bodyLayout);
        parent.addView(boardTop);
        parent.addView(boardDown);

        return parent;
    }

    // Top Background Board UI Create
    // @description : return upside row UI for agreement ui.
    private ViewGroup createBoardTop() {
        RelativeLayout parent = new RelativeLayout(this);
        RelativeLayout.LayoutParams parent_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parent_params.addRule(RelativeLayout.ALIGN_PARENT_TOP); // Align by top of parent View
        parent.setLayoutParams(parent_params);
        // This id is the anchor for the body's BELOW rule in createUI.
        parent.setId(1000);

        RelativeLayout.LayoutParams boardParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, boardHeight);
        boardParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        boardParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        ImageView board = new ImageView(this);
        board.setLayoutParams(boardParams);
        board.setImageResource(Resource.getDrawableId(this, "hive_round_top_10_rad"));
        board.setScaleType(ImageView.ScaleType.FIT_XY);
        parent.addView(board, boardParams);

        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        logoParams.addRule(RelativeLayout.CENTER_IN_PARENT); // Set Logo Center of Board

        ImageView logo = new ImageView(this);

        // For the two company names compared below, the logo drawable name gets the lower-cased
        // company as a suffix; every other company uses the plain logo name.
        String company = ConfigurationImpl.getInstance().getCompany().toUpperCase(Locale.US);
        int imageResource = Resource.getDrawableId(this, (company != null && (company.equals("GAMEVIL") || company.equals("COM2US"))) ? THRID_PARTY_LOGO_NAME + "_" + ConfigurationImpl.getInstance().getCompany().toLowerCase(Locale.US) : THRID_PARTY_LOGO_NAME);
        // An id of 0 means the drawable was not found, and the logo stays empty instead of
        // failing.
        if (imageResource != 0) {
            logo.setImageResource(imageResource);
        }

        logo.setLayoutParams(logoParams);
        parent.addView(logo);

        return parent;
    }

    // Down Background Board UI Create
    // @description : return bottom row UI for agreement ui.
    private ViewGroup createBoardDown() {
        RelativeLayout parent = new RelativeLayout(this);
        RelativeLayout.LayoutParams parent_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parent_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); // Align by bottom of parent View
        parent.setLayoutParams(parent_params);
        // This id is the anchor for the body's ABOVE rule in createUI.
        parent.setId(1100);

        RelativeLayout.LayoutParams boardParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, boardHeight);
        boardParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        boardParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        ImageView board = new ImageView(this);
        board.setLayoutParams(boardParams);
        board.setImageResource(Resource.getDrawableId(this, "hive_round_bottom_10_rad"));
        board.setScaleType(ImageView.ScaleType.FIT_XY);
        parent.addView(board, boardParams);

        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        logoParams.addRule(RelativeLayout.CENTER_IN_PARENT); // Set Logo Center of Board

        ImageView logo = new ImageView(this);

        String company = ConfigurationImpl.getInstance().getCompany().toUpperCase(Locale.US);
        int imageResource = Resource.getDrawableId(this, (company != null && (company.equals("GAMEVIL") || company.equals("COM2US"))) ? THRID_PARTY_COPYRIGHT_NAME + "_" + ConfigurationImpl.getInstance().getCompany().toLowerCase(Locale.US) : THRID_PARTY_COPYRIGHT_NAME);
        if (imageResource != 0) {
            logo.setImageResource(imageResource);
        }

        logo.setLayoutParams(logoParams);
        parent.addView(logo);

        return parent;
    }

    // WebView UI Create
    // @description : return Web view to load agreement or open source data.
    @SuppressLint("SetJavaScriptEnabled")
    private WebView createWebView() {
        final WebView web = new WebView(this);
        web.setLayoutParams(FILL_PARAMS);

        // JavaScript is needed for the backKeyPressed() call that onKeyDown injects.
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewCallBack());
        web.getSettings().setDefaultTextEncodingName("UTF-8");
        // With LOAD_NO_CACHE every load goes to the network, so a stale terms page is never shown
        // from the cache.
        web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // no web cache
        web.setBackgroundColor(innerTextboxBackgroundColor);

        // This branch covers only the V3 mode with no page URLs: show the bundled file, or close
        // right away according to the stored version property.
        if (TextUtils.isEmpty(url) && TextUtils.isEmpty(agreement_ex_url) && ACTION_STATE == null) {
            LoggerImpl.dB(Auth.TAG, "[AuthUIActivity] url is empty, loading Local Data");

            if (!TextUtils.isEmpty(Property.getInstance().getValue("auth.agreement_local_file"))) {
                // Web Page Loading
                Runnable webViewLoadRunnable = new Runnable() {
                    public void run() {
                        web.loadUrl("file:///android_res/raw/" + Property.getInstance().getValue("auth.agreement_local_file"));
                    }
                };

                if (mHandler != null) {
                    // The load is posted rather than run inline, so it happens after the current
                    // lifecycle callback returns.
                    mHandler.postDelayed(webViewLoadRunnable, 0);
                }

            } else {
                LoggerImpl.dB(Auth.TAG, "[AuthUIActivity] loading Local Data failed, Local Data is empty.");

                // A stored version of "0" closes with -1 while destroyParentActivity stays true,
                // so onDestroy ends the app or reports a cancel.
                if (TextUtils.equals("0", Property.getInstance().getValue("auth.agreement_version"))) {
                    LoggerImpl.dB(Auth.TAG, "[AuthUIActivity] AGREEMENT_VERSION_PROPERTY - ZERO, close Agreement UI");

                    // createWebView runs from onCreate, before onStart creates userAgreeAnimation,
                    // so on this path finish() is the branch that runs.
                    if (userAgreeAnimation != null) {
                        this.closeAgreementUI(web, -1);
                    } else {
                        finish();
                    }
                } else {
                    LoggerImpl.dB(Auth.TAG, "[AuthUIActivity] AGREEMENT_VERSION_PROPERTY - Exist, pass Agreement UI");

                    // Any other stored version passes the screen: clearing the flag makes
                    // onDestroy report success to AuthImpl.
                    destroyParentActivity = false;
                    if (userAgreeAnimation != null) {
                        this.closeAgreementUI(web, 0);
                    } else {
                        finish();
                    }

                }
            }
        } else {
            if (TextUtils.equals(ACTION_STATE, "com.galvivo.authv4.AUTHV4_AGREEMENT")) {
                // The first agreement is taken here; agreementCount has then moved to 1, so
                // closeAgreementUI continues from the second.
                currentAgreement = nextAgreement();

                Runnable webViewLoadRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (currentAgreement != null) {
                            // A REQUIRE agreement keeps leaving fatal to the app; for any other
                            // view mode, closing simply moves on to the next agreement.
                            destroyParentActivity = (currentAgreement.VIEWMODE == Agreement.ViewMode.REQUIRE) ? true : false;
                            web.loadUrl(currentAgreement.url);
                        } else {
                            destroyParentActivity = false;
                            // An empty or missing list closes at once: destroyParentActivity is
                            // false, so closeAgreementUI finds no next agreement and returns
                            // RESULT_OK with an empty agreedList.
                            closeAgreementUI(web, 1);
                        }
                    }
                };

                if (mHandler != null) {
                    mHandler.postDelayed(webViewLoadRunnable, 0);
                }
            } else {
                // Web Page Loading
                Runnable webViewLoadRunnable = new Runnable() {
                    public void run() {
                        // url wins over agreement_ex_url; when only the extra URL is given, its
                        // callback is handled by the agreement_ex branch of
                        // shouldOverrideUrlLoading.
                        if (!TextUtils.isEmpty(url)) {
                            web.loadUrl(url);
                        } else if (!TextUtils.isEmpty(agreement_ex_url)) {
                            web.loadUrl(agreement_ex_url);
                        } else {
                            web.loadUrl(url);
                        }
                    }
                };

                if (mHandler != null) {
                    mHandler.postDelayed(webViewLoadRunnable, 0);
                }
            }
        }

        return web;
    }

    /**
     * Builds a non-cancelable network-error dialog. Retry reloads the page and schedules a
     * 10-second check that shows a fresh copy of this dialog if no page has finished by then; Quit
     * dismisses the given progress dialog and closes with -1.
     */
    private AlertDialog getRetryAgreementVersionDialog(Context context, final WebView webView, final ProgressDialog progressDialog) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // 반드시 설정할 것.
        builder.setCancelable(false);

        builder.setTitle(errorTitleText);
        builder.setMessage(errorMsgText);

        final ProgressDialog progress = progressDialog;

        builder.setPositiveButton(retryText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialogInterface, int i) {
                        LoggerImpl.dB(Auth.TAG, "[AuthUIActivity] getRetryAgreementVersionDialog : retry");

                        Runnable webViewTimeoutTest = new Runnable() {
                            public void run() {
                                if (webViewTimeoutFlag == true) {
                                    // The check builds a new dialog around the same WebView and
                                    // progress dialog, so retries can repeat every ten seconds
                                    // until a page finishes.
                                    webViewRetryDialog = getRetryAgreementVersionDialog(UserAgreeDialog.this, webView, progress);
                                    webViewRetryDialog.show();
                                }
                            }
                        };

                        if (mHandler != null) {
                            mHandler.postDelayed(webViewTimeoutTest, 10000);
                        }

                        // The timeout check is posted before the reload, so it is armed even when
                        // the reload fails at once.
                        webView.reload();
                    }
                }
        );

        builder.setNegativeButton(quitText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialogInterface, int i) {
                        LoggerImpl.dB(Auth.TAG, "[AuthUIActivity] getRetryAgreementVersionDialog : quit");

                        if (progress != null) {
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                        }
                        // Quit passes -1, and destroyParentActivity is left unchanged, so in V3
                        // mode leaving still ends the app unless a pass was already recorded.
                        closeAgreementUI(webView, -1);
                    }
                }
        );

        return builder.create();
    }

    /**
     * Reads a raw resource line by line and joins the lines without separators. On an IOException
     * it logs the trace and returns whatever was read before the failure, which may be an empty
     * string.
     */
    private String readLocalFileData(String file) {
        InputStream is;
        StringBuilder total = new StringBuilder();
        String line = null;

        try {
            is = Resource.openRawResource(Configuration.getContext(), file);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            while ((line = br.readLine()) != null) {
                total.append(line);
            }

            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        line = total.toString();
        LoggerImpl.dB(Auth.TAG, "[AuthUIActivity] Local Agreement File Data : " + line);

        return line;
    }

    /**
     * One instance per WebView. It owns the delayed progress dialog, a guard against handling the
     * callback scheme twice, and one LocalDataRunnable that every fallback path reposts.
     */
    class WebViewCallBack extends WebViewClient {
        ProgressDialog webProgressDialog = null;
        boolean isProgressingScheme = false;

        /**
         * The same runnable is posted from several paths; each run checks the flags again at that
         * moment, so a run that happens after a successful load does nothing.
         */
        LocalDataRunnable localDataRunnable = new LocalDataRunnable();

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LoggerImpl.dB(Auth.TAG, "[AuthUIActivity] onPageStarted url : " + url);

            // The loading dialog appears only if no page has finished within 1.3 seconds and no
            // dialog is already showing, so fast loads never flash it.
            final Runnable showDialogRunnable = new Runnable() {
                @Override
                public void run() {
                    if (webViewTimeoutFlag == true) {
                        if (webProgressDialog == null || webProgressDialog.isShowing() == false) {
                            webProgressDialog = new ProgressDialog(UserAgreeDialog.this, android.R.style.Theme_DeviceDefault_Dialog);
                            webProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            webProgressDialog.setMessage(loadingText);
                            webProgressDialog.setCancelable(true);
                            webProgressDialog.show();
                        }
                    }
                }
            };

            if (mHandler != null) {
                mHandler.postDelayed(showDialogRunnable, 1300);
            }

            // Each page start arms a 10-second fallback on the view that is loading; it acts only
            // if no page has finished by then or an error flag is set.
            localDataRunnable.setWebView(view);

            if (mHandler != null) {
                mHandler.postDelayed(localDataRunnable, 10000);
            }

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            LoggerImpl.dB(Auth.TAG, "[AuthUIActivity] onLoadResource url : " + url);
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LoggerImpl.dB(Auth.TAG, "[AuthUIActivity] onPageFinished url : " + url);
            // Both flags are cleared before the about:blank check, so fallback runs that are still
            // pending do nothing unless that check sets the error flag again.
            webViewTimeoutFlag = false;
            webViewErrorFlag = false;

            if (webViewRetryDialog != null) {
                if (webViewRetryDialog.isShowing()) {
                    webViewRetryDialog.dismiss();
                    webViewRetryDialog = null;
                }
            }

            if (webProgressDialog != null) {
                if (webProgressDialog.isShowing()) {
                    webProgressDialog.dismiss();
                }
            }

            super.onPageFinished(view, url);

            // A finished about:blank counts as a failed load: the error flag is raised again and
            // the fallback is posted with no delay.
            if (TextUtils.equals(url, "about:blank")) {
                LoggerImpl.dB(Auth.TAG, "[AuthUIActivity] url is blank. try local view.\n");

                webViewErrorFlag = true;
                localDataRunnable.setWebView(view);
                if (mHandler != null) {
                    mHandler.postDelayed(localDataRunnable, 0);
                }

            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            LoggerImpl.wB(Auth.TAG, "[AuthUIActivity] (Deprecated) onReceivedError url : " + failingUrl);
            LoggerImpl.wB(Auth.TAG, "[AuthUIActivity] (Deprecated) onReceivedError errorCode : " + errorCode);
            LoggerImpl.wB(Auth.TAG, "[AuthUIActivity] (Deprecated) onReceivedError description : " + description);

            // Legacy error callback: raise the error flag and try the fallback two seconds later.
            webViewErrorFlag = true;
            localDataRunnable.setWebView(view);
            if (mHandler != null) {
                mHandler.postDelayed(localDataRunnable, 2000);
            }
        }

        @TargetApi(23)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            LoggerImpl.dB(Auth.TAG, "[AuthUIActivity] onReceivedError url : " + request.getUrl());

            // Only main-frame failures trigger the fallback; errors in sub-resources such as
            // images are passed to the default handling.
            if (request.isForMainFrame()) {
                LoggerImpl.wB(Auth.TAG, "[AuthUIActivity] onReceivedError MainFrame ErrorCode : " + error.getErrorCode());
                LoggerImpl.wB(Auth.TAG, "[AuthUIActivity] onReceivedError MainFrame Description : " + error.getDescription());

                webViewErrorFlag = true;
                localDataRunnable.setWebView(view);
                if (mHandler != null) {
                    mHandler.postDelayed(localDataRunnable, 2000);
                }
            } else {
                super.onReceivedError(view, request, error);
            }
        }

        @TargetApi(23)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // HTTP error statuses are only logged and trigger no fallback, so an error page that
            // the server still delivers is shown as it is.
            if (request.isForMainFrame()) {
                LoggerImpl.dB(Auth.TAG, "[AuthUIActivity] onReceivedHttpError url : " + request.getUrl());
                LoggerImpl.dB(Auth.TAG, "[AuthUIActivity] onReceivedHttpError errorResponse : " + errorResponse.getStatusCode());
            }

            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            LoggerImpl.wB(Auth.TAG, "[AuthUIActivity] onReceivedSslError ErrorCode : " + error.getPrimaryError());
            LoggerImpl.wB(Auth.TAG, "[AuthUIActivity] onReceivedSslError Description : " + error.toString());

            // The default WebViewClient handling cancels the load on an SSL error; the fallback is
            // then tried two seconds later.
            super.onReceivedSslError(view, handler, error);

            webViewErrorFlag = true;
            localDataRunnable.setWebView(view);
            if (mHandler != null) {
                mHandler.postDelayed(localDataRunnable, 2000);
            }
        }

        /*
         Handles the c2s://activeuser callback scheme. Returns true when the url was consumed here,
         false to let the WebView load it.
        */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            LoggerImpl.dB(Auth.TAG, "[AuthUIActivity] shouldOverrideUrlLoading url : " + url);

            if (url != null) {
                try {
                    Uri uri = Uri.parse(url);
                    if (TextUtils.equals("c2s", uri.getScheme())) {
                        if (TextUtils.equals("activeuser", uri.getHost())) {
                            // Guards against a second callback while the first is still being
                            // handled; the close paths leave it set, so later callback URLs are
                            // not handled again.
                            if (isProgressingScheme == false) {
                                isProgressingScheme = true;

                                if (TextUtils.equals(ACTION_STATE, "com.galvivo.authv4.AUTHV4_AGREEMENT")) {
                                    isProgressingScheme = false;
                                    // In V4 mode the callback URL is stored on the current
                                    // agreement, and closeAgreementUI, with destroyParentActivity
                                    // false, records that agreement and loads the next one.
                                    destroyParentActivity = false;

                                    currentAgreement.scheme = url;
                                    closeAgreementUI(view, 1);

                                    return true;
                                }

                                String queryParameterName = null;

                                try {
                                    // When both parameters are present, "agreement" takes priority
                                    // over "agreement_ex".
                                    if (!TextUtils.isEmpty(uri.getQueryParameter("agreement"))) {
                                        queryParameterName = "agreement";
                                    } else if (!TextUtils.isEmpty(uri.getQueryParameter("agreement_ex"))) {
                                        queryParameterName = "agreement_ex";
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                LoggerImpl.dB(Auth.TAG, "[AuthUIActivity] queryParameterName : " + queryParameterName);

                                if (TextUtils.equals("agreement", queryParameterName)) {
                                    // Privacy Agreement parsing
                                    byte[] scheme_data = Base64.decode(uri.getQueryParameter(queryParameterName).getBytes(), Base64.CRLF);

                                    String scheme_data_string = new String(scheme_data);

                                    JSONObject item = new JSONObject(scheme_data_string).optJSONObject("item");
                                    if (item != null) {
                                        try {
                                            // Push 동의에 대한 정보가 있는 경우, Call Back을 호출.
                                            if (item.has("push")) {
                                                boolean push_receive = item.optBoolean("push", false);
                                                boolean night_receive = item.optBoolean("night_push", false);
                                                PushImpl.getInstance().onAgreement(true, new Push.RemotePush(push_receive, night_receive));
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Save Privacy Agreement Data
                                    Property.getInstance().setValue("auth.agreement_version", String.valueOf(agreement_version));
                                    Property.getInstance().setValue("auth.agreement_data", url);
                                    Property.getInstance().setValue("auth.agreement_privacy_state", "agree");

                                    if (!Property.getInstance().isAutosave())
                                        Property.getInstance().writeProperties(UserAgreeDialog.this);

                                    Property.getInstance().setValue("auth.agreement_agreed_ever", "true");

                                    if (!Property.getInstance().isAutosave())
                                        Property.getInstance().writeProperties();

                                    // Load the optional agreement page if one was given, otherwise close.
                                    if (!TextUtils.isEmpty(agreement_ex_url)) {
                                        isProgressingScheme = false;
                                        view.loadUrl(agreement_ex_url);
                                    } else {
                                        destroyParentActivity = false;
                                        closeAgreementUI(view, 0);
                                    }
                                    return true;
                                } else if (TextUtils.equals("agreement_ex", queryParameterName)) {
                                    try {
                                        String scheme_data = uri.getQueryParameter(queryParameterName);
                                        JSONObject sms = null;
                                        try {
                                            // The "agreement_ex" value is URL-decoded first and
                                            // then Base64-decoded; any failure leaves sms null,
                                            // which stores "null".
                                            byte[] base64decode = Base64.decode(URLDecoder.decode(scheme_data, "UTF-8"), Base64.CRLF);
                                            String scheme_data_string = new String(base64decode);
                                            sms = new JSONObject(scheme_data_string);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        if (sms != null) {
                                            // optInt returns 0 for a missing or non-numeric "sms",
                                            // so those cases store "0"; only values other than 0
                                            // and 1, such as 2, store "null".
                                            int state = sms.optInt("sms");

                                            Property.getInstance().setValue("auth.agreement_ex_state", state==1?"1":state==0?"0":"null");
                                            Property.getInstance().setValue("auth.agreement_ex_data", url);

                                            if (!Property.getInstance().isAutosave())
                                                Property.getInstance().writeProperties(UserAgreeDialog.this);
                                        } else {
                                            Property.getInstance().setValue("auth.agreement_ex_state", "null");

                                            if (!Property.getInstance().isAutosave())
                                                Property.getInstance().writeProperties(UserAgreeDialog.this);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();

                                        Property.getInstance().setValue("auth.agreement_ex_state", "null");

                                        if (!Property.getInstance().isAutosave())
                                            Property.getInstance().writeProperties(UserAgreeDialog.this);
                                    }

                                    // Set on both the success and failure paths, so reaching the
                                    // extra-page callback always marks the agreement as seen.
                                    Property.getInstance().setValue("auth.agreement_agreed_ever", "true");

                                    if (!Property.getInstance().isAutosave())
                                        Property.getInstance().writeProperties();

                                    // With the flag cleared, closing with 0 makes onDestroy report
                                    // success to AuthImpl.
                                    destroyParentActivity = false;
                                    closeAgreementUI(view, 0);
                                    return true;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any parsing exception, such as invalid JSON in the "agreement" payload, ends
                    // up here and makes the method return false, so the WebView tries to load the
                    // c2s URL itself.
                    e.printStackTrace();
                }
            }

            return false;
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // API 24+ entry point; it forwards the request URL to the string overload so both
            // paths behave the same.
            return this.shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        /**
         * Fallback for failed or timed-out loads. It compares the bundled file's version with the
         * stored version and loads the file when the bundled version is not older, and otherwise
         * closes the screen as passed.
         */
        class LocalDataRunnable implements Runnable {

            /**
             * Set from the view that started or failed before each post, so the fallback acts on
             * that WebView.
             */
            WebView webView = null;

            LocalDataRunnable() {
            }

            public void setWebView(WebView webView) {
                this.webView = webView;
            }

            @Override
            public void run() {
                // 웹 페이지에 에러가 생기거나 Timeout이 발생하였을 경우, Local Data를 Load.
                if (webViewTimeoutFlag == true || webViewErrorFlag == true) {
                    LoggerImpl.dB(Auth.TAG, "[AuthUIActivity] webViewTimeoutFlag : " + webViewTimeoutFlag);
                    LoggerImpl.dB(Auth.TAG, "[AuthUIActivity] webViewErrorFlag : " + webViewErrorFlag);

                    int localVersion = 0;
                    try {
                        localVersion = Integer.valueOf(Property.getInstance().getValue("auth.agreement_local_ver"));
                    } catch (Exception e) {
                    }

                    // In V4 mode with no current agreement, a REQUIRE "terms" agreement pointing
                    // at the local file is made up, so closing or advancing still has an agreement
                    // to record.
                    if (TextUtils.equals(ACTION_STATE, "com.galvivo.authv4.AUTHV4_AGREEMENT")) {
                        if (currentAgreement == null) {
                            currentAgreement = new Agreement(null, null, true, Agreement.ViewMode.REQUIRE, "terms", Property.getInstance().getValue("auth.agreement_local_file"), null, localVersion, null, null);
                        } else {
                            // With an agreement already showing, its version is copied to
                            // agreement_version for the log lines below.
                            agreement_version = currentAgreement.version;
                        }
                    }

                    // The default mode compares against "auth.agreement_version" and V4 mode
                    // against "authv4.agreement_version_terms"; a missing or non-numeric value
                    // parses to 0.
                    String storedAgreementVersion = "0";
                    if (ACTION_STATE == null) {
                        storedAgreementVersion = Property.getInstance().getValue("auth.agreement_version");
                    } else {
                        if (TextUtils.equals(ACTION_STATE, "com.galvivo.authv4.AUTHV4_AGREEMENT")) {
                            storedAgreementVersion = Property.getInstance().getValue("authv4.agreement_version_terms");
                        }
                    }

                    int storedVersion = 0;
                    try {
                        storedVersion = Integer.parseInt(storedAgreementVersion);
                    } catch (Exception e) {
                    }

                    LoggerImpl.dB(Auth.TAG, "[AuthUIActivity] webViewTimeout runnable agreement_version : " + agreement_version);
                    LoggerImpl.dB(Auth.TAG, "[AuthUIActivity] webViewTimeout runnable localVersion : " + localVersion);
                    LoggerImpl.dB(Auth.TAG, "[AuthUIActivity] webViewTimeout runnable storedAgreementVersion : " + storedVersion);

                    // With no readable "auth.agreement_local_ver" localVersion stays 0 for the
                    // comparison with the stored version.
                    if (localVersion >= storedVersion) {
                        if (!TextUtils.isEmpty(Property.getInstance().getValue("auth.agreement_local_file"))) {
                            LoggerImpl.dB(Auth.TAG, "[AuthUIActivity] loading Local Data.");
                            webView.loadUrl("file:///android_res/raw/" + Property.getInstance().getValue("auth.agreement_local_file"));
                        } else {
                            LoggerImpl.dB(Auth.TAG, "[AuthUIActivity] Local Data is Empty.");

                            if (webProgressDialog != null) {
                                if (webProgressDialog.isShowing()) {
                                    webProgressDialog.dismiss();
                                }
                            }

                            LoggerImpl.dB(Auth.TAG, "[AuthUIActivity] AGREEMENT_VERSION_PROPERTY - ZERO, close Agreement UI");
                            // No bundled file to fall back to: close with -1 and leave
                            // destroyParentActivity as it is, which in V3 mode ends the app or
                            // reports a cancel.
                            closeAgreementUI(webView, -1);
                        }
                    } else {
                        LoggerImpl.dB(Auth.TAG, "[AuthUIActivity] Stored agreement version is higher than local version. pass Agreement UI");

                        if (webProgressDialog != null) {
                            if (webProgressDialog.isShowing()) {
                                webProgressDialog.dismiss();
                            }
                        }
                        // A newer stored version means the user already agreed, so leaving counts
                        // as a pass.
                        destroyParentActivity = false;
                        closeAgreementUI(webView, 0);
                    }

                }
            }
        }
    }

    /**
     * Returns agreementList[agreementCount] and moves the index forward; it returns null when the
     * list is null or used up, and the index only grows when an agreement is returned. For
     * example, a list of two gives a0, a1, null, null and so on.
     */
    private Agreement nextAgreement() {
        Agreement agreement = null;
        LoggerImpl.dB(AuthV4.TAG, "[PlayerUIActivity] nextAgreement: " + agreementCount);

        try {
            if (agreementList != null && agreementList.size() > agreementCount)
                agreement = agreementList.get(agreementCount++);
        } catch (Exception e) {
            LoggerImpl.wB(AuthV4.TAG, "nextAgreement exception: " + e.toString());
        }

        LoggerImpl.dB(AuthV4.TAG, "\n" + agreement);

        return agreement;
    }

    /**
     * Requires userAgreeAnimation to be set, because each branch calls it without a null check. V3
     * passes resultCode straight through. In the other modes a required agreement closes with 1;
     * otherwise the current agreement is recorded and the next one is loaded, or, when none are
     * left, RESULT_OK (-1) is set with agreedList and the screen closes with 1.
     */
    private void closeAgreementUI(final WebView view, int resultCode) {
        if (ACTION_STATE == null) {
            userAgreeAnimation.closeAgreementUI(resultCode);
        } else {
            if (destroyParentActivity) {
                userAgreeAnimation.closeAgreementUI(1);
            } else {
                if (currentAgreement != null) {
                    agreedList.add(currentAgreement);
                }

                currentAgreement = nextAgreement();
                if (currentAgreement != null) {
                    // Each newly loaded agreement resets the flag from its own view mode, so a
                    // REQUIRE agreement later in the list makes leaving fatal again.
                    destroyParentActivity = (currentAgreement.VIEWMODE == Agreement.ViewMode.REQUIRE) ? true : false;
                    view.loadUrl(currentAgreement.url);
                } else {
                    Intent intent = new Intent();
                    intent.putParcelableArrayListExtra("agreementList", agreedList);
                    // -1 is Activity.RESULT_OK; the caller reads the passed agreements from the
                    // "agreementList" extra.
                    setResult(-1, intent);

                    userAgreeAnimation.closeAgreementUI(1);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        LoggerImpl.dB(Auth.TAG, "[AuthUIActivity] onDestroy");

        // Pending callbacks are removed in every mode; the handlers themselves are dropped only in
        // the V3 mode.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mBackKeyHandler != null) {
            mBackKeyHandler.removeCallbacksAndMessages(null);
        }
        if (ACTION_STATE == null) {
            mHandler = null;
            mBackKeyHandler = null;
        }

        // Leaving without passing ends the app, or with the exit event enabled reports the cancel
        // to the auth listeners instead. Passing or agreeing in the V1 agreement mode resumes
        // Auth.initialize.
        if (destroyParentActivity) {
            if (Configuration.getExitEventEnabled()) {
                // With the exit event enabled, the cancel is reported to both the V1 and the V4
                // auth listeners instead of ending the app.
                AuthImpl.getInstance().onAgreementUIFinish(false);
                AuthV4Impl.getInstance().onSetupCanceled();
            } else {
                Android.finish();
            }
        } else if (ACTION_STATE == null) {
            AuthImpl.getInstance().onAgreementUIFinish(true);
        }

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the V3 mode forwards rotation to the animation; portrait and landscape both call
        // the same method, and other orientation values are ignored.
        if (ACTION_STATE == null) {
            if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                userAgreeAnimation.configurationChanged();
            } else if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
                userAgreeAnimation.configurationChanged();
            }
        }
    }

    /**
     * A TextView that can shrink its text after drawing until its first line fits a pixel limit; a
     * maxHeight of -1 turns the limit off even when fitting is enabled.
     */
    protected class TextFitTextView extends TextView {

        boolean fit = false;
        int maxHeight = -1;

        public TextFitTextView(Context context) {
            super(context);
        }

        public TextFitTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public TextFitTextView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public void setFitTextToBox(Boolean f) {
            setFitTextToBox(f, -1);
        }

        public void setFitTextToBox(Boolean f, int maxHeight) {
            fit = f;
            this.maxHeight = maxHeight;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (fit) {
                _shrinkToFit();
            }
        }

        /**
         * getLineBounds returns the baseline y of the first line; while that is above maxHeight,
         * the size drops by 2 px and the check runs again, each change triggering another layout
         * and draw.
         */
        protected void _shrinkToFit() {
            Rect rect = new Rect();
            int bounds = getLineBounds(0, rect);
            float textsize = getTextSize();
            if (maxHeight > 0 && bounds > maxHeight) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize - 2);
                _shrinkToFit();
            }
        }
    }

    // ************* String Set from Property
    public void setAgreementText(Context context) {
        // Replaces the English defaults with localized resource strings for the retry dialog, the
        // Back toast and the loading dialog.
        errorTitleText = Resource.getString("hive_useragree_dialog_title");
        errorMsgText = Resource.getString("hive_useragree_dialog_msg");
        retryText = Resource.getString("hive_useragree_dialog_retry");
        quitText = Resource.getString("hive_useragree_dialog_quit");
        backKeyText = Resource.getString("hive_useragree_dialog_backkey");
        loadingText = Resource.getString("hive_useragree_dialog_loading");
    }

    // ************* Request PERMISSION From OS
    @TargetApi(23)
    private void requestPermission() {
        // @deniedPerm - OS permissions What is not granted
        final String[] deniedPerm = CheckPermission.getInstance().getDeniedPermissionList(this);

        if (useCheckPermissionUI == true) {
            // With the UI enabled, the layout is shown first and the decision below waits for its
            // onFinished.
            newPermissionUILayout = new CheckPermissionLayoutV2(this, new CheckPermissionLayoutV2.OnFinishedListener() {
                @Override
                public void onFinished() {
                    if (deniedPerm.length > 0 && CheckPermission.getInstance().isOSpermissionRequestedWhileSetup(UserAgreeDialog.this) == false) {
                        // The OS answer comes back through onRequestPermissionsResult with this
                        // same request code, which then finishes the flow.
                        UserAgreeDialog.this.requestPermissions(deniedPerm, 29512);
                        CheckPermission.getInstance().osPermissionRequestedWhileSetup(UserAgreeDialog.this);
                    } else {
                        // Nothing to request, or already asked during this setup: the listener is
                        // told at once and the activity closes without ending the app.
                        destroyParentActivity = false;

                        CheckPermission.getInstance().getListener().onAuthCheckPermissionListener();
                        finish();
                    }
                }
            });
        } else {
            if (deniedPerm.length > 0 && CheckPermission.getInstance().isOSpermissionRequestedWhileSetup(this) == false) {
                requestPermissions(deniedPerm, 29512);
                CheckPermission.getInstance().osPermissionRequestedWhileSetup(this);
            } else {
                destroyParentActivity = false;
                CheckPermission.getInstance().getListener().onAuthCheckPermissionListener();

                finish();
            }
        }
    }

    // OS permission request callback
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LoggerImpl.dB(Auth.TAG, "[AuthUIActivity] onRequestPermissionsResult - " + requestCode);

        if (requestCode == 29512) {
            LoggerImpl.dB(Auth.TAG, "[AuthUIActivity] onRequestPermissionsResult");

            // Every result for this code, granted or denied, is treated as done; the listener
            // decides what to do with the permission state.
            destroyParentActivity = false;
            CheckPermission.getInstance().getListener().onAuthCheckPermissionListener();

            finish();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LoggerImpl.dB(Auth.TAG, "[AuthUIActivity] onActivityResult - " + requestCode);

        if (requestCode == 31112) {
            // Coming back with this request code runs the permission check again, so the denied
            // list is recomputed from the current grants.
            requestPermission();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
