package com.galvivo.webview

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.util.Log
import com.galvivo.core.Scheme

/**
 * Handles the links of the SDK's web pages that are not web pages (HiveWebViewClient). A screen
 * overrides schemeEvent for its own schemes; what it leaves here opens in the app that takes it
 * (store, mail, phone...).
 */
open class HiveSchemeHandler {

    /**
     * @return true when the link was handled and the web view must not load it
     */
    open fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
        try {
            view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(scheme.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            Log.w("HIVE", "no app opens ${scheme.url}: $e")
        }
        return true
    }
}
