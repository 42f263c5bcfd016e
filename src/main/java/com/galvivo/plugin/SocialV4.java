package com.galvivo.plugin;

import org.json.JSONObject;

/**
 * The engine's "SocialV4" class. com.galvivo.SocialV4 offers the engine no method (only its
 * ProviderType, which the social web dialog reads), so no request is handled: each one answers "",
 * as HivePlugin answers a class it does not know.
 */
public class SocialV4 {
    private ICallEngine callEngine;

    public SocialV4(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        return "";
    }
}
