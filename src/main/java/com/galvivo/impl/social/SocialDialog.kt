/*
 * Runs a web-based social dialog inside a host activity. The activity-based constructors replace
 * the activity's content with the social_dialog layout, wire up the close button and the WebView,
 * and keep the window hidden until a page is ready. show() does one of two things: for an instance
 * built without an activity it starts a host activity, and otherwise it posts internalShow, which
 * sends a JSON body of account, cookie and language data to the page URL. The page calls back by
 * navigating to c2shub URLs. SocialWebSchemeHandler turns their query into a JSONObject and routes
 * it to handlers that store session values, call SocialV4 providers or answer the page through
 * javascript: URLs. Handlers that end the flow put their parameters in closeParam and call
 * dismiss, which maps error_code to a ResultAPI and reports it once to closeHandler.
 */
package com.galvivo.impl.social

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieSyncManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.galvivo.HiveActivity
import com.galvivo.HiveInternalActivity
import com.galvivo.HiveInternalNonClearActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.SocialV4
import com.galvivo.auth.AuthImpl
import com.galvivo.impl.auth.AuthKeys
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Scheme
import com.galvivo.core.put
import com.galvivo.core.startActivityCatching
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.base.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.iapv4.Repayment
import com.galvivo.protocol.UrlManager
import com.galvivo.socialv4.provider.SocialV4ProviderAdapter
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.base.Resource
import com.galvivo.ui.ViewResizer
import com.galvivo.ui.effect.ColorAnimation
import com.galvivo.impl.SocialHiveImpl
import com.galvivo.impl.userengagement.UserEngagementEvent
import com.galvivo.social.SocialKeys
import com.galvivo.webview.HiveSchemeHandler
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.floor

/**
 * The Hive web dialog, shown inside an activity of HiveInternalActivity (the Java program's
 * impl.social.SocialDialog). Made without an activity, show() starts that activity, which opens
 * the dialog on the same URL and listener.
 */
class SocialDialog {

    /**
     * Shared by every SocialDialog. guestLoginButton keeps its last value across dialogs, so one
     * setAdditionalPostData call affects every later login page until it is changed.
     */
    companion object {

        /** Posted as "is_show_guest" with the login page; set by setAdditionalPostData. */
        var guestLoginButton = false

        private const val REQUEST_PERMISSIONS = 583286
        private const val NATIVE_BAR = 1109826
        private const val CLOSE_BUTTON = 1108829

        /**
         * Builds the login dialog on an existing activity. shouldShow is false, so the window
         * stays hidden until the first page finishes loading, and a load error dismisses it
         * instead. isClear picks the translucent look applied by setTransparentUI.
         */
        fun loginHive(
            activity: Activity,
            isClear: Boolean,
            listener: SocialHive.ShowHiveDialogDataListener
        ): SocialDialog {
            val url = UrlManager.SocialWeb.login
            LoggerImpl.i("SOCIAL_URL_TEST", url)
            return SocialDialog(activity, url, false, isClear, listener)
        }

        /**
         * Logout page on an existing activity. It never gets the translucent look and, like login,
         * stays hidden until its first page finishes.
         */
        fun logoutHive(
            activity: Activity,
            listener: SocialHive.ShowHiveDialogDataListener
        ): SocialDialog {
            val url = UrlManager.SocialWeb.logout
            LoggerImpl.d("SOCIAL_URL_TEST", url)
            return SocialDialog(activity, url, false, listener)
        }

        /** The login page in a HiveInternalActivity, whose plain (not NonClear) kind is see-through. */
        @JvmStatic
        fun loginHive(activity: Activity, listener: SocialHive.ShowHiveDialogListener?): SocialDialog =
            loginHive(activity, activity !is HiveInternalNonClearActivity, closeAdapter(activity, listener))

        /**
         * Logout on an existing activity for a Java listener. closeAdapter wraps the listener, so
         * closing the dialog also finishes that activity.
         */
        @JvmStatic
        fun logoutHive(activity: Activity, listener: SocialHive.ShowHiveDialogListener?): SocialDialog =
            logoutHive(activity, closeAdapter(activity, listener))

        /** The login page; show() opens it in a HiveInternalActivity (action "SocialHiveLogin"). */
        @JvmStatic
        fun loginHive(listener: SocialHive.ShowHiveDialogListener?): SocialDialog =
            SocialDialog("SocialHiveLogin", UrlManager.SocialWeb.login, false, listener)

        /**
         * Launch-mode logout. show() stores the listener in AuthImpl's logout slot and starts a
         * HiveInternalActivity, which builds the real dialog.
         */
        @JvmStatic
        fun logoutHive(listener: SocialHive.ShowHiveDialogListener?): SocialDialog =
            SocialDialog("SocialHiveLogout", UrlManager.SocialWeb.logout, false, listener)

        /** Closing reports to the Java listener and ends the host activity. */
        private fun closeAdapter(activity: Activity, listener: SocialHive.ShowHiveDialogListener?) =
            SocialHive.ShowHiveDialogDataListener { result, _ ->
                activity.finish()
                // The activity is finished before the listener runs. The JSONObject argument of
                // the data listener is dropped here, so a Java listener only ever sees the
                // ResultAPI.
                listener?.onShowHiveDialog(result)
            }
    }

    // For Dummy view
    // ---------------------------------------------------------------------------------------------

