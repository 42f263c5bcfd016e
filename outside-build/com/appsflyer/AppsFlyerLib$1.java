/*
 * Merges attribution values handed to this callback into the params map and saves them as JSON
 * through AppsFlyerLib while the context is still reachable. On the failure path it saves the
 * params unchanged and passes the message on.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$1 implements s.c
{
    private AppsFlyerLib appsFlyerLib;

    private Map params;

    /**
     * Held weakly so this callback does not keep the context alive; once it is collected, saving
     * is skipped.
     */
    private WeakReference contextRef;



    AppsFlyerLib$1(final AppsFlyerLib appsFlyerLib, final Map params, final WeakReference contextRef) {
        super();
        this.appsFlyerLib = appsFlyerLib;
        this.params = params;
        this.contextRef = contextRef;
    }

    @Override
    public final void ˊ(final Map<String, String> map) {
        // Incoming values overwrite params entries with the same key, and the map given to the
        // constructor is changed in place.
        for (final String next : map.keySet()) {
            this.params.put(next, map.get(next));
        }
        this.sendDeepLinkAttribution(this.params);
        AppsFlyerLib.access$3400(this.params);
    }

    @Override
    public final void ˎ(final String s) {
        // Nothing is saved or reported while AppsFlyerLib.ˏॱ is null.
        if (AppsFlyerLib.ˏॱ != null) {
            this.sendDeepLinkAttribution(this.params);
            AppsFlyerLib.ˏॱ.onAttributionFailure(s);
        }
    }

    // Stores the attribution parameters as JSON under "deeplinkAttribution" while the context is still alive.
    private void sendDeepLinkAttribution(final Map<String, String> map) {
        if (this.contextRef.get() != null) {
            final String string = new JSONObject(map).toString();
            AppsFlyerLib.access$1700((Context) this.contextRef.get(), "deeplinkAttribution", string);
        }
    }
}
