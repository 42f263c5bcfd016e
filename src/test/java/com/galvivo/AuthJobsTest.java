/*
 * Runs the Auth jobs end to end on the example host. Each test starts a new host, calls Auth,
 * plays the scheme links the SDK's pages would send with host.playUrl, and checks the answers
 * against BackendState and the stored Property values. Answers land in AtomicReference holders,
 * and host.await waits until its supplier yields a value. This lets a test show that nothing was
 * answered before the user acts. Setup changes to the backend state are made while holding its
 * lock.
 */
package com.galvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.galvivo.base.Property;
import com.galvivo.base.Resource;
import com.galvivo.example.ExampleHost;
import com.galvivo.example.FreshAppRunner;
import com.galvivo.iapv4.repayment.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendState;

/**
 * The Auth (v1) jobs, called through the public Auth API on the main thread as a game calls them,
 * with the example host's activity, loopers and stand-in servers.
 */
@RunWith(FreshAppRunner.class)
public class AuthJobsTest {
    /**
     * TERMS and REVIEW are the terms page and its review page that addTerms registers. SMS is the
     * link the extra SMS agreement page plays: its agreement_ex parameter carries the standard
     * Base64 of the JSON {"sms":1}, URL-encoded because standard Base64 may hold '+', '/' and '='.
     */
    private static final String TERMS = "http://127.0.0.1/terms/2", REVIEW = "http://127.0.0.1/terms/review",
            SMS = "c2s://activeuser?agreement_ex=" + Uri.encode(java.util.Base64.getEncoder().encodeToString("{\"sms\":1}".getBytes()));

    /**
     * Created in start and closed in stop, so each test runs against its own host.
     */
    private ExampleHost host;
    /**
     * The backend's state: tests seed it before a call and read it afterwards to check what
     * reached the server.
     */
    private BackendState state;

    @Before
    public void start() throws Exception {
        host = ExampleHost.start(System.out);
        state = host.backend.getState();
        // On a device the WebView lets CookieSyncManager be had; Robolectric's WebView does not.
        CookieSyncManager.createInstance(host.getActivity());
    }

    @After
    public void stop() {
        host.close();
    }

    // ---- helpers

    private Object[] initialize() {
        // The callback stores the result and the init together in one array, and host.await waits
        // until the holder is set.
        AtomicReference<Object[]> answer = new AtomicReference<>();
        Auth.initialize((result, init) -> answer.set(new Object[] { result, init }), null);
        return host.await(answer::get);
    }

    /**
     * Returns without waiting, so the caller can act on the pages the login opens before it awaits
     * the answer. login waits at once, for logins that need no page.
     */
    private AtomicReference<Object[]> startLogin(Auth.LoginType type) {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        Auth.login(type, (result, loginType, current, used) -> answer.set(new Object[] { result, loginType, current, used }));
        return answer;
    }

    private Object[] login(Auth.LoginType type) {
        return host.await(startLogin(type)::get);
    }

    private ResultAPI logout() {
        AtomicReference<ResultAPI> answer = new AtomicReference<>();
        Auth.logout(answer::set);
        return host.await(answer::get);
    }

    /** The Hive login page shows, and the member signs in on it. */
    private void signInOnHivePage(BackendState.Member member) {
        pageLoaded();
        // error_code=0 together with the member's uid and session key is the link the login page
        // sends on a successful sign-in.
        host.playUrl("c2shub://login?error_code=0&uid=" + member.uid + "&sessionkey=" + member.sessionKey);
    }

    /** The Hive page of an activity the SDK opened shows (Robolectric's WebView loads no page, so the client hears of it here). */
    private void pageLoaded() {
        // Waits for the web view the SDK is loading. onPageFinished is then called by hand,
        // because no page really loads here. runFor(100) lets the work the client posts on that
        // call run before the next link is played.
        WebView page = host.await(ExampleHost::loadingWebView);
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        host.runFor(100);
    }

    private BackendState.Member member() {
        // Every new member is made under the state's lock, as in every other setup change here.
        synchronized (state) {
            return state.newMember();
        }
    }

    private void addTerms() throws Exception {
        synchronized (state) {
            // A terms agreement of version 2, with its page and its review page, which makes
            // initialize show the agreement page and showTerms show REVIEW.
            state.app(Configuration.getAppId()).agreements.put(new JSONObject()
                    .put("type", "terms").put("version", 2).put("url", TERMS).put("review_url", REVIEW));
        }
    }

    private static String agreementUrl() {
        // The link the agreement page plays when the user agrees: its agreement parameter is the
        // Android Base64, without line wraps, of the items JSON with push on and night push off.
        // Tests compare the stored values with this same string.
        return "c2s://activeuser?agreement=" + Base64.encodeToString("{\"item\":{\"push\":true,\"night_push\":false}}".getBytes(), Base64.NO_WRAP);
    }