    inner class DummyView : View {

        constructor(context: Context) : super(context) {}

        /**
         * The constructor adds this empty view to the content view only so that configuration
         * changes such as rotation or a window resize reach the dialog. Each change recomputes the
         * top-bar sizes for the new screen width.
         */
        override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
            super.onConfigurationChanged(newConfig)
            LoggerImpl.d("DummyView onConfigurationChanged")
            updateNativeTopBar()
        }

    }

    // ---------------------------------------------------------------------------------------------

    lateinit var activity: Activity
    /**
     * Page loaded by internalShow. Every constructor that takes a url sets it, after the
     * three-argument activity constructor has built the views.
     */
    private lateinit var url: String
    /**
     * True only when set by the five-argument constructor. It selects the translucent black bars
     * and the clear WebView in setTransparentUI.
     */
    private var isClear = false
    /**
     * When true, internalShow reveals the window right after it starts loading. When false,
     * onPageFinished reveals it and receivedErrorEvent dismisses the dialog instead.
     */
    private val shouldShow: Boolean

    /**
     * Only CHATBOT changes behavior: loadUrlCI then sends additionalInfo as a chatbot action
     * instead of as plain additionalInfo.
     */
    private var hiveDialogType: SocialHive.HiveDialogType = SocialHive.HiveDialogType.HOME
    /**
     * Extra data sent with the first page load. Null or an empty string adds nothing for
     * non-chatbot dialogs.
     */
    private var additionalInfo: String? = null
    /**
     * Set by the first dismiss call and never cleared. Later dismiss calls return at once, so
     * closeHandler is called at most once, and showWebView will not reveal a dialog that is
     * closing.
     */
    private var isDismissing = false

    /**
     * Orientation the activity requested when the dialog was built. onPageStarted restores it when
     * leaving a chatbot page that forced portrait.
     */
    private var originOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    var viewResizer: ViewResizer? = null
    /**
     * Nullable because its lookup uses a nullable cast. It is hidden together with the window
     * decor until showWebView runs.
     */
    private var socialRootView: LinearLayout? = null
    private lateinit var topLayout: RelativeLayout
    private lateinit var bottomLayout: RelativeLayout
    private lateinit var spinner: ProgressBar
    /**
     * The HiveWebView from the layout. It receives the POST from loadUrlCI, plain navigations from
     * loadUrl, and the javascript: callbacks that answer the page.
     */
    private lateinit var webView: HiveWebView

    private lateinit var closeButton: ImageView
    private lateinit var closeButtonText: TextView
    private lateinit var closeButtonTextAnimation: ColorAnimation
    private lateinit var closeButtonAnimation: ColorAnimation

    // close callback
    private val closeHandler: SocialHive.ShowHiveDialogDataListener?
    private var closeParam: JSONObject? = null

    // additional data parameter
    private var additionalJsonData: JSONObject? = null

    /**
     * Base constructor for every activity-based instance; all others with an activity delegate
     * here first. After it returns, the views exist and the window is hidden, but url is not yet
     * set. The delegating constructor must set url before show() is called.
     */
    constructor(
        activity: Activity,
        shouldShow: Boolean,
        closeHandler: SocialHive.ShowHiveDialogDataListener?
    ) {
        this.activity = activity
        this.shouldShow = shouldShow
        this.closeHandler = closeHandler

        // The layout is looked up by name at runtime through Resource, so the view ids below must
        // match that layout.
        val viewId: Int = Resource.getLayoutId(activity, "social_dialog")

        // Replaces whatever the host activity was showing. The dialog owns the activity's whole
        // content view from here on.
        this.activity.setContentView(viewId)

        // view create
        viewResizer = ViewResizer(this.activity)
        // The other lookups cast with as, which throws if a view is missing from the layout. Only
        // the root view tolerates a missing view.
        socialRootView = this.activity.findViewById(Resource.getViewId(this.activity, "social_dialog_root")) as LinearLayout?
        topLayout = this.activity.findViewById<RelativeLayout>(
            Resource.getViewId(
                this.activity,
                "social_DialogTopBar"
            )
        ) as RelativeLayout
        bottomLayout = this.activity.findViewById<RelativeLayout>(
            Resource.getViewId(
                this.activity,
                "social_DialogBottomWebview"
            )
        ) as RelativeLayout
        spinner =
            this.activity.findViewById<ProgressBar>(Resource.getViewId(this.activity, "social_HiveSpinner")) as ProgressBar
        webView = this.activity.findViewById<HiveWebView>(Resource.getViewId(this.activity, "social_HiveWebview")) as HiveWebView
        // closeButton is the arrow image and closeButtonText is the label beside it. Both feed one
        // shared touch target in onCloseButtonTouch.
        closeButton =
            this.activity.findViewById<ImageView>(Resource.getViewId(this.activity, "social_BackToGameArrow")) as ImageView
        closeButtonText =
            this.activity.findViewById<TextView>(Resource.getViewId(this.activity, "social_BackToGame")) as TextView

        // dialog dpi scale
        updateNativeTopBar()

        // dummy view
        this.activity.addContentView(DummyView(this.activity), RelativeLayout.LayoutParams(-2, -2))

        // orientation
        originOrientation = this.activity.requestedOrientation

        // colors used for close button
        val selectedColor = Color.argb(0x75, 255, 255, 255)
        // On press, the label fades from white to translucent white and the arrow's background
        // from transparent to translucent black. Both fades take 150 ms, the same delay
        // onCloseButtonTouch waits before dismissing.
        val defaultColor = Color.argb(0x75, 0, 0, 0)
        closeButtonTextAnimation =
            ColorAnimation(closeButtonText, Color.WHITE, selectedColor, 150.toLong())
        closeButtonAnimation = ColorAnimation(closeButton, Color.TRANSPARENT, defaultColor, 150.toLong())

        // listeners
        closeButtonText.setOnTouchListener { v, event -> onCloseButtonTouch(event, 150.toLong()) }
        // Touches on the arrow arrive in the arrow's own coordinates. Adding the gap between the
        // arrow's and the label's left edges makes x relative to the label's left edge, which is
        // the origin onCloseButtonTouch expects. Example: label left 100, arrow left 160, a touch
        // at x 5 on the arrow becomes x 65.
        closeButton.setOnTouchListener { v, event ->
            event.setLocation(
                event.x + (closeButton.left - closeButtonText.left),
                event.y
            )
            onCloseButtonTouch(event, 150.toLong())
        }
        // Every navigation goes through SocialWebViewClient, whose scheme handler intercepts
        // c2shub, http and other URLs before the WebView loads them.
        webView.setWebViewClient(SocialWebViewClient())
        webView.setWebChromeClient(object : WebChromeClient() {})
        webView.setVerticalScrollbarOverlay(true)
        val settingsObject = webView.settings
        // JavaScript must be on for the page itself and for the javascript: callbacks that loadUrl
        // sends back to it.
        settingsObject.javaScriptEnabled = true
        settingsObject.javaScriptCanOpenWindowsAutomatically = true
        settingsObject.domStorageEnabled = true
        settingsObject.defaultTextEncodingName = "UTF-8"
        settingsObject.saveFormData = false
        // With no cache, every dialog fetches fresh pages. Saved form data is off, so entered
        // values are not stored by the WebView.
        settingsObject.cacheMode = WebSettings.LOAD_NO_CACHE

        val window = this.activity.window
        if (window != null) {
            // Windows open and close with the platform's dialog animation.
            window.attributes.windowAnimations = android.R.style.Animation_Dialog
            // The decor view and the root layout stay GONE until showWebView, so nothing is
            // visible while the first page loads.
            window.decorView.visibility = View.GONE
            // The window resizes for the soft keyboard so that page input fields stay visible.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

            if (socialRootView != null) {
                socialRootView!!.visibility = View.GONE
            }
        }
        LoggerImpl.i("SocialDialog setTransparentUI() call")
        // isClear still has its default false at this point, so this call only logs. The
        // five-argument constructor calls setTransparentUI again once isClear is set.
        setTransparentUI()
    }

    constructor(
        activity: Activity,
        url: String,
        shouldShow: Boolean,
        closeHandler: SocialHive.ShowHiveDialogDataListener?
    ) : this(activity, shouldShow, closeHandler) {
        this.url = url
    }

    /**
     * The Java listener is wrapped by closeAdapter, so closing this dialog also finishes the
     * activity that hosts it.
     */
    constructor(
        activity: Activity,
        url: String,
        shouldShow: Boolean,
        listener: SocialHive.ShowHiveDialogListener?
    ) : this(activity, url, shouldShow, closeAdapter(activity, listener))

    /** Not shown here: show() starts the host activity, which shows the dialog. */
    constructor(url: String, shouldShow: Boolean, listener: SocialHive.ShowHiveDialogListener?) :
        this("ShowHiveDialog", url, shouldShow, listener)

    /**
     * Launch-mode constructor: it builds no views and keeps no activity. Only the fields that
     * launch() needs are filled. closeHandler stays null, and a non-null launchAction makes show()
     * start a host activity and makes onDestroy skip dismissal.
     */
    private constructor(action: String, url: String, shouldShow: Boolean, listener: SocialHive.ShowHiveDialogListener?) {
        this.url = url
        this.shouldShow = shouldShow
        this.closeHandler = null
        this.launchAction = action
        this.launchListener = listener
    }

    /**
     * The initializers of these properties run before any constructor body, so the values assigned
     * in the private constructor above are not overwritten.
     */
    private var launchAction: String? = null
    private var launchListener: SocialHive.ShowHiveDialogListener? = null

    /**
     * Login-style constructor. The base constructor has already run setTransparentUI with isClear
     * false, so it is applied again here with the real value.
     */
    constructor(
        activity: Activity,
        url: String,
        shouldShow: Boolean,
        isClear: Boolean,
        closeHandler: SocialHive.ShowHiveDialogDataListener?
    ) : this(activity, shouldShow, closeHandler) {
        this.url = url
        this.isClear = isClear
        setTransparentUI()
    }

    /**
     * A background alpha of 204 out of 255 leaves the black bars about 80 percent opaque. The
     * transparent WebView lets whatever lies behind the window show through the page.
     */
    private fun setTransparentUI() {
        if (isClear) {
            LoggerImpl.i("SocialDialog, set alpha (login page)")
            topLayout.setBackgroundColor(Color.BLACK)
            topLayout.getBackground().setAlpha(204)
            webView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            bottomLayout.setBackgroundColor(Color.BLACK)
            bottomLayout.getBackground().setAlpha(204)
        } else {
            LoggerImpl.i("SocialDialog, set alpha (login page) isClear false")
        }
    }

    /**
     * Dialog with a type and extra info for loadUrlCI. The window looks the same, and only the
     * POST body differs.
     */
    constructor(
        activity: Activity,
        url: String,
        hiveDialogType: SocialHive.HiveDialogType,
        additionalInfo: String?,
        shouldShow: Boolean,
        closeHandler: SocialHive.ShowHiveDialogDataListener?
    ) : this(activity, url, shouldShow, closeHandler) {
        this.hiveDialogType = hiveDialogType
        this.additionalInfo = additionalInfo
    }

    /**
     * The hit area spans from the label's top-left corner to the arrow's bottom-right corner.
     * Event coordinates are label-relative, so adding the rect's left and top turns them into
     * parent coordinates. Example: rect left 100, top 10, right 200; a move at x 65 gives 165,
     * which lies inside, so the pressed colors stay on.
     */
    private fun onCloseButtonTouch(event: MotionEvent, duration: Long): Boolean {
        val closeButtonRect = Rect(
            closeButtonText.left,
            closeButtonText.top,
            closeButton.right,
            closeButton.bottom
        )
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                closeButtonTextAnimation.startChangeAnimation()
                closeButtonAnimation.startChangeAnimation()
            }
            // Moving out of the area reverses the highlight and moving back in restores it. The
            // press is not cancelled; only the finger's position at UP matters.
            MotionEvent.ACTION_MOVE -> {
                val x: Int = closeButtonRect.left + event.x.toInt()
                val y: Int = closeButtonRect.top + event.y.toInt()
                if (closeButtonRect.contains(x, y)) {
                    closeButtonTextAnimation.startChangeAnimation()
                    closeButtonAnimation.startChangeAnimation()
                } else {
                    closeButtonTextAnimation.startReverseAnimation()
                    closeButtonAnimation.startReverseAnimation()
                }
            }
            // The colors always reverse on lift, but the dialog closes only when the finger is
            // lifted inside the area. Dismissal waits for the same duration as the fade.
            MotionEvent.ACTION_UP -> {
                closeButtonTextAnimation.startReverseAnimation()
                closeButtonAnimation.startReverseAnimation()
                var x: Int = closeButtonRect.left + event.x.toInt()
                var y: Int = closeButtonRect.top + event.y.toInt()
                if (closeButtonRect.contains(x, y)) {
                    Handler(Looper.getMainLooper())
                        .postDelayed(
                            { this@SocialDialog.dismiss() },
                            duration.toLong()
                        )
                }
            }
            else -> return false
        }
        // DOWN, MOVE and UP are consumed; every other action returns false above.
        return true
    }

    /**
     * Back steps once through WebView history while it can, and only closes the dialog from the
     * first page. It always reports the key as handled.
     */
    fun onBackPressed(): Boolean {
        if (webView.canGoBackOrForward(-1)) {
            webView.goBackOrForward(-1)
        } else {
            dismiss()
        }
        return true
    }

    /**
     * Sends the page a POST whose body is a UTF-8 JSON object holding vid, vid type, default
     * cookie data, game language and the emulator flag, plus optional fields. Posting to the
     * WebView's queue builds the body at load time, on the thread that runs the view's posted
     * tasks.
     */
    private fun loadUrlCI(url: String) {
        LoggerImpl.d("loadUrl [$url]")

        webView.post {
            run {
                val sendObject = JSONObject()
                put(sendObject, HiveKeys.KEY_vid, HiveLifecycle.account.vid)
                put(sendObject, HiveKeys.KEY_vid_type, HiveLifecycle.account.vidType)
                put(sendObject, HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
                put(sendObject, HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())
                put(sendObject, HiveKeys.KEY_is_gpg_emulator, Android.isGPGEmulator())

                // For a CHATBOT dialog, the chatbot action is sent as a JSON string even when
                // additionalInfo is empty, with an empty param. A non-empty value must parse as a
                // JSON object: if it fails, return@post ends the runnable and nothing is loaded.
                additionalInfo?.let {
                    if (hiveDialogType == SocialHive.HiveDialogType.CHATBOT) {
                        val chatbotParam = JSONObject()
                        put(chatbotParam, HiveKeys.KEY_action, "click_chatbot")

                        if (it.isEmpty()) {
                            put(chatbotParam, HiveKeys.KEY_param, it)
                        } else {
                            put(chatbotParam, HiveKeys.KEY_param, try { JSONObject(it) } catch (e: JSONException) { return@post })
                        }

                        put(sendObject, HiveKeys.KEY_chatbot, chatbotParam.toString())
                    } else if (it.isNotEmpty()) {
                        put(sendObject, HiveKeys.KEY_additionalInfo, it)
                    }
                }
                // is_show_guest is sent only when url equals the login URL exactly. It takes the
                // shared flag set by setAdditionalPostData.
                if (url == UrlManager.SocialWeb.login) {
                    sendObject.put(
                        "is_show_guest",
                        guestLoginButton
                    )
                }

                // The cloud flag is added only when true, so the page sees the key only in that
                // environment.
                if (Configuration.isRunningInFacebookCloud) {
                    LoggerImpl.i("loadUrl, set isFacebookCloudGaming value")
                    sendObject.put(
                        "is_facebook_cloud_gaming",
                        Configuration.isRunningInFacebookCloud
                    )
                }
                // UserEngagementEvent adds its own fields to the same body just before it is
                // serialized.
                UserEngagementEvent.appendQueryParameters(sendObject)
                webView.postUrlCI(url, sendObject.toString().toByteArray(Charsets.UTF_8))
            }
        }
    }

    /**
     * Plain GET navigation with no POST body. Handlers also use it to run javascript: URLs that
     * call back into the loaded page.
     */
    private fun loadUrl(url: String) {
        LoggerImpl.d("loadUrl [$url]")

        webView.post(Runnable { webView.loadUrl(url) })
    }

    /**
     * Launch-mode instances never show themselves here. They start a host activity, which builds
     * an activity-based dialog for the same URL.
     */
    fun show() {
        val action = launchAction
        if (action != null) {
            launch(action)
            return
        }
        // Posting to the main looper lets show() be called from any thread; the WebView and window
        // changes in internalShow then run on the UI thread.
        Handler(Looper.getMainLooper()).post { internalShow() }
    }

    /**
     * Hands the listener to the place the host activity reads it from, then starts the activity:
     * login and logout through AuthImpl, every other page through SocialHiveImpl.
     */
    private fun launch(action: String) {
        // The context comes from Configuration and may not be an Activity, which is why the flag
        // check below is needed.
        val context = com.galvivo.Configuration.getContext()
        // The listener goes where the host activity is expected to read it: login and logout use
        // the HiveInternalActivity host, and any other action uses the
        // HiveInternalNonClearActivity host.
        val hostClass = when (action) {
            "SocialHiveLogin" -> {
                com.galvivo.impl.AuthImpl.getInstance().socialLoginHiveListener = launchListener
                HiveInternalActivity::class.java
            }
            "SocialHiveLogout" -> {
                com.galvivo.impl.AuthImpl.getInstance().socialLogoutHiveListener = launchListener
                HiveInternalActivity::class.java
            }
            else -> {
                SocialHiveImpl.getInstance().showHiveDialogListener = launchListener
                HiveInternalNonClearActivity::class.java
            }
        }
        val intent = Intent(context, hostClass)
            .setAction(action)
            .putExtra("url", url)
            .putExtra("shouldShow", shouldShow)
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK on
        // Android.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * The host activity is going away: a dialog still open reports its close (a cancel unless a
     * page already gave a result).
     */
    fun onDestroy() {
        // Only activity-based instances have a WebView to stop, so launch-mode ones are skipped.
        // The isDismissing check keeps a close that was already reported from being reported
        // again.
        if (launchAction == null && !isDismissing) {
            dismiss()
        }
    }

    /**
     * Loading starts before the window is shown. With shouldShow false, onPageFinished reveals the
     * window later.
     */
    private fun internalShow() {
        this.loadUrlCI(this.url)

        if (this.shouldShow && !this.isDismissing) {
            showWebView()
        }
    }

    /**
     * Reveals the decor view and the root layout that the constructor hid. It does nothing once
     * dismiss has started, so a late onPageFinished cannot reopen a closing dialog.
     */
    private fun showWebView() {
        if (!isDismissing) {
            val window: Window? = activity.window
            window?.decorView?.visibility = View.VISIBLE
            this.socialRootView?.visibility = View.VISIBLE
        }
    }

    /**
     * Marks the dialog as closing, stops the page, and reports the result on the main thread. The
     * host activity is not finished here; closeAdapter finishes it when the listener is the Java
     * kind.
     */
    fun dismiss() {
        // 창을 바로 닫으면서 소셜 웹뷰 창 요청을 취소한다.
        if (isDismissing) return
        isDismissing = true
        webView.stopLoading()
        LoggerImpl.d("runCloseCallback")
        // The callback is posted rather than called directly, so the report runs on the main
        // looper even when dismiss is called from a provider callback on another thread.
        Handler(Looper.getMainLooper())
            .post {
                if (closeHandler != null) {
                    // closeParam holds the parameters of whichever handler ended the flow, or of
                    // closeWithParams. Null means nothing reported a result, so the close counts
                    // as a user cancel.
                    if (closeParam != null) {
                        var socialResponse: ResultAPI? =
                            ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialResponseFailDismissDialog, "")
                        // Query values are stored as strings, and optInt converts numeric strings.
                        // Example: "0" gives 0 and a success result; a missing or non-numeric
                        // error_code gives -1 and falls to the last branch.
                        val errorCode = closeParam!!.optInt("error_code", -1)
                        if (errorCode == 0) {
                            socialResponse = ResultAPI(ResultAPI.SUCCESS,
                                ResultAPI.Code.Success,
                                ""
                            )
                            closeHandler.onShowHiveDialogWithData(
                                socialResponse,
                                closeParam
                            )
                        } else if (errorCode == ResultAPI.Code.RefundUser.value) {
                            // This code counts as a success result but carries the RefundUser
                            // code, so listeners must check the code and not only success.
                            socialResponse = ResultAPI(ResultAPI.SUCCESS,
                                ResultAPI.Code.RefundUser,
                                ""
                            )
                            closeHandler.onShowHiveDialogWithData(
                                socialResponse,
                                closeParam
                            )
                        } else if (errorCode == 1801) {
                            // Error 1801 from the page is reported as AuthInvalidUser.
                            socialResponse = ResultAPI(
                                -16,
                                ResultAPI.Code.AuthInvalidUser,
                                ""
                            )
                            closeHandler.onShowHiveDialogWithData(
                                socialResponse,
                                closeParam
                            )
                        } else if (errorCode == -12000) {
                            // -12000 is written by the login and guest-bind handlers when no
                            // Repayment module is loaded, and it is reported as
                            // CommonLibraryMissing.
                            socialResponse = ResultAPI(
                                -13,
                                ResultAPI.Code.CommonLibraryMissing,
                                "HiveIapV4:Repayment"
                            )
                            closeHandler.onShowHiveDialogWithData(
                                socialResponse,
                                closeParam
                            )
                        } else {
                            // Every other code keeps the default SocialResponseFailDismissDialog
                            // result. closeParam is still passed, so the listener can read the
                            // page's own code.
                            closeHandler.onShowHiveDialogWithData(
                                socialResponse,
                                closeParam
                            )
                        }
                    } else {
                        // Closing with no stored parameters: the back button, the close button or
                        // a load error before any handler ran.
                        val ModuleResponse =
                            ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialHIVESocialDialogClosed, "User Cancel")
                        closeHandler.onShowHiveDialogWithData(ModuleResponse, null)
                    }
                }
            }
    }

    /**
     * Scales a design size to the screen, measured in dp. Landscape uses width breakpoints 1024,
     * 768, 736, 640 and 568; portrait uses 640, 600, 480, 414 and 360; below the last breakpoint
     * the size is halved. Example: a portrait screen 411.4 dp wide falls into the 360 band, so 68
     * / 1.7778 = 38.25, floored to 38 dp, which is 99.75 and rounds to 100 px at density 2.625.
     */
    private fun setTopBarSize(defaultSize: Int, isText: Boolean): Int {
        var finalSize: Float = 0f
        val resultSize: Float

        val metrics = activity.getResources().getDisplayMetrics()

        val displaySize: Point
        // From Android N, a window in multi-window mode is measured with Android.getDisplaySize
        // instead of the real display size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            displaySize =
                if (activity.isInMultiWindowMode) Android.getDisplaySize(activity) else Android.getRealDisplaySize(
                    activity
                )
        } else {
            displaySize = Android.getRealDisplaySize(activity)
        }

        val marginWidth = displaySize.x / metrics.density
        val marginHeight = displaySize.y / metrics.density
        // Orientation is decided by comparing width and height, so a square screen counts as
        // portrait.
        if (marginWidth > marginHeight) {
            if (marginWidth >= 1024) finalSize =
                (defaultSize / 1.0f).toFloat() else if (marginWidth >= 768) finalSize =
                (defaultSize / 1.25f).toFloat() else if (marginWidth >= 736) finalSize =
                (defaultSize / 1.3043478260869565f).toFloat() else if (marginWidth >= 640) finalSize =
                (defaultSize / 1.5f).toFloat() else if (marginWidth >= 568) finalSize =
                (defaultSize / 1.6901408450704225f).toFloat() else finalSize =
                (defaultSize / 2.0f).toFloat()
        } else {
            if (marginWidth >= 640) finalSize =
                (defaultSize / 1.0f).toFloat() else if (marginWidth >= 600) finalSize =
                (defaultSize / 1.0666666666666667f).toFloat() else if (marginWidth >= 480) finalSize =
                (defaultSize / 1.3333334f).toFloat() else if (marginWidth >= 414) finalSize =
                (defaultSize / 1.5458937198067632f).toFloat() else if (marginWidth >= 360) finalSize =
                (defaultSize / 1.7777777777777777f).toFloat() else finalSize =
                (defaultSize / 2.0f).toFloat()
        }
        resultSize = finalSize

        // Layout sizes are floored to whole dp and then converted to pixels. Example: landscape at
        // 891 dp wide divides 68 by 1.25 to get 54.4, floored to 54 dp, which is 142 px at density
        // 2.625.
        if (!isText) {
            val result = floor(resultSize).toInt()
            return Math.round(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    result.toFloat(),
                    metrics
                )
            )
        } else {
            // Text sizes stay unconverted and are rounded. TextView.textSize reads them as sp, so
            // 28 becomes 16 in the portrait example above.
            return Math.round(resultSize)
        }
    }

    /**
     * Called by the constructor and by DummyView on every configuration change. It rewrites the
     * bar height, the arrow size and margin, and the label margin and text size in place.
     */
    private fun updateNativeTopBar() {
        val layoutParams = topLayout.layoutParams
        layoutParams.height = setTopBarSize(68, false)

        val buttonLayoutParams = closeButton.layoutParams as RelativeLayout.LayoutParams
        buttonLayoutParams.width = setTopBarSize(16, false)
        buttonLayoutParams.height = setTopBarSize(26, false)
        buttonLayoutParams.rightMargin = setTopBarSize(20, false)

        val buttonTextLayoutParams = closeButtonText.layoutParams as RelativeLayout.LayoutParams
        buttonTextLayoutParams.rightMargin = setTopBarSize(10, false)

        closeButtonText.textSize = setTopBarSize(28, true).toFloat()
        topLayout.invalidate()
    }

    private fun handleLaunchAppScheme(params: JSONObject) {
        LoggerImpl.d("handleLaunchAppScheme params=$params")
        // A null fallback makes a missing key come back as null instead of an empty string.
        val appId = params.optString("appid", null)
        if (appId != null) {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                val appSchemaUri: String = "$appId://"
                intent.setData(Uri.parse(appSchemaUri))
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                val downloadUrl = params.optString("downloadurl", null)
                if (downloadUrl != null) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setData(Uri.parse(downloadUrl))
                        activity.startActivity(intent)
                    } catch (ae: ActivityNotFoundException) {
                        showToast("Application does not exist.")
                    }
                }
            }
        }
    }

    /**
     * Opens an SMS composer with an empty "sms:" address and the page's body text; a missing body
     * becomes an empty string.
     */
    private fun handleSendSMSScheme(params: JSONObject) {
        LoggerImpl.d("handleSendSMSScheme params=$params")
        val body = params.optString("body")
        try {
            val intent = Intent(Intent.ACTION_SENDTO)
            val phoneNumber: String = "sms:"
            intent.setData(Uri.parse(phoneNumber))
            intent.putExtra("sms_body", body)
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            showToast("Application does not exist.")
        }
    }

    /**
     * Finishes a login reported by the page. It stores uid, session and peppermint, clears the
     * guest values, and informs AuthImpl. Then it either opens repayment, follows a redirect, runs
     * a real-name check, or closes with these parameters as the result.
     */
    private fun handleLoginScheme(params: JSONObject) {
        LoggerImpl.d("handleLoginScheme [$params]")

        // Stored first, so every later dismiss on any path reports these parameters, including
        // values added to them below.
        closeParam = params
        checkServerToast(params)

        // WebView remote debugging follows the app's debuggable flag, so it is only enabled in
        // debuggable builds.
        WebView.setWebContentsDebuggingEnabled((activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        // Compared as a string with default "0", unlike the integer read in dismiss.
        val errorCode = params.optString("error_code", "0")
        val uid = params.optString("uid")
        val sessionToken = params.optString("sessionkey")
        val peppermint = params.optString("peppermint")
        Property.INSTANCE.setValue(SocialKeys.UID, uid)
        Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, sessionToken)
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, peppermint)
        // A completed login replaces any guest identity, so both guest values are cleared.
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST_UID, "")
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST, "")
        AuthImpl.setPeppermintCurrentUid(uid)
        AuthImpl.setPeppermintCurrentSession(sessionToken)
        LoggerImpl.dL("SocialDialog handleLoginScheme, uid : $uid")
        LoggerImpl.dL("SocialDialog handleLoginScheme, sessionToken : ${if (sessionToken.isNullOrEmpty()) "" else "****"}")
        LoggerImpl.dL("SocialDialog handleLoginScheme, peppermint : ${if (peppermint.isNullOrEmpty()) "" else "****"}")
        // The DID comes from stored properties, not from the page's parameters.
        val isLoginSuccess =
            AuthImpl.onC2SModuleLogin(uid, Property.INSTANCE.getValue(AuthKeys.DID), sessionToken)
        // Repayment runs only when the module login succeeded and the page sent "2300". Any other
        // combination goes on to the redirect or close logic below.
        if (isLoginSuccess && errorCode == "2300") {
            HiveModuleManager.getHiveModule(Repayment::class.java.name).let {
                if (it is Repayment) {
                    // After repayment the original page is posted again with a fresh body, so the
                    // dialog stays open.
                    it.showRepayment(HiveActivity.getRecentActivity()) {
                        loadUrlCI(this.url)
                    }
                } else {
                    // closeParam is the same object as params, so this writes -12000 into the
                    // page's parameters, which dismiss reports as CommonLibraryMissing.
                    closeParam?.put("error_code", -12000)
                    dismiss()
                }
            }
        } else {
            // optString returns an empty string for a missing key, so empty and missing both count
            // as no redirect here.
            var redirectUri = params.optString("redirect_uri")
            redirectUri = if (redirectUri.isNotEmpty()) redirectUri else null

            if (redirectUri != null) {
                // The redirect is relative to the social web server and is loaded as a GET without
                // the POST body.
                val url = UrlManager.SocialWeb.server + "/" + redirectUri
                LoggerImpl.d("SOCIAL_URL_TEST", url)
                loadUrl(url)
            } else {
                val serviceName = SocialV4ProviderAdapter.getAddedChinaProvider()?.serviceName ?: ""
                // When the China provider registered with SocialV4ProviderAdapter has one of these
                // three service names, the dialog stays open for a real-name check. checkRealName
                // is first set to 0, and a passed check overwrites it with 1.
                if (serviceName == "vivo" || serviceName == "oppo" || serviceName == "huawei") {
                    closeParam?.put("checkRealName", 0)
                    handleSocialRequestCheckRealNameScheme(params)
                } else {
                    // Cookies are flushed before closing so the WebView's login cookies persist.
                    CookieSyncManager.getInstance().sync()
                    dismiss()
                }
            }
        }
    }

    /**
     * Clears the stored uid, session, peppermint and the player id of the games service,
     * disconnects all SocialV4 providers, and closes with the page's parameters as the result.
     */
    private fun handleLogoutScheme(params: JSONObject) {
        LoggerImpl.d("handleLogoutScheme [$params]")
        // 소셜 Logout scheme이 종료되면 closeParam 객체에 callback 값을 저장
        closeParam = params
        Property.INSTANCE.setValue(SocialKeys.UID, "")
        Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, "")
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, "")
        Property.INSTANCE.setValue(SocialKeys.PGS_PLAYERID, "")

        SocialV4ProviderAdapter.allDisconnect()

        dismiss()
    }

    /**
     * Sets no closeParam of its own, so the result is a cancel unless an earlier handler already
     * stored parameters.
     */
    private fun handleCloseScheme(params: JSONObject) {
        LoggerImpl.d("handleCloseScheme params=$params")
        dismiss()
    }

    /**
     * Opens the given URL outside the dialog. Only ActivityNotFoundException is caught here; any
     * other exception reaches schemeEvent's catch.
     */
    private fun handleOpenBrowserScheme(params: JSONObject) {
        LoggerImpl.d("handleOpenBrowserScheme params=$params")
        val url = params.optString("url", null)
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setData(Uri.parse(url))
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            showToast("Browser does not exist.")
        }
    }

    /**
     * Fetches a picture from the camera or the gallery through HivePicture. Defaults are a 500 px
     * longest side, JPEG and quality 100. Any other type value does nothing.
     */
    private fun handleGetPictureScheme(params: JSONObject) {
        LoggerImpl.d("handleGetPictureScheme [$params]")

        val getType = params.optString("type", "gallery")
        val maxWidthHeight = params.optInt("maxLongSize", 500)
        val outputFileType = params.optString("outputFileType", "JPEG")
        val quality = params.optInt("quality", 100)

        // The camera and gallery branches differ only in which HivePicture method they call.
        if (getType == "camera") {
            HivePicture.getPictureFromCamera(
                maxWidthHeight,
                outputFileType,
                quality,
                object : HivePicture.HivePictureResultListener {
                    override fun onHivePictureResult(
                        result: ResultAPI,
                        base64encodeString: String?
                    ) {
                        val isData =
                            (base64encodeString.isNullOrBlank().not())

                        // The Base64 image is passed to the page's getPictureCallback. A failure
                        // or blank data is only logged, and the page gets no callback.
                        if (result.isSuccess() && isData) {
                            loadUrl(
                                "javascript:window['native'].getPictureCallback('${base64encodeString}')"
                            )
                        } else {
                            LoggerImpl.d(
                                "SocialDialog Fail handleGetPictureScheme \n result: $result isData: $isData"
                            )
                        }
                    }
                }
            )
        } else if (getType == "gallery") {
            HivePicture.getPictureFromGallery(
                maxWidthHeight,
                outputFileType,
                quality,
                object : HivePicture.HivePictureResultListener {
                    override fun onHivePictureResult(
                        result: ResultAPI,
                        base64encodeString: String?
                    ) {
                        val isData =
                            (base64encodeString.isNullOrBlank().not())

                        if (result.isSuccess() && isData) {
                            loadUrl(
                                "javascript:window['native'].getPictureCallback('$base64encodeString')"
                            )
                        } else {
                            LoggerImpl.d(
                                "SocialDialog Fail handleGetPictureScheme \n result: $result isData: $isData"
                            )
                        }
                    }
                }
            )
        }
    }

    /**
     * Decides whether an http(s) navigation leaves the WebView. Returning true means an external
     * app was opened; false lets the WebView load the URL.
     */
    private fun handleLinkDownload(url: String, path: String?, params: JSONObject): Boolean {

        var encodedUrl = ""
        val marketPackageNames = ""

        // Application 설치 여부 체크 진행
        checkApplicationInstalled(marketPackageNames)

        val pathPrefix = "link/download?url="
        val start = url.indexOf(pathPrefix)
        if (start != -1) {
            val downloadUrl = url.substring(start + pathPrefix.length)

            val isGooglePlayWebLink: Boolean = downloadUrl.contains("m.publisher.example/r?c=")
            val isGooglePlayAppLink: Boolean = downloadUrl.contains("m.platform.example/link/s")
            val isGooglePlayUrl: Boolean = downloadUrl.contains("m.publisher.example/b?")

            // Download targets matching none of these three link patterns open externally.
            // Matching ones fall through to the Play Store and APK check on the full URL.
            if (!isGooglePlayWebLink && !isGooglePlayAppLink && !isGooglePlayUrl) {
                encodedUrl = downloadUrl

                LoggerImpl.d(
                    "handleLinkDownload shouldOverrideUrlLoading downloadURL=$encodedUrl"
                )
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setData(Uri.parse(encodedUrl))
                    activity.startActivity(intent)
                    // Returning true once an app takes the URL keeps the dialog's WebView on its
                    // current page.
                    return true
                } catch (e: ActivityNotFoundException) {
                    showToast("URL does not exist.")
                }
            }
        }

        // Google Play Store 체크
        // Google Play Store 주소이거나, 다운로드 주소가 .apk 인 경우 GooglePlay 로 이동한다.
        val isGooglePlayAppLink: Int = url.indexOf("play.google.com/store/apps")
        val isApkUrl: Int = url.indexOf(".apk")

        if (isGooglePlayAppLink != -1 || isApkUrl != -1) {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setData(Uri.parse(url))
                activity.startActivity(intent)
                return true
            } catch (e: ActivityNotFoundException) {
                showToast("GooglePlay does not exist.")
            }
        }
        // Reached when no external app took the URL, including after a failed launch with its
        // toast. The WebView then loads it.
        return false
    }

    /**
     * Opens this app's details page in system settings. startActivityCatching gets an empty
     * handler, so a failed launch is silently ignored.
     */
    private fun handleCallAppSetting() {
        val uri = Uri.parse("package:" + activity.packageName)
        val intent: Intent =
            if (uri.toString().isBlank()) Intent(Settings.ACTION_SETTINGS)
            else Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
        // NEW_TASK opens settings as a separate task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivityCatching(intent) { }
    }

    /**
     * Answers the page's authorization query through socialIsAuthorizedResult. Only "facebook" and
     * "googleplus" go to a provider; every other service gets error_code -101. If no provider
     * instance exists, the page gets no answer.
     */
    private fun handleSocialIsAuthorizedScheme(params: JSONObject) {
        LoggerImpl.d("handleSocialIsAuthorizedScheme [$params]")
        val service = params.optString("service")
        if (service == "facebook" || service == "googleplus") {
            val type = getSocialV4ProviderType(service)
            if (type != null) {
                val provider = SocialV4ProviderAdapter.getInstance(type)
                // The provider's result is passed back verbatim. JSONObject.toString() forms a
                // JSON literal that the page evaluates as an object.
                provider?.handleSocialIsAuthorizedScheme(
                    object : SocialV4ProviderAdapter.SocialSchemeListener {
                        override fun onResult(jsonObject: JSONObject) {
                            val callback =
                                "javascript:window['native'].socialIsAuthorizedResult(eval(${jsonObject}))"
                            loadUrl(callback)
                        }
                    }
                )
            }
        } else {
            val resultObject = JSONObject()
            try {
                resultObject.put("service", service)
                resultObject.put("type", "social/is_authorized")
                resultObject.put("error_code", -101)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The fallback uses the same callback and type, so the page handles unsupported
            // services the same way as a provider error.
            loadUrl("javascript:window['native'].socialIsAuthorizedResult(eval(" + resultObject + "))")
        }
    }

    /**
     * Disconnects one social service for the page and answers through socialLogoutResultCallback.
     * The four listed services go to their provider; any other gets -101. Unlike
     * handleLogoutScheme, this neither clears stored session values nor closes the dialog.
     */
    private fun handleSocialLogoutScheme(params: JSONObject) {
        LoggerImpl.d("handleSocialLogoutScheme [$params]")

        val service = params.optString("service")
        if (service == "googleplus" || service == "huawei" ||
                            service == "qq" || service == "facebook") {
            val type = getSocialV4ProviderType(service)
            if (type != null) {
                val provider = SocialV4ProviderAdapter.getInstance(type)
                provider?.handleSocialLogoutScheme(
                    object : SocialV4ProviderAdapter.SocialSchemeListener {
                        override fun onResult(jsonObject: JSONObject) {
                            val callback =
                                "javascript:window['native'].socialLogoutResultCallback(eval(${jsonObject}))"
                            loadUrl(callback)
                        }
                    }
                )

            }

        } else {
            val resultObject = JSONObject()
            try {
                resultObject.put("service", service)
                resultObject.put("type", "social/logout")
                resultObject.put("error_code", -101)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            loadUrl("javascript:window['native'].socialLogoutResultCallback(eval($resultObject))")
        }
    }

    /**
     * Returns a service's user token through putSocialUserToken. Unknown services get -101, and a
     * missing provider instance gets no answer.
     */
    private fun handleSocialRequestUserTokenScheme(params: JSONObject) {
        LoggerImpl.dL("handleSocialRequestUserTokenScheme [$params]")
        LoggerImpl.dR("handleSocialRequestUserTokenScheme")
        val service = params.optString("service")
        when (service) {
            "googlepgs" -> {
                // Google Play 서비스가 설치되었는지 여부만 체크된다.
                if (!Android.isGooglePlayServicesAvailable(activity, true, Configuration.minGooglePlayServices)) {
                    val resultObject = JSONObject()
                    try {
                        resultObject.put("service", service)
                        resultObject.put("type", "social/request_user_token")
                        resultObject.put("error_code", -101)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    loadUrl("javascript:window['native'].putSocialUserToken(eval($resultObject))")
                    return
                }

                val type = getSocialV4ProviderType(service)
                if (type != null) {
                    val provider = SocialV4ProviderAdapter.getInstance(type)
                    // For the games service, the provider is called only after Google Play
                    // Services has passed the availability check above; otherwise the page gets
                    // -101.
                    provider?.handleSocialRequestUserTokenScheme(
                        object : SocialV4ProviderAdapter.SocialSchemeListener {
                            override fun onResult(jsonObject: JSONObject) {
                                val callback =
                                    "javascript:window['native'].putSocialUserToken(eval($jsonObject))"
                                loadUrl(callback)
                            }
                        }
                    )
                }
            }
            "huawei", "qq", "facebook" -> {
                val type = getSocialV4ProviderType(service)
                if (type != null) {
                    val provider = SocialV4ProviderAdapter.getInstance(type)
                    provider?.handleSocialRequestUserTokenScheme(
                        object : SocialV4ProviderAdapter.SocialSchemeListener {
                            override fun onResult(jsonObject: JSONObject) {
                                val callback =
                                    "javascript:window['native'].putSocialUserToken(eval($jsonObject))"
                                loadUrl(callback)
                            }
                        }
                    )
                }
            }
            "xiaomi", "oppo", "vivo" -> {
                val type = getSocialV4ProviderType(service)
                if (type != null) {
                    val provider = SocialV4ProviderAdapter.getInstance(type)
                    provider?.handleSocialRequestUserTokenScheme(
                        object : SocialV4ProviderAdapter.SocialSchemeListener {
                            override fun onResult(jsonObject: JSONObject) {
                                // On success, these three providers' tokens also get the stored
                                // DID, the app id and the app version, which the page needs
                                // alongside the token. A failure is forwarded unchanged.
                                if (jsonObject.has("error_code") && jsonObject.optInt("error_code") == 0) {
                                    try {
                                        jsonObject.put("did", Property.INSTANCE.getValue(AuthKeys.DID, ""))
                                        jsonObject.put("appid", Configuration.getAppId())
                                        jsonObject.put("peppermint_version", Android.getAppVersion())
                                    } catch (e: Exception) {
                                        LoggerImpl.w("handleSocialRequestUserTokenScheme exception: ${e.message}")
                                    }
                                }
                                val callback =
                                    "javascript:window['native'].putSocialUserToken(eval($jsonObject))"
                                loadUrl(callback)
                            }
                        }
                    )
                }
            }
            else -> {
                val resultObject = JSONObject()
                try {
                    resultObject.put("service", service)
                    resultObject.put("type", "social/request_user_token")
                    resultObject.put("error_code", -101)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                loadUrl("javascript:window['native'].putSocialUserToken(eval($resultObject))")
            }
        }
    }

    /**
     * Returns profile data through putSocialUserData. "googleplus" first requires Google Play
     * Services, and "facebook" goes straight to its provider; any other service gets -101.
     */
    private fun handleSocialRequestUserProfileScheme(params: JSONObject) {
        LoggerImpl.dL("handleSocialRequestUserProfileScheme [$params]")
        LoggerImpl.dR("handleSocialRequestUserProfileScheme")
        val service = params.optString("service")
        if (service == "googleplus") {
            // Google Play 서비스가 설치되었는지 여부만 체크된다.
            if (!Android.isGooglePlayServicesAvailable(activity, true, Configuration.minGooglePlayServices)) {
                val resultObject = JSONObject()
                try {
                    resultObject.put("service", service)
                    resultObject.put("type", "social/request_user_profile")
                    resultObject.put("error_code", -101)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                loadUrl("javascript:window['native'].putSocialUserData(eval($resultObject))")
                return
            }

            val type = getSocialV4ProviderType(service)
            if (type != null) {
                val provider = SocialV4ProviderAdapter.getInstance(type)
                provider?.handleSocialRequestUserProfileScheme(
                    object : SocialV4ProviderAdapter.SocialSchemeListener {
                        override fun onResult(jsonObject: JSONObject) {
                            val callback =
                                "javascript:window['native'].putSocialUserData(eval($jsonObject))"
                            loadUrl(callback)
                        }
                    }
                )
            }

        } else if (service == "facebook") {
            val type = getSocialV4ProviderType(service)
            if (type != null) {
                val provider = SocialV4ProviderAdapter.getInstance(type)
                provider?.handleSocialRequestUserProfileScheme(
                    object : SocialV4ProviderAdapter.SocialSchemeListener {
                        override fun onResult(jsonObject: JSONObject) {
                            val callback =
                                "javascript:window['native'].putSocialUserData(eval($jsonObject))"
                            loadUrl(callback)
                        }
                    }
                )
            }

        } else {
            val resultObject = JSONObject()
            try {
                resultObject.put("service", service)
                resultObject.put("type", "social/request_user_profile")
                resultObject.put("error_code", -101)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            loadUrl("javascript:window['native'].putSocialUserData(eval($resultObject))")
        }
    }

    /**
     * Returns the friend list through putSocialFriendList, for "facebook" and "googleplus" only;
     * any other service gets -101.
     */
    private fun handleSocialRequestFriendsScheme(params: JSONObject) {
        LoggerImpl.dL("handleSocialRequestFriendsScheme [$params]")
        LoggerImpl.dR("handleSocialRequestFriendsScheme")
        val service = params.optString("service")
        if (service == "facebook" || service == "googleplus") {
            val type = getSocialV4ProviderType(service)
            if (type != null) {
                val provider = SocialV4ProviderAdapter.getInstance(type)
                provider?.handleSocialRequestFriendsScheme(
                    object : SocialV4ProviderAdapter.SocialSchemeListener {
                        override fun onResult(jsonObject: JSONObject) {
                            val callback =
                                "javascript:window['native'].putSocialFriendList(eval($jsonObject))"
                            loadUrl(callback)
                        }
                    }
                )
            }
        } else {
            val resultObject = JSONObject()
            try {
                resultObject.put("service", service)
                resultObject.put("type", "social/request_friends")
                resultObject.put("error_code", -101)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            loadUrl("javascript:window['native'].putSocialFriendList(eval($resultObject))")
        }
    }

    /**
     * Handles the page's guest uid step. The parameters become the close result, and the dialog
     * either follows redirect_uri on the social server or closes.
     */
    private fun handleGuestAcquireUidScheme(params: JSONObject) {
        LoggerImpl.d("handleGuestAcquireUidScheme [$params]")

        closeParam = params

        WebView.setWebContentsDebuggingEnabled((activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        // With a null fallback, only a missing key leads to the close path. An empty value is
        // still treated as a redirect.
        var redirectUri = params.optString("redirect_uri", null)
        if (redirectUri != null) {
            val url = UrlManager.SocialWeb.server + "/" + redirectUri
            LoggerImpl.d("SOCIAL_URL_TEST", url)
            loadUrl(url)
        } else {
            CookieSyncManager.getInstance().sync()
            dismiss()
        }
    }

    /**
     * Binds a guest to an account. Stored values change only when uid, did and sessionkey are all
     * present; without them the dialog just closes with these parameters as the result.
     */
    private fun handleGuestBindScheme(params: JSONObject) {
        LoggerImpl.d("handleGuestBindScheme [$params]")

        closeParam = params

        WebView.setWebContentsDebuggingEnabled((activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        val errorCode = params.optString("error_code", "0")
        if (params.has("uid") && params.has("did") && params.has("sessionkey")) {
            val uid = params.optString("uid")
            val did = params.optString("did")
            val sessionToken = params.optString("sessionkey")
            val peppermint = params.optString("peppermint")
            Property.INSTANCE.setValue(SocialKeys.UID, uid)
            Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, sessionToken)
            Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, peppermint)
            // Unlike login, the page's did is stored under SocialKeys.DID. The module login below
            // still reads AuthKeys.DID.
            Property.INSTANCE.setValue(SocialKeys.DID, did)
            AuthImpl.setPeppermintCurrentUid(uid)
            AuthImpl.setPeppermintCurrentSession(sessionToken)
            Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST_UID, "")
            Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST, "")
            // handleLoginScheme 과 동일하게 처리
            val isLoginSuccess =
                AuthImpl.onC2SModuleLogin(uid, Property.INSTANCE.getValue(AuthKeys.DID), sessionToken)
            if (isLoginSuccess && errorCode == "2300") {
                HiveModuleManager.getHiveModule(Repayment::class.java.name).let {
                    if (it is Repayment) {
                        // Unlike login, finishing repayment closes the dialog instead of reloading
                        // the page.
                        it.showRepayment(HiveActivity.getRecentActivity()) {
                            CookieSyncManager.getInstance().sync()
                            dismiss()
                        }
                    } else {
                        closeParam?.put("error_code", -12000)
                        dismiss()
                    }
                }
            } else {
                CookieSyncManager.getInstance().sync()
                dismiss()
            }
        } else {
            dismiss()
        }
    }

    /**
     * Closes the dialog and asks the caller for a guest login. needGuestLogin is added to the same
     * object stored as closeParam, so the listener receives it with the result.
     */
    private fun handleGuestRequestLoginScheme(params: JSONObject?) {
        LoggerImpl.d("handleGuestRequestLoginScheme [$params]")

        closeParam = params

        params?.put("needGuestLogin", true)
        dismiss()
    }

    /**
     * Runs the China provider's real-name check with the given options. On success it closes with
     * checkRealName 1. If the check fails it opens the real-name UI, except for the provider
     * status case handled below. A missing provider closes with error 2003. Other code in the
     * package can call it again.
     */
    internal fun handleSocialRequestCheckRealNameScheme(optionJsonData: JSONObject) {
        LoggerImpl.dL("handleSocialRequestCheckRealNameScheme [$optionJsonData]")
        LoggerImpl.dR("handleSocialRequestCheckRealNameScheme")
        val provider = SocialV4ProviderAdapter.getAddedChinaProvider()
        provider?.let { adapter ->
            adapter.handleSocialRequestCheckRealName(
                optionJsonData,
                object : SocialV4ProviderAdapter.SocialSchemeListener {
                    override fun onResult(jsonObject: JSONObject) {
                        // An empty result closes with whatever closeParam already holds, such as
                        // the login parameters with checkRealName 0.
                        if (jsonObject.length() == 0) {
                            // 빈 response data가 들어올 경우 그냥 dismiss
                            LoggerImpl.d(
                                "handleSocialRequestCheckRealNameScheme, result data is empty"
                            )
                            dismiss()
                        } else {
                            LoggerImpl.d(
                                "handleSocialRequestCheckRealNameScheme, result data is exist"
                            )
                            try {
                                // getInt throws when error_code is missing or not a number. The
                                // catch below then closes the dialog.
                                if (jsonObject.getInt("error_code") == 0) {
                                    // 실명인증 성공했을때 성공 result를, close파라미터로 전달한다
                                    LoggerImpl.d(
                                        "handleSocialRequestCheckRealNameScheme, success"
                                    )
                                    if (closeParam == null) {
                                        closeParam = JSONObject()
                                    }
                                    // closeParam is created when no earlier handler set it, so the
                                    // success flag always reaches the listener.
                                    closeParam?.put("checkRealName", 1)
                                    dismiss()
                                } else {
                                    // result failed 면 realnameUI activity를 런칭한다
                                    LoggerImpl.d(
                                        "handleSocialRequestCheckRealNameScheme, failed"
                                    )
                                    // vivo의 예외상황인 경우 바로 fail 리턴한다
                                    val pluginName = adapter.serviceName
                                    // For this one provider, status values 4 and 5 close the
                                    // dialog at once with the status copied into closeParam,
                                    // instead of opening the real-name UI.
                                    if (pluginName == "vivo") {
                                        val vivoStatusCode: Int =
                                            jsonObject.optInt("VivoRealNameStatus")
                                        when (vivoStatusCode) {
                                            4, 5 -> {
                                                LoggerImpl.d(
                                                    "handleSocialRequestCheckRealNameScheme, failed special case with vivo"
                                                )
                                                if (closeParam == null) {
                                                    closeParam = JSONObject()
                                                }
                                                closeParam?.put("vivoStatusCode", vivoStatusCode)
                                                dismiss()
                                                // Returns so that the real-name UI launch below is
                                                // skipped.
                                                return
                                            }
                                            else -> {
                                            }
                                        }
                                    }

                                    // RealName ui activity
                                    HiveUiActivity.launch(
                                        activity,
                                        onActivityLifecycle = RealNameLifecycleCallback(
                                            this@SocialDialog,
                                            optionJsonData
                                        )
                                    )
                                }

                            } catch (e: Exception) {
                                LoggerImpl.w("handleSocialRequestCheckRealNameScheme, exception: ${e.message}")
                                dismiss()
                            }
                        }
                    }
                }
            )
        } ?: run {
            // With no China provider registered, the close result becomes error 2003 of type
            // "auth". dismiss reports it through its last, generic failure branch.
            LoggerImpl.d("handleSocialRequestCheckRealNameScheme, provider is null")
            val socialError = JSONObject()
            try {
                socialError.put(
                    "error_code",
                    2003
                )
                socialError.put(
                    "error_msg",
                    "ChinaMarket Check RealName Failed.(socialPlugin error)"
                )
                socialError.put("type", "auth")
            } catch (e: Exception) {
                LoggerImpl.w("handleSocialRequestCheckRealNameScheme, exception(provider is null): ${e.message}")
            }
            closeParam = socialError
            dismiss()
        }
    }

    /**
     * True when the package has a launch intent and at least one activity resolves it with
     * MATCH_DEFAULT_ONLY. A package without a launch intent counts as not installed.
     */
    private fun checkApplicationInstalled(packageName: String): Boolean {
        val pm = activity.getPackageManager()
        val launchIntentForPackage = pm.getLaunchIntentForPackage(packageName) ?: return false
        val intentActivities =
            pm.queryIntentActivities(launchIntentForPackage, PackageManager.MATCH_DEFAULT_ONLY)
        return intentActivities.size > 0
    }

    /**
     * The page may attach a "servertoast" message to a login. A missing key gives null, which
     * showToast ignores.
     */
    private fun checkServerToast(params: JSONObject) {
        showToast(params.optString("servertoast", null))
    }

    /**
     * Runs on the UI thread, so it is callable from any thread. Null, empty or blank messages show
     * nothing.
     */
    private fun showToast(message: String?) {
        // 노출할 메시지가 없는 경우 아무 동작이 일어나지 않는다.
        if (message.isNullOrBlank().not()) {
            activity.runOnUiThread { Toast.makeText(activity, message, Toast.LENGTH_SHORT).show() }
        }
    }

    /**
     * Maps the page's service names to SocialV4 provider types. Unknown names give null, and the
     * callers then send the page no answer.
     */
    private fun getSocialV4ProviderType(serviceName: String): SocialV4.ProviderType? {
        when (serviceName) {
            "googleplus" -> {
                return SocialV4.ProviderType.GOOGLE
            }
            "huawei" -> {
                return SocialV4.ProviderType.HUAWEI
            }
            "xiaomi" -> {
                return SocialV4.ProviderType.XIAOMI
            }
            "qq" -> {
                return SocialV4.ProviderType.QQ
            }
            "oppo" -> {
                return SocialV4.ProviderType.OPPO
            }
            "vivo" -> {
                return SocialV4.ProviderType.VIVO
            }
            "facebook" -> {
                return SocialV4.ProviderType.FACEBOOK
            }
            "googlepgs" -> {
                return SocialV4.ProviderType.GOOGLE_PLAY_GAMES
            }
            else -> {
                return null
            }
        }
    }

    /**
     * Shows the spinner while pages load and keeps the chatbot page in portrait. Reveals a hidden
     * dialog when its first page finishes, or closes it on an error. Scheme handling is delegated
     * to SocialWebSchemeHandler.
     */
    inner class SocialWebViewClient : HiveWebViewClient(SocialWebSchemeHandler()) {

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.d("SocialWebviewClient onPageStarted url=$url")
            spinner.visibility = View.VISIBLE

            val baseUrl = getUrlWithoutParameters(url)

            // Matching ignores the query and fragment, so chatbot URLs match whatever parameters
            // they carry.
            if (baseUrl.contains(UrlManager.Chatbot.chat)) {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                // Only a portrait request is undone, so orientation changes the game makes while
                // the dialog is open are kept.
                activity.requestedOrientation = originOrientation // USE Game's Orientation Setting
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            LoggerImpl.d("SocialWebviewClient onPageFinished url=$url")
            spinner.visibility = View.GONE
            // With shouldShow false this is what first reveals the window. Later page finishes
            // call showWebView again with no visible change.
            if (shouldShow.not()) showWebView()
        }

        override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            LoggerImpl.d("SocialWebviewClient receivedErrorEvent error($errorCode):$description")
            showToast("Error : $description")
            // A hidden dialog never became visible, so an error closes it instead of leaving an
            // invisible window over the app.
            if (shouldShow.not()) dismiss()
        }

        private fun getUrlWithoutParameters(url: String): String {
            val uri: Uri = Uri.parse(url)

            return Uri.Builder()
                .scheme(uri.scheme)
                .authority(uri.authority)
                .path(uri.path)
                .build()
                .toString()
        }
    }

    /**
     * Turns each intercepted URL into a decision. c2shub hosts and paths run the native handlers;
     * about: pages are left to the WebView; http(s) go to handleLinkDownload; any other scheme
     * opens externally.
     */
    private inner class SocialWebSchemeHandler : HiveSchemeHandler() {
        override fun schemeEvent(view: WebView, schemeObj: Scheme): Boolean {
            try {
                LoggerImpl.d("SocialWebViewClient shouldOverrideUrlLoading url=" + schemeObj.url)
                val uri: Uri = Uri.parse(schemeObj.url)
                val scheme: String? = uri.scheme
                // The encoded query is used so that values containing encoded "&" or "=" are split
                // correctly before decoding.
                val query: String? = uri.encodedQuery
                LoggerImpl.d("HIVE_URI", "Scheme=$scheme")
                LoggerImpl.dL("HIVE_URI", "Query=$query")
                val params = JSONObject()
                if (!query.isNullOrBlank()) {
                    // Example: "uid=12&name=a%20b&flag" gives {"uid":"12","name":"a b"}. "flag"
                    // has no "=" and is skipped, and a repeated key keeps its last value.
                    for (param in query.split("&".toRegex()).dropLastWhile { it.isEmpty() }) {
                        // Splitting on the first "=" only keeps any further "=" characters inside
                        // the value.
                        val separator = param.split("=".toRegex(), 2).toTypedArray()
                        if (separator.size == 2) params.put(Uri.decode(separator[0]), Uri.decode(separator[1]))
                    }
                }

                scheme?.let {
                    when (it) {
                        "c2shub" -> {
                            val host: String? = uri.host
                            val path: String? = uri.path
                            val realPath: String = (path ?: "")
                            LoggerImpl.d("HIVE_URI", "host=$host")
                            LoggerImpl.d("HIVE_URI", "Path=$realPath")
                            // An unknown host or path does nothing but still returns true below,
                            // so the c2shub URL is never loaded.
                            when (host) {
                                "login" -> handleLoginScheme(params)
                                "logout" -> handleLogoutScheme(params)
                                "close" -> handleCloseScheme(params)
                                "openbrowser" -> handleOpenBrowserScheme(params)
                                "launchapp" -> handleLaunchAppScheme(params)
                                "sendsms" -> handleSendSMSScheme(params)
                                "getpicture" -> handleGetPictureScheme(params)
                                "callappsettings" -> handleCallAppSetting()
                                "social" -> {
                                    when (realPath) {
                                        "/is_authorized" -> handleSocialIsAuthorizedScheme(params)
                                        "/logout" -> handleSocialLogoutScheme(params)
                                        "/request_user_token" -> handleSocialRequestUserTokenScheme(params)
                                        "/request_user_profile" -> handleSocialRequestUserProfileScheme(params)
                                        "/request_friends" -> handleSocialRequestFriendsScheme(params)
                                    }
                                }
                                "guest" -> {
                                    when (realPath) {
                                        "/candidate_uid" -> handleGuestAcquireUidScheme(params)
                                        "/bind" -> handleGuestBindScheme(params)
                                        "/request_login" -> handleGuestRequestLoginScheme(params)
                                    }
                                }
                            }
                            // Every c2shub URL is handled here, never by the WebView.
                            return true
                        }
                        "about" -> {
                            // about: URLs such as about:blank are left to the WebView.
                            return false
                        }
                        "http", "https" -> {
                            // Whether the WebView loads the page depends only on whether
                            // handleLinkDownload opened an external app.
                            val host2 = uri.host
                            val path2 = uri.path
                            val realPath2 = (path2 ?: "")
                            LoggerImpl.d("HIVE_URI", "host=$host2")
                            LoggerImpl.d("HIVE_URI", "Path=$realPath2")

                            // Google Play Store Link 인 경우 바로 Play Store 로 이동한다.
                            return handleLinkDownload(schemeObj.url, realPath2, params)
                        }
                    }
                }

                // Any other scheme, such as market: or intent links, and a URL with no scheme are
                // handed to the system. A missing handler only produces a toast.
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setData(uri)
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                    showToast("Application does not exist.")
                }

                // Returns true whether or not the external launch succeeded, so the WebView never
                // loads these URLs.
                return true
            } catch (e: Exception) {
                // Any exception from parsing or from a handler is logged, and the URL is still
                // reported as handled.
                LoggerImpl.w("SocialWebSchemeHandler schemeEvent exception: ${e.message}")
                return true
            }
        }
    }

    /** Ends the dialog with the given scheme parameters as its result. */
    internal fun closeWithParams(params: JSONObject) {
        // Like the scheme handlers, it stores the parameters first, so dismiss maps their
        // error_code to the reported result.
        closeParam = params
        dismiss()
    }

    /**
     * Keeps the data on this instance and copies its showGuestLogin flag into the shared
     * guestLoginButton. A missing key gives false, which hides the guest button on every later
     * login page.
     */
    fun setAdditionalPostData(jsonData: JSONObject) {
        additionalJsonData = jsonData

        try {
            val showGuestButton = jsonData.optBoolean("showGuestLogin")
            guestLoginButton = showGuestButton
        } catch (e: Exception) {
            LoggerImpl.w("setAdditionalPostData, exception : ${e.message}")
        }
    }
}
