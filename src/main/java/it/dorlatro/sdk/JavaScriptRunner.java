/*
 * Runs a JavaScript string in a newly created, unattached WebView with JavaScript enabled, relying
 * on WebViewConsoleClient to capture whatever the script logs.
 */
package it.dorlatro.sdk;

import android.webkit.WebView;

final class JavaScriptRunner implements Runnable {
    final String script;

    JavaScriptRunner(String js) {
        this.script = js;
    }

    @Override
    public void run() {
        WebView webView = new WebView(DeviceInfo.appContext);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebViewConsoleClient(this));
        webView.loadUrl("javascript:" + this.script);
    }
}
