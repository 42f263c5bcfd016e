/*
 * Shows an agreement page in a web view, or runs a runtime permission check, depending on the
 * launching intent's action. onCreate picks the mode, scales layout units to the screen and builds
 * a body with top and bottom boards around the web view, and onStart opens the board animation.
 * The web view client and its scheme handler record consent in stored properties. They fall back
 * to a bundled raw file when the remote page fails or stalls, and they leave through
 * closeAgreementUI. destroyParentActivity starts true, and only paths that should not end the host
 * clear it; onDestroy reads it to decide whether the host is ended or notified of cancellation.
 */
package com.galvivo.auth

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Base64
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.Window
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.ImageView.ScaleType
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.RelativeLayout.CENTER_IN_PARENT
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView

import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.Push.RemotePush
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Impl.Agreement
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveContext
import com.galvivo.core.Scheme
import com.galvivo.core.StringUtil
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.base.LoggerImpl
import com.galvivo.permission.CheckPermission
import com.galvivo.permission.CheckPermissionLayoutV2
import com.galvivo.push.PushImpl
import com.galvivo.ui.R
import com.galvivo.base.Resource
import com.galvivo.webview.HiveSchemeHandler

import java.net.URLDecoder

import kotlin.math.sqrt

import org.json.JSONObject

/**
 * The Activity runs in one of three modes held in ACTION_STATE, and most methods branch on that
 * field. The agreement modes build their UI in onCreate, while the permission mode builds none.
 */
class UserAgreeDialog : Activity() {

    /**
     * Launch action. Null means the single-agreement flow driven by url and agreement_ex_url. The
     * authv4 agreement action means a list of agreements shown in turn. The check-permission
     * action means no agreement UI is built at all.
     */
    private var ACTION_STATE: String? = null
    private var DP = 0f
    /**
     * Index of the entry nextAgreement returns next from agreementList; it only ever increases.
     */
    private var agreementCount = 0
    private var agreementList: ArrayList<Agreement>? = null
    private var agreement_ex_url: String? = null
    /**
     * Set by the first back press and cleared by mBackKeyHandler 2 seconds later, so a second
     * press within that window closes the UI.
     */
    private var backKeyFlag = false
    private var bodyLayout: ViewGroup? = null
    private var currentAgreement: Agreement? = null
    /**
     * Screen size in pixels, passed to the animation together with xDP, yDP and boardHeight.
     */
    private var displayHeight = 0
    private var displayWidth = 0
    private var fontDP = 0f
    private var horizontalScrollView: HorizontalScrollView? = null
    private var mBackKeyHandler: Handler? = null
    private var mHandler: Handler? = null
    private lateinit var mainLayout: ViewGroup
    private var newPermissionUILayout: CheckPermissionLayoutV2? = null
    private var url: String? = null
    private var userAgreeAnimation: UserAgreeAnimation? = null
    private var verticalScrollView: ScrollView? = null
    private var webView: HiveWebView? = null
    private var webViewErrorFlag = false
    /**
     * Retry dialog from getRetryAgreementVersionDialog; onPageFinished dismisses it and resets the
     * field to null.
     */
    private var webViewRetryDialog: AlertDialog? = null
    /**
     * Per-axis scale, first set to dpi/160 and then reduced by a factor chosen from the screen
     * diagonal in onCreate.
     */
    private var xDP = 0f

    private var yDP = 0f
    /**
     * Version passed by the launching intent in the single-agreement flow. It is saved as the
     * accepted version when the page reports agreement. In list mode the local fallback overwrites
     * it from currentAgreement.
     */
    private var agreement_version = -1

    /**
     * One params object shared by the web view and both scroll views.
     */
    private val FILL_PARAMS = LinearLayout.LayoutParams(-1, -1)
    private var bodyBackgroundColor = Color.rgb(232, 232, 232)
    private var innerTextboxBackgroundColor = Color.rgb(216, 216, 216)
    /**
     * Starts true, so closing without a clearing path also ends the host in onDestroy. Every route
     * meant to leave the host running sets it to false before closing or finishing.
     */
    internal var destroyParentActivity = true

    /**
     * True until the first onPageFinished. The delayed progress dialog, the retry check and the
     * local fallback act only while it, or webViewErrorFlag for the fallback, is still set.
     * Nothing in this class sets it back to true.
     */
    private var webViewTimeoutFlag = true

    /**
     * English defaults, which setAgreementText replaces with resource strings during onCreate.
     */
    private var errorTitleText = "Privacy Policy"
    private var errorMsgText = "Network connection is unstable.Please try again after checking your network status."
    private var retryText = "Retry"
    private var quitText = "Quit"
    private var backKeyText = "Tap the Back Button again to exit."
    private var loadingText = "Loading..."

    private var useCheckPermissionUI = true

    /**
     * Agreements accepted so far in list mode. They are returned in the result intent once the
     * next agreement has no URL.
     */
    private val agreedList = ArrayList<Agreement>()

    /**
     * Computed at construction from Configuration's context. boardHeight below reads it, so this
     * declaration must stay above it.
     */
    internal val density = Configuration.getContext().resources.displayMetrics.density

    /**
     * Board image height of 35 dp in pixels, for example 105 px at density 3.0.
     */
    private val boardHeight = (35 * density).toInt()

    /**
     * Text view that, when enabled, shrinks its text after each draw until the first line's
     * baseline fits within a pixel limit.
     */
    inner class TextFitTextView : TextView {
        private var _fit: Boolean = false
        private var _maxHeight: Int = -1

        constructor(context: Context) : super(context)

        constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

        constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

        // With the default maxHeight of -1 no shrinking happens, because _shrinkToFit only acts
        // when the limit is positive.
        @JvmOverloads
        fun setFitTextToBox(fit: Boolean, maxHeight: Int = -1) {
            this._fit = fit
            this._maxHeight = maxHeight
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)

            if (_fit)
                _shrinkToFit()
        }

