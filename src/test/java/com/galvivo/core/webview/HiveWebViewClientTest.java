/*
 * Checks how HiveWebViewClient.shouldOverrideUrlLoading routes URLs. An https URL returns false,
 * so the WebView loads it itself. A custom-scheme URL is parsed into a Scheme (scheme, host, path
 * and decoded parameters) and passed to the handler's schemeEvent. When a base HiveSchemeHandler
 * gets a scheme, the client starts an ACTION_VIEW activity for the URL and returns true.
 */
package com.galvivo.core.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.galvivo.core.Scheme;
import com.galvivo.webview.HiveSchemeHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HiveWebViewClientTest {

    @Test
    public void webLinksLoadAndSchemesGoToTheScreensHandler() {
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        final List<Scheme> seen = new ArrayList<>();
        // The handler records each Scheme it receives and returns true to claim it.
        HiveWebViewClient client = new HiveWebViewClient(new HiveSchemeHandler() {
            @Override
            public boolean schemeEvent(WebView view, Scheme scheme) {
                seen.add(scheme);
                return true;
            }
        });

        assertFalse(client.shouldOverrideUrlLoading(view, "https://hub.example/auth?x=1"));
        // The query is split into parameters and percent-decoded, so token=a%20b arrives as "a b".
        // The path keeps its leading slash.
        assertTrue(client.shouldOverrideUrlLoading(view, "c2shub://social/is_authorized?uid=7&token=a%20b"));
        assertEquals(1, seen.size());
        assertEquals("c2shub", seen.get(0).getScheme());
        assertEquals("social", seen.get(0).getHost());
        assertEquals("/is_authorized", seen.get(0).getPath());
        assertEquals("7", seen.get(0).getParameter().get("uid"));
        assertEquals("a b", seen.get(0).getParameter().get("token"));
    }

    @Test
    public void schemeNoScreenTakesOpensInAnApp() {
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        // A plain HiveSchemeHandler is given. The URL is instead opened in an activity, which the
        // shadow application records as the next one started.
        assertTrue(new HiveWebViewClient(new HiveSchemeHandler()).shouldOverrideUrlLoading(view, "market://details?id=com.game"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.game", started.getDataString());
    }
}
