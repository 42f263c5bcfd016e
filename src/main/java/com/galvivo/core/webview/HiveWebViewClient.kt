package com.galvivo.core.webview

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.galvivo.core.Scheme
import com.galvivo.webview.HiveSchemeHandler

/**
 * The web view client of the SDK's pages: web links load in place, other schemes go to
 * schemeEvent (by default to the screen's HiveSchemeHandler); load errors of the page itself go to
 * receivedErrorEvent.
 */
open class HiveWebViewClient @JvmOverloads constructor(
    private val schemeHandler: HiveSchemeHandler? = null
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        handleUrl(view, request.url)

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = handleUrl(view, Uri.parse(url))

    private fun handleUrl(view: WebView, uri: Uri): Boolean {
        return when (uri.scheme?.lowercase()) {
            "http", "https", "about", "file", "data", "javascript" -> false
            else -> schemeEvent(view, Scheme(uri))
        }
    }

    /**
     * @return true when the link was handled and the web view must not load it
     */
    open fun schemeEvent(view: WebView, scheme: Scheme): Boolean =
        schemeHandler?.schemeEvent(view, scheme) ?: false

    /** A load error of the page (not of its images or scripts) */
    open fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {}

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)
        if (request.isForMainFrame) {
            receivedErrorEvent(view, error.errorCode, error.description?.toString(), request.url.toString())
        }
    }
}
