/*
 * Each test starts a fresh example host and runs AuthV4 setup, without signing in, against the
 * fake backend. It then sends Promotion calls as JSON through the plugin. The helpers reduce a
 * reply to "errorCode/code viewResultType", find views in the top-most window that holds them, tap
 * views with down/up touch events, and read the fake promotion server's state: its campaigns, the
 * requests it got, download records and review answers. Page links are played through the host,
 * and pages are checked through the view inside the showing PromotionDialog.
 */
package com.galvivo.impl.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galvivo.Configuration;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;
import com.galvivo.example.ExampleHost;
import com.galvivo.example.FreshAppRunner;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.PromotionEndpoints;

/** The promotion jobs (views, video, review, exit, share, banner, badge, CPI), sent through HivePlugin as the example host sends them. */
@RunWith(FreshAppRunner.class)
public class PromotionJobsTest {
    private ExampleHost host;

    @Before
    public void start() throws Exception {
        host = ExampleHost.start(System.out);
        // No sign-in happens here; the UA share tests sign in themselves, or deliberately do not.
        host.request("{\"class\":\"AuthV4\",\"method\":\"setup\",\"targetObject\":\"game\"}");
    }

    @After
    public void stop() {
        host.close();
    }

    private JSONObject call(String method, String params) {
        // A non-empty params must begin with a comma, since it follows the targetObject field
        // directly.
        return host.request("{\"class\":\"Promotion\",\"method\":\"" + method + "\",\"targetObject\":\"game\"" + params + "}");
    }

    private JSONObject show(String type, boolean forced) {
        // isForced is concatenated unquoted, so it is sent as a JSON boolean.
        return call("showPromotion", ",\"promotionType\":\"" + type + "\",\"isForced\":" + forced);
    }

    private PromotionEndpoints.Promotion server() {
        // The promotion server keeps separate state per app id, so this reads the entry for the
        // configured app.
        return host.backend.getState().promotion(Configuration.getAppId());
    }

    private static String result(JSONObject reply) throws Exception {
        // The result is a single string such as "0/0 OPENED" or "-3/5001 CLOSED". optString leaves
        // the type empty when a reply has none, while getJSONObject and getInt throw when
        // resultAPI or its codes are missing.
        return reply.getJSONObject("resultAPI").getInt("errorCode") + "/" + reply.getJSONObject("resultAPI").getInt("code") + " " + reply.optString("promotionViewResultType");
    }