    /** Initialize, with the user agreeing to the terms on the agreement page it shows (then doing what follows). */
    private Object[] initializeAgreeingTo(Runnable then) throws Exception {
        addTerms();
        AtomicReference<Object[]> answer = new AtomicReference<>();
        Auth.initialize((result, init) -> answer.set(new Object[] { result, init }), null);
        // The agreement page must be showing before the agree link is played. `then` runs before
        // the answer is awaited, so it can act on any page that follows the terms.
        host.await(host::shownWebView);
        host.playUrl(agreementUrl());
        then.run();
        return host.await(answer::get);
    }

    private static String property(String key) {
        return Property.getInstance().getValue(key);
    }

    private static void tap(Dialog dialog, String viewName) {
        // Finds the view by its resource name within the dialog and clicks it, as the user's tap
        // would.
        dialog.findViewById(Resource.getViewId(dialog.getContext(), viewName)).performClick();
    }

    // ---- initialize

    @Test
    public void initializeShowsTheAgreementAndGoesOnOnceTheUserAgrees() throws Exception {
        addTerms();
        AtomicReference<Object[]> answer = new AtomicReference<>();
        Auth.initialize((result, init) -> answer.set(new Object[] { result, init }), null);

        // The agreement page shows the terms URL, and initialize has not answered while the user
        // has not yet agreed.
        assertEquals(TERMS, host.await(host::shownWebView).getUrl());
        assertNull(answer.get());
        host.playUrl(agreementUrl());
        Object[] got = host.await(answer::get);

        // After agreeing, initialize succeeds with a guest login type that is not yet authorized.
        assertTrue(((ResultAPI) got[0]).isSuccess());
        Auth.AuthInitResult init = (Auth.AuthInitResult) got[1];
        assertEquals(Auth.LoginType.GUEST, init.loginType);
        assertFalse(init.isAuthorized);
        // The device record on the server holds the agreement link, and both the link and the
        // completed privacy state are stored locally. No web view is left showing.
        BackendState.Device device = state.devices.get(init.did);
        assertEquals(agreementUrl(), device.agreement.getJSONObject(0).getString("agreement"));
        assertEquals(agreementUrl(), property("auth.agreement_data"));
        assertEquals("completed", property("auth.agreement_privacy_state"));
        assertNull(host.shownWebView());
    }

    @Test
    public void theSmsPageFollowsTheTermsAndItsChoiceIsKept() throws Exception {
        synchronized (state) {
            // An SMS agreement after the terms, so initialize shows two pages in turn.
            state.app(Configuration.getAppId()).agreements.put(new JSONObject().put("type", "sms").put("url", "http://127.0.0.1/sms"));
        }
        initializeAgreeingTo(() -> {
            // Runs after the terms were agreed, and checks that the SMS page is now the one
            // showing.
            assertEquals("http://127.0.0.1/sms", host.shownWebView().getUrl());
            host.playUrl(SMS);
        });

        // The SMS choice is kept as state "1" and as the full link, both locally and in the
        // device's agreement record on the server.
        assertEquals("1", property("auth.agreement_ex_state"));
        assertEquals(SMS, property("auth.agreement_ex_data"));
        assertEquals(SMS, state.devices.get(property("auth.did")).agreement.getJSONObject(0).getString("agreement_ex"));
    }

