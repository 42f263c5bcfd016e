package com.galvivo.auth

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.HiveWebViewClient
import com.prilerex.hivecore.Scheme
import com.prilerex.hiveprotocol.Protocol
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.SocialKeys
import com.galvivo.ui.effect.setTouchEffect

import java.io.UnsupportedEncodingException

import org.json.JSONObject

import unnamed.IAPV2Impl

/**
 * Uses a fullscreen theme with no action bar, so the title bar built in createBaseView is the only
 * chrome above the page.
 */
class AdultConfirmDialog : Dialog {

    // WebView
    internal var mWebView: WebView? = null

    // Callback
    internal var result: ResultAPI = ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.CommonUnknown, "")
    private var playerInfo: AuthV4.PlayerInfo? = null
    /**
     * Stays null when a constructor receives a null listener, so every listener?. call in show and
     * in the dismiss listener then does nothing.
     */
    private var listener: Auth.AuthAdultConfirmListener? = null

    // result
    internal var queryParameterResult: String? = null
    /**
     * Filled from the result_msg query value in schemeEvent and only logged there; the dismiss
     * listener reads queryParameterResult alone.
     */
    internal var queryParameterResultMsg: String? = null


    /**
     * Built lazily on first use in createBaseView. It starts disabled, and onPageFinished enables
     * it only while the WebView has history to go back to.
     */
    private val mBackButton: ImageView by lazy {
        ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_XY
            setPadding(0, 0, 0, 0)
            isEnabled = false
        }
    }

    /**
     * Starts enabled, unlike the back button, because closing is possible on every page.
     */
    private val mCloseButton: ImageView by lazy {
        ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_XY
            setPadding(0, 0, 0, 0)
            isEnabled = true
        }
    }


    /**
     * With a null listener this logs a warning and returns early, leaving listener null. The
     * dialog can still be shown, but its outcome reaches no caller.
     */
    constructor(context: Context, listener: Auth.AuthAdultConfirmListener?) : super(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen) {
        LoggerImpl.v("[AdultConfirm] create")

        if (listener == null) {
            LoggerImpl.w("[AdultConfirm] show - listener is null")
            return
        }

        this.playerInfo = null
        this.listener = listener
    }

    /**
     * Same as the first constructor, but also keeps the given playerInfo.
     */
    constructor(context: Context, playerInfo: AuthV4.PlayerInfo, listener: Auth.AuthAdultConfirmListener?) : super(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen) {
        LoggerImpl.v(null, "[AdultConfirm] create")

        if (listener == null) {
            LoggerImpl.w(null, "[AdultConfirm] show - listener is null")
            return
        }

        this.playerInfo = playerInfo
        this.listener = listener
    }

    /**
     * Does not show the dialog at once. The request runs first, and the dialog appears only from
     * inside the response callback through super.show, and only for codes 30005 and 30010.
     */
    override fun show() {
        Protocol().apply {
            this.setParam(HiveKeys.KEY_api, "adult_auth_check")
            // A selected market of 0 is sent as JSONObject.NULL rather than the number 0.
            this.setParam(HiveKeys.KEY_market_id, if( 0 == IAPV2Impl.selectedMarket) JSONObject.NULL else IAPV2Impl.selectedMarket)
            this.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            this.setParam(HiveKeys.KEY_appversion, Android.appVersion)
            this.setParam(HiveKeys.KEY_did, Property.INSTANCE.getValue(AuthKeys.DID))
            this.setParam(HiveKeys.KEY_country, Android.country)
            this.setParam(HiveKeys.KEY_vid, AuthImpl.account.vid)
            this.setParam(HiveKeys.KEY_uid, Property.INSTANCE.getValue(SocialKeys.UID))
            this.setParam(HiveKeys.KEY_vid_sessionkey, AuthImpl.account.accessToken)
            this.setParam(HiveKeys.KEY_uid_sessionkey, Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN))
            this.setParam(HiveKeys.KEY_world, ConfigurationImpl.serverId)
        }.request { (code, json) ->

            // Rebuilds the query part of the url as the POST body for the web view
            fun getPostString(url: String): String {
                // Rebinds the parameter as a var so it can be cut down to its query part.
                var url = url
                var postString = ""

                // A url with no "?" yields an empty body, with no config id pair either.
                if (-1 != url.indexOf("?")) {
                    url = url.substring(url.indexOf("?") + 1, url.length)
                    // Keys missing from the list below are dropped, and each kept pair is appended
                    // with a leading "&". For example, query "k=1&z=2", with k listed and z not,
                    // gives "&k=1" followed by the config id pair.
                    for (data in url.split("&")) {
                        val key = data.split("=")[0]
                        // A pair with no "=" gets an empty value; a value holding "=" is kept
                        // whole after the first "=".
                        val value = data.split("=", limit = 2).getOrElse(1) { "" }
                        // Keys and values are copied as they appear, with no decoding or
                        // re-encoding, and in url order. A key that appears twice is appended
                        // twice.
                        when (key) {
                            HiveKeys.KEY_appversion -> value.let { postString+="&${HiveKeys.KEY_appversion}=${value}" }
                            HiveKeys.KEY_did -> value.let { postString+="&${HiveKeys.KEY_did}=${value}" }
                            HiveKeys.KEY_apitype -> value.let { postString+="&${HiveKeys.KEY_apitype}=${value}" }
                            HiveKeys.KEY_lang -> value.let { postString+="&${HiveKeys.KEY_lang}=${value}" }
                            HiveKeys.KEY_country_code -> value.let { postString+="&${HiveKeys.KEY_country_code}=${value}" }
                            HiveKeys.KEY_vid -> value.let { postString+="&${HiveKeys.KEY_vid}=${value}" }
                            HiveKeys.KEY_uid -> value.let { postString+="&${HiveKeys.KEY_uid}=${value}" }
                            HiveKeys.KEY_vid_sessionkey -> value.let { postString+="&${HiveKeys.KEY_vid_sessionkey}=${value}" }
                            HiveKeys.KEY_uid_sessionkey -> value.let { postString+="&${HiveKeys.KEY_uid_sessionkey}=${value}" }
                            HiveKeys.KEY_world -> value.let { postString+="&${HiveKeys.KEY_world}=${value}" }
                            HiveKeys.KEY_actk -> value.let { postString+="&${HiveKeys.KEY_actk}=${value}" }
                            HiveKeys.KEY_target_url -> value.let { postString+="&${HiveKeys.KEY_target_url}=${value}" }
                            HiveKeys.KEY_close_url -> value.let { postString+="&${HiveKeys.KEY_close_url}=${value}" }
                            HiveKeys.KEY_close_param -> value.let { postString+="&${HiveKeys.KEY_close_param}=${value}" }
                            HiveKeys.KEY_target_type -> value.let { postString+="&${HiveKeys.KEY_target_type}=${value}" }
                            HiveKeys.KEY_refresh -> value.let { postString+="&${HiveKeys.KEY_refresh}=${value}" }
                        }
                    }

                    // Always the last pair of a non-empty body, and its value comes from
                    // ConfigurationImpl.appId rather than from the url.
                    postString += "&" + HiveKeys.KEY_config_id + "=" + ConfigurationImpl.appId
                }
                return postString
            }

            // A non-zero transport code is recorded and handed to the listener; the dialog is never
            // shown.
            if (0 != code) {
                this@AdultConfirmDialog.result.setResultAPI(code)
                listener?.onAuthAdultConfirm(this@AdultConfirmDialog.result)
                return@request
            }
            try {
                // json!! throws on a missing body, and getJSONObject or getInt throw on absent
                // keys. Every such failure lands in the catch, which reports ParameterIsEmpty.
                val result = json!!.getJSONObject(HiveKeys.KEY_result).getInt(HiveKeys.KEY_result)
                when (result) {
                    30005, 30010 -> {
                        // The page address comes from the url field inside the api object of the
                        // response.
                        var url = json.getJSONObject(HiveKeys.KEY_api).getString(HiveKeys.KEY_url)
                        val postString = getPostString(url)
                        if (-1 != url.indexOf("?")) {
                            url = url.substring(0, url.indexOf("?"))
                            LoggerImpl.d(null, "[AdultConfirm] adult_auth_check url : $url")
                        }

                        // Show Web View
                        this.mWebView = createWebView(this.context, url, postString)

                        // Both button images pass through convertBlackNWhite before the layout is
                        // built.
                        val backImg = this.convertBlackNWhite(createBitmap("back_btn.png"))
                        val closeImg = this.convertBlackNWhite(createBitmap("close_btn.png"))
                        val baseView = this.createBaseView(this.context, this.mWebView!!, backImg, closeImg)

                        this.setContentView(baseView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                        // The dialog is not cancelable, so the default cancel on back does not
                        // close it; back is handled in onKeyDown instead.
                        this.setCancelable(false)
                        // The flags value is assigned rather than OR-ed in, so it holds
                        // FLAG_FULLSCREEN alone.
                        this.window!!.attributes.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
                        // Closing the dialog hands the outcome of the web flow to the listener:
                        // only a result of "Y" is a success, anything else a cancel.
                        this.setOnDismissListener {
                            // A result of "Y" gives Success. "N", "y", a missing value, or a tap
                            // on close all give AuthUserCanceled.
                            this@AdultConfirmDialog.result.setResultAPI(if ("Y" == queryParameterResult) ResultAPI.Code.Success else ResultAPI.Code.AuthUserCanceled)
                            listener?.onAuthAdultConfirm(this@AdultConfirmDialog.result)
                        }
                        // Calls Dialog.show directly, because calling this class's own show would
                        // send the request again.
                        super@AdultConfirmDialog.show()
                    }
                }
                // Runs after the dialog is shown too, so result holds the server code until the
                // dismiss listener replaces it with the outcome of the web flow. Any other code
                // goes to the listener at once.
                this@AdultConfirmDialog.result.setResultAPI(result)
                // The listener hears from this branch only for codes other than 30005 and 30010;
                // those two report later through the dismiss listener.
                if (30005 != result && 30010 != result) {
                    listener?.onAuthAdultConfirm(this@AdultConfirmDialog.result)
                }
            } catch (e: Exception) {
                LoggerImpl.w("[AdultConfirm] show error: $e")
                // Any exception thrown while reading the response or building the views is
                // reported as ParameterIsEmpty.
                this@AdultConfirmDialog.result.setResultAPI(ResultAPI.Code.ParameterIsEmpty)
                listener?.onAuthAdultConfirm(this@AdultConfirmDialog.result)
            }
        }

    }

    /**
     * On a back press, steps back through WebView history and dismisses once no history is left.
     * Back is consumed even while mWebView is null, so it does nothing before the page exists.
     * Other keys and non-down events go to Dialog.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (KeyEvent.ACTION_DOWN == event.action) {
            LoggerImpl.v(null, "[AdultConfirm] onKeyDown: ACTION_DOWN")
            if (KeyEvent.KEYCODE_BACK == keyCode) {

                if (null != this.mWebView) {
                    if (this.mWebView!!.canGoBack()) {
                        this.mWebView!!.goBack()
                    } else {
                        this.dismiss()
                    }
                }
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Each time the window regains focus, its decor view is passed again to
     * Android.setOnSystemUiVisibilityChangeListener; a null window passes null.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            Android.setOnSystemUiVisibilityChangeListener(window?.decorView)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    internal fun createWebView(context: Context, url: String, postString: String): WebView {
        val webView = WebView(context)
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        webView.layoutParams = params
        // An initial scale of 0 leaves the starting zoom to the WebView, which works together with
        // the overview mode and wide viewport set below.
        webView.initialScale = 0
        webView.setPadding(0, 0, 0, 0)
        webView.settings.loadWithOverviewMode = true
        webView.settings.builtInZoomControls = true
        webView.settings.useWideViewPort = true
        webView.settings.javaScriptEnabled = true
        // The cache is bypassed only when SDK_INT is above JELLY_BEAN_MR2, meaning API 19 and
        // later.
        if (Build.VERSION_CODES.JELLY_BEAN_MR2 < Build.VERSION.SDK_INT) {
            webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        }

        webView.webViewClient = WebViewCallBack(context)
        // Page alerts appear as native AlertDialogs that cannot be cancelled. The page stays
        // blocked until OK calls result.confirm, and returning true tells the WebView the alert
        // has been handled.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(webView: WebView, url: String, message: String, result: JsResult): Boolean {
                LoggerImpl.d(null, "[AdultConfirm] onJsAlert: $message")
                val builder = AlertDialog.Builder(context)
                builder.setMessage(message)
                        .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { _, _ -> result.confirm() })
                        .setCancelable(false).create().show()
                return true
            }
        }

        // If encoding throws, postData stays null and the url is loaded with GET. An empty
        // postString still yields a non-null empty array, so the url is POSTed with an empty body.
        var postData: ByteArray? = null
        try {
            postData = postString.toByteArray(charset("UTF-8"))
        } catch (e: UnsupportedEncodingException) {
            LoggerImpl.w(null, "[AdultConfirm] showWebView error: $e")
        }

        if (null != postData) {
            webView.postUrl(url, postData)
        } else {
            webView.loadUrl(url)
        }
        return webView
    }

    /**
     * Stacks a black title bar above the WebView in a vertical layout. The back and close buttons
     * share the bar with equal weight 1, so each takes half its width.
     */
    internal fun createBaseView(context: Context, webView: WebView, backImg: Bitmap?, closeImg: Bitmap?): View {
        val baseLayout = LinearLayout(context)
        run {
            baseLayout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            baseLayout.orientation = LinearLayout.VERTICAL
            baseLayout.gravity = Gravity.TOP

            val titleLayout = LinearLayout(context)
            run {
                titleLayout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                titleLayout.setBackgroundColor(Color.BLACK)
                titleLayout.orientation = LinearLayout.HORIZONTAL
                titleLayout.gravity = Gravity.CENTER

                // The back action moves back only when there is history, so a tap on the first
                // page does nothing. onPageFinished keeps the enabled state and grey tint in step
                // with this.
                mBackButton.apply {
                    this.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    this.setImageBitmap(backImg)
                    this.setTouchEffect(backClickAction = {
                        if (webView.canGoBack()) {
                            webView.goBack()
                        }
                    })
                }

                mCloseButton.apply {
                    this.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    this.setImageBitmap(closeImg)
                    // Close dismisses without setting queryParameterResult, so the dismiss
                    // listener reports a cancel when the user quits early.
                    this.setTouchEffect(backClickAction = {
                        dismiss()
                    })
                }

                titleLayout.addView(mBackButton)
                titleLayout.addView(mCloseButton)
            }
            baseLayout.addView(titleLayout)
            baseLayout.addView(webView)
        }
        return baseLayout
    }

    /**
     * Thresholds each pixel to pure black or white and raises alpha by 200, capped at 255. A
     * mutable input is changed in place and returned, while an immutable one is first copied as
     * ARGB_8888.
     */
    internal fun convertBlackNWhite(bitmap: Bitmap): Bitmap {
        val result: Bitmap = if (bitmap.isMutable) {
            bitmap
        } else {
            bitmap.copy(Bitmap.Config.ARGB_8888, true)
        }
        var grey = 0
        val width = bitmap.width
        val height = bitmap.height

        for (i in 0 until width) {
            for (j in 0 until height) {
                val pixel = result.getPixel(i, j)
                val alpha = Color.alpha(pixel)
                var red = Color.red(pixel)
                var green = Color.green(pixel)
                var blue = Color.blue(pixel)

                // Weighted luminance: (200,100,50) gives 59.98 + 58.7 + 5.7 = 124.38, truncated to
                // 124. White (255,255,255) gives about 255.2, truncated to 255.
                grey = (red * 0.2999 + green * 0.587 + blue * 0.114).toInt()

                // 124 is not above 128, so that pixel becomes black (0); 255 becomes white (255).
                grey = if (grey > 128) 255 else 0
                red = grey
                blue = grey
                green = blue
                // Alpha 0 becomes 200 and alpha 100 becomes 300, capped to 255, so transparent
                // areas turn almost opaque.
                val newAlpha = alpha + 200
                result.setPixel(i, j, Color.argb(if (newAlpha > 255) 255 else newAlpha, red, green, blue))
            }
        }
        return result
    }

    /**
     * An inner class, so it can set the dialog's result fields, read mWebView and mBackButton, and
     * call dismiss. The overrides log and defer to HiveWebViewClient, except schemeEvent and the
     * spinner handling.
     */
    inner class WebViewCallBack : HiveWebViewClient {

        var context: Context

        constructor(context: Context) {
            this.context = context
        }

        /**
         * A spinner created on first use in onPageStarted. It is shown on each page start and
         * dismissed on finish or on a main-frame error.
         */
        private val webProgressDialog: ProgressDialog by lazy {
            ProgressDialog(context).apply {
                setProgressStyle(ProgressDialog.STYLE_SPINNER)
                setMessage("loading...")
                isIndeterminate = false
            }
        }

        override fun onLoadResource(view: WebView, url: String) {
            LoggerImpl.d("[AdultConfirm] onLoadResource url : $url")
            super.onLoadResource(view, url)
        }

        @Deprecated("")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            LoggerImpl.d("[AdultConfirm] shouldOverrideUrlLoading url : $url")
            return super.shouldOverrideUrlLoading(view, url)
        }

        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            LoggerImpl.d("[AdultConfirm] shouldOverrideUrlLoading WebResourceRequest : ${request.url}")
            return super.shouldOverrideUrlLoading(view, request)
        }

        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.d("[AdultConfirm] schemeEvent")
            try {
                val uri = Uri.parse(scheme.url)
                if (uri.getScheme() == "c2s" && uri.getHost() == "adultAuthResult") {
                    queryParameterResult = uri.getQueryParameter("result");
                    queryParameterResultMsg = uri.getQueryParameter("result_msg");
                    LoggerImpl.d("[AdultConfirm] queryParameterResult : ${queryParameterResult ?: "null"}");
                    LoggerImpl.d("[AdultConfirm] queryParameterResultMsg : ${queryParameterResultMsg ?: "null"}");

                    // Closes as soon as the result url arrives; the dismiss listener reads these
                    // fields.
                    dismiss();
                    return true
                }
            } catch (e: Exception) {
                LoggerImpl.w("[AdultConfirm] schemeEvent error: $e")
            }

            return false
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.d(null, "[AdultConfirm] onPageStarted url : $url")
            val webProgressDialog = this.webProgressDialog
            // The show is posted to the main looper, so it runs after the current callback
            // returns; the local copy makes the posted lambda use the same instance.
            Handler(Looper.getMainLooper()).post { webProgressDialog.show() }
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            LoggerImpl.d("[AdultConfirm] onPageFinished url: " + url)

            if (webProgressDialog.isShowing) {
                webProgressDialog.dismiss()
            }
            // The back button's look follows WebView history after every load. Without history it
            // is disabled and tinted dark grey, and the tint is cleared once going back is
            // possible.
            if (mWebView?.canGoBack() == true) {
                mBackButton.apply {
                    isEnabled = true
                    drawable.clearColorFilter()
                }
            } else {
                mBackButton.apply {
                    isEnabled = false
                    drawable.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP)
                }
            }
        }

        @Deprecated("")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            LoggerImpl.w("[AdultConfirm] (Deprecated) onReceivedError errorCode: $errorCode, $description, failingUrl: $failingUrl")

            if (webProgressDialog.isShowing) {
                webProgressDialog.dismiss()
            }

            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only main-frame errors dismiss the spinner; failures of images or scripts leave it
            // showing until onPageFinished.
            if (request.isForMainFrame) {
                LoggerImpl.w("[AdultConfirm] onReceivedError errorCode: ${error.errorCode}, ${error.description}, failingUrl: ${request.url}")

                if (webProgressDialog.isShowing) {
                    webProgressDialog.dismiss()
                }
            }

            super.onReceivedError(view, request, error)
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            // As with onReceivedError, only a main-frame HTTP error dismisses the spinner.
            if (request.isForMainFrame) {
                LoggerImpl.d("[AdultConfirm] onReceivedHttpError statusCode: ${errorResponse.statusCode}, failingUrl: ${request.url}")

                if (webProgressDialog.isShowing) {
                    webProgressDialog.dismiss()
                }
            }
            super.onReceivedHttpError(view, request, errorResponse)
        }

        /**
         * Dismisses the spinner, then leaves the decision on the SslErrorHandler to the
         * superclass.
         */
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            LoggerImpl.d("[AdultConfirm] onReceivedSslError errorCode: ${error.primaryError}, failingUrl: ${error.url}")

            if (webProgressDialog.isShowing) {
                webProgressDialog.dismiss()
            }

            super.onReceivedSslError(view, handler, error)
        }
    }
}
