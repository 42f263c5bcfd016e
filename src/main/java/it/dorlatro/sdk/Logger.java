package it.dorlatro.sdk;

import android.util.Log;

/**
 * Debug log of this SDK part; lines are written only while DeviceInfo.debugMode is on.
 */
final class Logger {
    private Logger() {
    }

    static void debug(final String message) {
        if (DeviceInfo.debugMode) {
            Log.d(SdkLogger.TAG, message);
        }
    }
}
