/*
 * Gives a clock anchored to a timestamp the caller supplies. setBaseTime records that timestamp
 * with the device uptime, and later reads add the uptime elapsed since then, so wall-clock changes
 * on the device do not shift it. Before a base is set, reads fall back to the device time.
 */
package com.galvivo.base;

import android.os.SystemClock;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HIVETime {
    static long baseTimeInterval;
    static Timestamp userTimestamp;

    private static long elapsedTimeFromOriginNetworkTime() {
        return SystemClock.elapsedRealtime() - baseTimeInterval;
    }

    public static void setBaseTime(Timestamp timestamp) {
        baseTimeInterval = SystemClock.elapsedRealtime();
        userTimestamp = timestamp;
    }

    public static boolean isSetBaseTime() {
        return baseTimeInterval != 0;
    }

    public static Date HIVEGetHIVETime() {
        return new Date(HIVECurrentTimestampTime());
    }

    private static long HIVECurrentTimestampTime() {
        if (userTimestamp == null)
            return Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).getTimeInMillis();
        // Example: with the base set to timestamp T at uptime 1000 ms, a read at uptime 6000 ms
        // returns T + 5000 ms.
        return userTimestamp.getTime() + elapsedTimeFromOriginNetworkTime();
    }

    public static Timestamp HIVEGetHIVETimeTimestamp() {
        return new Timestamp(HIVECurrentTimestampTime());
    }
}
