/*
 * Holds the one plugin instance for an Unreal Engine host: requests enter through the static
 * callNativeApi and replies leave through the native jniCallEngine.
 */
package com.galvivo.plugin;

import android.util.Log;

/**
 * The entry point of NDK API calls
 *
 */
public class HivePluginUnreal extends HivePlugin {

    // --------------------------------------------------------------------
    // Class Singleton
    // --------------------------------------------------------------------
    private static HivePluginUnreal hivePluginUnrealImpl = new HivePluginUnreal();
    private String _cbGameObject = "";

    /**
     * The constructor is private, so the eagerly created static instance is the only one.
     */
    private HivePluginUnreal() {
        Log.d("UE4", "HIVE SDK UE Constructor");
    }

    public static HivePluginUnreal getInstance() {
        Log.d("UE4", "HIVE SDK UE get instance");
        return hivePluginUnrealImpl;
    }

    // --------------------------------------------------------------------
    // Global function for calling
    // --------------------------------------------------------------------
    public static String callNativeApi(String message) {
        Log.d("UE4", "HIVE SDK callNativeApi Success");
        // Every call goes through the same instance, so all module state is shared across
        // requests.
        return getInstance().executeNative(message);
    }

    @Override
    public void callEngine(String targetObject, String message) {
        // Module replies are passed straight to native code, with the targetObject taken from the
        // original request.
        jniCallEngine(targetObject, message);

    }

    // --------------------------------------------------------------------
    // JNI functions declaration
    // --------------------------------------------------------------------
    native private void jniInitEngine();

    native private void jniCallEngine(String targetObject, String message);


}
