/*
 * Captures console messages from the WebView built by JavaScriptRunner and stores them in
 * DeviceInfo.cachedToken.
 */
package it.dorlatro.sdk;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

class WebViewConsoleClient extends WebChromeClient {
    final JavaScriptRunner runner;

    WebViewConsoleClient(JavaScriptRunner javaScriptRunner) {
        this.runner = javaScriptRunner;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Logger.debug("Adtruth result is : " + consoleMessage.message());
        // Each message overwrites the field, so the last one logged wins; returning true marks the
        // message as handled.
        DeviceInfo.cachedToken = consoleMessage.message();
        return true;
    }
}
