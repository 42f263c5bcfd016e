/*
 * Drives the device-management and identity-verification screens end to end. Each test sends a
 * JSON request through the host's plugin, types into and taps views found in the top-most window,
 * then checks the plugin's recorded reply and the player's state in the in-process backend. Every
 * test starts with setup and a guest sign-in, so a player exists. Codes the backend records as
 * sent to a phone are read back to fill the code fields. Each tap and each typing step runs the
 * host's loop for a fixed time, so the screens react before the next step.
 */
package com.galvivo.authv4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galvivo.authv4.devicemanagement.R;
import com.galvivo.authv4.realnameverification.R.id;
import com.galvivo.example.ExampleHost;
import com.galvivo.example.FreshAppRunner;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import backend.BackendState;

/**
 * The AuthV4 screens, sent through HivePlugin and played by the user on the screens' views:
 * device management (registering this device with the code the server sends to a phone, the list
 * with rename and delete, the change of phone) and real-name verification (the name and ID check,
 * then a phone code when the ID's birth date does not settle it).
 */
@RunWith(FreshAppRunner.class)
public class AuthV4ScreensJobsTest {
    /**
     * Requests passed to executeNative; their method name is also what reply(String) matches to
     * pick out the answer.
     */
    private static final String SHOW = "{\"class\":\"AuthV4\",\"method\":\"showDeviceManagement\",\"targetObject\":\"game\"}";
    private static final String VERIFY = "{\"class\":\"AuthV4\",\"method\":\"showIdentityVerification\",\"targetObject\":\"game\"}";
    /**
     * Resource ids of the identity screen's inputs and buttons, kept short so the test steps read
     * in order.
     */
    private static final int NAME = id.hive_real_name_verification_button_input_name,
            ID_NO = id.hive_real_name_verification_button_input_id_no,
            CHECK = id.hive_real_name_verification_btn_check,
            ACTIVE = id.hive_real_name_verification_active_button,
            ERROR = id.hive_real_name_verification_error_message,
            PHONE_NO = id.hive_real_name_verification_button_input_phone_no,
            SEND = id.hive_real_name_verification_btn_resend,
            CODE = id.hive_real_name_verification_button_input_verification_code,
            CONFIRM = id.hive_real_name_verification_code_verify_button;

    private ExampleHost host;
    /**
     * The backend's entry for the signed-in guest, whose phone, devices and identity the tests
     * read and change directly.
     */
    private BackendState.Player player;

    @Before
    public void start() throws Exception {
        host = ExampleHost.start(System.out);
        // Setup runs first, then a guest sign-in whose playerInfo gives the playerId used to look
        // the player up in the backend state.
        host.request("{\"class\":\"AuthV4\",\"method\":\"setup\",\"targetObject\":\"game\"}");
        long playerId = host.request("{\"class\":\"AuthV4\",\"method\":\"signIn\",\"targetObject\":\"game\",\"providerType\":\"GUEST\"}")
                .getJSONObject("playerInfo").getLong("playerId");
        player = host.backend.getState().players.get(playerId);
    }

    @After
    public void stop() {
        host.close();
    }

    @Test
    public void firstDeviceIsRegisteredWithTheCodeSentToANewPhone() throws Exception {
        // A first registration goes through the guide, consent, a phone number with the code the
        // backend sent to it, and then a device name.
        show();
        tap(R.id.hive_device_management_active_button);                     // A1 guide
        tap(R.id.hive_device_management_check_layout);                      // A2 consent
        tap(R.id.hive_device_management_active_button);
        type(R.id.hive_device_management_button_input_1, "1012345678");     // A3 phone
        tap(R.id.hive_device_management_send_verification_code_button);
        type(R.id.hive_device_management_button_input_2, sentCode("+82 1012345678"));
        tap(R.id.hive_device_management_active_button);
        type(R.id.hive_device_management_button_input, "My phone");        // A5_1 name
        tap(R.id.hive_device_management_active_button);

        // The name typed in the last step shows with a trailing " *", the mark every test here
        // expects on the row bound to this device's did.
        assertEquals("My phone *", rowText(0));                             // C1 list
        assertEquals("+82 1012345678", player.phone);
        assertEquals(1, player.devices.size());
        // did() is the first did in the backend's devices map, so this checks that the new entry
        // is bound to it.
        assertEquals(did(), player.devices.get(0).getString("did"));
        tap(R.id.hive_device_management_button_close);
        // After close, the showDeviceManagement reply carries resultAPI code 0.
        assertEquals(0, reply().getJSONObject("resultAPI").getInt("code"));
    }

