/*
 * Shows a customer-center web page inside the given activity's own layout and connects that page
 * to the native app. The constructors bind the close button, progress bar and web view from the
 * layout, then `show()` sends a JSON body of account, language, theme and engagement data to the
 * inquiry URL. For all three dialog types the URL is the same, and they differ only in the fields
 * added to that body. `AuthV4SocialWebViewClient` shows or hides the progress bar and locks the
 * chat page to portrait. `AuthV4SocialSchemeHandler` sends custom-scheme links to picture picking,
 * an external browser or the system. `dismiss()` stops loading and reports a cancel result to the
 * listener.
 */
package com.galvivo.authv4.webviewflow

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
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.core.Scheme
import com.galvivo.core.put
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.impl.social.HiveGraph
import com.galvivo.impl.social.HivePicture
import com.galvivo.impl.userengagement.UserEngagementEvent
import com.galvivo.base.LoggerImpl
import com.galvivo.protocol.UrlManager
import com.galvivo.service.R
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.webview.HiveSchemeHandler

import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class AuthV4SocialView {

    /**
     * Selects extra body fields in loadUrlCI: MYINQUIRY adds an anchor, and CHATBOT allows the
     * chatbot block through the four-argument constructor.
     */
    enum class DialogType(val value: String ) {
        INQUIRY("inquiry"),
        MYINQUIRY("myinquiry"),
        CHATBOT("chatbot"),
    }

    private val TAG = AuthV4SocialView::class.java.simpleName

    private val activity: Activity
    // CS Center
    private val type: DialogType
    /**
     * The constructor overwrites this with the activity's orientation. onPageStarted restores it
     * after a chat page has forced portrait.
     */
    private var originOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    /**
     * This is set only by the four-argument constructor for CHATBOT. While it is null, no chatbot
     * block is added to the posted body.
     */
    private var chatbotJsonString: String? = null

    /**
     * views
     */
    private lateinit var webView: HiveWebView
    private lateinit var progressBar: ContentLoadingProgressBar
    private lateinit var closeButton: HiveAnimationButton

    /**
     * When this is null, dismiss only stops loading.
     */
    private val listener: DismissListener?

    constructor(activity: Activity, type: DialogType, listener: DismissListener?) {
        this.activity = activity
        this.type = type
        this.listener = listener

        // The layout must be set before onCreateView and onCreateWebView, because both look up
        // views by id in it. The orientation is read here, before any page can force portrait.
        this.activity.setContentView(R.layout.hive_authv4_social_dialog)
        this.originOrientation = this.activity.requestedOrientation

        this.onCreateView()
        this.onCreateWebView()
    }

    constructor(
        activity: Activity,
        type: DialogType,
        additionalInfo: String,
        listener: DismissListener?
    ) : this(activity, type, listener) {

        // For the other types additionalInfo is dropped. The primary constructor loads nothing, so
        // the string is in place before show reads it.
        if (type == DialogType.CHATBOT) {
            this.chatbotJsonString = additionalInfo
        }
    }

    /**
     * Every type loads the same inquiry URL. The difference lies only in the body built by
     * loadUrlCI.
     */
    fun show() {
        when (this.type) {
            DialogType.INQUIRY,
            DialogType.MYINQUIRY,
            DialogType.CHATBOT,
            -> {
                this.loadUrlCI(UrlManager.CustomerCenter.inquiry)
            }
        }
    }

    private fun onCreateView() {
        this.closeButton = this.activity.findViewById(R.id.closeButton)
        this.closeButton.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                this@AuthV4SocialView.dismiss()
            }
        })

        this.progressBar = this.activity.findViewById(R.id.progressBar)
        // The bar starts hidden and is then toggled per page by the web view client.
        this.progressBar.hide()
    }

    private fun onCreateWebView() {
        this.webView = this.activity.findViewById(R.id.webView)
        this.webView.setWebViewClient(AuthV4SocialWebViewClient())
        // Page console output goes only to the debug log, and returning true marks each message as
        // handled.
        this.webView.setWebChromeClient(object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                super.onConsoleMessage(consoleMessage)
                LoggerImpl.d(TAG, "ConsoleMessage message = ${consoleMessage?.message()}, line = ${consoleMessage?.lineNumber()}")
                return true
            }
        })
        this.webView.settings.apply {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            domStorageEnabled = true
            defaultTextEncodingName = "UTF-8"
            // With no cache, each load fetches the page afresh.
            cacheMode = WebSettings.LOAD_NO_CACHE
        }
    }

    private fun loadUrlCI(url: String) {
        LoggerImpl.d(TAG, "loadUrlCI() url = $url")

        // The body is built inside the posted block, so account and configuration values are read
        // when it runs on the view's thread, not when this method is called.
        this.webView.post {
            val queryParameters = JSONObject().apply {
                put(HiveKeys.KEY_vid, HiveLifecycle.getAccount().getVid())
                put(HiveKeys.KEY_vid_type, HiveLifecycle.getAccount().getVidType())
                // Cookies are placed as a nested JSON object built from the graph default data.
                put(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
                put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())
                put(
                    HiveKeys.KEY_hive_theme,
                    ConfigurationImpl.getHiveTheme().value.lowercase(Locale.US)
                )
                put(HiveKeys.KEY_is_gpg_emulator, Android.isGPGEmulator())
                if (this@AuthV4SocialView.type == DialogType.MYINQUIRY) {
                    put(HiveKeys.KEY_anchor, "INQUIRIES")
                }
                this@AuthV4SocialView.chatbotJsonString?.let { param ->
                    val chatbot = JSONObject().apply {
                        put(HiveKeys.KEY_action, "click_chatbot")
                        // An empty string is sent as-is; any other text must be a JSON object,
                        // otherwise the posted block ends before anything is sent.
                        if (param.isEmpty()) {
                            put(HiveKeys.KEY_param, param)
                        } else {
                            put(HiveKeys.KEY_param, try { JSONObject(param) } catch (e: JSONException) { return@post })
                        }
                    }
                    // The chatbot block is stored as serialized text, so the page receives a JSON
                    // string inside the JSON body, not a nested object.
                    put(HiveKeys.KEY_chatbot, chatbot.toString())
                }

                // user_engagement parameters ===>
                UserEngagementEvent.appendQueryParameters(this)
                // <=== user_engagement parameters
            }

            // The body is the JSON text encoded as UTF-8, which is Kotlin's default charset for
            // toByteArray, and it is sent as a POST.
            this.webView.postUrlCI(url = url, postData = queryParameters.toString().toByteArray())
        }
    }

    internal fun loadUrl(url: String) {
        LoggerImpl.d(TAG, "loadUrl() url = $url")
        // Unlike loadUrlCI, this is a plain load with no body. It is also deferred to the view's
        // thread.
        this.webView.post { this.webView.loadUrl(url) }
    }

    private fun showToast(message: String?) {
        // Null or blank messages show nothing. runOnUiThread lets callbacks from other threads
        // raise the toast.
        if (!message.isNullOrBlank()) {
            this.activity.runOnUiThread {
                Toast.makeText(
                    activity,
                    message,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    fun dismiss() {
        LoggerImpl.d(TAG, "dismiss()")

        // The guard lets dismiss run even if the web view was never assigned.
        if (this::webView.isInitialized) {
            this.webView.stopLoading()
        }

        // Notify the listener asynchronously on the main thread.
        Handler(Looper.getMainLooper()).post {
            this.listener?.onDismiss(
                ResultAPI(ResultAPI.CANCELED,
                    ResultAPI.Code.SocialHIVESocialDialogClosed,
                    "User Cancel"
                )
            )
        }
    }

    fun onBackPressed(): Boolean {
        // An offset of -1 means one step back in history. The method returns true on both paths,
        // so every back press is consumed.
        if (this.webView.canGoBackOrForward(-1)) {
            this.webView.goBackOrForward(-1)
        } else {
            this.dismiss()
        }
        return true
    }


    /**
     * The scheme handler given to the base client decides which URLs the page may load itself.
     */
    inner class AuthV4SocialWebViewClient : HiveWebViewClient(schemeHandler = AuthV4SocialSchemeHandler()) {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            LoggerImpl.d(TAG, "AuthV4SocialWebViewClient onPageStarted url = $url")

            this@AuthV4SocialView.progressBar.show()

            if (getUrlWithoutParameters(url).contains(UrlManager.Chatbot.chat)) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            } else if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                activity.setRequestedOrientation(originOrientation)
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            LoggerImpl.d(TAG, "AuthV4SocialWebViewClient onPageFinished url = $url")

            this@AuthV4SocialView.progressBar.hide()
        }

        override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            LoggerImpl.d(TAG, "AuthV4SocialWebViewClient receivedErrorEvent error($errorCode):$description}")
            this@AuthV4SocialView.showToast("Error : $description")
        }

        /**
         * Only the scheme, authority and path are kept, so both the query and any fragment are
         * dropped.
         */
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

    inner class AuthV4SocialSchemeHandler : HiveSchemeHandler() {

        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            try {
                LoggerImpl.d(TAG, "schemeEvent url = ${scheme.url}")

                val uri = Uri.parse(scheme.url)
                val uriScheme = uri.scheme
                // The query is split while still encoded and only then decoded, so "a=1&b=x%26y"
                // gives a="1" and b="x&y". With limit 2, "k=a=b" gives k="a=b". Pieces without '='
                // are skipped, and a repeated key keeps its last value.
                val query = uri.encodedQuery
                LoggerImpl.dL("schemeEvent uriScheme = $uriScheme, query = $query")

                val parameters = JSONObject()
                if (!query.isNullOrBlank()) {
                    query.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().forEach {
                        val param = it.split("=".toRegex(), limit = 2).toTypedArray()
                        if (param.size == 2) {
                            parameters.put(Uri.decode(param[0]), Uri.decode(param[1]))
                        }
                    }
                }

                when (uriScheme) {
                    "http", "https" -> {
                        // Returning false lets the web view load http and https pages itself.
                        return false
                    }
                    "c2shub" -> {
                        val host = uri.host
                        val path = uri.path ?: ""
                        LoggerImpl.dL("schemeEvent host = $host, path = $path")
                        // Other c2shub hosts fall through to the system view intent below.
                        if (host == "getpicture") {
                            this.handleGetPictureScheme(parameters)
                            return true
                        } else if (host == "openbrowser") {
                            this.handleOpenBrowserScheme(parameters)
                            return true
                        }
                    }
                }

                // Any other scheme goes to the system as a view intent. When no app handles it, a
                // toast appears, and true is returned either way.
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = uri
                    this@AuthV4SocialView.activity.startActivity(intent)

                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                    this@AuthV4SocialView.showToast("Application does not exist.")
                }

                return true
            } catch (e: Exception) {

            }
            // Reached only when something above threw, in which case the URL is reported as not
            // handled.
            return false
        }

        private fun handleGetPictureScheme(parameters: JSONObject) {
            LoggerImpl.dL(TAG, "handleGetPictureScheme [$parameters]")

            LoggerImpl.dR(TAG, "handleGetPictureScheme")
            // Missing parameters default to gallery, 500, JPEG and quality 100. A type other than
            // camera or gallery starts nothing, so no result reaches the page.
            val type = parameters.optString("type", "gallery")
            val maxLongSize = parameters.optInt("maxLongSize", 500)
            val outputFileType = parameters.optString("outputFileType", "JPEG")
            val qulity = parameters.optInt("quality", 100)
            // The picture, or the failure's error code with empty data, goes back to the page. The
            // JSON is placed inside single quotes in a JavaScript literal, so a single quote in the
            // data would end the string early.
            val pictureListener = object : HivePicture.HivePictureResultListener {
                override fun onHivePictureResult(result: ResultAPI, picture_base64: String?) {
                    try {
                        val parameters = JSONObject()
                        // The status code is 0 on success and the result's error code otherwise.
                        // Data is empty on failure, or when a success carries no picture.
                        parameters.put(HiveKeys.KEY_statusCode, if (result.isSuccess()) 0 else result.errorCode)
                        parameters.put(HiveKeys.KEY_data, if (result.isSuccess()) picture_base64 ?: "" else "")
                        this@AuthV4SocialView.webView.evaluateJavascript("window.postNativeRequest('${parameters}')", null)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
            if (type == "camera") {
                HivePicture.getPictureFromCamera(maxLongSize, outputFileType, qulity, pictureListener)
            } else if (type == "gallery") {
                HivePicture.getPictureFromGallery(maxLongSize, outputFileType, qulity, pictureListener)
            }
        }

        private fun handleOpenBrowserScheme(parameters: JSONObject) {
            LoggerImpl.dL(TAG, "handleOpenBrowserScheme [$parameters]")

            LoggerImpl.dR(TAG, "handleOpenBrowserScheme")
            // The url parameter is opened with a view intent. If no app can handle it, a toast
            // saying no browser exists is shown.
            val url = parameters.optString("url")
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                this@AuthV4SocialView.activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                this@AuthV4SocialView.showToast("Browser does not exist.")
            }
        }
    }

    /**
     * This is called by dismiss on the main thread with the cancel result.
     */
    interface DismissListener {
        fun onDismiss(result: ResultAPI)
    }
}