    /** The view on screen in the promotion dialog. */
    private static PromotionView shownView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Unlike a lenient lookup, this fails the test at once when no promotion dialog is
        // showing.
        assertTrue(dialog instanceof PromotionDialog && dialog.isShowing());
        return (PromotionView) ((PromotionDialog) dialog).mMainLayout.getChildAt(0);
    }

    /** The view of an id in the top-most window that holds it. */
    private static View find(String id) {
        List<View> windows = ExampleHost.windows();
        // The walk starts at the end of the window list, so the latest window wins when several
        // contain the same id; the result is null when none does.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = windows.get(i).findViewById(Resource.getViewId(RuntimeEnvironment.getApplication(), id));
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /** The user taps a view: down and up inside it. */
    private void tap(String id) {
        View view = find(id);
        assertNotNull(id, view);
        // A down then an up at (1, 1) inside the view counts as a tap for touch-driven buttons.
        // The 500 ms run lets the click handlers' posted work finish.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        host.runFor(500);
    }

    private JSONObject lastReply() {
        List<JSONObject> replies = host.plugin.getReplies();
        // Throws when there are no replies yet; callers use it only after a call has answered.
        return replies.get(replies.size() - 1);
    }

    @Test
    public void newsOpensItsPageWithTheRequestAndClosesWithIt() throws Exception {
        // The seeded news campaign has pid 1, and its page is posted to the new_pmtn base URL plus
        // "/view/1".
        assertEquals("0/0 OPENED", result(show("news", false)));

        PromotionView view = shownView();
        assertTrue(view instanceof PromotionViewFullscreen);
        assertEquals(host.backend.getBaseUrl("new_pmtn") + "/view/1", view.mUrl);
        JSONObject sent = new JSONObject(view.mPostdata);
        assertEquals(1, sent.getJSONObject("promotion").getInt("pid"));
        assertEquals("off", sent.getJSONObject("promotion").getString("forced"));
        assertEquals(Configuration.getAppId(), sent.getJSONObject("game").getString("appid"));
        // The news badge's request time is stored in seconds, so it is compared with the current
        // time divided by 1000, allowing up to 60 s.
        long shownAt = Long.parseLong(Property.getInstance().getValue("promotion.badge_news_requested_at"));
        assertTrue(System.currentTimeMillis() / 1000 - shownAt < 60);

        host.playUrl("hivepromotion://close");
        assertEquals("0/0 CLOSED", result(lastReply()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // After the page closes, the host's own activity must again be the recent activity.
        assertEquals(host.getActivity(), com.galvivo.HiveActivity.getRecentActivity());
    }

    @Test
    public void offerwallAndCustomContentsOpenTheViewsTheirAppearanceNames() throws Exception {
        assertEquals("0/0 OPENED", result(call("showOfferwall", "")));
        assertTrue(shownView() instanceof PromotionViewFullscreen);
        assertEquals("offerwall", new JSONObject(shownView().mPostdata).getJSONObject("promotion").getString("type_webview"));
        host.playUrl("hivepromotion://close");
        assertEquals("0/0 CLOSED", result(lastReply()));

        assertEquals("0/0 OPENED", result(call("showCustomContents", ",\"customType\":\"view\",\"contentsKey\":\"100001\"")));
        assertTrue(shownView() instanceof PromotionCustomViewFullscreen);
        // The custom view is sent with forced "on" even though showCustomContents carries no
        // isForced.
        assertEquals("on", new JSONObject(shownView().mPostdata).getJSONObject("promotion").getString("forced"));
        host.playUrl("hivepromotion://close");
        // A "board" custom type opens the banner-style custom view, while "view" opened the
        // fullscreen one.
        assertEquals("0/0 OPENED", result(call("showCustomContents", ",\"customType\":\"board\",\"contentsKey\":\"100002\"")));
        assertTrue(shownView() instanceof PromotionCustomViewBanner);
        host.playUrl("hivepromotion://close");
        // A contents key the server does not know gives CLOSED straight away, without a view.
        assertEquals("0/0 CLOSED", result(call("showCustomContents", ",\"customType\":\"board\",\"contentsKey\":\"999\"")));
    }

    @Test
    public void aBannerTheUserTurnedOffForTodayShowsOnlyWhenForced() throws Exception {
        assertEquals("0/0 OPENED", result(show("banner", false)));
        assertTrue(shownView() instanceof PromotionViewBanner);
        // The test name treats this lower-left outline as the banner's turn-off-for-today choice.
        tap("iv_promotion_view_custom_lower_left_outline_normal");
        assertEquals("0/0 CLOSED", result(lastReply()));

        int seen = host.plugin.getReplies().size();
        assertEquals("0/0 CLOSED", result(show("banner", false)));
        // Exactly one new reply arrives, the CLOSED answer, and no view opens, because the banner
        // was turned off; a forced call then opens it anyway.
        assertEquals(seen + 1, host.plugin.getReplies().size());
        assertEquals("0/0 OPENED", result(show("banner", true)));
    }

    @Test
    public void viewsOfOneCallShowOneAfterTheOther() throws Exception {
        // This adds a second news campaign, so one showPromotion call has two pages to show.
        server().addCampaign("news", "fullscreen");
        show("news", false);
        assertEquals(1, new JSONObject(shownView().mPostdata).getJSONObject("promotion").getInt("pid"));
        host.playUrl("hivepromotion://close");
        // Closing the first page answers OPENED, not CLOSED, because the next page of the same
        // call opens at once.
        assertEquals("OPENED", lastReply().getString("promotionViewResultType"));
        // 8 + 1 is the pid expected for the added campaign; the banner-info test reads pid 8 from
        // the same seeded server.
        assertEquals(8 + 1, new JSONObject(shownView().mPostdata).getJSONObject("promotion").getInt("pid"));
        host.playUrl("hivepromotion://close");
        assertEquals("0/0 CLOSED", result(lastReply()));
    }

    @Test
    public void aSecondCallWhileShowingAnInvalidEntryAndNoServerAreRefused() throws Exception {
        show("news", false);
        // A second call made while a page is showing is refused with -3/5001 and does not disturb
        // the open page.
        assertEquals("-3/5001 CLOSED", result(show("notice", false)));
        host.playUrl("hivepromotion://close");

        server().addCampaign("spot", "");
        // A campaign added with an empty appearance gives -8/5002.
        assertEquals("-8/5002 CLOSED", result(show("spot", false)));

        host.backend.close();
        // Once the backend is closed, the promotion request cannot be answered and the call ends
        // with -5/5003.
        assertEquals("-5/5003 CLOSED", result(show("news", false)));
    }

    @Test
    public void anUnknownPromotionTypeIsIgnoredAndTheNextCallServed() throws Exception {
        int seen = host.plugin.getReplies().size();
        // Sent from the engine's own thread, as a game engine sends it.
        Thread engine = new Thread(() -> host.plugin.executeNative("{\"class\":\"Promotion\",\"method\":\"showPromotion\",\"targetObject\":\"game\",\"promotionType\":\"newz\",\"isForced\":false}"));
        engine.start();
        engine.join();
        host.runFor(1000);
        // An unknown type "newz" produces no reply at all; the next valid call is still served
        // normally.
        assertEquals(seen, host.plugin.getReplies().size());
        assertEquals("0/0 OPENED", result(show("news", false)));
    }

    @Test
    public void pageLinksOpenTheBrowserOrAFullscreenPage() throws Exception {
        show("news", false);
        host.playUrl("hivepromotion://fullscreen?https://example.com/full");
        // A fullscreen link swaps in a page for the given URL and sends no post data.
        assertEquals("https://example.com/full", shownView().mUrl);
        assertNull(shownView().mPostdata);

        // A gobrowser link starts an ACTION_VIEW intent for the URL after the "|" and closes the
        // promotion with CLOSED.
        host.playUrl("hivepromotion://gobrowser?1|https://example.com/browse");
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/browse", browser.getDataString());
        assertEquals("0/0 CLOSED", result(lastReply()));
    }

    @Test
    public void aVideoClosedByTheUserIsLoggedAndReported() throws Exception {
        show("banner", false);
        // The seeded campaign at index 2 is the banner; playing its first link starts playback,
        // and its pid is stored in properties.
        JSONObject banner = server().campaigns.getJSONObject(2);
        host.playUrl(banner.getJSONArray("links").getString(0));
        assertEquals("0/5006 START_PLAYBACK", result(lastReply()));
        assertEquals(String.valueOf(banner.getInt("pid")), Property.getInstance().getValue("promotion.video_promotion_pid"));
        host.runFor(1000);
        // The video's close button is only checked after a 1000 ms run.
        assertEquals(View.VISIBLE, find("iv_close_button").getVisibility());

        tap("iv_close_button");
        host.runFor(1000);
        // A close by the user ends with -6/5007 FINISH_PLAYBACK and is logged to /video/close with
        // the banner's pid and type_video_close "0".
        assertEquals("-6/5007 FINISH_PLAYBACK", result(lastReply()));
        JSONObject logged = last("/video/close");
        assertEquals(banner.getInt("pid"), logged.getJSONObject("promotion").getInt("pid"));
        assertEquals("0", logged.getJSONObject("promotion").getString("type_video_close"));
    }

    /** The body of the last request the promotion server got on a path. */
    private JSONObject last(String path) throws Exception {
        JSONObject found = null;
        for (JSONObject request : server().requests) {
            // The scan keeps the latest matching body, so the result is null when the path was
            // never requested.
            found = request.getString("path").equals(path) ? request.getJSONObject("body") : found;
        }
        return found;
    }

    @Test
    public void reviewRatedOpensTheStoreAndIsNotAskedAgain() throws Exception {
        assertEquals("0/0 OPENED", result(call("showReview", "")));
        tap("hive_default_popup_dialog_main_button");
        assertEquals("0/0 CLOSED", result(lastReply()));
        // Rating opens the store listing for the example app's package, and the backend records
        // "ok" against this device's did.
        assertEquals("market://details?id=com.galvivo.example", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertEquals("ok", server().reviewAnswers.get(Property.getInstance().getValue("authv4.did")));

        int seen = host.plugin.getReplies().size();
        // Once the user has answered, a later call gets a single CLOSED reply and no popup.
        assertEquals("0/0 CLOSED", result(call("showReview", "")));
        assertEquals(seen + 1, host.plugin.getReplies().size());
    }

    @Test
    public void nativeReviewShowsPlaysReviewCardWhenPlayServicesAreInstalled() throws Exception {
        android.content.pm.PackageInfo services = new android.content.pm.PackageInfo();
        // Installing a package named com.google.android.gms makes the native review open Play's
        // review card instead of the SDK's own popup.
        services.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(services);
        host.plugin.executeNative("{\"class\":\"Promotion\",\"method\":\"showNativeReview\",\"targetObject\":\"game\"}");
        host.runFor(1000);
        Intent card = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(com.google.android.play.core.review.ReviewManagerFactory.REVIEW_ACTION, card.getAction());
        assertEquals("com.android.vending", card.getPackage());
    }

    @Test
    public void exitReportsTheUsersChoiceAndHidesMoreGamesUnder13() throws Exception {
        assertEquals("0/0 OPENED", result(call("showExit", "")));
        // The sub button is the exit choice: the reply reports EXIT, and the more-games click is
        // logged with type_button "close".
        tap("hive_default_popup_dialog_sub_button");
        assertEquals("0/0 EXIT", result(lastReply()));
        assertEquals("close", last("/api/moregames/click").getJSONObject("promotion").getString("type_button"));

        // Under the age gate the main button is hidden with GONE instead of being shown.
        Configuration.setAgeGateU13(true);
        call("showExit", "");
        assertEquals(View.GONE, find("hive_default_popup_dialog_main_button").getVisibility());
    }

    @Test
    public void uaShareCopiesThePlayersInvitation() throws Exception {
        // UA share needs a signed-in player; without one it fails with 5005, as the next test
        // shows.
        host.request("{\"class\":\"AuthV4\",\"method\":\"signIn\",\"targetObject\":\"game\",\"providerType\":\"GUEST\"}");
        host.plugin.executeNative("{\"class\":\"Promotion\",\"method\":\"showUAShare\",\"targetObject\":\"game\"}");
        host.runFor(2000);
        ViewGroup row = (ViewGroup) find("promotion_ua_share_bottom_body_row1");
        // In the first row of share buttons, the child second from the end holds the URL button.
        View url = row.getChildAt(row.getChildCount() - 2).findViewById(Resource.getViewId(RuntimeEnvironment.getApplication(), "promotion_ua_share_button"));
        assertEquals(PromotionUAShareDialog.SnsType.URL, ((PromotionUAShareButton) url).getButtonSNSType());
        url.performClick();
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // Clicking it copies the invitation text plus the invite URL built from the app id and vid
        // 1.
        assertEquals("Play with me!\n" + host.backend.getBaseUrl("new_pmtn") + "/ua/invite?appid=" + Configuration.getAppId() + "&vid=1",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        find("promotion_ua_share_btn_close").performClick();
        host.runFor(500);
        // Closing the share dialog is what sends the showUAShare reply, with error code 0.
        assertEquals("showUAShare", lastReply().getString("method"));
        assertEquals(0, lastReply().getJSONObject("resultAPI").getInt("errorCode"));
    }

    @Test
    public void uaShareWithoutAPlayerFails() throws Exception {
        host.plugin.executeNative("{\"class\":\"Promotion\",\"method\":\"showUAShare\",\"targetObject\":\"game\"}");
        host.runFor(2000);
        assertEquals("showUAShare", lastReply().getString("method"));
        assertEquals(5005, lastReply().getJSONObject("resultAPI").getInt("code"));
    }

    @Test
    public void bannerInfoListsTheCampaignsBannersOfTheAskedKind() throws Exception {
        JSONObject reply = call("getBannerInfo", ",\"campaignType\":\"common\",\"bannerType\":\"interstitial\"");
        // Only one seeded banner is a common interstitial, pid 8 with its link URL.
        assertEquals(1, reply.getJSONArray("promotionBannerInfo").length());
        JSONObject banner = reply.getJSONArray("promotionBannerInfo").getJSONObject(0);
        assertEquals(8, banner.getInt("pid"));
        assertEquals("https://example.com/event", banner.getString("linkUrl"));
    }

    @Test
    public void newsAndNoticeBadgesLastUntilTheirEntriesAreShown() throws Exception {
        JSONArray badges = call("getBadgeInfo", "").getJSONArray("badgeInfoList");
        // The NEWS badge comes first, with badge type "new", and NOTICE second.
        assertEquals("NEWS", badges.getJSONObject(0).getString("target"));
        assertEquals("new", badges.getJSONObject(0).getString("badgeType"));
        assertEquals("NOTICE", badges.getJSONObject(1).getString("target"));

        show("news", false);
        host.playUrl("hivepromotion://close");
        badges = call("getBadgeInfo", "").getJSONArray("badgeInfoList");
        // After the news entry is shown and closed, only the NOTICE badge remains.
        assertEquals(1, badges.length());
        assertEquals("NOTICE", badges.getJSONObject(0).getString("target"));
    }

    @Test
    public void setupSendsTheDownloadInfoOncePerAppVersion() throws Exception {
        String did = Property.getInstance().getValue("authv4.did");
        // Setup in start() has already sent the download info under this device's did, with
        // vid_type "v4", and recorded the app version it was sent for.
        assertEquals("v4", server().downloads.get(did).getString("vid_type"));
        assertNotNull(Property.getInstance().getValue("promotion.download_info_version"));

        server().downloads.clear();
        // A second setup on the same app version sends nothing, since the recorded version already
        // matches.
        host.request("{\"class\":\"AuthV4\",\"method\":\"setup\",\"targetObject\":\"game\"}");
        assertTrue(server().downloads.isEmpty());
    }

    @Test
    public void additionalInfoGoesWithEveryRequest() throws Exception {
        host.plugin.executeNative("{\"class\":\"Promotion\",\"method\":\"setAdditionalInfo\",\"targetObject\":\"game\",\"additionalInfo\":\"level=7\"}");
        // The value set here is stored and sent as game.additionalinfo in later requests, checked
        // here on /api/banner.
        host.runFor(200);
        call("getBannerInfo", "");
        assertEquals("level=7", last("/api/banner").getJSONObject("game").getString("additionalinfo"));
    }

    @Test
    public void rotatingTheGameResizesTheShownPage() throws Exception {
        show("news", false);
        RuntimeEnvironment.setQualifiers("+land");
        // Switching to landscape and passing the new configuration to the activity must resize the
        // page's root to the real display size.
        host.getActivity().onConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        View root = find("promotion_view_full_root");
        android.graphics.Point display = com.galvivo.base.Android.getRealDisplaySize(host.getActivity());
        assertEquals(display.x, root.getLayoutParams().width);
        assertEquals(display.y, root.getLayoutParams().height);
        assertTrue(display.x > display.y);
    }
}
