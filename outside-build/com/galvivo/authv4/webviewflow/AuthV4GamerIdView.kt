/*
 * Shows a web page full-screen inside the given Activity and reports a result and player string to
 * a listener when it closes. Construction inflates the layout, hides system UI and configures the
 * web view, and show() then loads the URL. The returnResultAPI and player fields hold what
 * dismiss() hands to the listener, and back handling sets a cancel result before dismissing.
 */
package com.galvivo.authv4.webviewflow

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.webkit.WebSettings
import com.galvivo.ResultAPI
import com.galvivo.core.webview.HiveWebView
import com.galvivo.service.R
import com.galvivo.ui.Util
import com.galvivo.ui.ViewResizer
import org.json.JSONObject

internal class AuthV4GamerIdView(
    private val activity: Activity,
    private val url: String,
    private val basePostData: JSONObject?,
    private var dismissListener: DismissListener,
) {

    val TAG: String = this::class.java.simpleName

    private var dialogResizer: ViewResizer
    lateinit var webView: HiveWebView
    var returnResultAPI: ResultAPI? = null
    var player = ""

    init {
        activity.setContentView(R.layout.hive_authv4_gamer_id_dialog)
        dialogResizer = ViewResizer(activity)
        Util.hideSystemUI(activity.window)
        // Must follow setContentView, because findViewById only finds the web view once the layout
        // is inflated.
        onCreateWebView()
    }

    private fun onCreateWebView() {
        webView = activity.findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        // Uses cached copies, even stale ones, before going to the network.
        webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        webView.settings.defaultTextEncodingName = "UTF-8"
        webView.webChromeClient = OnCreateWebViewChromeClient()
        val onCreateWebViewSchemeHandler =
            OnCreateWebViewSchemeHandler(this@AuthV4GamerIdView)
        webView.webViewClient =
            OnCreateWebViewClient(onCreateWebViewSchemeHandler, this)
    }

    // POSTs the base data as the request body when present, otherwise a plain GET
    private fun loadUrl() {
        basePostData?.let {
            webView.postUrl(url, it.toString().toByteArray())
        } ?: run {
            webView.loadUrl(url)
        }
    }

    fun show() {
        loadUrl()
    }


    interface DismissListener {
        fun onDismiss(resultAPI: ResultAPI, player: String)
    }

    fun dismiss() {
        // The isInitialized check avoids an exception when webView was never assigned.
        if (::webView.isInitialized && webView.isShown) {
            webView.stopLoading()
        }
        // The callback is posted to the main looper, so it runs on the main thread after dismiss()
        // has returned.
        Handler(Looper.getMainLooper()).post {
            returnResultAPI?.let {
                dismissListener.onDismiss(it, player)
            } ?: run {
                dismissListener.onDismiss(
                    ResultAPI(
                        -98,
                        ResultAPI.Code.CommonUnknown,
                        "AuthV4GamerIdGamerIdDialog resultAPI not set"
                    ), player
                )
            }
        }
    }

    fun onBackPressed(): Boolean {
        returnResultAPI = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog)
        dismiss()
        // Always reports the back press as consumed.
        return true
    }
}
