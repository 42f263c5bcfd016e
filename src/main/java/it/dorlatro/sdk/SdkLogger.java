package it.dorlatro.sdk;

import android.util.Log;

/**
 * Error log of this SDK part; every line goes to the Android log under one tag.
 */
final class SdkLogger {
    static final String TAG = "DorlatroSdk";

    private SdkLogger() {
    }

    static void logError(final String message) {
        Log.e(TAG, message);
    }
}
