package com.galvivo.plugin;

import org.json.JSONObject;

/**
 * The engine's "DataStore" class. No SDK code names a DataStore method, so no request is handled: each
 * one answers "", as HivePlugin answers a class it does not know.
 */
public class DataStore {
    private ICallEngine callEngine;

    public DataStore(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        return "";
    }
}
