/*
 * Shows a full-screen dialog around a web view, either as a payment page or as a store page.
 * Construction picks the layout by action type: a bare web view for payment, or back and close
 * buttons above it for the store. show() then starts a local HTML, POST or GET load before it
 * displays the dialog. WebViewCallBack ties each page load to a progress dialog and a 10-second
 * timer on mHandler; for payments, a timeout or main-frame error swaps in a local payment page.
 * Custom schemes either store a result URL in scheme and close the dialog, or start a WeChat
 * purchase whose result is passed back into the page's JavaScript.
 */
package com.galvivo.iapv4

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.prilerex.hivecore.HiveWebView
import com.prilerex.hivecore.HiveWebViewClient
import com.prilerex.hivecore.Scheme
import com.galvivo.HiveActivity
import com.galvivo.base.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Resource
import com.galvivo.iapv4.lebi.LebiOnWXPay
import com.galvivo.ui.effect.setTouchEffect

import org.json.JSONObject

import java.io.UnsupportedEncodingException

internal class IAPWebViewDialog(
    val actionType: ACTION_TYPE,
    val url: String,
    val postString: String,
    val listener: (String) -> Unit
) {
    enum class ACTION_TYPE {
        ACTION_PAYMENT,
        ACTION_LEBISTORE
    }

    /**
     * Taken once at construction, so the dialog, its handler and all loads stay bound to whichever
     * activity was most recent at that moment.
     */
    internal val activity: Activity = HiveActivity.getRecentActivity()
    /**
     * Bound to the activity's main looper, so the timeout runnables posted in onPageStarted run on
     * the UI thread.
     */
    internal val mHandler: Handler = Handler(activity.mainLooper)
    internal val iapDialog: IAPDialog = IAPDialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
    /**
     * Falls back to the literal text when the resource lookup returns null.
     */
    internal val loadingText: String = Resource.getString("hive_useragree_dialog_loading") ?: "Loading..."
    /**
     * The two buttons exist only for ACTION_LEBISTORE; for payments they stay null, which is why
     * every use goes through ?.
     */
    internal var mCloseButton : ImageView? = null
    internal var mBackButton: ImageView? = null
    /**
     * Assigned in init for both action types, before show() or any client callback reads it.
     */
    internal lateinit var mWebView: HiveWebView

    internal inner class IAPDialog constructor(context: Context, themeResId: Int) : Dialog(context, themeResId) {
        override fun onBackPressed() {
            // A back press walks the web history first and only reaches the dialog once the
            // history is empty.
            if (mWebView.canGoBack()) {
                mWebView.goBack()
            } else {
                // isCancelable resolves to the outer class's flag, which init sets false for
                // payments, so a payment dialog is not dismissed here.
                if (isCancelable) { dismiss() }
                super.onBackPressed()
            }
        }

        override fun dismiss() {
            // runOnUiThread runs at once on the UI thread but queues otherwise, so off the UI
            // thread the keyboard may be hidden after super.dismiss() has already run.
            activity.runOnUiThread {
                activity.currentFocus?.let {
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(it.windowToken, 0)
                }
            }
            super.dismiss()
        }

        override fun onWindowFocusChanged(hasFocus: Boolean) {
            super.onWindowFocusChanged(hasFocus)
            // Re-applies the system UI visibility listener on every focus regain, since the dialog
            // window has its own decor view.
            if (hasFocus) {
                Android.setOnSystemUiVisibilityChangeListener(window?.decorView)
            }
        }
    }

    inner class WebViewCallBack: HiveWebViewClient() {

        /**
         * True from a page start until that page finishes or its timeout fires; a runnable that
         * finds it false does nothing.
         */
        var webViewTimeoutFlag : Boolean = false
        var timeoutRunnable: Runnable? = null
        /**
         * One progress dialog serves every load handled by this client, so each start shows it
         * again and each finish or timeout hides it.
         */
        val webProgressDialog: ProgressDialog = ProgressDialog(activity)

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog onPageStarted url : $url")
            // Each page start arms the flag and posts its own runnable, replacing any earlier one.
            // Whichever runnable fires while the flag is still set loads the fallback, and that
            // load starts a page and posts again.
            webViewTimeoutFlag = true
            // Falls back to the local payment page when loading takes too long
            val showPaymentLocalWebView = Runnable {
                if (webViewTimeoutFlag) {
                    webViewTimeoutFlag = false
                    if (webProgressDialog.isShowing) {
                        webProgressDialog.dismiss()
                    }
                    // For ACTION_LEBISTORE a timeout only clears the flag and the progress dialog;
                    // the current page is left as it is.
                    if (actionType == ACTION_TYPE.ACTION_PAYMENT) {
                        var loadData = IAPWardCatalog.getShowPaymentLocalHTMLSource(activity)
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            // Before API 16, loadData reads '%' as a URL escape, so it is written
                            // as an HTML entity. "100%" becomes "100&#37;". From API 16 the
                            // charset goes in the MIME type instead.
                            loadData = loadData.replace("%".toRegex(), "&#37;")
                        }
                        mWebView.loadData(loadData, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) "text/html;charset=UTF-8" else "text/html", "UTF-8")
                    }
                }
            }
            timeoutRunnable?.let { mHandler.removeCallbacks(it) }
            timeoutRunnable = showPaymentLocalWebView
            // The delay is 10000 ms, so a page that has not finished within 10 s triggers the
            // fallback.
            mHandler.postDelayed(showPaymentLocalWebView, 10000)

            webProgressDialog.setMessage(loadingText)
            // The user can cancel the spinner by hand; this does not stop the load or its pending
            // timeout.
            webProgressDialog.setCancelable(true)
            activity.runOnUiThread { webProgressDialog.show() }
            super.onPageStarted(view, url, favicon)
        }

        @Deprecated("")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            LoggerImpl.w("[HiveIAP] IAPWebViewDialog (Deprecated) onReceivedError errorCode: $errorCode, $description, failingUrl: $failingUrl")
            // For payments, any error reported here replaces the page with the local HTML, using
            // the same pre-API-16 escaping as the timeout path.
            if (actionType == ACTION_TYPE.ACTION_PAYMENT) {
                var loadData = IAPWardCatalog.getShowPaymentLocalHTMLSource(activity)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    loadData = loadData.replace("%".toRegex(), "&#37;")
                }
                view.loadData(loadData, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) "text/html;charset=UTF-8" else "text/html", "UTF-8")
            } else {
                super.onReceivedError(view, errorCode, description, failingUrl)
            }
        }
        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only failures of the main document switch to the local page; errors on images,
            // scripts and other subresources go to the base class.
            if (request.isForMainFrame) {
                LoggerImpl.w("[HiveIAP] IAPWebViewDialog onReceivedError errorCode: ${error.errorCode}, ${error.description}, failingUrl: ${request.url}")
                if (actionType == ACTION_TYPE.ACTION_PAYMENT) {
                    var loadData = IAPWardCatalog.getShowPaymentLocalHTMLSource(activity)
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        loadData = loadData.replace("%".toRegex(), "&#37;")
                    }
                    view.loadData(loadData, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) "text/html;charset=UTF-8" else "text/html", "UTF-8")
                } else {
                    super.onReceivedError(view, request, error)
                }
            } else {
                super.onReceivedError(view, request, error)
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            // HTTP error statuses are only logged, so an error page returned by the server stays
            // on screen.
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog onReceivedHttpError statusCode: ${errorResponse.statusCode}, failingUrl: ${request.url}")
            super.onReceivedHttpError(view, request, errorResponse)
        }

        /**
         * Returns true when the scheme is consumed here, and false for any other scheme or if
         * handling throws.
         */
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog schemeEvent url : $scheme")
            try {
                when {
                    ("c2s" == scheme.scheme) && ("marketSelectResult" == scheme.host) ->  {
                        this@IAPWebViewDialog.scheme = scheme.url
                        iapDialog.dismiss()
                        return true
                    }
                    "gcp" == scheme.scheme && "purchaseRequest" == scheme.host -> {
                        // The result string is parsed as JSON inside view.post, so the script runs
                        // on the web view's thread; for example {"code":0} becomes
                        // gcpResponseJsObject({"code":0}), while a non-JSON result such as fail
                        // becomes gcpResponseJsObject({}).
                        LebiOnWXPay.purchaseLebiOnWechat(activity, Uri.parse(scheme.url), listener = {
                            LoggerImpl.d("[HiveIAP][LebiOnWechat] purchaseLebiOnWechat : $it")
                            view.post {
                                val functionName = "gcpResponseJsObject"
                                val callBackParam: JSONObject = try {
                                    JSONObject(it)
                                } catch (e: Exception) {
                                    JSONObject()
                                }
                                view.evaluateJavascript("$functionName($callBackParam)", null)
                            }
                        })
                        return true
                    }
                    else -> {}
                }
                return false
            }catch (e:Exception){
                LoggerImpl.w("[HiveIAP] IAPWebViewDialog url scheme error: $e")
                return false
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog WebViewCallBack onPageFinished url: $url")
            // Clearing the flag disarms the pending timeout runnable, so a page that finishes in
            // time keeps its content.
            webViewTimeoutFlag = false
            if(webProgressDialog.isShowing) {
                webProgressDialog.dismiss()
            }
            // Enables the back button with its normal colour while there is history, and otherwise
            // disables it and tints it dark grey; this only runs after a page finishes.
            if(mWebView.canGoBack()) {
                mBackButton?.apply {
                    this.isEnabled = true
                    this.drawable?.clearColorFilter()
                }
            }
            else {
                mBackButton?.apply {
                    this.isEnabled = false
                    this.drawable?.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP)
                }
            }
        }
    }

    /**
     * Declared above init, so this initializer runs first and init's assignment is the value that
     * stays.
     */
    internal var isCancelable: Boolean = true

    fun show(){
        // A blank URL loads the local page only for payments; a blank URL for ACTION_LEBISTORE
        // falls through to the POST or GET branches.
        if(this.url.isBlank() && this.actionType == ACTION_TYPE.ACTION_PAYMENT) {
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog webview local loadData")
            var loadData = IAPWardCatalog.getShowPaymentLocalHTMLSource(activity)

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                loadData = loadData.replace("%".toRegex(), "&#37;")
            }

            mWebView.loadData(loadData, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) "text/html;charset=UTF-8" else "text/html", "UTF-8")
        }
        else if(postString.isNotBlank()) {
            // Kotlin's toByteArray encodes as UTF-8; a null result is still handed to postUrlCI.
            val postData: ByteArray? = try {
                this.postString.toByteArray()
            } catch (e: UnsupportedEncodingException) {
                LoggerImpl.w("[HiveIAP] IAPWebViewDialog showWebView error: $e")
                null
            }
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog webview postUrl: ${this.url}, postData: $postString")
            mWebView.postUrlCI(this.url, postData)
        }
        else {
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog webview loadUrl: $url")
            mWebView.loadUrlCI(this.url)
        }
        // The load has already been started, so the page can begin loading before the dialog
        // becomes visible.
        activity.runOnUiThread {  iapDialog.show() }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(): HiveWebView {
        return HiveWebView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            // A scale of 0 leaves the initial zoom to the web view's default.
            setInitialScale(0)
            setPadding(0, 0, 0, 0)
            webViewClient = WebViewCallBack()
            settings.builtInZoomControls = true
            settings.javaScriptEnabled = true

            // 18 < SDK_INT means API 19 and above skip the cache; older versions keep the default
            // cache mode.
            if(18 < Build.VERSION.SDK_INT) settings.cacheMode = WebSettings.LOAD_NO_CACHE

            webChromeClient = object : WebChromeClient() {
                // Returning true marks the alert as handled, and the page's script stays blocked
                // until OK calls result.confirm(); the dialog cannot be cancelled, so OK is the
                // only way out.
                override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                    AlertDialog.Builder(activity)
                        .setTitle("AlertDialog")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                        .setCancelable(false)
                        .create().show()
                    return true
                }
            }
        }
    }

    /**
     * Works on a mutable ARGB_8888 copy when the input is immutable; otherwise it changes the
     * input in place.
     */
    private fun adjustOpacity(bitmap: Bitmap, opacity: Int): Bitmap {
        val mutableBitmap = if (bitmap.isMutable) {
            bitmap
        } else {
            bitmap.copy(Bitmap.Config.ARGB_8888, true)
        }
        val canvas = Canvas(mutableBitmap)
        // DST_IN scales each pixel's alpha by the colour's alpha, and only the low byte of opacity
        // is used: 128 gives 0x80000000, so a fully opaque pixel ends at about half alpha.
        canvas.drawColor(opacity and 0xFF shl 24, PorterDuff.Mode.DST_IN)
        return mutableBitmap
    }

    // Turns each pixel pure white or black by luminance and raises its alpha
    private fun convertBlackNWhite(bitmap: Bitmap): Bitmap {
        val bitmap0 = if (bitmap.isMutable) {
            bitmap
        } else {
            bitmap.copy(Bitmap.Config.ARGB_8888, true)
        }

        // The loops use the input's size, which the copy shares, but read and write only the
        // mutable bitmap.
        for (x in 0 until bitmap.width) {
            for (y in 0 until bitmap.height) {
                val pixel = bitmap0.getPixel(x, y)
                val a = Color.alpha(pixel)
                val r = Color.red(pixel)
                val g = Color.green(pixel)
                val b = Color.blue(pixel)
                // For example r=g=b=200 gives a gray of about 199, which is above 128, so the
                // pixel turns white; gray 128 or below turns black.
                val gray = (0.2999.times(r) + 0.587.times(g) + 0.114.times(b)).toInt()

                // Alpha becomes min(255, a+200): an alpha of 30 becomes 230, and 100 becomes 255.
                bitmap0.setPixel(x, y, Color.argb(255.coerceAtMost(a+200), if (gray > 128) 255 else 0, if (gray > 128) 255 else 0, if (gray > 128) 255 else 0))
            }
        }

        return bitmap0
    }

    /**
     * Builds a vertical layout with a button row on top and the web view filling the space below
     * it, and sets mBackButton and mCloseButton as it goes.
     */
    private fun createBaseView(context: Context, webView: WebView, backImg: Bitmap, closeImg: Bitmap): View {
        val base = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.TOP
        }

        val buttons = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }

        mBackButton = ImageView(context).apply {
            // Both buttons have weight 1.0, so each takes half of the row.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
            setImageBitmap(backImg)
            setTouchEffect(onClickFunc = {
                if(webView.canGoBack()){
                    webView.goBack()
                }
            })
        }

        mCloseButton = ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
            setImageBitmap(closeImg)
            setTouchEffect(onClickFunc = {
                iapDialog.dismiss()
            })
        }

        // The back button goes on the left and the close button on the right; the row is added
        // before the web view so it stays above it.
        buttons.addView(mBackButton)
        buttons.addView(mCloseButton)
        base.addView(buttons)
        base.addView(webView)

        return base
    }

    init {
        when {
            ACTION_TYPE.ACTION_PAYMENT == actionType -> {
                // Both the outer flag read by onBackPressed and the dialog's own cancelable
                // setting are cleared, so a payment dialog does not close on back or an outside
                // touch.
                isCancelable = false
                iapDialog.setCancelable(false)
                mWebView = createWebView()
                // The payment layout has no buttons, so mBackButton stays null and the updates in
                // onPageFinished do nothing.
                iapDialog.setContentView(mWebView)
            }
            ACTION_TYPE.ACTION_LEBISTORE == actionType -> {
                isCancelable = true
                mWebView = createWebView()
                // Both icons come from platform drawables; only the close icon is converted to
                // black and white.
                val orgBack = BitmapFactory.decodeResource(activity.resources, android.R.drawable.ic_media_rew)
                val orgClose = BitmapFactory.decodeResource(activity.resources, android.R.drawable.ic_menu_close_clear_cancel)
                val convertedBitmap = convertBlackNWhite(orgClose)

                iapDialog.setContentView(createBaseView(activity, mWebView, orgBack, convertedBitmap))
            }
            else -> {
                iapDialog.dismiss()
            }
        }
    }

    @JvmField
    var scheme: String? = null
}
