/*
 * Shows a web page for customer inquiries, a chatbot or other social pages inside the host
 * activity, and reports back when it closes. Constructing the object replaces the activity's
 * content with a fixed layout, finds the close button, progress bar and web view, and records the
 * activity's requested orientation. show() picks a URL and dialog type from subPath, then
 * loadUrlCI posts a JSON form of account, cookie, language and optional extra data to that URL.
 * The inner web view client drives the progress bar and orientation, and the inner scheme handler
 * routes custom links to picture capture, a browser or a generic view intent. dismiss() and
 * onBackPressed() end the dialog by sending a canceled result to the close handler.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.core.widget.ContentLoadingProgressBar
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.base.Android
import com.galvivo.base.HivePicture
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys.KEY_action
import com.galvivo.core.HiveKeys.KEY_additionalInfo
import com.galvivo.core.HiveKeys.KEY_anchor
import com.galvivo.core.HiveKeys.KEY_chatbot
import com.galvivo.core.HiveKeys.KEY_cookies
import com.galvivo.core.HiveKeys.KEY_game_language
import com.galvivo.core.HiveKeys.KEY_is_gpg_emulator
import com.galvivo.core.HiveKeys.KEY_param
import com.galvivo.core.HiveKeys.KEY_vid
import com.galvivo.core.HiveKeys.KEY_vid_type
import com.galvivo.core.Scheme
import com.galvivo.core.put
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.base.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveUserEngagement
import com.galvivo.protocol.UrlManager
import com.galvivo.service.R
import com.galvivo.social.HiveGraph
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.ViewResizer
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.webview.HiveSchemeHandler
import org.json.JSONException
import org.json.JSONObject

/**
 * Construction has side effects: it swaps the activity's whole content view and wires every view,
 * so show() must only be called on a fully constructed instance.
 */
class AuthSocialView (activity: Activity, subPath: String, closeHandler: SocialHive.ShowHiveDialogDataListener) {
    /**
     * additionalInfo is assigned after the primary constructor's init block has run; init never
     * reads it, and it is only used later inside the task that loadUrlCI posts.
     */
    constructor(activity: Activity, subPath: String, additionalInfo: String?, closeHandler: SocialHive.ShowHiveDialogDataListener) : this(activity, subPath, closeHandler) {
        this.additionalInfo = additionalInfo
    }

    private val TAG: String = AuthSocialView::class.java.simpleName

    private val activity: Activity
    private val subPath: String
    private val closeHandler: SocialHive.ShowHiveDialogDataListener
    /**
     * Passed as the data argument to the close handler in dismiss(); it starts as null.
     */
    private var closeParam: JSONObject? = null

    /**
     * url and type are assigned only in show(). loadUrlCI reads type inside its posted task, so
     * that task must not run before show() has set it.
     */
    private lateinit var url: String
    private lateinit var type: SocialHive.HiveDialogType
    private lateinit var webView: HiveWebView
    private lateinit var progressBar: ContentLoadingProgressBar
    private lateinit var closeButton: HiveAnimationButton

    /**
     * Replaced in init by the activity's current requested orientation; the web view client
     * restores this value after the user leaves the chatbot page.
     */
    private var originOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    var viewResizer: ViewResizer?
    private var additionalInfo: String? = null

    init {
        this.activity = activity
        this.subPath = subPath
        this.closeHandler = closeHandler

        // The layout must be set before onCreateView and onCreateWebView, because both look up
        // their views in it.
        this.activity.setContentView(R.layout.hive_authv4_social_dialog)
        viewResizer = ViewResizer(this.activity)
        // Captured before any page load so that a forced portrait mode is never recorded as the
        // original orientation.
        this.originOrientation = activity.requestedOrientation

        onCreateView()
        onCreateWebView()
    }

    fun show() {
        // Any subPath not matched below gets the SocialWeb URL with subPath appended and type
        // INQUIRY. For example, the MYINQUIRY value switches to the customer-center inquiry URL
        // with type MYINQUIRY, and the CHATBOT value stays on the default URL.
        url = UrlManager.SocialWeb.undefinedRequest + subPath
        type = SocialHive.HiveDialogType.INQUIRY

        when (subPath) {
            SocialHive.HiveDialogType.MYINQUIRY.value -> {
                type = SocialHive.HiveDialogType.MYINQUIRY
                url = UrlManager.CustomerCenter.inquiry
            }
            SocialHive.HiveDialogType.INQUIRY.value -> {
                url = UrlManager.CustomerCenter.inquiry
            }
        }

        loadUrlCI(url)
    }

