/*
 * Exercises AuthV4's pages, screens and dialogs. Requests that open a web page, a native screen or
 * a dialog get a null reply from call(), and the real answer arrives later. Page outcomes are
 * played with host.playUrl, which returns the reply. Native dialogs are handed on with send() and
 * driven through Robolectric shadows, clicks, tap() and date pickers, and afterUser() catches
 * their reply by watching host.plugin's reply list for the request's method. Backend state is
 * edited under its monitor before the request that reads it, and most tests begin with
 * setupAndSignIn.
 */
package com.galvivo.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.galvivo.Configuration;
import com.galvivo.PermissionView;
import com.galvivo.R;
import com.galvivo.ResultAPI;
import com.galvivo.example.ExampleHost;
import com.galvivo.example.FreshAppRunner;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


/**
 * AuthV4's pages, screens and checks through HivePlugin: inquiry, my inquiry and chatbot, terms,
 * the adult confirmation, maintenance and blacklist checks, the permission view data, reset, the age gate and age range.
 */
@RunWith(FreshAppRunner.class)
public class AuthV4PagesJobsTest {
    /**
     * Created in start() and closed in stop(), so no test sees another's pages, dialogs or backend
     * edits.
     */
    private ExampleHost host;

    @Before
    public void start() throws Exception {
        host = ExampleHost.start(System.out);
    }

    @After
    public void stop() {
        host.close();
    }

    @Test
    public void theInquiryPageOpensUntilClosed() throws Exception {
        setupAndSignIn();

        assertNull(call("showInquiry", ""));
        assertNotNull(host.shownWebView());

        // The inquiry page's close URL ends it with code 0, and the web view is then gone.
        assertEquals(0, code(host.playUrl("c2shub://close")));
        assertNull(host.shownWebView());
    }