    @Test
    public void initializeAsksForADeniedPermissionFirst() {
        // The device's framework defines the permission as dangerous (Robolectric's knows none), and the user has not granted it.
        PermissionInfo phone = new PermissionInfo();
        // The permission must be known as dangerous and be denied, or initialize would have
        // nothing to ask for.
        phone.name = Manifest.permission.READ_PHONE_STATE;
        phone.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(phone);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        AtomicReference<Object[]> answer = new AtomicReference<>();
        Auth.initialize((result, init) -> answer.set(new Object[] { result, init }), null);

        // The OK button of the permission notice. Its context is the activity that later asks
        // Android for the permission.
        View ok = host.await(() -> ExampleHost.shownView(Resource.getViewId(host.getActivity(), "permissionLayoutButtonOK")));
        Activity permissions = (Activity) ok.getContext();
        ok.performClick();
        host.runFor(200);
        ShadowActivity.PermissionsRequest asked = shadowOf(permissions).getLastRequestedPermission();
        assertEquals(Collections.singletonList(Manifest.permission.READ_PHONE_STATE), Arrays.asList(asked.requestedPermissions));
        // Nothing is answered while the system request is still open.
        assertNull(answer.get());
        // The user denies the permission. Initialize still succeeds and records that the
        // permission check was done.
        permissions.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });

        assertTrue(((ResultAPI) host.await(answer::get)[0]).isSuccess());
        assertEquals("true", property("auth.is_checked_permission"));
    }

    @Test
    public void leavingTheAgreementWithoutAgreeingEndsTheGame() throws Exception {
        addTerms();
        Auth.initialize((result, init) -> { }, null);
        Activity agreement = (Activity) host.await(host::shownWebView).getContext();

        // Two back presses on the agreement page, without agreeing. runFor(500) lets the posted
        // finishing work run.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        agreement.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        agreement.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        host.runFor(500);

        // Both the agreement activity and the game's own activity end.
        assertTrue(agreement.isDestroyed());
        assertTrue(host.getActivity().isFinishing());
    }

    @Test
    public void aSecondInitializeWhileTheFirstRunsIsRefused() {
        AtomicReference<Object[]> first = new AtomicReference<>(), second = new AtomicReference<>();
        // The second call comes while the first has not yet answered.
        Auth.initialize((result, init) -> first.set(new Object[] { result, init }), null);
        Auth.initialize((result, init) -> second.set(new Object[] { result, init }), null);

        // Only the second call is refused, with AuthInProgressInitialize. The first call still
        // completes with success.
        assertEquals(ResultAPI.Code.AuthInProgressInitialize, ((ResultAPI) host.await(second::get)[0]).code);
        assertTrue(((ResultAPI) host.await(first::get)[0]).isSuccess());
    }

    @Test
    public void initializeIsRefusedOnceAuthV4IsSetUp() {
        // Sets up AuthV4 through the host's request bridge, with a JSON call naming the class,
        // method and target object.
        host.request("{\"class\":\"AuthV4\",\"method\":\"setup\",\"targetObject\":\"game\"}");

        Object[] got = initialize();

        // Refused with errorCode -2 and AuthOnRunningV4, and the init result is null.
        assertEquals(-2, ((ResultAPI) got[0]).errorCode);
        assertEquals(ResultAPI.Code.AuthOnRunningV4, ((ResultAPI) got[0]).code);
        assertNull(got[1]);
    }

    // ---- login, account reads, logout

    @Test
    public void guestLoginIsTheDevicesGuestOnTheServer() {
        String did = ((Auth.AuthInitResult) initialize()[1]).did;
        // Right after initialize the login type is GUEST and no account has a vid yet.
        assertEquals(Auth.LoginType.GUEST, Auth.getLoginType());
        assertNull(Auth.getAccount().vid);

        Object[] got = login(Auth.LoginType.GUEST);

        assertTrue(((ResultAPI) got[0]).isSuccess());
        assertEquals(Auth.LoginType.GUEST, got[1]);
        Auth.Account account = (Auth.Account) got[2];
        // The server's vid for a guest has no member uid, belongs to the initialized device, and
        // its session key is the access token. The vid is stored locally as the guest vid.
        BackendState.Vid vid = state.vids.get(account.vid);
        assertNull(vid.uid);
        assertEquals(did, vid.did);
        assertEquals(vid.sessionKey, account.accessToken);
        assertEquals(account.vid, property("auth.guest_vid"));
        // After a guest login, the type the game should use next becomes AUTO, and getAccount
        // reads the same vid.
        assertEquals(Auth.LoginType.AUTO, Auth.getLoginType());
        assertEquals(account.vid, Auth.getAccount().vid);
    }

    @Test
    public void autoLoginResumesTheStoredGuestThatGuestLoginRefuses() {
        initialize();
        Auth.Account guest = (Auth.Account) login(Auth.LoginType.GUEST)[2];

        // A second GUEST login is refused with AuthInvalidParamVID while a guest vid is stored.
        // AUTO resumes that vid instead.
        assertEquals(ResultAPI.Code.AuthInvalidParamVID, ((ResultAPI) login(Auth.LoginType.GUEST)[0]).code);
        Object[] got = login(Auth.LoginType.AUTO);

        Auth.Account resumed = (Auth.Account) got[2];
        assertTrue(((ResultAPI) got[0]).isSuccess());
        assertEquals(guest.vid, resumed.vid);
        // AUTO gets a new session key from the server, so the access token differs from the first
        // one but matches the server's current key.
        assertNotEquals(guest.accessToken, resumed.accessToken);
        assertEquals(state.vids.get(guest.vid).sessionKey, resumed.accessToken);
    }

    @Test
    public void aGuestSessionTheServerEndedIsForgotten() {
        initialize();
        String vid = ((Auth.Account) login(Auth.LoginType.GUEST)[2]).vid;
        synchronized (state) {
            // A null session key on the server stands for a session the server ended.
            state.vids.get(vid).sessionKey = null;
        }

        Object[] got = login(Auth.LoginType.AUTO);

        // AUTO fails with errorCode -9 and AuthInvalidGuestSession. The stored guest vid is
        // emptied (to "", not null) and the next login type is ACCOUNT.
        assertEquals(-9, ((ResultAPI) got[0]).errorCode);
        assertEquals(ResultAPI.Code.AuthInvalidGuestSession, ((ResultAPI) got[0]).code);
        assertEquals("", property("auth.guest_vid"));
        assertEquals(Auth.LoginType.ACCOUNT, Auth.getLoginType());
    }

    @Test
    public void aBlacklistedGuestSeesTheBlockAndIsRefused() throws Exception {
        initialize();
        String vid = ((Auth.Account) login(Auth.LoginType.GUEST)[2]).vid;
        // Logout first, because a GUEST login is refused while a guest vid is stored.
        logout();
        synchronized (state) {
            // The block notice the server returns for this vid: a title, a message, one button,
            // and a customer-support button with its link.
            state.vids.get(vid).block = new JSONObject().put("title", "Blocked").put("message", "You are blocked").put("button", "OK")
                    .put("action", 0).put("customerButton", "Help").put("customerLink", "http://127.0.0.1/help");
        }

        AtomicReference<Object[]> answer = startLogin(Auth.LoginType.GUEST);
        // The block dialog shows the server's title, and the login waits until the user taps a
        // button.
        Dialog block = host.await(ShadowDialog::getLatestDialog);
        assertEquals("Blocked", ((TextView) block.findViewById(Resource.getViewId(block.getContext(), "auth_maintenance_dialog_title"))).getText().toString());
        assertNull(answer.get());
        tap(block, "auth_maintenance_dialog_3button_2_center");

        Object[] got = host.await(answer::get);
        // After the tap, the login fails with errorCode -8 and AuthUserInBlacklist.
        assertEquals(-8, ((ResultAPI) got[0]).errorCode);
        assertEquals(ResultAPI.Code.AuthUserInBlacklist, ((ResultAPI) got[0]).code);
    }

    @Test
    public void accountLoginSignsTheHiveMemberIn() {
        BackendState.Member member = member();
        initialize();

        AtomicReference<Object[]> answer = startLogin(Auth.LoginType.ACCOUNT);
        // The account login opens the login page, and the member signs in on it.
        signInOnHivePage(member);
        Object[] got = host.await(answer::get);

        assertTrue(((ResultAPI) got[0]).isSuccess());
        assertEquals(Auth.LoginType.ACCOUNT, got[1]);
        Auth.Account account = (Auth.Account) got[2];
        // The vid the server made for this member in this app is the one logged in, with the
        // member's uid and the vid's session key. It is stored as the account vid, and the
        // authorized flag is "true".
        BackendState.Vid vid = state.vidOfMember(Configuration.getAppId(), member.uid);
        assertEquals(vid.vid, account.vid);
        assertEquals(member.uid, account.uid);
        assertEquals(vid.sessionKey, account.accessToken);
        assertEquals(vid.vid, property("auth.account_vid"));
        assertEquals("true", property("auth.isAuthorized"));
    }

    @Test
    public void closingTheHiveLoginPageCancelsTheLogin() {
        initialize();

        AtomicReference<Object[]> answer = startLogin(Auth.LoginType.ACCOUNT);
        pageLoaded();
        // The page's close link.
        host.playUrl("c2shub://close");
        Object[] got = host.await(answer::get);

        // The login fails with errorCode -6 and AuthHIVESocialLoginCancelled. No account vid is
        // stored; it is null, not emptied.
        assertEquals(-6, ((ResultAPI) got[0]).errorCode);
        assertEquals(ResultAPI.Code.AuthHIVESocialLoginCancelled, ((ResultAPI) got[0]).code);
        assertNull(property("auth.account_vid"));
    }

    @Test
    public void aStaleHiveSessionSignsOutOfHiveAndIsRefused() {
        BackendState.Member member = member();
        initialize();

        AtomicReference<Object[]> answer = startLogin(Auth.LoginType.ACCOUNT);
        pageLoaded();
        // The page reports a session key the server does not know for this member.
        host.playUrl("c2shub://login?error_code=0&uid=" + member.uid + "&sessionkey=stale");
        // The SDK then loads a page again, and that page answers with the logout link.
        pageLoaded();
        host.playUrl("c2shub://logout");
        Object[] got = host.await(answer::get);

        // The login fails with errorCode -9 and AuthInvalidAccountSession. The social uid and the
        // account vid are emptied to "".
        assertEquals(-9, ((ResultAPI) got[0]).errorCode);
        assertEquals(ResultAPI.Code.AuthInvalidAccountSession, ((ResultAPI) got[0]).code);
        assertEquals("", property("social.uid"));
        assertEquals("", property("auth.account_vid"));
    }

    /** Taps a view of the screen on top, as setTouchEffect hears a finger. */
    private static void touch(int id) {
        View view = ExampleHost.shownView(id);
        long now = android.os.SystemClock.uptimeMillis();
        // A down event and an up event 50 ms later at the same point. Dispatching them reaches a
        // view's touch listeners, which performClick alone does not call.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The repayment screen's rows: "title state". */
    private static List<String> repaymentRows() {
        ViewGroup list = (ViewGroup) ExampleHost.shownView(R.id.hive_repayment_rectangle_2_recycler_view);
        List<String> rows = new ArrayList<>();
        // One row per child of the recycler view, each read as its title text and state text
        // joined by a space.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.hive_repayment_item_title)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.hive_repayment_item_state)).getText());
        }
        return rows;
    }

    @Test
    public void aMemberWithRefundsRepaysThemOnTheRepaymentScreenBeforeTheLoginGoesOn() {
        BackendState.Member member = member();
        // Two refunds for the member. The first is marked repaid (last argument true) and the
        // second is not, which gives the 1/2 count in the title.
        BackendState.Refund owed = new BackendState.Refund(2, "com.galvivo.gem500", "500 gems", "$4.99", "2024-03-02 10:00", false);
        synchronized (state) {
            state.refunds.put(member.uid, Arrays.asList(
                    new BackendState.Refund(2, "com.galvivo.gem100", "100 gems", "$0.99", "2024-03-01 09:00", true), owed));
        }
        initialize();

        AtomicReference<Object[]> answer = startLogin(Auth.LoginType.ACCOUNT);
        pageLoaded();
        // The member signs in on the login page. Because of the unpaid refund, the repayment
        // screen opens instead of the login answering.
        host.playUrl(state.hiveLoginLink(member));
        TextView title = (TextView) host.await(() -> ExampleHost.shownView(R.id.hive_repayment_rectangle_2_title));
        // The title counts repaid refunds out of all refunds, and the CS code is "CS" followed by
        // the member's uid.
        assertEquals("Items to repay (1/2 cases)", title.getText().toString());
        host.runFor(100);
        assertEquals(Arrays.asList("100 gems Repaid", "500 gems Not repaid"), repaymentRows());
        assertEquals("CS Code : CS" + member.uid, ((TextView) ExampleHost.shownView(R.id.hive_repayment_rectangle_2_cs_code)).getText().toString());
        // The start-game button stays disabled while any refund is unpaid.
        assertFalse(ExampleHost.shownView(R.id.hive_repayment_rectangle_2_start_game_button).isEnabled());

        synchronized (state) {
            // The server now has the second refund repaid.
            owed.repaid = true;
        }
        // Refresh asks the server again. The test waits until the title shows 2/2, then lets the
        // list redraw before reading the rows.
        touch(R.id.hive_repayment_rectangle_2_refresh);
        host.await(() -> title.getText().toString().contains("(2/2") ? title : null);
        host.runFor(100);
        assertEquals(Arrays.asList("100 gems Repaid", "500 gems Repaid"), repaymentRows());
        // Repaying everything does not answer the login by itself.
        assertNull(answer.get());

        // Start game closes the repayment screen and loads the login page again. The member must
        // sign in once more before the login answers with success.
        touch(R.id.hive_repayment_rectangle_2_start_game_button);
        pageLoaded();
        assertNull(ExampleHost.shownView(R.id.hive_repayment_rectangle_2_title));
        host.playUrl(state.hiveLoginLink(member));
        Object[] got = host.await(answer::get);

        assertTrue(((ResultAPI) got[0]).isSuccess());
        assertEquals(member.uid, ((Auth.Account) got[2]).uid);
    }

    /** A guest logs in with a Hive member who already has a vid: the two accounts are answered as SELECT. */
    private Object[] conflict(BackendState.Member member) {
        // A guest is logged in first. The member already has a vid here (memberWithVid), so the
        // account login answers SELECT: the guest account at [2] and the member's account at [3].
        initialize();
        login(Auth.LoginType.GUEST);
        AtomicReference<Object[]> answer = startLogin(Auth.LoginType.ACCOUNT);
        signInOnHivePage(member);
        return host.await(answer::get);
    }

    private BackendState.Vid memberWithVid(BackendState.Member member) {
        synchronized (state) {
            // The vid the server holds for this member in this app before any guest exists.
            return state.newVid(Configuration.getAppId(), member.uid);
        }
    }

    @Test
    public void theAccountChosenOnTheSelectionPageIsLoggedIn() {
        BackendState.Member member = member();
        BackendState.Vid account = memberWithVid(member);
        Object[] conflict = conflict(member);
        // The answer's type is SELECT, and its used account is the member's existing vid.
        assertEquals(Auth.LoginType.SELECT, conflict[1]);
        Auth.Account guest = (Auth.Account) conflict[2];
        assertEquals(account.vid, ((Auth.Account) conflict[3]).vid);

        AtomicReference<Object[]> answer = new AtomicReference<>();
        Map<String, Object> current = Collections.singletonMap("vid", guest.vid), linked = Collections.singletonMap("vid", account.vid);
        // Both accounts are passed by vid only. The selection page then plays logincenter with the
        // vid the user chose.
        Auth.showLoginSelection(current, linked, (result, type, cur, used) -> answer.set(new Object[] { result, type, cur, used }));
        host.await(host::shownWebView);
        host.playUrl("c2s://logincenter?vid=" + account.vid);
        Object[] got = host.await(answer::get);

        // The chosen vid is logged in with its server session key. It is stored as the account
        // vid, and the guest vid is emptied.
        assertTrue(((ResultAPI) got[0]).isSuccess());
        assertEquals(account.vid, ((Auth.Account) got[2]).vid);
        assertEquals(account.sessionKey, ((Auth.Account) got[2]).accessToken);
        assertEquals(account.vid, property("auth.account_vid"));
        assertEquals("", property("auth.guest_vid"));
    }

    @Test
    public void bindLoginGivesTheMemberTheGuestAccount() {
        BackendState.Member member = member();
        BackendState.Vid former = memberWithVid(member);
        Auth.Account guest = (Auth.Account) conflict(member)[2];

        AtomicReference<Object[]> answer = new AtomicReference<>();
        // Binds the member to the guest vid instead of choosing between the two accounts.
        Auth.bindLogin(guest.vid, (result, type, cur, used) -> answer.set(new Object[] { result, type, cur, used }));
        Object[] got = host.await(answer::get);

        assertTrue(((ResultAPI) got[0]).isSuccess());
        assertEquals(guest.vid, ((Auth.Account) got[2]).vid);
        // On the server, the guest vid now carries the member's uid and the former vid has lost
        // it. The guest vid becomes the stored account vid, and the next login type is AUTO.
        assertEquals(member.uid, state.vids.get(guest.vid).uid);
        assertNull(former.uid);
        assertEquals(guest.vid, property("auth.account_vid"));
        assertEquals(Auth.LoginType.AUTO, Auth.getLoginType());
    }

    @Test
    public void aSelectionRefusedAfterAFailedBindLeavesLogoutOpen() {
        BackendState.Member member = member();
        BackendState.Vid account = memberWithVid(member);
        Auth.Account guest = (Auth.Account) conflict(member)[2];
        AtomicReference<Object[]> bind = new AtomicReference<>(), select = new AtomicReference<>();
        // Binding to vid "0" fails on the server with AuthServerResponseNotSuccessful.
        Auth.bindLogin("0", (result, type, cur, used) -> bind.set(new Object[] { result }));
        assertEquals(ResultAPI.Code.AuthServerResponseNotSuccessful, ((ResultAPI) host.await(bind::get)[0]).code);

        Auth.showLoginSelection(Collections.singletonMap("vid", guest.vid), Collections.singletonMap("vid", account.vid),
                (result, type, cur, used) -> select.set(new Object[] { result }));
        host.await(host::shownWebView);
        host.playUrl("c2s://logincenter?vid=" + account.vid);
        // After that failed bind, choosing an account on the selection page is refused with
        // AuthInvalidParamLoginType.
        assertEquals(ResultAPI.Code.AuthInvalidParamLoginType, ((ResultAPI) host.await(select::get)[0]).code);

        // Logout still succeeds after the refused selection.
        assertTrue(logout().isSuccess());
    }

    @Test
    public void logoutEndsTheSessionOnTheServer() {
        initialize();
        String vid = ((Auth.Account) login(Auth.LoginType.GUEST)[2]).vid;

        assertTrue(logout().isSuccess());

        // Logout removes the vid's session on the server, empties the stored guest vid, clears
        // getAccount's vid, and sets the next login type to ACCOUNT.
        assertNull(state.vids.get(vid).sessionKey);
        assertEquals("", property("auth.guest_vid"));
        assertNull(Auth.getAccount().vid);
        assertEquals(Auth.LoginType.ACCOUNT, Auth.getLoginType());
    }

    @Test
    public void logoutOfAnAccountAlsoSignsOutOfHive() {
        BackendState.Member member = member();
        initialize();
        AtomicReference<Object[]> login = startLogin(Auth.LoginType.ACCOUNT);
        signInOnHivePage(member);
        String vid = ((Auth.Account) host.await(login::get)[2]).vid;

        AtomicReference<ResultAPI> answer = new AtomicReference<>();
        Auth.logout(answer::set);
        // Logging out of an account opens the login page, which answers with the logout link. Only
        // then does logout answer.
        pageLoaded();
        host.playUrl("c2shub://logout");

        assertTrue(host.await(answer::get).isSuccess());
        // The social uid is emptied and the server session of the account's vid is removed.
        assertEquals("", property("social.uid"));
        assertNull(state.vids.get(vid).sessionKey);
    }

    @Test
    public void callsBeforeInitializeAreRefused() {
        AtomicReference<ResultAPI> logout = new AtomicReference<>(), terms = new AtomicReference<>(), adult = new AtomicReference<>();
        // These three are called before initialize. Their answers are awaited only after the login
        // below, and each one is AuthNotInitialized.
        Auth.logout(logout::set);
        Auth.showTerms(terms::set);
        Auth.showAdultConfirm(adult::set);

        assertEquals(ResultAPI.Code.AuthNotInitialized, ((ResultAPI) login(Auth.LoginType.GUEST)[0]).code);
        assertEquals(ResultAPI.Code.AuthNotInitialized, host.await(logout::get).code);
        assertEquals(ResultAPI.Code.AuthNotInitialized, host.await(terms::get).code);
        assertEquals(ResultAPI.Code.AuthNotInitialized, host.await(adult::get).code);
    }

    @Test
    public void loginRequestsWithoutWhatTheyNeedAreRefused() {
        initialize();
        AtomicReference<Object[]> bind = new AtomicReference<>();
        // After initialize, but with no login answered SELECT, binding to a vid is refused with
        // AuthInvalidSelectedAccountURL.
        Auth.bindLogin("100001", (result, type, cur, used) -> bind.set(new Object[] { result }));

        // A null login type is refused with AuthInvalidParamLoginType. AUTO with no stored session
        // is refused with AuthInvalidParamSessionKey.
        assertEquals(ResultAPI.Code.AuthInvalidParamLoginType, ((ResultAPI) login(null)[0]).code);
        assertEquals(ResultAPI.Code.AuthInvalidParamSessionKey, ((ResultAPI) login(Auth.LoginType.AUTO)[0]).code);
        assertEquals(ResultAPI.Code.AuthInvalidSelectedAccountURL, ((ResultAPI) host.await(bind::get)[0]).code);
    }

    // ---- engagement, terms, adult check, maintenance, reset, permission view, sessions

    @Test
    public void engagementReadyNeedsTheListenerGivenToInitialize() {
        // Before initialize, setEngagementReady answers false.
        assertFalse(Auth.setEngagementReady(true));
        AtomicReference<Object> answer = new AtomicReference<>();
        // Initialize is given an engagement listener this time, after which setEngagementReady
        // answers true.
        Auth.initialize((result, init) -> answer.set(result), (result, type, eventState, param) -> { });
        host.await(answer::get);

        assertTrue(Auth.setEngagementReady(true));
    }

    @Test
    public void showTermsShowsTheReviewPageUntilClosed() throws Exception {
        // Initializing with terms stored is what gives showTerms a review page to show.
        initializeAgreeingTo(() -> { });

        AtomicReference<ResultAPI> answer = new AtomicReference<>();
        Auth.showTerms(answer::set);
        // The review URL shows in a dialog. showTerms answers success only once that dialog is
        // dismissed.
        assertEquals(REVIEW, host.await(host::shownWebView).getUrl());
        host.await(ShadowDialog::getLatestDialog).dismiss();

        assertTrue(host.await(answer::get).isSuccess());
    }

    @Test
    public void adultConfirmationIsDoneOnTheServersPage() {
        initialize();
        login(Auth.LoginType.GUEST);

        AtomicReference<ResultAPI> answer = new AtomicReference<>();
        Auth.showAdultConfirm(answer::set);
        // The confirmation page shows in an AdultConfirmDialog. Result Y with a message answers
        // success, carrying that message.
        host.await(host::shownWebView);
        assertTrue(ShadowDialog.getLatestDialog() instanceof com.galvivo.impl.auth.AdultConfirmDialog);
        host.playUrl("c2s://adultAuthResult?result=Y&result_msg=confirmed");

        ResultAPI result = host.await(answer::get);
        assertTrue(result.isSuccess());
        assertEquals("confirmed", result.getMessage());
    }

    @Test
    public void adultConfirmationAnswersTheServerAndTheUser() throws Exception {
        initialize();
        String vid = ((Auth.Account) login(Auth.LoginType.GUEST)[2]).vid;

        AtomicReference<ResultAPI> cancelled = new AtomicReference<>(), confirmed = new AtomicReference<>(), refused = new AtomicReference<>();
        Auth.showAdultConfirm(cancelled::set);
        host.await(host::shownWebView);
        // Result N answers AuthUserCanceled.
        host.playUrl("c2s://adultAuthResult?result=N");
        assertEquals(ResultAPI.Code.AuthUserCanceled, host.await(cancelled::get).code);

        synchronized (state) {
            // The server records this vid as confirmed (key "v1:" plus the vid). The next call
            // then succeeds without showing a page.
            state.adults.add("v1:" + vid);
        }
        Auth.showAdultConfirm(confirmed::set);
        assertTrue(host.await(confirmed::get).isSuccess());
        assertNull(host.shownWebView());

        synchronized (state) {
            // With the session gone on the server, the call fails with errorCode -8 and
            // AuthServerResponseNotSuccessful.
            state.vids.get(vid).sessionKey = null;
        }
        Auth.showAdultConfirm(refused::set);
        assertEquals(-8, host.await(refused::get).errorCode);
        assertEquals(ResultAPI.Code.AuthServerResponseNotSuccessful, refused.get().code);
    }

    private void addNotice(JSONObject notice) {
        synchronized (state) {
            state.app(Configuration.getAppId()).maintenance.put(notice);
        }
    }

    @Test
    public void checkMaintenanceAnswersTheNoticeAndShowsIt() throws Exception {
        // A notice with action 3, which Auth reports as DONE.
        addNotice(new JSONObject().put("title", "Maintenance").put("message", "Back soon").put("button", "OK").put("action", 3).put("url", ""));

        AtomicReference<Object[]> quiet = new AtomicReference<>(), shown = new AtomicReference<>();
        // With false, the notice is only answered, and no dialog is shown.
        Auth.checkMaintenance(false, (result, info) -> quiet.set(new Object[] { result, info }));
        Auth.AuthMaintenanceInfo info = (Auth.AuthMaintenanceInfo) host.await(quiet::get)[1];
        assertEquals("Back soon", info.message);
        assertEquals(Auth.AuthMaintenanceActionType.DONE, info.action);
        assertNull(ShadowDialog.getLatestDialog());

        // With true, the dialog shows, and the answer comes only after the user taps the left
        // button. That answer carries the notice's title.
        Auth.checkMaintenance(true, (result, notice) -> shown.set(new Object[] { result, notice }));
        Dialog dialog = host.await(ShadowDialog::getLatestDialog);
        assertNull(shown.get());
        tap(dialog, "auth_maintenance_dialog_3button_1_left");
        Object[] got = host.await(shown::get);
        assertTrue(((ResultAPI) got[0]).isSuccess());
        assertEquals("Maintenance", ((Auth.AuthMaintenanceInfo) got[1]).title);
    }

    @Test
    public void maintenanceRulesFollowTheNotice() throws Exception {
        AtomicReference<Object[]> none = new AtomicReference<>();
        // With no notice on the server, the answer is a success with null info.
        Auth.checkMaintenance(true, (result, info) -> none.set(new Object[] { result, info }));
        assertTrue(((ResultAPI) host.await(none::get)[0]).isSuccess());
        assertNull(none.get()[1]);

        // An action-2 notice with an extra store button (action 1, with a URL) in button_list.
        addNotice(new JSONObject().put("title", "Closed").put("message", "Update the game").put("button", "Quit").put("action", 2).put("url", "")
                .put("button_list", new JSONArray().put(new JSONObject().put("action", 1).put("url", "http://127.0.0.1/store").put("button", "Store"))));
        Auth.checkMaintenance(true, (result, info) -> { });
        // Tapping the left button starts a view of the store URL, and the game's activity
        // finishes.
        tap(host.await(ShadowDialog::getLatestDialog), "auth_maintenance_dialog_3button_1_left");
        host.runFor(200);

        assertEquals("http://127.0.0.1/store", shadowOf(host.getActivity()).getNextStartedActivity().getDataString());
        assertTrue(host.getActivity().isFinishing());
    }

    @Test
    public void resetForgetsTheLoginAndTheStoredState() {
        initialize();
        login(Auth.LoginType.GUEST);

        // runFor(500) lets reset's work run before the checks.
        Auth.reset();
        host.runFor(500);

        // After reset, the login type and the stored guest vid and device id are null (not
        // emptied), and an AUTO login answers AuthNotInitialized as before any initialize.
        assertNull(Auth.getLoginType());
        assertNull(property("auth.guest_vid"));
        assertNull(property("auth.did"));
        assertEquals(ResultAPI.Code.AuthNotInitialized, ((ResultAPI) login(Auth.LoginType.AUTO)[0]).code);
    }

    @Test
    public void permissionViewDataAnswersInAuthsOwnCodes() {
        AtomicReference<ResultAPI> answer = new AtomicReference<>();
        Auth.requestPermissionViewData((result, data) -> answer.set(result));

        // The answer has errorCode 0 but code AuthSkipPermissionView, so isSuccess alone would not
        // tell it apart.
        assertEquals(0, host.await(answer::get).errorCode);
        assertEquals(ResultAPI.Code.AuthSkipPermissionView, answer.get().code);
    }

    @Test
    public void aSessionClosedByTheGamesStopIsSentToTheServer() {
        synchronized (state) {
            // sessionMaxNum is set to 1 on the server before initialize.
            state.sessionMaxNum = 1;
        }
        String did = ((Auth.AuthInitResult) initialize()[1]).did;

        // The game's stop, 11.5 s of host time, then its start.
        HiveActivity.onStop(host.getActivity());
        host.runFor(11500);
        HiveActivity.onStart(host.getActivity());

        // The server ends up with one session log for the initialized device, and its length is
        // not negative.
        JSONArray sessions = host.await(() -> state.sessionLogs.get(did));
        assertEquals(1, sessions.length());
        assertTrue(sessions.optJSONObject(0).optLong("length") >= 0);
    }
}
