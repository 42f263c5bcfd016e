package com.galvivo.core.webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import com.galvivo.base.LoggerImpl
import com.galvivo.core.HiveKeys
import com.galvivo.core.OauthToken

/**
 * The web view of the SDK's Kotlin screens: it sends the account's access token with the pages it
 * loads, and logs what it posts.
 */
open class HiveWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {

    private var oauthToken: OauthToken? = null

    /** The token sent as X-Access-Token with each page loaded from now on (null: none) */
    fun setOauthToken(token: OauthToken?) {
        oauthToken = token
    }

    override fun loadUrl(url: String) {
        val accessToken = oauthToken?.accessToken
        if (accessToken != null) {
            super.loadUrl(url, mapOf<String, String>(HiveKeys.KEY_X_Access_Token.value to accessToken))
        } else {
            super.loadUrl(url)
        }
    }

    fun postUrlCI(url: String, postData: ByteArray) {
        LoggerImpl.webViewPostLog(url, postData)
        postUrl(url, postData)
    }
}