    @Test
    public void anotherDeviceNeedsTheCodeSentToTheRegisteredPhone() throws Exception {
        // The phone is already registered through another did, so this device must enter the code
        // sent to that phone. The screen shows the number masked except for its last four digits.
        registered("+82 1099990000", "other-did");
        show();
        assertEquals("+** ******0000", ((TextView) view(R.id.hive_device_management_phone_number)).getText().toString());

        // A code certain to be wrong: 111111 if the sent code happens to be 000000, otherwise
        // 000000. The error message shows and the device count stays at 1.
        type(R.id.hive_device_management_button_input, "000000".equals(sentCode("+82 1099990000")) ? "111111" : "000000");
        tap(R.id.hive_device_management_active_button);
        assertTrue(view(R.id.hive_device_management_error_message).isShown());
        assertEquals(1, player.devices.size());

        type(R.id.hive_device_management_button_input, sentCode("+82 1099990000"));
        tap(R.id.hive_device_management_active_button);
        tap(R.id.hive_device_management_active_button);                     // A5_1 keeps the model's name
        assertEquals(2, player.devices.size());
        // The new device comes second in the list, named Build.MODEL plus the " *" of this device.
        assertEquals(android.os.Build.MODEL + " *", rowText(1));
    }

    @Test
    public void theListRenamesAndDeletesADevice() throws Exception {
        // "Tablet" belongs to another did and "mine" to this one, so the list shows "Tablet" first
        // and without the star.
        registered("+82 1099990000", "other-did");
        player.devices.add(device("mine", did()));
        show();
        assertEquals("Tablet", rowText(0));

        // The row's edit button renames through the shared input field, and the backend record's
        // device_name changes with it.
        tap(row(0).findViewById(R.id.hive_device_management_item_edit));     // C5
        type(R.id.hive_device_management_button_input, "Old tablet");
        tap(R.id.hive_device_management_active_button);
        assertEquals("Old tablet", player.devices.get(0).getString("device_name"));
        assertEquals("Old tablet", rowText(0));

        // The row's delete button is confirmed with the active button. Afterwards only this
        // device's starred row is left.
        tap(row(0).findViewById(R.id.hive_device_management_item_delete));   // C2
        tap(R.id.hive_device_management_active_button);
        assertEquals(1, player.devices.size());
        assertEquals("mine *", rowText(0));
    }

    @Test
    public void thePhoneChangesOnceBothPhonesHaveTheirCodes() throws Exception {
        // Here the registered device is this one, so the list offers a phone change. It needs a
        // code sent to the old phone, then a new number with its own code and a consent tap.
        registered("+82 1099990000", did());
        show();
        tap(R.id.hive_device_management_active_button);                     // C1: change phone
        tap(R.id.hive_device_management_active_button);                     // C10
        type(R.id.hive_device_management_button_input, sentCode("+82 1099990000"));
        tap(R.id.hive_device_management_active_button);                     // C11
        type(R.id.hive_device_management_button_input_1, "1055556666");     // C12
        tap(R.id.hive_device_management_send_verification_code_button);
        type(R.id.hive_device_management_button_input_2, sentCode("+82 1055556666"));
        tap(R.id.hive_device_management_check_layout);
        tap(R.id.hive_device_management_active_button);

        // Afterwards the player has the new number and still only the one device.
        assertEquals("+82 1055556666", player.phone);
        assertEquals(1, player.devices.size());
    }

    @Test
    public void leavingTheGuideCancelsAndRegistersNothing() throws Exception {
        show();
        tap(R.id.hive_device_management_cancel_button);

        JSONObject result = reply().getJSONObject("resultAPI");
        // Cancelling on the first guide screen sends a reply with errorCode -6, and the player
        // keeps no phone and no devices.
        assertEquals(-6, result.getInt("errorCode"));
        assertNull(player.phone);
        assertTrue(player.devices.isEmpty());
    }

    @Test
    public void withoutASignedInPlayerNoScreenShows() throws Exception {
        host.request("{\"class\":\"AuthV4\",\"method\":\"signOut\",\"targetObject\":\"game\"}");
        // After sign-out the request goes straight to executeNative. The reply is then awaited
        // with reply(), expecting errorCode -9 and no screen.
        host.plugin.executeNative(SHOW);

        assertEquals(-9, reply().getJSONObject("resultAPI").getInt("errorCode"));
        assertNull(ExampleHost.shownView(R.id.hive_device_management_active_button));
    }

    @Test
    public void anIdWithItsBirthDateVerifiesTheNameAtOnce() throws Exception {
        // For this ID number the flow ends at the name step. The reply's identity carries
        // dateOfBirth 1990-03-07 and the hashed_di stored on the player, and the identity screen
        // is gone.
        JSONObject identity = verifyName("110101199003078515").getJSONObject("identity");

        assertEquals("1990-03-07", identity.getString("dateOfBirth"));
        assertEquals(player.identity.getString("hashed_di"), identity.getString("hashedDi"));
        assertNull(ExampleHost.shownView(ACTIVE));
    }

