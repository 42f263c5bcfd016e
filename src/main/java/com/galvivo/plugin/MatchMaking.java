package com.galvivo.plugin;

import org.json.JSONObject;

/**
 * The engine's "MatchMaking" class. No SDK code names a MatchMaking method, so no request is handled: each
 * one answers "", as HivePlugin answers a class it does not know.
 */
public class MatchMaking {
    private ICallEngine callEngine;

    public MatchMaking(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        return "";
    }
}
