// Stand-in for com.adcolony.sdk.AdColonyRewardListener (AdColony ads SDK).
package com.adcolony.sdk;

public interface AdColonyRewardListener {
    void onReward(AdColonyReward reward);
}
