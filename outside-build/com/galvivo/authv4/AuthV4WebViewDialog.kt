/*
 * Shows a full-screen translucent dialog with a web view that loads a URL by GET, or by POST when
 * a body is given, watches its links for custom schemes, and reports the outcome to a listener
 * once the dialog closes. The full constructor builds the dialog at once through
 * createWebViewDialog, which connects the web view to a WebViewCallBack client. show() then loads
 * the page and posts the dialog's display to the main looper. While pages load, the callback shows
 * a progress dialog and schedules a timeout check. A matching scheme link, a hive or c2shub link,
 * or a load error all lead to AuthV4Dialog.dismiss, which reads the shared fields select and
 * webViewErrorCode to choose the listener method and then clears the listener.
 */
package com.galvivo.authv4

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.prilerex.hivecore.HiveWebView
import com.prilerex.hivecore.HiveWebViewClient
import com.prilerex.hivecore.Scheme
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.base.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.base.Resource
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.HivePicture
import com.galvivo.ui.DialogResizer
import com.galvivo.ui.effect.setTouchEffect

import java.io.UnsupportedEncodingException

@SuppressLint("ShowToast")
internal open class AuthV4WebViewDialog {
    /**
     * Called from AuthV4Dialog.dismiss: onWebViewFinish when webViewErrorCode is still 0,
     * otherwise onReceivedError with the recorded error values.
     */
    interface AuthV4WebViewDialogListener {
        fun onWebViewFinish(scheme: String?)
        fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?)
    }

    /**
     * Holds the URL of the scheme link that closed the dialog. It stays null when the dialog
     * closes through the close button, back press or timeout, so onWebViewFinish then receives
     * null.
     */
    private var select: String? = null
    private var isShowing = false

    /**
     * Assigned inside createWebViewDialog from the inflated layout. The one-argument constructor
     * does not call createWebViewDialog, so there this field and webViewDialog stay uninitialized
     * until something else sets them.
     */
    internal lateinit var webView: HiveWebView
    internal var authV4WebViewDialogListener: AuthV4WebViewDialogListener? = null
    internal lateinit var webViewDialog: AuthV4Dialog
    internal var activity: Activity
    internal var webProgressDialog: ProgressDialog? = null
    /**
     * 0 means no error. onReceivedError stores the WebViewClient error code, and the ERROR_*
     * constants are all negative, so any recorded error is non-zero and makes dismiss report an
     * error instead of a finish.
     */
    internal var webViewErrorCode: Int = 0
    internal var webViewDescription: String? = null
    internal var webViewFailingUrl: String? = null

    /**
     * Loaded by loadWebView. The full constructor also compares it with UrlManager.AuthV4.viewIdp
     * to decide whether to hide the navigation bar.
     */
    internal var url: String = ""
    /**
     * A null or blank value makes loadWebView use a plain GET; any other value is sent as a UTF-8
     * POST body.
     */
    internal var postData: String? = null
    /**
     * schemeEvent treats a link as the result only when both its scheme and its host equal this
     * pair.
     */
    internal var scheme: String? = null
    internal var host: String? = null

    /**
     * Read by createWebViewDialog when it styles the close button, so it must be set before that
     * call, as the full constructor does.
     */
    internal var closeButtonType: CloseButtonType = CloseButtonType.TYPE_X
    enum class CloseButtonType { TYPE_NONE, TYPE_X, TYPE_CIRCLE }

    /**
     * Both constructors replace this default with the localized resource string.
     */
    internal var loadingText: String? = "Loading..."

    constructor(activity: Activity) {
        this.activity = activity
        this.loadingText = Resource.getString("hive_useragree_dialog_loading")
    }


    /**
     * Sets every field before building the dialog, because createWebViewDialog reads
     * closeButtonType and the WebViewCallBack it receives uses the other fields.
     */
    constructor(activity: Activity, url: String, postData: String, scheme: String?, host: String?,
                buttonType: CloseButtonType, onPostWebViewListener: AuthV4WebViewDialogListener)
    {
        LoggerImpl.iL(AuthV4.TAG, "[AuthV4WebViewDialog] \nurl : $url\npostData : $postData")
        LoggerImpl.iR(AuthV4.TAG, "[AuthV4WebViewDialog] \nurl : $url")

        this.activity = activity
        this.url = url
        // A blank body is stored as an empty string so that loadWebView takes the GET path.
        this.postData = if (postData.isBlank()) "" else postData
        this.scheme = scheme
        this.host = host
        this.closeButtonType = buttonType
        this.authV4WebViewDialogListener = onPostWebViewListener
        this.loadingText = Resource.getString("hive_useragree_dialog_loading")
        // Building the dialog here also assigns webView, so show() and loadWebView can be called
        // on this instance without further setup.
        this.webViewDialog = createWebViewDialog(WebViewCallBack())

        /*
         * 네비게이션 바 제거 플래그 설정
         */
        if (url == UrlManager.AuthV4.viewIdp) {
            /* Set the system UI visibility to hide the navigation bar */
            val uiOptions =
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                else View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            // For the viewIdp page only, the navigation bar is hidden (sticky immersive from
            // KitKat on). The listener below reapplies these flags whenever a reported visibility
            // change lacks SYSTEM_UI_FLAG_FULLSCREEN.
            webViewDialog.window?.decorView?.systemUiVisibility = uiOptions

            /* "hide" navigation bar if user tried to reveal it */
            webViewDialog.window?.decorView?.setOnSystemUiVisibilityChangeListener { flags ->
                /* Resume hiding the navigation bar */
                if (flags and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) { webViewDialog.window?.decorView?.systemUiVisibility = uiOptions }
            }
        }
    }

    /**
     * Starts loading before the dialog appears. The display step is posted to the main looper and
     * skipped when the dialog is already visible, so calling show() again only reloads the page.
     */
    open fun show() {
        LoggerImpl.i(AuthV4.TAG, "[AuthV4WebViewDialog] show")
        loadWebView()
        if (!webViewDialog.isShowing)
            Handler(Looper.getMainLooper()).post { webViewDialog.show() }
    }

    /**
     * Chooses GET or POST from postData. The POST path encodes the body with Charsets.UTF_8 before
     * handing it to postUrlCI.
     */
    fun loadWebView() {
        if (postData.isNullOrBlank()) {
            webView.loadUrl(url)
        } else {
            try {
                webView.postUrlCI(url, postData?.toByteArray(Charsets.UTF_8))
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Builds a translucent full-screen dialog, inflates the layout, finds the web view, spinner
     * and close button, and applies the web view settings with the given client. setContentView
     * has to come before the findViewById calls, and webView has to be assigned before
     * setWebViewSettings runs.
     */
    internal fun createWebViewDialog(webViewClient: HiveWebViewClient): AuthV4Dialog {
        return AuthV4Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen).apply {
            //webview dialog background setting 80% opaque black
            val backgroundDrawable = ColorDrawable(Color.BLACK)
            // 255 * 0.8 = 204, so the black background is about 80% opaque.
            backgroundDrawable.alpha = (255 * 0.8f).toInt()
            window?.setBackgroundDrawable(backgroundDrawable)

            setContentView(Resource.getLayoutId(activity, "hive_authv4_dialog"))

            this.setDialogResizer()

            webView = findViewById(Resource.getViewId(activity, "hive_authv4_webview"))
            val spinner = findViewById<ProgressBar>(Resource.getViewId(activity, "hive_authv4_webview_spinner"))
            val xButton = findViewById<ImageView>(Resource.getViewId(activity, "hive_authv4_close_button"))

            // TYPE_NONE hides the button. TYPE_CIRCLE adds margins and the circle image. TYPE_X
            // only sets the plain image.
            when (closeButtonType) {
                CloseButtonType.TYPE_NONE -> xButton.visibility = View.GONE
                CloseButtonType.TYPE_CIRCLE -> {
                    val xBtnParam = xButton.layoutParams as RelativeLayout.LayoutParams
                    // Converts 5 dp to pixels; at density 3.0 this gives 15 px, and the right
                    // margin reuses the same value.
                    xBtnParam.topMargin = (5 * Configuration.context.resources.displayMetrics.density).toInt()
                    xBtnParam.rightMargin = xBtnParam.topMargin
                    xButton.setImageResource(Resource.getDrawableId(activity, "authv4_btn_circle_x"))
                }
                CloseButtonType.TYPE_X -> xButton.setImageResource(Resource.getDrawableId(activity, "authv4_btn_x"))
            }

            // The layout's spinner stays hidden because loading is shown through the separate
            // ProgressDialog in WebViewCallBack.
            spinner.visibility = View.GONE

            // close button click action
            xButton.setTouchEffect(listener = { dismiss() })

            setWebViewSettings(webViewClient)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setWebViewSettings(webViewClient: HiveWebViewClient) {
        // The transparent web view background lets the dialog's dimmed background show through.
        webView.setBackgroundColor(0x00000000)
        webView.settings.builtInZoomControls = true //Multi touch 사용 시 필요
        webView.settings.useWideViewPort = true //Multi touch 관련, viewport HTML 사용할 수 있도록 해줌
        webView.settings.defaultTextEncodingName = "UTF-8" //UTF-8 포멧으로 사용하도록
        webView.setPadding(0, 0, 0, 0)
        webView.webViewClient = webViewClient

        webView.settings.javaScriptEnabled = true
        // Caching is turned off, so every load goes to the network.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
    }

    /**
     * Returns true only when a back press was used to go back in the web history. Otherwise it
     * stops any load in progress, closes the progress dialog and returns false, and
     * AuthV4Dialog.onBackPressed then lets the default handling close the dialog.
     */
    internal open fun internalBackPressed(): Boolean {
        if (webView.canGoBack()) {
            webView.goBack()
            return true
        } else if (webView.isShown) {
            webView.stopLoading()
        }
        if (webProgressDialog != null) {
            if (webProgressDialog?.isShowing == true && webProgressDialog != null)
                webProgressDialog?.dismiss()
        }
        return false
    }

    /**
     * Only sets the private flag; isShowing() asks the dialog instead of reading that flag.
     */
    internal open fun setShowing(isShowing: Boolean) {
        this.isShowing = isShowing
    }

    /**
     * The isInitialized check avoids touching the lateinit dialog when it was never built, as with
     * the one-argument constructor.
     */
    open fun isShowing(): Boolean {
        return if (this::webViewDialog.isInitialized) webViewDialog.isShowing else false
    }

    /**
     * Goes through AuthV4Dialog.dismiss, so the listener is notified, at most once.
     */
    open fun dismiss() {
        if (this::webViewDialog.isInitialized) webViewDialog.dismiss()
    }

    /**
     * Inner class, so it reads and writes the outer dialog's fields: the progress dialog, error
     * fields, select and webViewDialog.
     */
    internal inner class WebViewCallBack : HiveWebViewClient() {
        /**
         * Stays true until a page finishes or fails. Nothing in this class sets it back to true,
         * so after the first finish or error a timeout message only closes the progress dialog.
         */
        var webViewTimeoutFlag = true

        private val timeoutHandler = object : Handler(Looper.getMainLooper()) {
            // Equals the what value 0 sent by onPageStarted, so every scheduled timeout message
            // lands in this branch.
            private val webViewFinished = 0

            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    webViewFinished -> {
                        // The timeout alert appears only if no page has finished or failed yet,
                        // the web dialog is visible and the activity is not finishing. In every
                        // other case the progress dialog is simply closed.
                        if (webViewTimeoutFlag && webViewDialog.isShowing && !activity.isFinishing) {
                            val timeoutOK = Resource.getString("hive_useragree_timeout_ok")
                            val timeoutTitle = Resource.getString("hive_useragree_timeout_title")
                            val timeoutContent = Resource.getString("hive_useragree_timeout_content")
                            val webtimeout_dialog = AlertDialog.Builder(activity,
                                AlertDialog.THEME_HOLO_LIGHT)
                            // The alert cannot be cancelled. Its OK button closes the alert, the
                            // progress dialog and the web dialog, and the web dialog's dismiss
                            // then reports to the listener.
                            webtimeout_dialog.setTitle(timeoutTitle).setMessage(timeoutContent)
                                .setCancelable(false)
                                .setPositiveButton(timeoutOK,
                                    DialogInterface.OnClickListener { dialog, _ ->
                                        dialog.dismiss()
                                        if (webProgressDialog != null) {
                                            webProgressDialog?.dismiss()
                                        }
                                        if (webViewDialog.isShowing) {
                                            webViewDialog.dismiss()
                                        }
                                    }).create().show()
                        } else {
                            if (webProgressDialog != null) {
                                webProgressDialog?.dismiss()
                            }
                        }
                    }
                }
            }
        }

        /**
         * Shows or reuses the progress dialog and schedules a timeout check for each page start,
         * including redirects.
         */
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.i(AuthV4.TAG, "[AuthV4WebViewDialog] \nonPageStarted: $url\n")

            // An already visible progress dialog is reused, so a chain of redirects does not stack
            // several of them.
            if (webProgressDialog != null && webProgressDialog?.isShowing == true) {

            } else {
                // Cancelable, so a back press can close just the progress dialog without closing
                // the web dialog.
                webProgressDialog = ProgressDialog(activity).apply {
                    setMessage(loadingText)
                    setCancelable(true)
                }
                webProgressDialog?.show()
            }
            // The configured timeout is in seconds; 30 gives a delay of 30000 ms. Each page start
            // schedules its own message.
            timeoutHandler.sendEmptyMessageDelayed(0,
                ConfigurationImpl.httpConnectTimeout * 1000L)

            super.onPageStarted(view, url, favicon)
        }

        /**
         * Links with the configured scheme and host end the flow with that URL as the result.
         * Links with the hive or c2shub scheme go to handleHiveScheme. Any other link, or an
         * exception along the way, falls through to the base handler.
         */
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.i(AuthV4.TAG, "[AuthV4WebViewDialog] \nschemeEvent: $scheme\n")
            try {
                if (this@AuthV4WebViewDialog.scheme == scheme.scheme && this@AuthV4WebViewDialog.host == scheme.host) {
                    // Must be set before dismiss, because dismiss posts the listener call that
                    // reads select.
                    select = scheme.url
                    webViewDialog.dismiss()
                    return true
                }
                else if( "hive" == scheme.scheme || "c2shub" == scheme.scheme ) {
                    return handleHiveScheme(Uri.parse(scheme.url))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return super.schemeEvent(view, scheme)
        }

        /**
         * Marks the load as complete so that pending timeout messages no longer raise the alert,
         * and closes the progress dialog.
         */
        override fun onPageFinished(view: WebView, url: String) {
            LoggerImpl.i(AuthV4.TAG, "[AuthV4WebViewDialog] \nonPageFinished: $url\n")
            webViewTimeoutFlag = false //웹페이지 다 불러 왔으면 타임아웃 처리 안 하도록 셋팅
            if (webProgressDialog?.isShowing == true && webProgressDialog != null) {
                webProgressDialog?.dismiss()
            }
            super.onPageFinished(view, url)
        }

        /**
         * Records the error for dismiss to report, turns off the timeout alert and closes both
         * dialogs, so the listener receives onReceivedError.
         */
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4WebViewDialog] \nonReceivedError(Old?): $errorCode$description\n")

            webViewErrorCode = errorCode
            webViewDescription = description
            webViewFailingUrl = failingUrl

            webViewTimeoutFlag = false

            if (webProgressDialog?.isShowing == true && webProgressDialog != null) {
                webProgressDialog?.dismiss()
            }

            webViewDialog.dismiss()

            super.onReceivedError(view, errorCode, description, failingUrl)
        }
    }

    /**
     * Acts on the link's host: login, logout, close, getpicture, openbrowser, and anything else.
     * Each branch except logout ends in a shared step that either closes the dialog with the link
     * as the result or loads a redirect. It always returns true, so the web view never navigates
     * to the link itself.
     */
    internal fun handleHiveScheme(uri: Uri): Boolean {
        LoggerImpl.iL(AuthV4.TAG, "[AuthV4WebViewDialog] \nhandleHiveScheme: $uri\n")
        LoggerImpl.iR(AuthV4.TAG, "[AuthV4WebViewDialog] \nhandleHiveScheme: ${uri.toString().length}\n")

        // Each branch sets this; it stays false only where a branch leaves it untouched or a
        // close=false parameter clears it.
        var isDismiss = false
        var redirect: String? = null
        when (uri.host) {
            "login" -> {
                run {
                    // Starts as true so the dialog still closes if reading the parameters throws
                    // before close is read.
                    isDismiss = true
                    var sessionKey: String? = null
                    var uid: String? = null
                    var tid: String? = null
                    var profileName: String? = null
                    var profileImg: String? = null
                    try {
                        // close defaults to true, so the dialog only stays open when the link
                        // explicitly says close=false.
                        isDismiss = uri.getBooleanQueryParameter("close", true)
                        sessionKey = getQueryParameter(uri, "sessionkey")
                        uid = getQueryParameter(uri, "uid")
                        getQueryParameter(uri, "did")
                        tid = getQueryParameter(uri, "member")
                        //NOTE : 존재할경우 원하는 페이지로 redirect.
                        redirect = getQueryParameter(uri, "redirect")
                        profileName = getQueryParameter(uri, "profile_name")
                        profileImg = getQueryParameter(uri, "profile_img")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // Values are stored only when member is non-blank. uid, sessionKey and the
                    // profile fields may still be null when written.
                    if (!tid.isNullOrBlank()) {
                        Property.INSTANCE.setValue(AuthV4Keys.HIVE_UID, uid)
                        Property.INSTANCE.setValue(AuthV4Keys.HIVE_SESSION, sessionKey)
                        Property.INSTANCE.setValue(AuthV4Keys.HIVE_MEMBER_SESSION, tid)
                        Property.INSTANCE.setValue(AuthV4Keys.HIVE_PROFILE_NAME, profileName)
                        Property.INSTANCE.setValue(AuthV4Keys.HIVE_PROFILE_IMG, profileImg)
                        // Writes the updated values to persistent storage in one step after all
                        // five are set.
                        Property.INSTANCE.writeProperties()
                    }
                }
            }
            "logout" -> {
                // Disconnect runs asynchronously. Closing the dialog or redirecting happens in the
                // callback whatever the result, and the early return true skips the shared closing
                // step below.
                AuthV4Impl.disconnect(AuthV4.ProviderType.HIVE, object : AuthV4.AuthV4DisconnectListener {
                    override fun onAuthV4Disconnect(result: ResultAPI) {
                        var isDismissLogic = true
                        var redirectLogic: String? = null
                        try {
                            isDismissLogic = uri.getBooleanQueryParameter("close", true)
                            redirectLogic = getQueryParameter(uri, "redirect")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        if (isDismissLogic) {
                            select = uri.toString()
                            webViewDialog.dismiss()
                        } else {
                            if (!redirectLogic.isNullOrBlank()) {
                                webView.loadUrl(redirectLogic)
                            }
                        }
                    }
                })
                return true
            }
            "close" -> {
                // A close link always ends the flow, with the link as the result.
                isDismiss = true
            }
            "getpicture" -> {
                // The type defaults to gallery when missing or unreadable.
                val type = try {
                    getQueryParameter(uri, "type") ?: "gallery" // camera, gallery
                } catch (e: Exception) {
                    e.printStackTrace()
                    "gallery"
                }

                // Note that the query key is maxLongSize. A missing value gives 500, and a
                // non-number such as "abc" makes parseInt throw, which also falls back to 500.
                val maxLongSide: Int = try {
                    Integer.parseInt(getQueryParameter(uri, "maxLongSize") ?: "500")
                } catch (e: Exception) {
                    e.printStackTrace()
                    500
                }

                val fileType = try {
                    getQueryParameter(uri, "outputFileType") ?: "JPEG"
                } catch (e: Exception) {
                    e.printStackTrace()
                    "JPEG"
                }

                // Quality defaults to 100 when missing or not a number.
                val quality: Int = try {
                    Integer.parseInt(getQueryParameter(uri, "quality") ?: "100")
                } catch (e: Exception) {
                    e.printStackTrace()
                    100
                }
                // Any type other than camera or gallery starts no picture request, and isDismiss
                // stays false, so the dialog stays open.
                if(type == "camera"){
                    HivePicture.getPictureFromCamera(maxLongSide, fileType, quality, object: HivePicture.HivePictureResultListener{
                        override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                            // Sends the result back by running page JavaScript that calls
                            // window['native'].getPictureCallback with the base64 string, or with
                            // an empty string on failure or a null result.
                            webView.loadUrl("javascript:window['native'].getPictureCallback('${(if(result.isSuccess) base64encodeString else null) ?: ""}')")
                        }
                    })
                }else if(type == "gallery"){
                    HivePicture.getPictureFromGallery(maxLongSide, fileType, quality, object: HivePicture.HivePictureResultListener{
                        override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                            webView.loadUrl("javascript:window['native'].getPictureCallback('${(if(result.isSuccess) base64encodeString else null) ?: ""}')")
                        }
                    })
                }
            }
            "openbrowser" -> {
                try {
                    isDismiss = uri.getBooleanQueryParameter("close", false)
                    val requestUrl = getQueryParameter(uri, "url")
                    val intent = Intent(Intent.ACTION_VIEW).apply{
                        data = Uri.parse(requestUrl)
                    }

                    activity.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    isDismiss = true
                }

            }
            else -> {
                // Unknown hosts close the dialog with the link as the result.
                isDismiss = true
            }
        }
        // Shared ending. Only the login branch sets redirect, so the other branches either close
        // the dialog or do nothing here.
        if (isDismiss) {
            select = uri.toString()
            webViewDialog.dismiss()
        } else {
            if (!redirect.isNullOrBlank()) {
                LoggerImpl.dL("[AuthV4WebViewDialog] redirect : $redirect")
                LoggerImpl.dR("[AuthV4WebViewDialog] redirect")
                webView.loadUrl(redirect)
            }
        }
        return true
    }

    /**
     * Below API level 16, Uri.getQueryParameter leaves '+' undecoded, so it is replaced by a space
     * here; "a+b" becomes "a b". From API 16 on, the platform already decodes it.
     */
    internal fun getQueryParameter(uri: Uri?, key: String): String? {
        val value = uri?.getQueryParameter(key)

        /* NOTE : Platform 16 미만에서는 '+' 를 ' ' 로 직접 변환한다. */
        if (!value.isNullOrBlank() && Build.VERSION.SDK_INT < 16)
            return value.replace('+', ' ')
        return value
    }


    /**
     * Inner dialog whose back press and dismiss are routed through the outer instance's state.
     */
    inner class AuthV4Dialog : Dialog {
        constructor(context: Context)
            : super(context) {
            Android.setOnSystemUiVisibilityChangeListener(window?.decorView)
        }

        constructor(context: Context, style: Int)
            : super(context, style) {
            Android.setOnSystemUiVisibilityChangeListener(window?.decorView)
        }

        /**
         * The default back handling, which cancels and so dismisses the dialog, runs only when
         * internalBackPressed did not use the press for web history.
         */
        override fun onBackPressed() {
            if (!this@AuthV4WebViewDialog.internalBackPressed()) {
                super.onBackPressed()
            }
        }

        /**
         * Stops any load in progress, then posts the listener notification, so it runs after
         * super.dismiss has returned. Every way of closing the dialog passes through here.
         */
        override fun dismiss() {
            if (this@AuthV4WebViewDialog.webView.isShown) {
                this@AuthV4WebViewDialog.webView.stopLoading()
            }
            Handler(Looper.getMainLooper()).post {
                if (this@AuthV4WebViewDialog.authV4WebViewDialogListener != null) {
                    LoggerImpl.w(AuthV4.TAG, "[AuthV4WebViewDialog] \nCode check :::: ${this@AuthV4WebViewDialog.webViewErrorCode}\n")
                    // An error code of 0 means no error was recorded, so the flow counts as
                    // finished with select as its result.
                    if (this@AuthV4WebViewDialog.webViewErrorCode == 0) {
                        this@AuthV4WebViewDialog.authV4WebViewDialogListener?.onWebViewFinish(this@AuthV4WebViewDialog.select)
                    } else {
                        this@AuthV4WebViewDialog.authV4WebViewDialogListener?.onReceivedError(
                                this@AuthV4WebViewDialog.webViewErrorCode,
                                this@AuthV4WebViewDialog.webViewDescription,
                                this@AuthV4WebViewDialog.webViewFailingUrl
                        )
                    }
                    // Clearing the listener means later dismiss calls, for example from the
                    // timeout OK button after an error, do not notify it again.
                    this@AuthV4WebViewDialog.authV4WebViewDialogListener = null
                }
            }
            super.dismiss()
        }

        /**
         * Called by createWebViewDialog right after setContentView; it constructs a DialogResizer
         * around this dialog.
         */
        fun setDialogResizer() {
            DialogResizer(this)
        }
    }
}
