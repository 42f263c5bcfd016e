/*
 * A FrameLayout base that hosts a web view its subclass creates, then configures and loads that
 * view. Callers run initialize, which first calls the subclass's onCreateView; only if that
 * assigned webView does it apply clients and settings and then load the URL. The navigation
 * helpers check that webView exists, and the index helpers compute history offsets that step over
 * embedded error pages.
 */
package com.galvivo.ui.common.view

import android.annotation.SuppressLint
import android.app.Activity
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.widget.FrameLayout
import com.galvivo.core.Logger
import com.galvivo.core.OauthToken
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient

abstract class HiveView constructor(val activity: Activity) :
    FrameLayout(activity) {
    protected lateinit var mRoot: HiveView
    protected lateinit var webView: HiveWebView

    private val TAG = "HiveView"

    /**
     * Subclasses build their layout here and must assign webView, or initialize skips all web
     * setup and loading.
     */
    abstract fun onCreateView(activity: Activity)

    fun initialize(
        activity: Activity,
        url: String? = null,
        postData: String? = null,
        token: OauthToken? = null,
        webViewClient: HiveWebViewClient? = null,
        webChromeClient: WebChromeClient? = null
    ) {
        onCreateView(activity)
        // Without this check, the later calls would throw on the uninitialized lateinit property.
        if (this::webView.isInitialized) {
            Logger.d(TAG, "onCreateWebView")
            onCreateWebView(webViewClient, webChromeClient)
            onLoadWebView(url, postData, token)
        } else {
            Logger.d(TAG, "Not onCreateWebView. ")
        }
    }

    /**
     * Whether the web view can go back in history.
     *
     * @return true if there is a previous page, false otherwise or if the web view is not created
     */
    fun canGoBack(): Boolean {
        return if (this::webView.isInitialized) {
            webView.canGoBack()
        } else {
            false
        }
    }

    /**
     * Go back to the previous page in the web view history.
     */
    fun goBack() {
        if (this::webView.isInitialized) {
            webView.goBack()
        }
    }

    /**
     * Config webview client
     */
    @SuppressLint("SetJavaScriptEnabled")
    open fun onCreateWebView(webViewClient: HiveWebViewClient?, webChromeClient: WebChromeClient?) {
        // Either client is replaced only when one is passed, so the view's own clients stay
        // otherwise.
        webView.also {
            if (webViewClient != null) {
                it.webViewClient = webViewClient
            }
            if (webChromeClient != null) {
                it.webChromeClient = webChromeClient
            }
            it.settings.javaScriptEnabled = true
            it.settings.domStorageEnabled = false
            it.settings.defaultTextEncodingName = Charsets.UTF_8.name()
            // With no cache, every load is fetched again rather than served from stored copies.
            it.settings.cacheMode = WebSettings.LOAD_NO_CACHE

            // The page's JavaScript sees this object as "Android". Bridge calls arrive off the
            // main thread, so each retry posts its reload to the UI thread.
            it.addJavascriptInterface(object {
                @JavascriptInterface
                fun retry() {
                    Log.d("JS", "retry no params")
                    activity.runOnUiThread {
                        it.reload()
                    }
                }

                @JavascriptInterface
                fun retry(json: String) {
                    Log.d("JS", "retry with params: ${json}")
                    activity.runOnUiThread {
                        it.reload()
                    }
                }
            }, "Android")
        }
    }

    open fun onLoadWebView(url: String?, postData: String?, token: OauthToken?) {
        // A null or empty URL returns before the token is set, so nothing loads.
        if (url.isNullOrEmpty()) {
            return
        }
        webView.setOauthToken(token)
        // Non-empty postData is sent as a POST body of its UTF-8 bytes; otherwise a plain load is
        // made.
        if (!postData.isNullOrEmpty()) {
            webView.postUrl(url, postData.toByteArray())
        } else {
            webView.loadUrl(url)
        }

    }

    /**
     * Get negative integer for the previous url, skipping error pages
     *
     * @return index of previous url. (go back)
     */
    protected fun getBackUrlIndex(): Int {
        val wl = webView.copyBackForwardList()
        var backIndex = -1
        var start = wl.currentIndex - 1
        // Walks backward while entries are error pages. Example: at index 3 with entries 2 and 1
        // being error pages, the result is -3, landing on entry 0.
        while (-1 < start) {
            val url = wl.getItemAtIndex(start).url
            if (!url.contains("hive_error_embed.html")) {
                break
            }
            backIndex--
            start--
        }
        // If every earlier entry is an error page, the offset overshoots the list start, fails
        // this check, and the result is 0.
        return if (webView.canGoBackOrForward(backIndex)) backIndex else 0
    }

    /**
     * Get positive integer for the next url, skipping error pages
     *
     * @return index of next url. (go forward)
     */
    protected fun getForwardUrlIndex(): Int {
        val wl = webView.copyBackForwardList() ?: return 0
        var forwardIndex = 1
        val currentIndex = wl.currentIndex
        val count = wl.size
        var start = currentIndex + 1
        // Example: at index 0 in a list of 3 where entry 1 is an error page, the result is 2.
        while (start < count) {
            val url = wl.getItemAtIndex(start).url
            if (!url.contains("hive_error_embed.html")) {
                break
            }
            forwardIndex++
            start++
        }
        // A result of 0 means there is no valid page to move forward to.
        return if (webView.canGoBackOrForward(forwardIndex)) forwardIndex else 0
    }
}