    @Test
    public void myInquiryOpensALinkWithAQueryWholeInTheBrowser() throws Exception {
        setupAndSignIn();
        assertNull(call("showMyInquiry", ""));

        // The target URL is percent-encoded so that its own ? and & stay inside the url parameter;
        // the test checks that it arrives whole, with both a=1 and b=2.
        host.playUrl("c2shub://openbrowser?url=" + Uri.encode("https://example.com/faq?a=1&b=2"));
        Intent browser = null;
        // Drains the queue of started activities and keeps the last one whose action is
        // ACTION_VIEW; any others are skipped.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                browser = intent;
            }
        }
        // If no VIEW intent was started, browser stays null and this line fails the test.
        assertEquals("https://example.com/faq?a=1&b=2", browser.getDataString());
    }

    @Test
    public void myInquiryOpensTheInquiryPageInItsScreenUntilClosed() throws Exception {
        setupAndSignIn();

        assertNull(call("showMyInquiry", ""));
        // The close button sits in the screen around the web view, so it is looked up from the
        // root view.
        View screen = host.shownWebView().getRootView();

        // The close button is driven with a touch sequence rather than performClick, and the reply
        // arrives only after that user action.
        JSONObject reply = afterUser("showMyInquiry", () -> tap(screen.findViewById(com.galvivo.service.R.id.closeButton)));
        assertEquals(ResultAPI.Code.SocialHIVESocialDialogClosed.getValue(), code(reply));
        assertNull(host.shownWebView());
    }

    @Test
    public void theChatbotOpensTheInquiryPageInItsScreenUntilClosed() throws Exception {
        setupAndSignIn();

        // additionalInfo is itself a JSON-encoded string inside the request, holding {"order":7}.
        assertNull(call("showChatbotInquiry", ",\"additionalInfo\":\"{\\\"order\\\":7}\""));
        View screen = host.shownWebView().getRootView();

        JSONObject reply = afterUser("showChatbotInquiry", () -> tap(screen.findViewById(com.galvivo.service.R.id.closeButton)));
        assertEquals(ResultAPI.Code.SocialHIVESocialDialogClosed.getValue(), code(reply));
    }

    @Test
    public void theChatbotOpensWithAdditionalInfoThatIsNoJsonUntilClosed() throws Exception {
        setupAndSignIn();

        // additionalInfo that is not JSON must still open the page rather than fail the request.
        assertNull(call("showChatbotInquiry", ",\"additionalInfo\":\"order 7\""));
        View screen = host.shownWebView().getRootView();

        JSONObject reply = afterUser("showChatbotInquiry", () -> tap(screen.findViewById(com.galvivo.service.R.id.closeButton)));
        assertEquals(ResultAPI.Code.SocialHIVESocialDialogClosed.getValue(), code(reply));
    }

    @Test
    public void theTermsPageShowsTheReviewUrlUntilClosed() throws Exception {
        // The review URL is built on the backend's provision base, so the loaded URL can be
        // compared exactly.
        String review = host.backend.getBaseUrl("provision") + "/terms/KR";
        // Edited while holding the state's monitor, as every backend edit in this file is.
        synchronized (host.backend.getState()) {
            host.backend.getState().app(Configuration.getAppId()).agreements.put(new JSONObject().put("type", "terms").put("review_url", review));
        }
        setupAndSignIn();

        assertNull(call("showTerms", ""));
        // The web view's last loaded URL must equal the stored review_url exactly.
        assertEquals(review, shadowOf(host.shownWebView()).getLastLoadedUrl());

        assertEquals(0, code(host.playUrl("hive://close")));
        assertNull(host.shownWebView());
    }

    @Test
    public void adultConfirmationIsDoneOnTheServersPageForThePlayer() throws Exception {
        assertEquals(0, code(call("setup", "")));
        // Before sign-in the request is refused at once with NeedSignIn instead of opening a page.
        assertEquals(ResultAPI.Code.AuthV4NeedSignIn.getValue(), code(call("showAdultConfirm", "")));
        call("signIn", ",\"providerType\":\"GUEST\"");

        assertNull(call("showAdultConfirm", ""));
        assertNotNull(host.shownWebView());
        // The page reports through its result URL: result=Y gives code 0, and result_msg comes
        // back as errorMessage.
        JSONObject reply = host.playUrl("c2s://adultAuthResult?result=Y&result_msg=confirmed");

        assertEquals(0, code(reply));
        assertEquals("confirmed", reply.getJSONObject("resultAPI").getString("errorMessage"));
        assertNull(host.shownWebView());
    }

    @Test
    public void checkMaintenanceAnswersTheNoticesForThisServer() throws Exception {
        setupAndSignIn();
        synchronized (host.backend.getState()) {
            // One notice with one extra button. The reply renames remaining_time to remainingTime
            // and button_list to exButtons, as the assertions below read them.
            host.backend.getState().app(Configuration.getAppId()).maintenance.put(new JSONObject().put("title", "Update").put("message", "Down for an update")
                    .put("button", "OK").put("action", 3).put("remaining_time", 600).put("start_date", "2030-01-01 10:00").put("end_date", "2030-01-01 12:00")
                    .put("button_list", new JSONArray().put(new JSONObject().put("action", 1).put("url", "https://example.invalid/news").put("button", "News"))));
        }

        // With isShow false the list is answered without drawing a dialog, so call() gets the
        // reply directly.
        JSONObject reply = call("checkMaintenance", ",\"isShow\":false");

        assertEquals(0, code(reply));
        JSONObject notice = reply.getJSONArray("AuthV4MaintenanceInfoList").getJSONObject(0);
        assertEquals("Update", notice.getString("title"));
        assertEquals(3, notice.getInt("action"));
        assertEquals(600, notice.getInt("remainingTime"));
        assertEquals(1, notice.getJSONArray("exButtons").getJSONObject(0).getInt("action"));
    }

    @Test
    public void checkMaintenanceBeforeSetupAnswersAnEmptyList() throws Exception {
        JSONObject reply = call("checkMaintenance", ",\"isShow\":false");

        assertEquals(ResultAPI.Code.AuthV4NotInitialized.getValue(), code(reply));
        // Even when refused as not initialized, the reply still carries the list key, holding an
        // empty array.
        assertEquals(0, reply.getJSONArray("AuthV4MaintenanceInfoList").length());
    }

    @Test
    public void aShownMaintenanceNoticeAnswersWhenItsButtonIsTapped() throws Exception {
        setupAndSignIn();
        synchronized (host.backend.getState()) {
            // A short remaining_time, so that the countdown would run out within the
            // host.runFor(3000) below.
            host.backend.getState().app(Configuration.getAppId()).maintenance.put(new JSONObject().put("title", "Update").put("message", "Down").put("button", "OK").put("action", 3)
                    .put("remaining_time", 2));
        }

        // With isShow true the notice is drawn and the reply waits for its button, so send() is
        // used instead of call().
        send("checkMaintenance", ",\"isShow\":true");
        Dialog notice = Dialog.shown();

        // Clicks the left button of the notice's three-button layout; the reply must come after
        // this click.
        JSONObject reply = afterUser("checkMaintenance", () -> notice.view(R.id.auth_maintenance_dialog_3button_1_left).performClick());
        assertEquals(0, code(reply));
        assertEquals("Update", reply.getJSONArray("AuthV4MaintenanceInfoList").getJSONObject(0).getString("title"));
        // The notice's countdown ended with it: when its time would have run out, the game goes on.
        host.runFor(3000);
        assertFalse(host.getActivity().isFinishing());
    }

    @Test
    public void checkBlacklistAnswersThePlayersBlock() throws Exception {
        long playerId = setupAndSignIn();
        // Before the player has a block, the list is empty.
        assertEquals(0, call("checkBlacklist", ",\"isShow\":false").getJSONArray("AuthV4MaintenanceInfoList").length());
        synchronized (host.backend.getState()) {
            // The block sits on the signed-in player's backend record; the reply maps
            // block_category_title to title and remaining_time to remainingTime.
            host.backend.getState().players.get(playerId).blacklist = new JSONObject().put("block_category_title", "Blocked").put("block_msg", "Cheating")
                    .put("block_category_action", 3).put("remaining_time", 3600);
        }

        send("checkBlacklist", ",\"isShow\":true");
        Dialog block = Dialog.shown();
        JSONObject reply = afterUser("checkBlacklist", () -> block.view(R.id.auth_maintenance_dialog_3button_1_left).performClick());

        assertEquals(0, code(reply));
        JSONObject info = reply.getJSONArray("AuthV4MaintenanceInfoList").getJSONObject(0);
        assertEquals("Blocked", info.getString("title"));
        assertEquals(3600, info.getInt("remainingTime"));
    }

    @Test
    public void permissionViewDataDescribesTheAppsPermissionGroups() throws Exception {
        // Registers one permission and its group with the shadow package manager, so the app seems
        // to declare READ_PHONE_STATE in the PHONE group. No setup or sign-in is done first.
        PermissionInfo permission = new PermissionInfo();
        permission.name = "android.permission.READ_PHONE_STATE";
        permission.group = "android.permission-group.PHONE";
        PermissionGroupInfo group = new PermissionGroupInfo();
        group.name = permission.group;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(permission);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionGroupInfo(group);

        JSONObject reply = call("requestPermissionViewData", "");

        assertEquals(0, code(reply));
        // The first entry is named by the group, not by the single permission, and carries the
        // Phone category id and a non-empty title.
        JSONObject phone = reply.getJSONObject("data").getJSONArray("permissions").getJSONObject(0);
        assertEquals("android.permission-group.PHONE", phone.getString("nativePermissionName"));
        assertEquals(PermissionView.PermissionCategory.Phone.getId(), phone.getInt("permissionCategory"));
        assertFalse(phone.getString("title").isEmpty());
    }

    @Test
    public void resetAgreementForgetsTheSessionAndTheSetup() throws Exception {
        setupAndSignIn();

        // Handed on without waiting for a reply, then the device runs for a second.
        send("resetAgreement", "");

        // After reset the session has no playerId, signIn is refused as if setup never ran, and a
        // new setup no longer signs in automatically.
        assertFalse(call("getPlayerInfo", "").getJSONObject("getPlayerInfo").has("playerId"));
        assertEquals(ResultAPI.Code.AuthV4NotInitialized.getValue(), code(call("signIn", ",\"providerType\":\"GUEST\"")));
        assertFalse(call("setup", "").getBoolean("isAutoSignIn"));
    }

    @Test
    public void theAgeGateKeepsTheDateOfBirthAndItsRange() throws Exception {
        setupAndSignIn();
        // January 1 ten years back gives an age of 9 or 10 whatever today's date, so ageGateU13
        // must be true and the range 0 to 12.
        Calendar tenYearsAgo = Calendar.getInstance();
        tenYearsAgo.add(Calendar.YEAR, -10);

        send("checkAgeGate", ",\"useCloseButton\":true");
        // The age gate shows a DatePickerDialog; the cast fails the test if another dialog is on
        // top.
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Month 0 is January, because the picker's months count from zero.
        picker.updateDate(tenYearsAgo.get(Calendar.YEAR), 0, 1);
        JSONObject reply = afterUser("checkAgeGate", () -> picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick());

        assertEquals(0, code(reply));
        // The reply formats the date as year-month-day, so a year Y with month 0 and day 1 reads
        // Y-01-01.
        assertEquals(tenYearsAgo.get(Calendar.YEAR) + "-01-01", reply.getString("dateOfBirth"));
        assertTrue(call("getAgeGateU13", "").getBoolean("ageGateU13"));
        // Reads the same flag through the AuthV4Helper class by renaming the class in the request.
        assertTrue(host.request(json("getAgeGateU13", "").replace("AuthV4", "AuthV4Helper")).getBoolean("ageGateU13"));
        JSONObject range = call("getAgeRange", "").getJSONObject("ageRange");
        assertEquals(0, range.getInt("lowerBound"));
        assertEquals(12, range.getInt("upperBound"));
    }

    @Test
    public void closingTheAgeGateCancels() throws Exception {
        setupAndSignIn();

        send("checkAgeGate", ",\"useCloseButton\":true");
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button closes the gate, which the plugin answers as a cancelled dialog with
        // no date.
        JSONObject reply = afterUser("checkAgeGate", () -> picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick());

        assertEquals(ResultAPI.Code.AuthV4CancelDialog.getValue(), code(reply));
        assertFalse(reply.has("dateOfBirth"));
    }

    @Test
    public void theAgeRangeUpdateAsksThenTakesTheNewDateOfBirth() throws Exception {
        setupAndSignIn();

        send("showAgeRangeUpdatePermission", ",\"description\":\"The game needs your age\"");
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The game needs your age", shadowOf(question).getMessage().toString());
        // Agreeing to the question opens a date picker, and the 300 ms run lets it show before it
        // is fetched.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runFor(300);
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Thirty years back in June gives an adult, so lowerBound is 18 and ageGateU13 turns
        // false.
        picker.updateDate(Calendar.getInstance().get(Calendar.YEAR) - 30, 5, 1);
        JSONObject reply = afterUser("showAgeRangeUpdatePermission", () -> picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick());

        assertEquals(0, code(reply));
        assertEquals(18, reply.getJSONObject("ageRange").getInt("lowerBound"));
        assertFalse(call("getAgeGateU13", "").getBoolean("ageGateU13"));
    }

    /** A shown dialog: the latest one. */
    private static final class Dialog {
        /**
         * The dialog that was showing when shown() was called; later dialogs do not replace it.
         */
        private final android.app.Dialog dialog;

        private Dialog(android.app.Dialog dialog) {
            this.dialog = dialog;
        }

        static Dialog shown() {
            // Fails unless the latest dialog is showing, so a test never drives a dismissed one.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            return new Dialog(ShadowDialog.getLatestDialog());
        }

        View view(int id) {
            return dialog.findViewById(id);
        }
    }

    private long setupAndSignIn() throws Exception {
        assertEquals(0, code(call("setup", "")));
        // Returns the new guest's id for tests that edit that player in the backend.
        return call("signIn", ",\"providerType\":\"GUEST\"").getJSONObject("playerInfo").getLong("playerId");
    }

    private JSONObject call(String method, String fields) {
        return host.request(json(method, fields));
    }

    /** Hands a request on whose answer waits for the user on a native screen or dialog, and lets it show. */
    private void send(String method, String fields) {
        host.plugin.executeNative(json(method, fields));
        // One second of device time lets the request's dialog or screen appear before the test
        // looks for it.
        host.runFor(1000);
    }

    /** Plays the user's action and runs until the engine gets the reply to method. */
    private JSONObject afterUser(String method, Runnable userAction) {
        // Counts the replies already present, so only replies that come after the user's action
        // count, even if an earlier reply has the same method.
        int seen = host.plugin.getReplies().size();
        userAction.run();
        // Polls up to 100 times, running 100 ms each, which is about 10 s of device time before
        // failing.
        for (int i = 0; i < 100; i++) {
            List<JSONObject> replies = host.plugin.getReplies();
            for (JSONObject reply : replies.subList(seen, replies.size())) {
                if (reply.optString("method").equals(method)) {
                    // Runs 300 ms more before returning, so work that follows the reply has run
                    // when the test asserts.
                    host.runFor(300);
                    return reply;
                }
            }
            host.runFor(100);
        }
        throw new AssertionError("no reply to " + method);
    }

    /** A finger down and up in the middle of a view (buttons that act on touch). */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Both coordinates are view-local, so (width/2, height/2) is the centre whatever the
        // view's position.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The UP event comes 50 ms after DOWN at the same point, which completes the gesture as a
        // tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static String json(String method, String fields) {
        return "{\"class\":\"AuthV4\",\"method\":\"" + method + "\",\"targetObject\":\"game\"" + fields + "}";
    }

    private static int code(JSONObject reply) throws Exception {
        return reply.getJSONObject("resultAPI").getInt("code");
    }
}
