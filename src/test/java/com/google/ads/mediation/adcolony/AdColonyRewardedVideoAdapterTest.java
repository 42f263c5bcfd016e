/*
 * Drives the AdColony rewarded-video adapter through its mediation API and records each listener
 * callback as a string in one ordered list. Server parameters are JSON strings in a Bundle. One
 * test initialises with an app id and a zone list, loads zone z2 and shows it twice. The other
 * fails one initialisation, succeeds with another and loads with unparseable text. The main looper
 * is idled after each loadAd so that callbacks posted to it run before the list is compared.
 */
package com.google.ads.mediation.adcolony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdAdapter;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdColonyRewardedVideoAdapterTest {
    /**
     * Written only by the listener below. Each test compares the whole list, so a missing, extra
     * or reordered callback fails it.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * An anonymous request that overrides nothing. The same instance is passed to every initialize
     * and loadAd call.
     */
    private final MediationAdRequest request = new MediationAdRequest() { };

    private final MediationRewardedVideoAdListener listener = new MediationRewardedVideoAdListener() {
        public void onInitializationSucceeded(MediationRewardedVideoAdAdapter a) { events.add("initialized"); }
        public void onInitializationFailed(MediationRewardedVideoAdAdapter a, int code) { events.add("initFailed " + code); }
        public void onAdLoaded(MediationRewardedVideoAdAdapter a) { events.add("loaded"); }
        public void onAdFailedToLoad(MediationRewardedVideoAdAdapter a, int code) { events.add("loadFailed " + code); }
        public void onAdOpened(MediationRewardedVideoAdAdapter a) { events.add("opened"); }
        public void onVideoStarted(MediationRewardedVideoAdAdapter a) { events.add("started"); }
        public void onAdClosed(MediationRewardedVideoAdAdapter a) { events.add("closed"); }
        // Amount and type are joined by spaces, so the expected "rewarded 1 reward" means amount 1
        // and type "reward".
        public void onRewarded(MediationRewardedVideoAdAdapter a, RewardItem item) { events.add("rewarded " + item.getAmount() + " " + item.getType()); }
        public void onAdClicked(MediationRewardedVideoAdAdapter a) { events.add("clicked"); }
        public void onVideoCompleted(MediationRewardedVideoAdAdapter a) { events.add("completed"); }
    };

    /**
     * Puts the JSON under the "parameter" key, which is where both initialize and loadAd get their
     * settings in these tests.
     */
    private static Bundle parameter(String json) {
        Bundle bundle = new Bundle();
        bundle.putString("parameter", json);
        return bundle;
    }

    @Test
    public void playsARewardedVideoOfAConfiguredZone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdColonyRewardedVideoAdapter adapter = new AdColonyRewardedVideoAdapter();
        // Both z1 and z2 appear in adunit_ids, and the load below asks for z2, the second of them.
        adapter.initialize(activity, request, "unit", listener,
                parameter("{\"app_id\":\"app1\",\"adunit_id\":\"z1\",\"adunit_ids\":\"z1,z2\"}"), null);
        assertTrue(adapter.isInitialized());

        adapter.loadAd(request, parameter("{\"adunit_id\":\"z2\"}"), null);
        shadowOf(Looper.getMainLooper()).idle();
        adapter.showVideo();
        adapter.showVideo(); // a played ad has expired: nothing more

        // The list traces one play: loaded after the idle, then opened, started, completed, the
        // reward, and closed last. Any event from the second show would make the lists differ.
        assertEquals(List.of("initialized", "loaded", "opened", "started", "completed", "rewarded 1 reward", "closed"), events);
    }

    @Test
    public void reportsBadParametersAndUnknownZones() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdColonyRewardedVideoAdapter adapter = new AdColonyRewardedVideoAdapter();
        // With only app_id the initialisation fails, which is the first expected event, carrying
        // ERROR_CODE_INVALID_REQUEST.
        adapter.initialize(activity, request, "unit", listener, parameter("{\"app_id\":\"app1\"}"), null);
        assertFalse(adapter.isInitialized());

        // Re-initialising the same adapter succeeds even though adunit_id z9 is not in the list
        // z1.
        adapter.initialize(activity, request, "unit", listener,
                parameter("{\"app_id\":\"app1\",\"adunit_id\":\"z9\",\"adunit_ids\":\"z1\"}"), null);
        // Text that is not JSON makes the load end in ERROR_CODE_NO_FILL once the looper idles.
        adapter.loadAd(request, parameter("not json"), null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("initFailed " + AdRequest.ERROR_CODE_INVALID_REQUEST, "initialized",
                "loadFailed " + AdRequest.ERROR_CODE_NO_FILL), events);
    }
}
