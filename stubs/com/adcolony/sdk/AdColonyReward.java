// Stand-in for com.adcolony.sdk.AdColonyReward (AdColony ads SDK): whether a played ad earned its reward.
package com.adcolony.sdk;

public class AdColonyReward {
    private final boolean success;

    AdColonyReward(boolean success) {
        this.success = success;
    }

    public boolean success() {
        return success;
    }
}
