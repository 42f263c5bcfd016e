// Stand-in for com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdAdapter (Google
// Mobile Ads mediation): what the ad host calls on a rewarded-video adapter.
package com.google.android.gms.ads.reward.mediation;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdRequest;

public interface MediationRewardedVideoAdAdapter {
    void initialize(Context context, MediationAdRequest adRequest, String adUnitId, MediationRewardedVideoAdListener adListener, Bundle serverParameters, Bundle networkExtras);

    boolean isInitialized();

    void loadAd(MediationAdRequest adRequest, Bundle serverParameters, Bundle networkExtras);

    void showVideo();

    void onResume();

    void onPause();

    void onDestroy();
}
