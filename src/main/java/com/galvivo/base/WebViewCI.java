/*
 * Wraps WebView loading and posting with a log entry first. loadUrlCI logs the URL under TAG, and
 * postUrlCI passes the URL and body to the logger's web-view post log. Plain loadUrl or postUrl
 * calls skip the log.
 */
package com.galvivo.base;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The SDK's web view: loads and posts through it are written to the SDK log.
 */
public class WebViewCI extends WebView {

    public static final String TAG = WebViewCI.class.getSimpleName();

    public WebViewCI(Context context) {
        super(context);
    }

    public WebViewCI(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebViewCI(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void loadUrlCI(String url) {
        LoggerImpl.i(TAG, "\n=== WebView Load ===\n" + url + "\n");
        loadUrl(url);
    }

    public void postUrlCI(String url, byte[] postData) {
        LoggerImpl.webViewPostLog(url, postData);
        postUrl(url, postData);
    }
}
