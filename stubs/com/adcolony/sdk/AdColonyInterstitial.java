// Stand-in for com.adcolony.sdk.AdColonyInterstitial (AdColony ads SDK): a filled ad that plays once:
// show() opens it, grants the reward through the SDK's reward listener and closes it.
package com.adcolony.sdk;

public class AdColonyInterstitial {
    private final AdColonyInterstitialListener listener;
    private boolean expired;

    AdColonyInterstitial(AdColonyInterstitialListener listener) {
        this.listener = listener;
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean show() {
        if (expired) {
            return false;
        }
        expired = true;
        listener.onOpened(this);
        if (AdColony.rewardListener != null) {
            AdColony.rewardListener.onReward(new AdColonyReward(true));
        }
        listener.onClosed(this);
        return true;
    }

    public boolean destroy() {
        expired = true;
        return true;
    }
}
