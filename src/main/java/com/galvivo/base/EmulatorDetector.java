/*
 * Reports whether the app runs on an emulator, and which one. checkEmulator first scans
 * BUILD_SIGNS in table order and returns the first row that matches. Only if no row matches, and a
 * Context was given, does it ask the PackageManager for each package in PACKAGE_SIGNS. The result
 * names the emulator and the property or package that matched; it is null when neither table
 * matches.
 */
package com.galvivo.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Tells whether the app runs on a PC emulator, and which one, from the build properties and the
 * emulator's own packages.
 */
public class EmulatorDetector {

    /**
     * A detected emulator: its name and the property that gave it away.
     */
    public static class Emulator {
        private final String emulatorName;
        private final String cause;

        Emulator(String emulatorName, String cause) {
            this.emulatorName = emulatorName;
            this.cause = cause;
        }

        public String getEmulatorName() {
            return emulatorName;
        }

        public String getCause() {
            return cause;
        }
    }

    /** {emulator name, build property, text the property contains} */
    private static final String[][] BUILD_SIGNS = {
            {"Genymotion", "MANUFACTURER", "genymotion"},
            {"Genymotion", "PRODUCT", "vbox86p"},
            {"Nox", "HARDWARE", "nox"},
            {"Nox", "BOARD", "nox"},
            {"BlueStacks", "MODEL", "bluestacks"},
            {"LDPlayer", "MODEL", "ldplayer"},
            {"MEmu", "MODEL", "memu"},
            {"Android Emulator", "HARDWARE", "goldfish"},
            {"Android Emulator", "HARDWARE", "ranchu"},
            {"Android Emulator", "FINGERPRINT", "generic"},
            {"Android Emulator", "MODEL", "android sdk built for"},
            {"Android Emulator", "PRODUCT", "sdk_gphone"},
    };

    /** {emulator name, package installed with it} */
    private static final String[][] PACKAGE_SIGNS = {
            {"BlueStacks", "com.bluestacks.appmart"},
            {"BlueStacks", "com.bluestacks.home"},
            {"Nox", "com.bignox.app"},
            {"MEmu", "com.microvirt.launcher"},
            {"LDPlayer", "com.ldmnq.launcher3"},
    };

    private final Context context;

    public EmulatorDetector(Context context) {
        this.context = context;
    }

    /**
     * Maps a property name from BUILD_SIGNS to its Build field; any other name, here
     * "FINGERPRINT", falls to the default and reads Build.FINGERPRINT.
     */
    private static String buildValue(String field) {
        switch (field) {
            case "MANUFACTURER": return Build.MANUFACTURER;
            case "PRODUCT": return Build.PRODUCT;
            case "HARDWARE": return Build.HARDWARE;
            case "BOARD": return Build.BOARD;
            case "MODEL": return Build.MODEL;
            default: return Build.FINGERPRINT;
        }
    }

    /**
     * @return the emulator found, or null on a device
     */
    public Emulator checkEmulator() {
        // Rows are tried in order and the first match wins, so a build that matches several rows
        // is reported under the earliest one.
        for (String[] sign : BUILD_SIGNS) {
            String value = buildValue(sign[1]);
            // The value is lower-cased before the search, so matching ignores case, while the
            // cause keeps the original text. For example, if no earlier row matched, MODEL
            // "BlueStacks X" becomes "bluestacks x" and yields Emulator("BlueStacks",
            // "Build.MODEL=BlueStacks X").
            if (value != null && value.toLowerCase().contains(sign[2])) {
                return new Emulator(sign[0], "Build." + sign[1] + "=" + value);
            }
        }
        // With a null Context the package check is skipped, so only the build properties decide.
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            for (String[] sign : PACKAGE_SIGNS) {
                try {
                    // getPackageInfo throws NameNotFoundException for an absent package, so
                    // reaching the return means the package is installed.
                    packageManager.getPackageInfo(sign[1], 0);
                    return new Emulator(sign[0], "package=" + sign[1]);
                } catch (PackageManager.NameNotFoundException e) {
                    // not installed
                }
            }
        }
        return null;
    }
}
