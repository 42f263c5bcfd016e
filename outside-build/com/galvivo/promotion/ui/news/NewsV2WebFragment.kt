/*
 * Shows a news menu's content page in a web view by sending a JSON body as a POST to the menu's
 * contents link, and lets the page itself ask for that POST again through a script bridge.
 * onCreateView sets up the view, then either restores saved history or posts fresh.
 * onSaveInstanceState stores that history, and onBackPressed walks back through it before closing
 * the activity. The menu and the post body arrive only through the secondary constructor, so a
 * fragment rebuilt through the no-argument constructor has neither and posts nothing.
 */
package com.galvivo.promotion.ui.news

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import com.galvivo.core.Configuration
import com.galvivo.core.Logger
import com.galvivo.core.webview.HiveWebView
import com.galvivo.promotion.R
import org.json.JSONObject

internal class NewsV2WebFragment() : NewsV2Fragment() {

    lateinit var webView: HiveWebView
    private var menu: Navigation.Menu? = null
    private var basePostData: JSONObject? = null

    constructor(menu: Navigation.Menu, basePostData: JSONObject?) : this() {
        this.menu = menu
        this.basePostData = basePostData
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.news_web_fragment, container, false) as ViewGroup
        webView = view.findViewById(R.id.webView)

        webView.webViewClient = NewsWebViewClient(schemeHandler = SchemeHandler(), newsV2 = this)
        webView.webChromeClient = NewsWebChromeClient()
        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        webView.settings.textZoom = 100
        // Page script reaches this bridge as window.Android. retry() is called on a background
        // thread rather than the UI thread, so postUrl is posted to the main looper, the thread
        // the WebView methods must run on.
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun retry() {
                val url = menu?.contents?.link ?: return
                val data = basePostData ?: return

                Handler(Looper.getMainLooper()).post {
                    webView.postUrl(url, data.toString().toByteArray())
                }
            }
        }, "Android")

        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
            // An empty back-forward list after the restore would leave the view blank, so the page
            // is posted fresh.
            if (webView.copyBackForwardList().size == 0) {
                postUrl()
            }
        } else {
            postUrl()
        }

        return view
    }

    private fun postUrl() {
        // Writes promotion = {view_type: "contents"} into the shared basePostData object itself,
        // so a later retry() sends the same body. If the put throws, the failure is logged and the
        // POST still goes out.
        basePostData?.let {
            try {
                val promotion = JSONObject().apply {
                    put("view_type", "contents")
                }
                it.put("promotion", promotion)
            } catch (e: Exception) {
                Logger.w("[NewsV2WebFragment] postUrl() \ne: ${e.message}")
            }
        }

        menu?.contents?.link?.let { url ->
            basePostData?.let { data ->
                webView.postUrl(url, data.toString().toByteArray())
            }
        }
    }

    @SuppressLint("GestureBackNavigation")
    override fun onBackPressed() {
        if (::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
        } else {
            activity?.finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        if (::webView.isInitialized) {
            webView.saveState(outState)
        }
        super.onSaveInstanceState(outState)
    }

    fun showErrorPage(webView: WebView) {
        webView.apply {
            stopLoading()
            // Replaces the failed page with a bundled error page and passes the game language as
            // the lang query value.
            loadUrl("file:///android_res/raw/hive_error_embed_v2.html?lang=" + Configuration.gameLanguage)
        }
    }
}
