package com.galvivo;

import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.AuthImpl;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 인증(v1)에 대한 인터페이스 목록: 초기화, 로그인, 계정 선택, 로그아웃, 약관, 성인인증, 점검.<br>
 * Every call is handed to the AuthImpl singleton; results come back through the listeners.
 */
public class Auth {
    /**
     * Tag passed with every API call and return log entry of the auth module.
     */
    public static final String TAG = "Auth";

    /**
     * SDK를 초기화하고 로그인 상태를 콜백한다. 가장 먼저 호출해야 한다.
     * @param listener 초기화 결과 콜백.
     * @param engagementListener Engagement 이벤트 콜백.
     */
    public static void initialize(AuthInitializeListener listener, Promotion.EngagementListener engagementListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s, engagementListener = %s", listener, engagementListener));
        AuthImpl.getInstance().initialize(listener, engagementListener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * @return 현재 로그인 유형, 초기화 전에는 null.
     */
    public static LoginType getLoginType() {
        LoggerImpl.apiCalledLog(TAG, "");
        LoginType loginType = AuthImpl.getInstance().getLoginType();
        LoggerImpl.apiReturnLog(TAG, String.valueOf(loginType));
        return loginType;
    }

    /**
     * @param loginType GUEST, ACCOUNT 또는 AUTO.
     * @param listener 로그인 결과 콜백.
     */
    public static void login(LoginType loginType, AuthLoginListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("loginType = %s, listener = %s", loginType, listener));
        AuthImpl.getInstance().login(loginType, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * 로그인이 계정 충돌(SELECT)로 끝난 뒤 계정 선택 화면을 표시한다.
     * @param currentVid 현재 계정 정보.
     * @param linkedVid 연동되어 있는 계정 정보.
     * @param listener 선택 결과 콜백.
     */
    public static void showLoginSelection(Map<String, Object> currentVid, Map<String, Object> linkedVid, AuthLoginListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("currentVid = %s, linkedVid = %s, listener = %s", currentVid, linkedVid, listener));
        AuthImpl.getInstance().showLoginSelection(currentVid, linkedVid, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * 게임이 고른 vid로 계정 충돌을 해소한다.
     * @param selectedVid 선택한 vid.
     * @param listener 결과 콜백.
     */
    public static void bindLogin(String selectedVid, AuthLoginListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("selectedVid = %s, listener = %s", selectedVid, listener));
        AuthImpl.getInstance().bindLogin(selectedVid, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void logout(AuthLogoutListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        AuthImpl.getInstance().logout(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * @return 현재 계정 정보 (v1이 초기화되어 있으면 v1 계정, 아니면 v4 플레이어).
     */
    public static Account getAccount() {
        LoggerImpl.apiCalledLog(TAG, "");
        Account account = AuthImpl.getInstance().getAccount();
        LoggerImpl.apiReturnLog(TAG, String.valueOf(account));
        return account;
    }

    /**
     * @return PromotionImpl이 값을 받아들였는지 여부.
     */
    public static boolean setEngagementReady(boolean isReady) {
        LoggerImpl.apiCalledLog(TAG, String.format("isReady = %s", isReady));
        boolean result = AuthImpl.setEngagementReady(isReady);
        LoggerImpl.apiReturnLog(TAG, String.valueOf(result));
        return result;
    }

    public static void showTerms(AuthShowTermsListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        AuthImpl.getInstance().showTerms(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void showAdultConfirm(AuthAdultConfirmListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        AuthImpl.getInstance().showAdultConfirm(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * @param isShow true이면 점검 내용을 SDK의 다이얼로그로 표시한다.
     * @param listener 점검 정보 콜백.
     */
    public static void checkMaintenance(boolean isShow, AuthMaintenanceListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("isShow = %s, listener = %s", isShow, listener));
        AuthImpl.getInstance().checkMaintenance(isShow, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * SDK 상태를 초기화한다. 이후에는 initialize를 다시 호출해야 한다.
     */
    public static void reset() {
        LoggerImpl.apiCalledLog(TAG, "");
        AuthImpl.getInstance().reset();
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void requestPermissionViewData(PermissionView.PermissionViewDataListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        AuthImpl.getInstance().requestPermissionViewData(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public enum LoginType {
        GUEST("GUEST"),
        ACCOUNT("ACCOUNT"),
        AUTO("AUTO"),
        SELECT("SELECT");

        private final String value;

        LoginType(String value) {
            this.value = value;
        }

        public String getValue() { return value; }
    }

    /**
     * Action of a maintenance or blacklist dialog; the numbers are the server's notice and button
     * action codes.
     */
    public enum AuthMaintenanceActionType {
        UNDEFINED(-1),
        TIMEOVER(0),
        OPEN_URL(1),
        EXIT(2),
        DONE(3);

        private final int value;

        AuthMaintenanceActionType(int value) {
            this.value = value;
        }

        public int getValue() { return value; }

        /**
         * @return the type with this code, or null for a code that has none.
         */
        public static AuthMaintenanceActionType findValue(int value) {
            for (AuthMaintenanceActionType type : values()) {
                if (type.value == value) return type;
            }
            return null;
        }
    }

    /**
     * Account of a login: vid, Hive uid (null for a guest), device id and vid session key.
     */
    public static class Account {
        public String vid;
        public String uid;
        public String did;
        public String accessToken;

        public Account() {}

        public Account(String vid, String uid, String did, String accessToken) {
            this.vid = vid;
            this.uid = uid;
            this.did = did;
            this.accessToken = accessToken;
        }

        public JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("vid", vid);
            json.put("uid", uid);
            json.put("did", did);
            json.put("accessToken", accessToken);
            return json;
        }

        @Override
        public String toString() {
            return "[Account] vid: " + vid + ", uid: " + uid + ", did: " + did;
        }
    }

    /**
     * Result of initialize: whether the device was authorized before, the login type to use next and
     * the device id. The Play Games fields stay false and null in this flow.
     */
    public static class AuthInitResult {
        public boolean isAuthorized;
        public LoginType loginType;
        public String did;
        public boolean isPGSLogin;
        public String pgsPlayerName;
        public String pgsPlayerId;

        public AuthInitResult() {}

        public AuthInitResult(boolean isAuthorized, LoginType loginType, String did, boolean isPGSLogin, String pgsPlayerName, String pgsPlayerId) {
            this.isAuthorized = isAuthorized;
            this.loginType = loginType;
            this.did = did;
            this.isPGSLogin = isPGSLogin;
            this.pgsPlayerName = pgsPlayerName;
            this.pgsPlayerId = pgsPlayerId;
        }

        public JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("isAuthorized", isAuthorized);
            json.put("loginType", loginType != null ? loginType.name() : null);
            json.put("did", did);
            json.put("isPGSLogin", isPGSLogin);
            json.put("pgsPlayerName", pgsPlayerName);
            json.put("pgsPlayerId", pgsPlayerId);
            return json;
        }

        @Override
        public String toString() {
            return "[AuthInitResult] isAuthorized: " + isAuthorized + ", loginType: " + loginType + ", did: " + did;
        }
    }

    /**
     * One of up to three extra buttons of a maintenance notice.
     */
    public static class AuthMaintenanceExtraButton {
        public AuthMaintenanceActionType action;
        public String url;
        public String button;

        public AuthMaintenanceExtraButton(AuthMaintenanceActionType action, String url, String button) {
            this.action = action;
            this.url = url;
            this.button = button;
        }

        public JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("action", action != null ? action.name() : null);
            json.put("url", url);
            json.put("button", button);
            return json;
        }
    }

    /**
     * Content of a maintenance notice (checkMaintenance) or of a blacklist block (login).
     * remainingTime is in seconds, -1 without a timer.
     */
    public static class AuthMaintenanceInfo {
        public String title;
        public String message;
        public String button;
        public AuthMaintenanceActionType action;
        public String url;
        public int remainingTime;
        public String customerButton;
        public String customerLink;
        public List<AuthMaintenanceExtraButton> exButtons;

        public AuthMaintenanceInfo(String title, String message, String button, AuthMaintenanceActionType action, String url, int remainingTime, String customerButton, String customerLink) {
            this.title = title;
            this.message = message;
            this.button = button;
            this.action = action;
            this.url = url;
            this.remainingTime = remainingTime;
            this.customerButton = customerButton;
            this.customerLink = customerLink;
        }

        public AuthMaintenanceInfo(String title, String message, String button, AuthMaintenanceActionType action, String url, int remainingTime, List<AuthMaintenanceExtraButton> exButtons) {
            this(title, message, button, action, url, remainingTime, null, null);
            this.exButtons = exButtons;
        }

        public JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("title", title);
            json.put("message", message);
            json.put("button", button);
            json.put("action", action != null ? action.name() : null);
            json.put("url", url);
            json.put("remainingTime", remainingTime);
            json.put("customerButton", customerButton);
            json.put("customerLink", customerLink);
            if (exButtons != null) {
                JSONArray array = new JSONArray();
                for (AuthMaintenanceExtraButton exButton : exButtons) {
                    array.put(exButton.toJSON());
                }
                json.put("exButtons", array);
            }
            return json;
        }

        @Override
        public String toString() {
            return "[AuthMaintenanceInfo] title: " + title + ", message: " + message + ", button: " + button + ", action: " + action + ", url: " + url + ", remainingTime: " + remainingTime;
        }
    }

    public interface AuthInitializeListener {
        void onAuthInitialize(ResultAPI result, AuthInitResult authInitResult);
    }

    public interface AuthLoginListener {
        void onAuthLogin(ResultAPI result, LoginType loginType, Account currentAccount, Account usedAccount);
    }

    public interface AuthLogoutListener {
        void onAuthLogout(ResultAPI result);
    }

    public interface AuthShowTermsListener {
        void onAuthShowTerms(ResultAPI result);
    }

    public interface AuthAdultConfirmListener {
        void onAuthAdultConfirm(ResultAPI result);
    }

    public interface AuthMaintenanceListener {
        void onAuthMaintenance(ResultAPI result, AuthMaintenanceInfo authMaintenanceInfo);
    }
}
