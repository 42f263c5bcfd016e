// Stand-in for the Play Install Referrer library (com.android.installreferrer.api): the referrer
// of this install.
package com.android.installreferrer.api;

public class ReferrerDetails {
    private final String installReferrer;
    private final long installBeginTimestampSeconds;

    ReferrerDetails(String installReferrer, long installBeginTimestampSeconds) {
        this.installReferrer = installReferrer;
        this.installBeginTimestampSeconds = installBeginTimestampSeconds;
    }

    public String getInstallReferrer() {
        return installReferrer;
    }

    /**
     * Always 0 here; the Play library returns the referrer click time.
     */
    public long getReferrerClickTimestampSeconds() {
        return 0;
    }

    public long getInstallBeginTimestampSeconds() {
        return installBeginTimestampSeconds;
    }
}
