package com.google.ads.mediation.adcolony;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.adxcorp.gdpr.ADXGDPR;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.OnContextChangedListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdAdapter;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;

import org.json.JSONObject;

public class AdColonyRewardedVideoAdapter implements MediationRewardedVideoAdAdapter, OnContextChangedListener {

    //region ATTRIBUTES
    private static final String TAG = "AdColonyRewardedVideo";
    private static final String APP_ID = "app_id";
    private static final String ADUNIT_IDS = "adunit_ids";
    private static final String ADUNIT_ID = "adunit_id";

    private MediationRewardedVideoAdListener mAdmobListener;
    private AdColonyInterstitial mAdColonyInterstitial;
    private Activity mActivity;

    private String mAppId;
    private String mAdUnitId;
    private String mAdUnitIds;

    private boolean isInitialized = false;
    //endregion

    //region SDK INITIALIZE
    /**
     * 어댑터의 인스턴스가 초기화되었을 때 호출됩니다.
     *
     * @param context           컨텍스트
     * @param adRequest         미디에이션으로부터 요청받은 광고 요청 정보
     * @param adUnitId          광고를 요청하기 위해 사용할 AdUnitID
     * @param adListener        Mediation으로 호출할 광고 상태 이벤트 listener
     * @param serverParameters  "parameter" 키에 JSON 형식의 설정 데이터를 담은 번들
     * @param networkExtras     미디에이션을 통해 전달하는 타겟팅 정보를 포함한 데이터
     */
    @Override
    public void initialize(@NonNull Context context, @NonNull MediationAdRequest adRequest, @NonNull String adUnitId, @NonNull MediationRewardedVideoAdListener adListener, @NonNull Bundle serverParameters, Bundle networkExtras) {
        // A second call after success is ignored, so parameters from later calls never replace the
        // first app id and zone list.
        if (isInitialized) { return; }
        mAdmobListener = adListener;

        // The "parameter" extra must be a JSON object with app_id, adunit_id and adunit_ids; a
        // missing key or a null string ends in the catch below.
        String parameter = serverParameters.getString("parameter");
        try {
            JSONObject jsonObject = new JSONObject(parameter);
            mAppId = jsonObject.getString(APP_ID);
            mAdUnitId = jsonObject.getString(ADUNIT_ID);
            mAdUnitIds = jsonObject.getString(ADUNIT_IDS);
        } catch (Exception e) {
            Log.w(TAG, "Parameters are invalid.");
            adListener.onInitializationFailed(this, AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        // Configuring needs an Activity, so any other Context fails initialization and leaves
        // isInitialized false, letting a later call retry.
        if (context instanceof Activity) {
            mActivity = (Activity) context;

            // 광고를 로딩하기 전에 configure 을 호출해야 합니다.
            // GDPR 동의 거부 상태이면 GDPR 필요 및 동의 문자열 "0"으로 설정합니다.
            AdColonyAppOptions options =
                ADXGDPR.getResultGDPR(context) == ADXGDPR.ADXConsentState.ADXConsentStateDenied.ordinal() ?
                new AdColonyAppOptions().setGDPRRequired(true).setGDPRConsentString("0") :
                    new AdColonyAppOptions().setGDPRRequired(false);
            // The comma-separated adunit_ids become the zone list passed to configure, for example
            // "z1,z2" gives two zones; loadAd later requests one of them by adunit_id.
            AdColony.configure(mActivity, options, mAppId, mAdUnitIds.split(","));
            adListener.onInitializationSucceeded(this);
            // The flag is set only after configure and the success callback, so a failed path
            // never marks the adapter ready.
            isInitialized = true;
        } else {
            Log.w(TAG, "Context isn't Activity.");
            adListener.onInitializationFailed(this, AdRequest.ERROR_CODE_INVALID_REQUEST);
        }
    }

    @Override
    public boolean isInitialized() {
        return isInitialized;
    }
    //endregion

    //region LOAD AD
    /**
     * 광고 요청 시 호출됩니다.
     *
     * @param adRequest         미디에이션으로부터 요청받은 광고 요청 정보
     * @param serverParameters  "parameter" 키에 JSON 형식의 설정 데이터를 담은 번들
     * @param networkExtras     미디에이션을 통해 전달하는 타겟팅 정보를 포함한 데이터
     */
    @Override
    public void loadAd(@NonNull MediationAdRequest adRequest, @NonNull Bundle serverParameters, Bundle networkExtras) {
        // If the parameter cannot be parsed, the adunit_id saved by initialize is kept and used
        // for the request.
        String parameter = serverParameters.getString("parameter");
        try {
            JSONObject jsonObject = new JSONObject(parameter);
            mAdUnitId = jsonObject.getString(ADUNIT_ID);
        } catch (Exception ignored) { }

        // The reward listener is global to the AdColony SDK, so each load replaces it; it always
        // reports video completion, and grants a fixed reward of one "reward" only when AdColony
        // marks it successful.
        AdColony.setRewardListener(new AdColonyRewardListener() {
            @Override
            public void onReward(AdColonyReward reward) {
                mAdmobListener.onVideoCompleted(AdColonyRewardedVideoAdapter.this);

                // 리워드광고 성공하면 ... 리워드 얻기
                if (reward.success()) {
                    mAdmobListener.onRewarded(AdColonyRewardedVideoAdapter.this, new RewardItem(){
                        @Override
                        public String getType() { return "reward"; }
                        @Override
                        public int getAmount() { return 1; }
                    });
                }
            }
        });

        AdColony.requestInterstitial(mAdUnitId, new AdColonyInterstitialListener() {
            @Override
            public void onRequestFilled(AdColonyInterstitial ad) {
                // Kept for showVideo; a later fill replaces it without destroying the previous
                // one.
                mAdColonyInterstitial = ad;
                mAdmobListener.onAdLoaded(AdColonyRewardedVideoAdapter.this);
            }

            // 광고 요청이 채워지지 않았을 때 호출됩니다.
            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                mAdmobListener.onAdFailedToLoad(AdColonyRewardedVideoAdapter.this, AdRequest.ERROR_CODE_NO_FILL);
            }

            // 광고가 닫힐 때 호출됩니다.
            @Override
            public void onClosed(AdColonyInterstitial ad) {
                mAdmobListener.onAdClosed(AdColonyRewardedVideoAdapter.this);
            }

            // 광고가 열릴 때 호출됩니다.
            @Override
            public void onOpened(AdColonyInterstitial ad) {
                mAdmobListener.onAdOpened(AdColonyRewardedVideoAdapter.this);
                // Both opened and video-started are reported here because AdColony gives a single
                // open event.
                mAdmobListener.onVideoStarted(AdColonyRewardedVideoAdapter.this);
            }

            // 광고를 클릭했을 때 호출됩니다.
            @Override
            public void onClicked(AdColonyInterstitial ad) {
                mAdmobListener.onAdClicked(AdColonyRewardedVideoAdapter.this);
            }
        });
    }

    /**
     * 광고를 보여줄 때 호출됩니다.
     */
    @Override
    public void showVideo() {
        // Showing is silently skipped when nothing was filled or the fill has expired, and no
        // callback is sent.
        if (mAdColonyInterstitial != null && !mAdColonyInterstitial.isExpired()) {
            mAdColonyInterstitial.show();
        }
    }

    @Override
    public void onContextChanged(Context context) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        // Cleared after destroy so a second onDestroy or a showVideo call does nothing.
        if (mAdColonyInterstitial != null) {
            mAdColonyInterstitial.destroy();
            mAdColonyInterstitial = null;
        }
    }
    //endregion
}
