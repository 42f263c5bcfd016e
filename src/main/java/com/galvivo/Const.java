/*
 * Holds the log tag and the version string returned by Configuration.getHiveSDKVersion.
 */
package com.galvivo;

public class Const {
    public static final String TAG = "HIVE";
    public static final String HIVE_SDK_VERSION = "4.11.5.2";
}