    private fun onCreateView() {
        closeButton = activity.findViewById(R.id.closeButton)
        closeButton.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() { dismiss() }
        })

        progressBar = activity.findViewById(R.id.progressBar)
        // Starts hidden; onPageStarted shows it and onPageFinished hides it again.
        progressBar.hide()
    }

    private fun onCreateWebView() {
        webView = activity.findViewById(R.id.webView)
        webView.setWebViewClient(AuthSocialWebViewClient())

        webView.setWebChromeClient(object : WebChromeClient() {
            // Console output from the page goes to the debug log, and returning true marks each
            // message as handled.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                super.onConsoleMessage(consoleMessage)
                LoggerImpl.d(TAG, "ConsoleMessage message = ${consoleMessage?.message()}, line = ${consoleMessage?.lineNumber()}")
                return true
            }
        })

        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.domStorageEnabled = true
        settings.defaultTextEncodingName = "UTF-8"
        // With caching off, every load, including the posted form, goes to the network.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
    }

    private fun loadUrlCI(url: String) {
        // Building the form inside webView.post runs it on the view's message queue, so the
        // account, cookie and language values are read when the task runs, not when it is queued.
        webView.post {
            val form = JSONObject()
            put(form, KEY_vid, HiveLifecycle.getAccount().vid)
            put(form, KEY_vid_type, HiveLifecycle.getAccount().vidType)
            put(form, KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
            put(form, KEY_game_language, ConfigurationImpl.hiveLanguage)
            put(form, KEY_is_gpg_emulator, Android.isGPGEmulator)
            // Only MYINQUIRY gets the fixed anchor value; INQUIRY and every other type post the
            // form without it.
            if (type == SocialHive.HiveDialogType.MYINQUIRY) {
                put(form, KEY_anchor, "INQUIRIES")
            }

            // For the chatbot path, the extra data is wrapped with a fixed action and stored as a
            // JSON string, not a nested object. Example: "{\"a\":1}" becomes a string holding an
            // object with KEY_action "click_chatbot" and KEY_param {"a":1}. For other paths, an
            // empty string is left out of the form.
            additionalInfo?.let {
                if (subPath == SocialHive.HiveDialogType.CHATBOT.value) {
                    val chatbot = JSONObject()
                    put(chatbot, KEY_action, "click_chatbot")
                    // An empty string is passed through as text because JSONObject("") would throw
                    // a JSONException. A non-empty value must be valid JSON text or the posted
                    // task ends before anything is sent.
                    if (it.isEmpty()) {
                        put(chatbot, KEY_param, it)
                    } else {
                        val param = try { JSONObject(it) } catch (e: JSONException) { return@post }
                        put(chatbot, KEY_param, param)
                    }

                    put(form, KEY_chatbot, chatbot.toString())
                } else {
                    if (it.isNotEmpty()) {
                        put(form, KEY_additionalInfo, it)
                    }
                }
            }
            // The safe cast gives null when the module is absent or of another type, and the event
            // parameters are then skipped.
            val userEngagementModule = HiveModuleManager.getHiveModule(HiveUserEngagement::class.java.name) as? HiveUserEngagement
            userEngagementModule?.appendEventQueryParameters(form)

            // Kotlin's toByteArray() encodes as UTF-8, which matches the web view's default text
            // encoding set above.
            webView.postUrlCI(url, form.toString().toByteArray())
        }
    }

    /**
     * Unlike loadUrlCI, this does a plain load with no form body, also queued on the web view.
     */
    internal fun loadUrl(url: String) {
        LoggerImpl.d(TAG, "loadUrl() url = $url")
        webView.post {
            webView.loadUrl(url)
        }
    }

    private fun showToast(message: String?) {
        // Null, empty and whitespace-only messages show no toast.
        if (message.isNullOrBlank()) {
            return
        }

        // runOnUiThread lets callbacks that are not on the main thread show toasts.
        activity.runOnUiThread {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
    }

    fun dismiss() {
        // stopLoading runs only when the webView property has already been assigned.
        if (::webView.isInitialized) {
            webView.stopLoading()
        }

        // The close callback is always posted to the main looper, so it runs on the main thread
        // whichever thread calls dismiss. The result is always CANCELED with the dialog-closed
        // code.
        Handler(Looper.getMainLooper()).post {
            closeHandler.onShowHiveDialogWithData(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialHIVESocialDialogClosed, "User Cancel"), closeParam)
        }
    }

    fun onBackPressed(): Boolean {
        // Back goes one step through the web view history; the dialog is dismissed only when there
        // is no earlier page. Returning true in both cases tells the caller that the back press
        // was handled.
        if (webView.canGoBackOrForward(-1)) {
            webView.goBackOrForward(-1)
        } else {
            dismiss()
        }
        return true
    }

    inner class AuthSocialWebViewClient : HiveWebViewClient(AuthSocialSchemeHandler()) {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            LoggerImpl.d(TAG, "AuthSocialWebViewClient onPageStarted url = $url")
            progressBar.show()

            // The query and fragment are removed before matching, so the parameters on a URL never
            // decide whether it counts as the chatbot page.
            if (getUrlWithoutParameters(url).contains(UrlManager.Chatbot.chat)) {
                // 챗봇 웹페이지는 세로화면으로 고정한다.
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                // 챗봇 웹페이지에서 되돌아온 경우 화면 방향은 기존 설정으로 복구한다.
                if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    // Only a portrait setting is undone, so if originOrientation was itself
                    // portrait this leaves the orientation unchanged.
                    activity.requestedOrientation = originOrientation
                }
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            LoggerImpl.d(TAG, "AuthSocialWebViewClient onPageFinished url = $url")
            progressBar.hide()
        }

        override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            LoggerImpl.d(TAG, "AuthSocialWebViewClient receivedErrorEvent error($errorCode):$description}")
            // A null description still yields the non-blank text "Error : null", so a toast is
            // shown.
            showToast("Error : $description")
        }

        private fun getUrlWithoutParameters(url: String): String {
            val uri = Uri.parse(url)
            return Uri.Builder()
                .scheme(uri.scheme)
                .authority(uri.authority)
                .path(uri.path)
                .build()
                .toString()
        }
    }

    inner class AuthSocialSchemeHandler : HiveSchemeHandler() {
        /**
         * Returning false lets the web view load the URL itself (http, https, or any exception).
         * Returning true means this handler consumed it, even when no app could open it.
         */
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            try {
                LoggerImpl.d(TAG, "schemeEvent url = ${scheme.url}")
                val uri = Uri.parse(scheme.url)
                val uriScheme = uri.scheme
                val query = uri.encodedQuery
                LoggerImpl.dL("schemeEvent uriScheme = $uriScheme, query = $query")

                val json = JSONObject()
                if (!query.isNullOrBlank()) {
                    // Trailing empty segments from a final "&" are dropped. Keys and values are
                    // URL-decoded after the split.
                    val parameters = query.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    for (parameter in parameters) {
                        // A limit of 2 keeps any later "=" in the value: "url=a=b" maps key url to
                        // "a=b". A parameter with no "=" is skipped, and every value is stored as
                        // a string.
                        val keyValue = parameter.split("=".toRegex(), 2).toTypedArray()
                        if (keyValue.size == 2) {
                            json.put(Uri.decode(keyValue[0]), Uri.decode(keyValue[1]))
                        }
                    }
                }

                // A c2shub link with any other host, and every other non-web scheme, falls through
                // to the generic view intent below.
                if (uriScheme != null) {
                    when (uriScheme) {
                        "http", "https" -> {
                            return false
                        }
                        "c2shub" -> {
                            val host: String? = uri.host
                            val path: String = uri.path ?: ""
                            LoggerImpl.dL("schemeEvent host = $host, path = $path")
                            if (host == "getpicture") {
                                handleGetPictureScheme(json); return true
                            } else if (host == "openbrowser") {
                                handleOpenBrowserScheme(json); return true
                            }
                        }
                        else -> {}
                    }
                }

                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = uri
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // If no app can handle the link, the user sees a toast and the event still
                    // counts as handled.
                    e.printStackTrace()
                    showToast("Application does not exist.")
                }
            } catch (e: Exception) {
                return false
            }
            return true
        }

        private fun handleGetPictureScheme(params: JSONObject) {
            LoggerImpl.dL(TAG, "handleGetPictureScheme [$params]")
            LoggerImpl.dR(TAG, "handleGetPictureScheme")
            val type = params.optString("type", "gallery")
            // Query values arrive as strings. optInt converts numeric text, so "80" gives 80,
            // while missing or non-numeric values fall back to the defaults.
            val maxLongSize = params.optInt("maxLongSize", 500)
            val outputFileType = params.optString("outputFileType", "JPEG")
            val quality = params.optInt("quality", 100)

            // A type other than "camera" or "gallery" starts no picture request. In both branches
            // the listener only logs the result.
            if (type == "camera") {
                HivePicture.getPictureFromCamera(maxLongSize, outputFileType, quality, object : HivePicture.HivePictureResultListener {
                    override fun onHivePictureResult(result: ResultAPI, pictureData: String?) {
                        LoggerImpl.d(this@AuthSocialView.TAG, "handleGetPictureScheme camera result = $result")
                    }
                })
            } else if (type == "gallery") {
                HivePicture.getPictureFromGallery(maxLongSize, outputFileType, quality, object : HivePicture.HivePictureResultListener {
                    override fun onHivePictureResult(result: ResultAPI, pictureData: String?) {
                        LoggerImpl.d(this@AuthSocialView.TAG, "handleGetPictureScheme gallery result = $result")
                    }
                })
            }
        }

        private fun handleOpenBrowserScheme(params: JSONObject) {
            LoggerImpl.dL(TAG, "handleOpenBrowserScheme [$params]")
            LoggerImpl.dR(TAG, "handleOpenBrowserScheme")
            // The URL comes from the decoded url query parameter of the c2shub link.
            val url = params.optString("url")

            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // Only the missing-handler case is caught here; other exceptions propagate to
                // schemeEvent's outer catch, which returns false.
                showToast("Browser does not exist.")
            }
        }
    }
}