    @Test
    public void anIdWithoutABirthDateIsVerifiedWithAPhoneCode() throws Exception {
        // With no reply after the name step, the flow goes on to the phone step: number, sent
        // code, confirm, consent check, then two taps on the active button.
        assertNull(verifyName("11010120991231001X"));
        type(PHONE_NO, "13800138000");
        tap(SEND);
        type(CODE, sentCode("13800138000"));
        tap(CONFIRM);
        tap(CHECK);
        tap(ACTIVE);
        tap(ACTIVE);                                                        // B2 done

        // Both the reply and the player's stored identity carry the verified phone number.
        JSONObject reply = reply("showIdentityVerification");
        assertEquals(0, reply.getJSONObject("resultAPI").getInt("code"));
        assertEquals("13800138000", reply.getJSONObject("identity").getString("phoneNumber"));
        assertEquals("13800138000", player.identity.getString("phone_number"));
    }

    @Test
    public void aRefusedNameCheckStaysOnTheScreenWithItsError() throws Exception {
        // This ID number gets no reply. The error message shows beside the still visible name
        // input, and the player gets no identity.
        assertNull(verifyName("1101011990030785AB"));

        assertTrue(view(ERROR).isShown());
        assertTrue(view(NAME).isShown());
        assertNull(player.identity);
    }

    // ---- the player on the server and the user on the screens

    /** The name step with an ID number; its reply when the flow ended there, else null. */
    private JSONObject verifyName(String idNo) {
        // Fills in the name and the ID, taps check and active, then runs 500 ms and scans the
        // replies once. Unlike reply(String) it does not wait longer, so null only means no
        // showIdentityVerification reply came within that time.
        host.plugin.executeNative(VERIFY);
        type(NAME, "Li Wei");
        type(ID_NO, idNo);
        tap(CHECK);
        tap(ACTIVE);
        host.runFor(500);
        for (JSONObject reply : host.plugin.getReplies()) {
            if ("showIdentityVerification".equals(reply.optString("method"))) {
                return reply;
            }
        }
        return null;
    }

    private String did() {
        // Takes the first key of the backend's devices map; with an empty map, next() throws
        // NoSuchElementException.
        return host.backend.getState().devices.keySet().iterator().next();
    }

    private void registered(String phone, String did) throws Exception {
        // The player is changed while holding the state's monitor, the same one remoteLog-style
        // readers of the state synchronize on. The player also gets a fresh seq from nextSeq.
        synchronized (host.backend.getState()) {
            player.phone = phone;
            player.seq = host.backend.getState().nextSeq();
            player.devices.add(device("Tablet", did));
        }
    }

    private JSONObject device(String name, String did) throws Exception {
        // A device record in the backend's field names, with an 8-character random device_id from
        // the backend state.
        return new JSONObject().put("device_id", host.backend.getState().randomText(8)).put("device_name", name)
                .put("device_model", "SM-T500").put("did", did).put("reg_date", "2024-01-02");
    }

    private String sentCode(String phone) {
        // sentCodes is keyed by the exact phone string. Device tests pass "+82 " plus the number,
        // while the identity test passes the bare number.
        String code = host.backend.getState().sentCodes.get(phone);
        assertNotNull("no code was sent to " + phone, code);
        return code;
    }

    private void show() {
        host.plugin.executeNative(SHOW);
        // Waiting for the active button makes show() return only once the screen is up.
        view(R.id.hive_device_management_active_button);
    }

    private JSONObject reply() {
        return reply("showDeviceManagement");
    }

    private JSONObject reply(String method) {
        // Polls every 50 ms for up to 30 seconds of uptime and returns the first reply with the
        // given method. Past the deadline the assertion fails the test.
        for (long end = SystemClock.uptimeMillis() + 30000; ; ) {
            List<JSONObject> replies = host.plugin.getReplies();
            for (JSONObject reply : replies) {
                if (method.equals(reply.optString("method"))) {
                    return reply;
                }
            }
            assertTrue("no reply", SystemClock.uptimeMillis() < end);
            host.runFor(50);
        }
    }

    /** The view of an id in the top-most window that shows it, waiting a while for it to appear. */
    private View view(int id) {
        // host.await polls shownView; if it still gets null, the error names the id's resource
        // entry so the missing view is clear.
        View view = host.await(() -> ExampleHost.shownView(id));
        if (view == null) {
            throw new AssertionError("not shown: " + host.getActivity().getResources().getResourceEntryName(id));
        }
        return view;
    }

    private View row(int index) {
        View list = view(R.id.hive_device_management_device_management_info_recycler_view);
        // Runs 200 ms so the list lays out its rows before the index-th child is taken. getChildAt
        // gives null for an index past the laid-out rows.
        host.runFor(200);
        return ((android.view.ViewGroup) list).getChildAt(index);
    }

    private String rowText(int index) {
        return ((TextView) row(index).findViewById(R.id.hive_device_management_item_name)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
        host.runFor(100);
    }

    private void tap(int id) {
        tap(view(id));
    }

    /** A finger down and up in the middle of the view, then the screens' answer. */
    private void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // The coordinates are relative to the view, because dispatchTouchEvent is called on the
        // view itself.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            // Down and up share one time, making a plain tap. Each event is recycled after
            // dispatch, and the loop then runs 600 ms for the screen's answer.
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        host.runFor(600);
    }
}