        private fun _shrinkToFit() {
            val boundsRect = Rect()
            val firstLinePos = this.getLineBounds(0, boundsRect)
            val textSize = this.textSize
            if (_maxHeight > 0 && firstLinePos > _maxHeight) {
                this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 2f)
                _shrinkToFit()
            }
        }
    }


    enum class WebViewState {
        AGREEMENT, AGREEMENT_EX
    }

    /**
     * Wraps the base context with the game language so resources resolve in that locale. With a
     * null base context, super is not called.
     */
    override fun attachBaseContext(newBase: Context?) {
        newBase?.let {
            super.attachBaseContext(HiveContext.wrap(it, com.galvivo.core.Configuration.getGameLanguage()))
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTheme(R.style.Theme_Hive_AppCompat_Translucent)
        theme.applyStyle(Resource.getHiveStyleId(this), true)

        window.addFlags(2)
        val wlmp = window.attributes
        wlmp.dimAmount = 0.8f
        window.attributes = wlmp

        // Only message 0 is used. It is sent 2 seconds after the first back press to re-arm the
        // double-press check.
        mBackKeyHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                if (msg.what == 0) {
                    backKeyFlag = false
                }
                super.handleMessage(msg)
            }
        }
        // The permission mode stops here. mainLayout is never initialized in this mode, which is
        // why onStart and onConfigurationChanged touch the UI only in the agreement modes.
        useCheckPermissionUI = intent.getBooleanExtra("useUI", true)
        if (TextUtils.equals(intent.action, "com.galvivo.auth.CHECK_PERMISSION")) {
            ACTION_STATE = intent.action
            LoggerImpl.d(Auth.TAG, "[AuthUIActivity] AuthUIActivity onCreate - Action: " + ACTION_STATE!!)
            requestPermission()
        } else {

            // Loads the localized texts before any dialog, toast or progress message can use them.
            setAgreementText(this)

            mHandler = Handler()

            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            displayWidth = displayMetrics.widthPixels
            displayHeight = displayMetrics.heightPixels
            DP = displayMetrics.density
            xDP = displayMetrics.xdpi / 160
            yDP = displayMetrics.ydpi / 160

            // Screen diagonal in inches, from pixels over dots per inch on each axis. For example,
            // 1080×1920 at 420 dpi gives 2.57 and 4.57 inches, a diagonal of about 5.24. That
            // selects the 0.7 branch, so xDP = 420/160 × 0.7 ≈ 1.84.
            val diagonal = sqrt(((displayWidth/displayMetrics.xdpi).let{ it * it } + (displayHeight/displayMetrics.ydpi).let{ it * it }).toDouble())
            fontDP = DP

            // Font scale is the density capped at 1.5, except that screens under 500 px on both
            // sides use 1.7. The diagonal branches then adjust it. For example, density 2.625 is
            // capped to 1.5 and stays 1.5 on a 5.24 inch screen.
            if (displayHeight < 500 && displayWidth < 500) {
                fontDP = 1.7f
            } else if (fontDP > 1.5f) {
                fontDP = 1.5f
            }

            // Larger screens keep more of their dpi-based scale: the factor runs from 0.85 above
            // 10 inches down to 0.5 at 4 inches or less.
            if (diagonal > 10.0) {
                xDP *= 0.85f
                yDP *= 0.85f
                fontDP *= 0.85f
            }else if (diagonal > 7.0) {
                xDP *= 0.8f
                yDP *= 0.8f
                fontDP *= 0.9f
            }else if (diagonal > 6.0) {
                xDP *= 0.75f
                yDP *= 0.75f
                fontDP *= 0.95f
            }else if (diagonal > 5.0) {
                xDP *= 0.7f
                yDP *= 0.7f
                fontDP *= 1.0f
            }else if (diagonal > 4.75) {
                xDP *= 0.65f
                yDP *= 0.65f
                fontDP *= 1.15f
            }else if (diagonal > 4.5) {
                xDP *= 0.60f
                yDP *= 0.60f
                fontDP *= 1.2f
            }else if (diagonal > 4.0) {
                xDP *= 0.55f
                yDP *= 0.55f
                fontDP *= 1.3f
            }else  {
                xDP *= 0.50f
                yDP *= 0.50f
                fontDP *= 1.35f
            }

            // List mode reads the agreements as parcelables. Single mode reads a version, the main
            // URL and the extra URL instead.
            if (TextUtils.equals(intent.action, "com.galvivo.authv4.AUTHV4_AGREEMENT")) {
                ACTION_STATE = intent.action
                LoggerImpl.d(AuthV4.TAG, "[PlayerUIActivity] PlayerUIActivity onCreate - Action: " + ACTION_STATE!!)
                agreementList = intent.getParcelableArrayListExtra("agreementList")
            } else {
                ACTION_STATE = null
                agreement_version = intent.getIntExtra("agreement_version", -1)
                url = intent.getStringExtra("url")
                agreement_ex_url = intent.getStringExtra("agreement_ex_url")
            }

            bodyBackgroundColor = Color.rgb(232, 232, 232)
            innerTextboxBackgroundColor = Color.rgb(216, 216, 216)

            // createUI also creates the web view and schedules its first load, so the intent
            // extras above must be read first.
            mainLayout = createUI()
            setContentView(mainLayout)
        }
    }

    override fun onStart() {
        super.onStart()

        // The animation is created once and reused when onStart runs again. Every start replays
        // the opening.
        if (ACTION_STATE == null || TextUtils.equals(ACTION_STATE, "com.galvivo.authv4.AUTHV4_AGREEMENT")) {
            if (userAgreeAnimation == null) {
                userAgreeAnimation = UserAgreeAnimation(
                    this,
                    mainLayout,
                    xDP,
                    yDP,
                    displayWidth,
                    displayHeight,
                    boardHeight
                )
            }
            userAgreeAnimation!!.openAgreementUI()
        }

    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Every back press is forwarded to the page's backKeyPressed script before the
            // activity decides what to do.
            webView?.loadUrl("javascript:backKeyPressed();")

            // In the agreement modes, a first press shows a toast and arms backKeyFlag. A second
            // press within 2 seconds closes with -1 while destroyParentActivity is set, and with 0
            // otherwise. super.onKeyDown is not called for these presses.
            if (ACTION_STATE == null || TextUtils.equals(ACTION_STATE, "com.galvivo.authv4.AUTHV4_AGREEMENT")) {
                if (!backKeyFlag) {
                    Toast.makeText(this, backKeyText, Toast.LENGTH_SHORT).show()
                    backKeyFlag = true
                    mBackKeyHandler?.sendEmptyMessageDelayed(0, 2000)
                } else {
                    if (userAgreeAnimation != null) {
                        closeAgreementUI(webView, if (destroyParentActivity) -1 else 0)
                    } else {
                        this.finish()
                    }
                }
            } else if (TextUtils.equals(ACTION_STATE, "com.galvivo.auth.CHECK_PERMISSION")) {
                // Permission mode hands the press to the permission layout, if one was created.
                newPermissionUILayout?.onBackKeyDown()
            } else {
                return super.onKeyDown(keyCode, event)
            }

            return false
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Converts a layout unit to horizontal pixels, truncating toward zero; yDP does the same
     * vertically.
     */
    private fun xDP(num: Int): Int {
        return (num * xDP).toInt()
    }

    private fun yDP(num: Int): Int {
        return (num * yDP).toInt()
    }

    private fun createUI(): ViewGroup {
        val mainLayout = RelativeLayout(this)
        val mainLayoutParams = RelativeLayout.LayoutParams(-1, -1)
        mainLayoutParams.addRule(13)
        mainLayout.layoutParams = mainLayoutParams
        mainLayout.setPadding(xDP(10), yDP(10), xDP(10), yDP(10))

        val verticalScrollView = ScrollView(this)
        verticalScrollView.layoutParams = FILL_PARAMS
        verticalScrollView.isSmoothScrollingEnabled = true
        this.verticalScrollView = verticalScrollView
        val horizontalScrollView = HorizontalScrollView(this)
        horizontalScrollView.layoutParams = FILL_PARAMS
        horizontalScrollView.isSmoothScrollingEnabled = true
        this.horizontalScrollView = horizontalScrollView
        // The boards get their ids inside their builders, so they must be built before the body's
        // rules reference boardTop.id and boardDown.id.
        val boardTop = createBoardTop()
        val boardDown = createBoardDown()
        val bodyLayout = RelativeLayout(this)
        val bodyParam = RelativeLayout.LayoutParams(-1, -1)
        // Negative vertical margins pull the body under the boards. For example, with yDP at 1.84,
        // yDP(-5) truncates to -9 px.
        bodyParam.setMargins(xDP(10), yDP(-5), xDP(10), yDP(-5))
        bodyParam.addRule(3, boardTop.id)
        bodyParam.addRule(2, boardDown.id)
        // Fixed ids let RelativeLayout rules refer to these views: 1000 is the top board, 1100 the
        // bottom board and 1200 the body.
        bodyLayout.id = 1200
        bodyLayout.layoutParams = bodyParam
        bodyLayout.setBackgroundColor(bodyBackgroundColor)

        bodyLayout.addView(createWebView().also { webView = it })
        this.bodyLayout = bodyLayout
        // The body is added before the boards, so the boards draw over its overlapping edges.
        mainLayout.addView(bodyLayout as RelativeLayout)
        mainLayout.addView(boardTop)
        mainLayout.addView(boardDown)
        return mainLayout
    }

    private fun createBoardTop(): ViewGroup {
        val boardTopLayout = RelativeLayout(this)
        val boardTopParams = RelativeLayout.LayoutParams(-2, -2)
        boardTopParams.addRule(10)
        boardTopLayout.layoutParams = boardTopParams
        boardTopLayout.id = 1000

        val boardTopImageViewParams = RelativeLayout.LayoutParams(-1, boardHeight)
        boardTopImageViewParams.addRule(9)
        boardTopImageViewParams.addRule(11)

        val boardTopImageView = ImageView(this)
        boardTopImageView.layoutParams = boardTopImageViewParams
        boardTopImageView.setImageResource(Resource.getDrawableId(this, "hive_round_top_10_rad"))
        boardTopImageView.scaleType = ScaleType.FIT_XY
        boardTopLayout.addView(boardTopImageView, boardTopImageViewParams)

        // App ids ending in any of the four listed suffixes, ignoring case, get no logo. All
        // others get a logo chosen by company index: indexes 1 and 2 have their own drawables, and
        // any other value uses THIRD_PARTY_LOGO_NAME.
        val appId: String = ConfigurationImpl.getAppId()
        if (appId.endsWith("huawei", true)
            || appId.endsWith("gamecenter", true)
            || appId.endsWith("vivo", true)
            || appId.endsWith("mi", true)
        ) {
            LoggerImpl.d(Auth.TAG, "Remove CI for china module")
        } else {

            val logoImageParams = RelativeLayout.LayoutParams(-2, -2)
            logoImageParams.addRule(CENTER_IN_PARENT)

            val logoImageView = AppCompatImageView(this)

            val ci: String = when (ConfigurationImpl.getCompanyIndex()) {
                1 -> {
                    "auth_logo_com2us"
                }
                2 -> {
                    "auth_logo_com2us_holdings"
                }
                else -> {
                    THIRD_PARTY_LOGO_NAME
                }
            }

            val logotType = Resource.getDrawableId(this, ci)

            // A zero id means the drawable name was not found. The image view is still added, just
            // without an image.
            if (logotType != 0) {
                logoImageView.setImageResource(logotType)
            } else {
                LoggerImpl.i(Auth.TAG, "[AuthUIActivity] can't board top res-id.")
            }

            logoImageView.layoutParams = logoImageParams
            boardTopLayout.addView(logoImageView)
        }

        return boardTopLayout
    }

    private fun createBoardDown(): ViewGroup {
        val boardDownLayout = RelativeLayout(this)

        val boardDownParams = RelativeLayout.LayoutParams(-2, -2)
        boardDownParams.addRule(12)
        boardDownLayout.layoutParams = boardDownParams
        boardDownLayout.id = 1100

        val boardDownImageViewParams = RelativeLayout.LayoutParams(-1, boardHeight)
        boardDownImageViewParams.addRule(9)
        boardDownImageViewParams.addRule(11)

        val boardDownImageView = ImageView(this)
        boardDownImageView.layoutParams = boardDownImageViewParams
        boardDownImageView.setImageResource(Resource.getDrawableId(this, "hive_round_bottom_10_rad"))
        boardDownImageView.scaleType = ScaleType.FIT_XY
        boardDownLayout.addView(boardDownImageView, boardDownImageViewParams)

        val appId: String = ConfigurationImpl.getAppId()
        if (appId.endsWith("huawei", true)
            || appId.endsWith("gamecenter", true)
            || appId.endsWith("vivo", true)
            || appId.endsWith("mi", true)
        ) {
            LoggerImpl.d(Auth.TAG, "Remove CI for china module")
        } else {

            val boardDownImageView2Params = RelativeLayout.LayoutParams(-2, -2)
            boardDownImageView2Params.addRule(CENTER_IN_PARENT)

            val boardDownImageView2 = AppCompatImageView(this)

            val ci: String = when (ConfigurationImpl.getCompanyIndex()) {
                1 -> {
                    "auth_copyright_com2us"
                }
                2 -> {
                    "auth_copyright_com2us_holdings"
                }
                else -> {
                    THIRD_PARTY_COPYRIGHT_NAME
                }
            }

            val logotType = Resource.getDrawableId(this, ci)

            if (logotType != 0) {
                boardDownImageView2.setImageResource(logotType)
            } else {
                LoggerImpl.i(Auth.TAG, "[AuthUIActivity] can't board down res-id.")
            }

            boardDownImageView2.layoutParams = boardDownImageView2Params
            boardDownLayout.addView(boardDownImageView2)
        }

        return boardDownLayout
    }

    /**
     * JavaScript is enabled for the agreement pages and their back-key hook. With LOAD_NO_CACHE,
     * each load bypasses the cache.
     */
    private fun createWebView(): HiveWebView {

        val view = HiveWebView(this)
        view.layoutParams = FILL_PARAMS
        view.settings.javaScriptEnabled = true
        view.webViewClient = WebViewCallBack()
        view.settings.defaultTextEncodingName = "UTF-8"
        view.settings.setCacheMode(WebSettings.LOAD_NO_CACHE)

        view.setBackgroundColor(innerTextboxBackgroundColor)

        // Only single mode with neither URL set falls back at once. It loads the bundled raw file
        // if a name is stored; otherwise it closes. A stored version of "0" closes with -1, which
        // ends the host, while any other value clears destroyParentActivity and closes with 0.
        if (TextUtils.isEmpty(url) && TextUtils.isEmpty(agreement_ex_url) && ACTION_STATE == null) {
            LoggerImpl.d(Auth.TAG, "[AuthUIActivity] url is empty, loading Local Data")
            if (!TextUtils.isEmpty(Property.INSTANCE.getValue(AuthKeys.AGREEMENT_LOCAL_FILE_NAME))) {

                // Loads are posted with zero delay, so they run on a later turn of the main
                // thread's queue, after onCreate has returned.
                mHandler!!.postDelayed({
                    view.loadUrl("file:///android_res/raw/" + Property.INSTANCE.getValue(
                        AuthKeys.AGREEMENT_LOCAL_FILE_NAME
                    ))
                }, 0)

            } else {
                LoggerImpl.d(Auth.TAG, "[AuthUIActivity] loading Local Data failed, Local Data is empty.")
                if (TextUtils.equals("0", Property.INSTANCE.getValue(AuthKeys.AGREEMENT_VERSION))) {
                    LoggerImpl.d(Auth.TAG, "[AuthUIActivity] AGREEMENT_VERSION_PROPERTY - ZERO, close Agreement UI")
                    if (userAgreeAnimation != null) {
                        closeAgreementUI(view, -1)
                    } else {
                        this.finish()
                    }
                } else {
                    LoggerImpl.d(Auth.TAG, "[AuthUIActivity] AGREEMENT_VERSION_PROPERTY - Exist, pass Agreement UI")
                    destroyParentActivity = false
                    if (userAgreeAnimation != null) {
                        closeAgreementUI(view, 0)
                    } else {
                        this.finish()
                    }
                }
            }
        } else {
            // List mode takes the first agreement. A required view mode keeps
            // destroyParentActivity true, so leaving ends the host. An entry without a URL is
            // passed to closeAgreementUI, which counts it as agreed and advances.
            if ( TextUtils.equals(ACTION_STATE, "com.galvivo.authv4.AUTHV4_AGREEMENT")) {
                currentAgreement = nextAgreement()
                mHandler!!.postDelayed(Runnable {
                    val url = currentAgreement?.url
                    if (currentAgreement != null && url != null && !url.isBlank()) {
                        destroyParentActivity =
                                currentAgreement?.VIEWMODE == Agreement.ViewMode.REQUIRE
                        view.loadUrl(url)
                    } else {
                        destroyParentActivity = false
                        closeAgreementUI(view, 1)
                    }
                }, 0)
            } else {
                // Single mode loads the main URL, or the extra URL when only that one is set.
                // Otherwise the scheme handler loads agreement_ex_url later.
                mHandler!!.postDelayed(Runnable {
                    if(url != null && !url!!.isBlank()) {
                        view.loadUrl(url!!)
                    } else if(agreement_ex_url != null && !agreement_ex_url!!.isBlank()) {
                        view.loadUrl(agreement_ex_url!!)
                    }
                }, 0)
            }
        }

        return view
    }

    /**
     * Retry reloads the page and, if no page has finished after 10 seconds, builds and shows a
     * fresh copy of this dialog. Quit dismisses any progress dialog and closes with -1. The dialog
     * cannot be cancelled, so one of the two buttons must be chosen.
     */
    private fun getRetryAgreementVersionDialog(context: Context, webView: WebView, progressDialog: ProgressDialog?): AlertDialog {
        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder.setTitle(errorTitleText)
        alertDialogBuilder.setMessage(errorMsgText)
        alertDialogBuilder.setPositiveButton(retryText) { _: DialogInterface, _: Int ->
            LoggerImpl.d(Auth.TAG, "[AuthUIActivity] getRetryAgreementVersionDialog : retry")
            mHandler?.postDelayed(Runnable {
                if (webViewTimeoutFlag) {
                    this@UserAgreeDialog.webViewRetryDialog = getRetryAgreementVersionDialog(this, webView, progressDialog)
                    this@UserAgreeDialog.webViewRetryDialog!!.show()
                }
            }, 10000)

            webView.reload()
        }
        alertDialogBuilder.setNegativeButton(quitText) { _, _ ->
            LoggerImpl.d(Auth.TAG, "[AuthUIActivity] getRetryAgreementVersionDialog : quit")
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss()
            }
            closeAgreementUI(webView, -1)
        }
        return alertDialogBuilder.create()
    }

    /**
     * Returns the entry at agreementCount and advances the index, or returns null when the list is
     * null or the index has reached its size. For example, with three agreements the calls return
     * items 0, 1 and 2, then null.
     */
    private fun nextAgreement(): Agreement? {
        LoggerImpl.d(AuthV4.TAG, "[PlayerUIActivity] nextAgreement: " + agreementCount)
        var agreement: Agreement? = null
        try {
            val list = agreementList
            if (list != null && list.size > agreementCount) {
                agreement = list[agreementCount++]
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "nextAgreement exception: $e")
        }
        LoggerImpl.dL(AuthV4.TAG, "\n$agreement")
        return agreement
    }

    /**
     * In single mode, msg goes straight to the animation. In list mode msg is not read: if
     * destroyParentActivity is set, it closes with 1. Otherwise the current agreement is added to
     * agreedList and the next one is loaded if it has a URL. If it has none, agreedList is
     * returned with RESULT_OK before closing with 1.
     */
    private fun closeAgreementUI(webView: WebView?, msg: Int) {
        if (ACTION_STATE == null) {
            userAgreeAnimation?.closeAgreementUI(msg)
        } else {
            if (destroyParentActivity) {
                userAgreeAnimation?.closeAgreementUI(1)
            } else {
                currentAgreement?.let { agreedList.add(it) }
                currentAgreement = nextAgreement()
                val url = currentAgreement?.url
                if (currentAgreement != null && url != null && !url.isBlank()) {
                    // The newly loaded agreement's view mode decides again whether leaving it ends
                    // the host.
                    destroyParentActivity =
                            currentAgreement?.VIEWMODE == Agreement.ViewMode.REQUIRE
                    webView?.loadUrl(url)
                } else {
                    val intent = Intent()
                    intent.putParcelableArrayListExtra("agreementList", agreedList)
                    setResult(Activity.RESULT_OK, intent)
                    userAgreeAnimation?.closeAgreementUI(1)
                }
            }
        }
    }

    public override fun onDestroy() {
        LoggerImpl.d(Auth.TAG, "[AuthUIActivity] onDestroy")

        // Pending callbacks are removed in every flow; the handlers themselves are dropped only in
        // the legacy flow.
        mHandler?.removeCallbacksAndMessages(null)
        mBackKeyHandler?.removeCallbacksAndMessages(null)
        if (ACTION_STATE == null) {
            mHandler = null
            mBackKeyHandler = null
        }

        // If no clearing path ran, the host is ended. With exit events enabled, the
        // after-agreement listener gets onFinish(0, false) and setup is reported as cancelled;
        // otherwise Android.finish is called.
        if (destroyParentActivity) {
            if (ConfigurationImpl.exitEventEnabled) {
                val listener = AuthImpl.getInternalAfterAgreementListener()
                listener?.onFinish(0, false)
                AuthV4Impl.onSetupCanceled()
            } else {
                Android.finish()
            }
        }

        super.onDestroy()
    }

    /**
     * Only single mode forwards orientation changes, and both orientation values lead to the same
     * call.
     */
    override fun onConfigurationChanged(paramConfiguration: android.content.res.Configuration) {
        super.onConfigurationChanged(paramConfiguration)
        if (ACTION_STATE == null) {
            if (paramConfiguration.orientation == 1) {
                userAgreeAnimation?.configurationChanged()
            } else if (paramConfiguration.orientation == 2) {
                userAgreeAnimation?.configurationChanged()
            }
        }
    }

    /**
     * Handles the page's activeuser link on the scheme checked below. While isProgressingScheme is
     * set, a second such link is not handled here; it goes to the base handler, as do all other
     * links.
     */
    private inner class UserAgreeSchemeHandler : HiveSchemeHandler() {
        var isProgressingScheme = false

        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.dL(Auth.TAG, "[AuthUIActivity] schemeEvent : $scheme")
            LoggerImpl.dR(Auth.TAG, "[AuthUIActivity] schemeEvent")

            when {
                TextUtils.equals("c2s", scheme.scheme) && TextUtils.equals("activeuser", scheme.host) && !isProgressingScheme -> {
                    isProgressingScheme = true

                    // List mode only stores the link on the current agreement and lets
                    // closeAgreementUI advance to the next one.
                    if (TextUtils.equals(ACTION_STATE, "com.galvivo.authv4.AUTHV4_AGREEMENT")) {
                        isProgressingScheme = false
                        destroyParentActivity = false
                        currentAgreement?.scheme = scheme.url
                        closeAgreementUI(view, 1)
                        return true
                    }

                    // When both parameters are present, agreement wins.
                    var queryParameterName: String? = null
                    try {
                        if (!TextUtils.isEmpty(scheme.parameter["agreement"])) {
                            queryParameterName = "agreement"
                        } else if (!TextUtils.isEmpty(scheme.parameter["agreement_ex"])) {
                            queryParameterName = "agreement_ex"
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    LoggerImpl.d(Auth.TAG, "[AuthUIActivity] queryParameterName : $queryParameterName")

                    // Records acceptance of the main agreement under the version given at launch,
                    // then writes the properties.
                    if (TextUtils.equals("agreement", queryParameterName)) {
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_VERSION, agreement_version.toString())
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_SCHEME_DATA, scheme.url)
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_PRIVACY_STATE, AuthKeys.AGREEMENT_PRIVACY_VALUE_AGREE)
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_AGREED_EVER, "true")
                        Property.INSTANCE.writeProperties()

                        // The parameter is Base64 JSON. When its item object has a push key, push
                        // and night_push, each false when absent, go to the push module. Decode or
                        // parse failures are ignored and do not stop the flow.
                        queryParameterName?.let { scheme.parameter[it] }?.let { StringUtil.toBase64Decode(it.toByteArray()) }?.let { it1 ->
                            try {
                                val jsonObject = JSONObject(String(it1)).optJSONObject("item")
                                if (jsonObject != null && jsonObject.has("push")) {
                                    val enable = jsonObject.optBoolean("push", false)
                                    val night = jsonObject.optBoolean("night_push", false)
                                    PushImpl.onAgreement(true, RemotePush(enable, night))
                                }
                            } catch (ignore: Exception) {
                            }
                        }

                        // With no extra URL, the flow ends without ending the host. Otherwise the
                        // flag is cleared so the extra page's own activeuser link can be handled.
                        if (agreement_ex_url == null || agreement_ex_url?.isBlank() == true) {
                            destroyParentActivity = false
                            closeAgreementUI(view, 0)
                        } else {
                            isProgressingScheme = false
                            view.loadUrl(agreement_ex_url!!)
                        }
                        return true
                    } else if (TextUtils.equals("agreement_ex", queryParameterName)) {
                        try {
                            val json : JSONObject?
                            try {
                                // Unlike the main parameter, this one is URL-decoded before Base64
                                // decoding.
                                json = JSONObject(String(Base64.decode(URLDecoder.decode(queryParameterName.let { scheme.parameter[it] }, "UTF-8"), Base64.CRLF)))
                            } catch (ex : Exception) {
                                ex.printStackTrace()
                                json = null
                            }
                            if (json != null) {
                                // optInt yields 0 when sms is missing, so only unreadable JSON or
                                // a value other than 0 or 1 stores "null". For example, {"sms":1}
                                // stores "1", {} stores "0" and {"sms":2} stores "null".
                                val sms = json.optInt("sms")
                                Property.INSTANCE.setValue(AuthKeys.AGREEMENT_EX_STATE, when(sms) {
                                    1 -> "1"
                                    0 -> "0"
                                    else -> "null"
                                })
                                Property.INSTANCE.setValue(AuthKeys.AGREEMENT_EX_SCHEME_DATA, scheme.url)
                            } else {
                                Property.INSTANCE.setValue(AuthKeys.AGREEMENT_EX_STATE, "null")
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Property.INSTANCE.setValue(AuthKeys.AGREEMENT_EX_STATE, "null")
                        }

                        // The agreed-ever value is set even when the extra state could not be
                        // read.
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_AGREED_EVER, "true")
                        Property.INSTANCE.writeProperties()

                        destroyParentActivity = false
                        closeAgreementUI(view, 0)
                        return true
                    }
                }
            }
            return super.schemeEvent(view, scheme)
        }
    }

    /**
     * Web client that shows a delayed progress dialog, arms the local fallback on page start, on
     * errors and on blank pages, and clears the timeout state when a page finishes.
     */
    inner class WebViewCallBack : HiveWebViewClient(UserAgreeSchemeHandler()) {

        var webProgressDialog: ProgressDialog? = null

        /**
         * One runnable instance is reused and may be queued several times. Each run rechecks the
         * flags, so runs after a successful load do nothing.
         */
        var localDataRunnable: LocalDataRunnable = LocalDataRunnable()

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.d(Auth.TAG, "[AuthUIActivity] onPageStarted url : $url")

            // The progress dialog appears only if no page has finished within 1.3 seconds, and
            // only one is shown at a time.
            mHandler?.postDelayed(Runnable {
                if (webViewTimeoutFlag) {
                    if (webProgressDialog == null || !webProgressDialog!!.isShowing()) {
                        webProgressDialog = ProgressDialog(this@UserAgreeDialog, android.R.style.Theme_DeviceDefault_Dialog)
                        webProgressDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        webProgressDialog!!.setMessage(loadingText)
                        webProgressDialog!!.setCancelable(true)
                        webProgressDialog!!.show()
                    }
                }
            }, 1300)

            // Arms the fallback 10 seconds after each page start; it acts only if no page has
            // finished by then.
            localDataRunnable.setHiveWebView(view)
            mHandler?.postDelayed(localDataRunnable, 10000)

            super.onPageStarted(view, url, favicon)
        }

        override fun onLoadResource(view: WebView, url: String) {

            LoggerImpl.d(Auth.TAG, "[AuthUIActivity] onLoadResource url : $url")

            super.onLoadResource(view, url)
        }

        override fun onPageFinished(view: WebView, url: String) {
            LoggerImpl.d(Auth.TAG, "[AuthUIActivity] onPageFinished url : $url")

            // Clearing both flags makes every queued fallback and retry check do nothing.
            webViewTimeoutFlag = false
            webViewErrorFlag = false

            if (webViewRetryDialog != null && webViewRetryDialog!!.isShowing()) {
                webViewRetryDialog!!.dismiss()
                webViewRetryDialog = null
            }

            if (webProgressDialog != null && webProgressDialog!!.isShowing()) {
                webProgressDialog!!.dismiss()
                webProgressDialog = null
            }

            super.onPageFinished(view, url)

            // A finished about:blank page counts as an error and runs the fallback at once.
            if (TextUtils.equals(url, "about:blank")) {
                LoggerImpl.d(Auth.TAG, "[AuthUIActivity] url is blank. try local view.\n")
                webViewErrorFlag = true
                localDataRunnable.setHiveWebView(view)
                mHandler?.postDelayed(localDataRunnable, 0)
            }

        }

        override fun receivedErrorEvent(
            view: WebView,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            LoggerImpl.w(Auth.TAG, "[AuthUIActivity] receivedErrorEvent url : $failingUrl")
            LoggerImpl.w(Auth.TAG, "[AuthUIActivity] receivedErrorEvent errorCode : $errorCode")
            LoggerImpl.w(Auth.TAG, "[AuthUIActivity] receivedErrorEvent description : $description")

            // Load errors arm the fallback after 2 seconds.
            webViewErrorFlag = true
            localDataRunnable.setHiveWebView(view)
            mHandler?.postDelayed(localDataRunnable, 2000)
        }

        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse?
        ) {
            // HTTP errors are only logged, and only for main-frame requests; they do not arm the
            // fallback.
            if (request != null && request.isForMainFrame) {
                LoggerImpl.d(Auth.TAG, "[AuthUIActivity] onReceivedHttpError url : " + request.url)
                LoggerImpl.d(
                    Auth.TAG,
                    "[AuthUIActivity] onReceivedHttpError errorResponse : " + errorResponse?.statusCode
                )
            }

            super.onReceivedHttpError(view, request, errorResponse)
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            LoggerImpl.w(
                Auth.TAG,
                "[AuthUIActivity] onReceivedSslError ErrorCode : " + error.primaryError
            )
            LoggerImpl.w(Auth.TAG, "[AuthUIActivity] onReceivedSslError Description : $error")

            // The base class handles the SSL error itself; this override also arms the fallback
            // after 2 seconds.
            super.onReceivedSslError(view, handler, error)

            webViewErrorFlag = true
            localDataRunnable.setHiveWebView(view)
            mHandler?.postDelayed(localDataRunnable, 2000)

        }

        // Falls back to the bundled agreement page when the remote page timed out or failed.
        inner class LocalDataRunnable : Runnable {

            /**
             * Set before each posting to the view whose load is being watched.
             */
            var webView: WebView? = null

            fun setHiveWebView(webView: WebView) {
                this.webView = webView
            }

            /**
             * Acts only while no page has finished or a failure was flagged. For example, local
             * version 3 against stored version 2 loads the bundled raw file, while local 2 against
             * stored 3 passes the agreement.
             */
            override fun run() {
                if (webViewTimeoutFlag || webViewErrorFlag) {
                    LoggerImpl.d(Auth.TAG, "[AuthUIActivity] webViewTimeoutFlag : $webViewTimeoutFlag")
                    LoggerImpl.d(Auth.TAG, "[AuthUIActivity] webViewErrorFlag : $webViewErrorFlag")
                    var localVersion: Int
                    var storedAgreementVersion = 0

                    try {
                        // A missing or non-numeric local version counts as 0.
                        localVersion = Integer.parseInt(Property.INSTANCE.getValue(AuthKeys.AGREEMENT_LOCAL_VERSION) ?: "0")
                    } catch (e: Exception) {
                        localVersion = 0
                    }

                    // In list mode with no current agreement, a required terms agreement pointing
                    // at the local file is created, so later closing has an entry to record.
                    // Otherwise the current agreement's version replaces agreement_version.
                    if (TextUtils.equals(ACTION_STATE, "com.galvivo.authv4.AUTHV4_AGREEMENT")) {
                        if (currentAgreement == null) {
                            currentAgreement = Agreement(
                                    null,
                                    null,
                                    true,
                                    Agreement.ViewMode.REQUIRE,
                                    "terms",
                                    Property.INSTANCE.getValue(AuthKeys.AGREEMENT_LOCAL_FILE_NAME),
                                    null,
                                    localVersion,
                                    null,
                                    null
                            )
                        } else {
                            agreement_version = currentAgreement!!.version
                        }
                    }

                    // The stored version comes from a different key in each mode and defaults to
                    // 0. Any other action compares against 0, and an unparsable value leaves
                    // storedAgreementVersion at 0.
                    val runnableAgreementVersion = when (ACTION_STATE) {
                        null -> {
                            Property.INSTANCE.getValue(AuthKeys.AGREEMENT_VERSION) ?: "0"
                        }
                        "com.galvivo.authv4.AUTHV4_AGREEMENT" -> {
                            Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_VERSION_TERMS) ?: "0"
                        }
                        else -> "0"
                    }

                    try {
                        storedAgreementVersion = Integer.parseInt(runnableAgreementVersion)
                    } catch (e: Exception) {
                    }

                    LoggerImpl.d(
                        Auth.TAG,
                        "[AuthUIActivity] webViewTimeout runnable agreement_version : $agreement_version"
                    )
                    LoggerImpl.d(Auth.TAG, "[AuthUIActivity] webViewTimeout runnable localVersion : $localVersion")
                    LoggerImpl.d(
                        Auth.TAG,
                        "[AuthUIActivity] webViewTimeout runnable storedAgreementVersion : $storedAgreementVersion"
                    )

                    // This branch is taken unless the stored agreement version is higher than
                    // the local version; the else branch then marks the agreement as passed
                    // instead of closing with -1.
                    if (localVersion >= storedAgreementVersion) {
                        // Without a local file name nothing can be shown, so any progress dialog
                        // is dismissed and the UI closes with -1. destroyParentActivity is left as
                        // it is.
                        if (!TextUtils.isEmpty(Property.INSTANCE.getValue(AuthKeys.AGREEMENT_LOCAL_FILE_NAME))) {
                            LoggerImpl.d(Auth.TAG, "[AuthUIActivity] loading Local Data.")
                            webView?.loadUrl(
                                "file:///android_res/raw/" + Property.INSTANCE.getValue(
                                    AuthKeys.AGREEMENT_LOCAL_FILE_NAME
                                )
                            )

                        } else {
                            LoggerImpl.d(Auth.TAG, "[AuthUIActivity] Local Data is Empty.")
                            if (webProgressDialog != null && webProgressDialog!!.isShowing()) {
                                webProgressDialog!!.dismiss()
                            }
                            LoggerImpl.d(Auth.TAG, "[AuthUIActivity] AGREEMENT_VERSION_PROPERTY - ZERO, close Agreement UI")
                            closeAgreementUI(webView, -1)
                        }

                    } else {
                        LoggerImpl.d(Auth.TAG, "[AuthUIActivity] Stored agreement version is higher than local version. pass Agreement UI")
                        if (webProgressDialog != null && webProgressDialog!!.isShowing()) {
                            webProgressDialog!!.dismiss()
                        }
                        // Passing does not end the host; in list mode, closeAgreementUI then moves
                        // on to the next agreement.
                        destroyParentActivity = false
                        closeAgreementUI(webView, 0)
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        LoggerImpl.d(Auth.TAG, "[AuthUIActivity] onActivityResult - $requestCode")
        // Request code 31112 runs the permission check again when the launched screen returns.
        if (requestCode == 31112) {
            requestPermission()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Reads the six user-facing texts from resources by name. Only the retry dialog, back toast
     * and progress dialog use them.
     */
    fun setAgreementText(context: Context){
        errorTitleText = Resource.getString("hive_useragree_dialog_title")
        errorMsgText = Resource.getString("hive_useragree_dialog_msg")
        retryText = Resource.getString("hive_useragree_dialog_retry")
        quitText = Resource.getString("hive_useragree_dialog_quit")
        backKeyText = Resource.getString("hive_useragree_dialog_backkey")
        loadingText = Resource.getString("hive_useragree_dialog_loading")
    }

    /**
     * With the UI enabled, the permission layout is shown first and the request runs when it
     * finishes; without it, the request runs at once. An empty list skips the system prompt,
     * clears destroyParentActivity, notifies the listener and finishes. Code 29512 must match
     * onRequestPermissionsResult.
     */
    private fun requestPermission() {
        val shouldRequestPermissions = CheckPermission.getShouldRequestPermissions().toTypedArray()
        if (useCheckPermissionUI) {
            newPermissionUILayout = CheckPermissionLayoutV2(this, object : CheckPermissionLayoutV2.OnFinishedListener {
                override fun onFinished() {
                    if (shouldRequestPermissions.isNotEmpty()) {
                        this@UserAgreeDialog.requestPermissions(shouldRequestPermissions, 29512)
                    } else {
                        destroyParentActivity = false
                        CheckPermission.getListener()?.onAuthCheckPermissionListener()
                        finish()
                    }
                }
            })
        } else {
            if (shouldRequestPermissions.isNotEmpty()) {
                this.requestPermissions(shouldRequestPermissions, 29512)
            } else {
                destroyParentActivity = false
                val listener = CheckPermission.getListener()
                listener?.onAuthCheckPermissionListener()
                finish()
            }
        }
    }

    /**
     * Each permission is logged with the result at the same index. Grant or denial does not change
     * the outcome: the handler always clears destroyParentActivity, notifies the listener and
     * finishes.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        LoggerImpl.d(Auth.TAG, "[AuthUIActivity] onRequestPermissionsResult - $requestCode")
        if (requestCode == 29512) {
            LoggerImpl.d(Auth.TAG, "[AuthUIActivity] onRequestPermissionsResult")
            var index = 0
            for (permission in permissions) {
                LoggerImpl.d(Auth.TAG, "[AuthUIActivity] $permission : (${grantResults[index]}), " + (if (grantResults[index] == PackageManager.PERMISSION_GRANTED) "granted." else "denied."))
                index += 1
            }
            destroyParentActivity = false
            CheckPermission.getListener()?.onAuthCheckPermissionListener()
            finish()
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Drawable names used when the company index is neither 1 nor 2.
     */
    companion object {
        const val THIRD_PARTY_LOGO_NAME = "auth_logo"
        const val THIRD_PARTY_COPYRIGHT_NAME = "auth_copyright"
    }
}
