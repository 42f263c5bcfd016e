/*
 * Static facade for sign-in, account linking, conflict handling, account screens, age and identity
 * checks. Each public method logs its arguments with LoggerImpl.apiCalledLog, hands them unchanged
 * to the AuthV4Impl singleton, then logs a return entry. Helper methods go to AuthV4HelperImpl
 * instead, and getAgeGateU13 reads ConfigurationImpl. Only isAutoSignIn, getAgeGateU13,
 * getPlayerInfo and Helper.getIdpList hand back a value directly; every other call passes its
 * listener on, and the listener interfaces declared below carry the outcome. The nested model
 * classes carry the data: PlayerInfo and ProviderInfo convert to and from JSON for storage, and
 * the maintenance, identity and age-range types hold response data.
 */
package com.galvivo;

import android.text.TextUtils;

import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.AuthV4HelperImpl;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AuthV4 인터페이스 목록: setup, sign-in and sign-out, provider links and conflicts, the account
 * screens and the age and identity checks. Every call delegates to AuthV4Impl; results come back
 * through the listeners on the main thread.
 */
public class AuthV4 {
    /**
     * Tag passed with every API call and return log entry from this class.
     */
    public static final String TAG = "AuthV4";

    /**
     * The plugin reads a few members through this instance; they are the same static members.
     */
    public static final AuthV4 INSTANCE = new AuthV4();

    /**
     * Every wrapper in this class has this shape: format the arguments, delegate, then log an
     * empty return. String.format's %s goes through String.valueOf, so a null listener or argument
     * is logged as "null" rather than throwing. The listener itself reaches AuthV4Impl without a
     * null check here.
     */
    public static void setup(AuthV4SetupListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        AuthV4Impl.getInstance().setup(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * A null providerType is logged as "null" and forwarded as is. ProviderType.AUTO (idp_id
     * "auto", index 99) is an ordinary member and gets no special branch here.
     */
    public static void signIn(ProviderType providerType, AuthV4SignInListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("providerType = %s, listener = %s", providerType, listener));
        AuthV4Impl.getInstance().signIn(providerType, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Signs in with a key issued for a custom provider; only the key's length is logged.
     */
    public static void signInWithAuthKey(String authKey, AuthV4SignInListener listener) {
        // The ternary yields an Integer or an empty String, and both are fine for %s. A
        // 32-character key logs "authKey = 32", while a null key logs "authKey = " with nothing
        // after it. The key text itself never reaches the log.
        LoggerImpl.apiCalledLog(TAG, String.format("authKey = %s, listener = %s", (authKey != null) ? authKey.length() : "", listener));
        AuthV4Impl.getInstance().signInWithAuthKey(authKey, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void signOut(AuthV4SignOutListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        // The listener is an AuthV4SignOutListener, the same type playerDelete takes, so both
        // report through onAuthV4SignOut.
        AuthV4Impl.getInstance().signOut(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Deletes the signed-in player on the server, then signs out.
     */
    public static void playerDelete(AuthV4SignOutListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        // This reuses the sign-out listener type rather than a delete-specific one, so callers
        // cannot tell the two operations apart by callback method alone.
        AuthV4Impl.getInstance().playerDelete(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void connect(ProviderType providerType, AuthV4ConnectListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("providerType = %s, listener = %s", providerType, listener));
        // The listener's second argument is a PlayerInfo named conflictPlayer in
        // AuthV4ConnectListener, which is how a link that collides with another player is
        // reported.
        AuthV4Impl.getInstance().connect(providerType, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void connectWithAuthKey(String authKey, AuthV4ConnectListener listener) {
        // This masks the key the same way as signInWithAuthKey: only its length, or nothing for
        // null, is logged.
        LoggerImpl.apiCalledLog(TAG, String.format("authKey = %s, listener = %s", (authKey != null) ? authKey.length() : "", listener));
        AuthV4Impl.getInstance().connectWithAuthKey(authKey, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void disconnect(ProviderType providerType, AuthV4DisconnectListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("providerType = %s, listener = %s", providerType, listener));
        // ProviderType identifies only the built-in entries, the ones PlayerInfo keys in
        // providerInfoData; custom entries are keyed by name in a separate map.
        AuthV4Impl.getInstance().disconnect(providerType, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Unlinks a custom provider, named as in PlayerInfo.customProviderInfoData.
     */
    public static void disconnectWithName(String providerName, AuthV4DisconnectListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("providerName = %s, listener = %s", providerName, listener));
        AuthV4Impl.getInstance().disconnectWithName(providerName, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void selectConflict(long selectedPlayerId, AuthV4SignInListener listener) {
        // The long id is boxed for %s and printed in decimal, for example "selectedPlayerId =
        // 12345".
        LoggerImpl.apiCalledLog(TAG, String.format("selectedPlayerId = %s, listener = %s", selectedPlayerId, listener));
        AuthV4Impl.getInstance().selectConflict(selectedPlayerId, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void resolveConflict(AuthV4ResolveConflictListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        AuthV4Impl.getInstance().resolveConflict(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static boolean isAutoSignIn() {
        LoggerImpl.apiCalledLog(TAG, "");
        // This call is synchronous. The boolean is returned directly and its "true" or "false"
        // text becomes the return log entry.
        boolean isAutoSignIn = AuthV4Impl.getInstance().isAutoSignIn();
        LoggerImpl.apiReturnLog(TAG, String.valueOf(isAutoSignIn));
        return isAutoSignIn;
    }

    public static boolean getAgeGateU13() {
        LoggerImpl.apiCalledLog(TAG, "");
        // This is the one method in the class that reads ConfigurationImpl rather than AuthV4Impl.
        boolean ageGateU13 = ConfigurationImpl.getInstance().getAgeGateU13();
        LoggerImpl.apiReturnLog(TAG, String.valueOf(ageGateU13));
        return ageGateU13;
    }

    public static PlayerInfo getPlayerInfo() {
        LoggerImpl.apiCalledLog(TAG, "");
        PlayerInfo playerInfo = AuthV4Impl.getInstance().getPlayerInfo();
        // String.valueOf logs "null" when no player is returned; otherwise it uses
        // PlayerInfo.toString, which leaves out playerToken and accessToken.
        LoggerImpl.apiReturnLog(TAG, String.valueOf(playerInfo));
        return playerInfo;
    }

    public static void getProfile(ArrayList<Long> playerIdList, AuthV4GetProfileListener listener) {
        // The list is logged with ArrayList.toString, for example "[101, 102]". The same list
        // object is forwarded.
        LoggerImpl.apiCalledLog(TAG, String.format("playerIdList = %s, listener = %s", playerIdList, listener));
        AuthV4Impl.getInstance().getProfile(playerIdList, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void showSignIn(AuthV4SignInListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        AuthV4Impl.getInstance().showSignIn(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void showConflictSelection(Map<String, Object> currentPlayerData, Map<String, Object> conflictPlayerData, AuthV4SignInListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("currentPlayerData = %s, conflictPlayerData = %s, listener = %s", currentPlayerData, conflictPlayerData, listener));
        // Both maps are logged in full through Map.toString, so anything the game puts in them
        // appears in the log.
        AuthV4Impl.getInstance().showConflictSelection(currentPlayerData, conflictPlayerData, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void showProfile(long playerId, AuthV4ShowProfileListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("playerId = %s, listener = %s", playerId, listener));
        AuthV4Impl.getInstance().showProfile(playerId, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void showInquiry(AuthV4ShowInquiryListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        AuthV4Impl.getInstance().showInquiry(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void showMyInquiry(AuthV4ShowMyInquiryListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        AuthV4Impl.getInstance().showMyInquiry(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void showChatbotInquiry(String additionalInfo, AuthV4ShowChatbotInquiryListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("additionalInfo = %s, listener = %s", additionalInfo, listener));
        // additionalInfo is logged in full, unlike the auth keys, which are reduced to their
        // length.
        AuthV4Impl.getInstance().showChatbotInquiry(additionalInfo, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void showTerms(AuthV4ShowTermsListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        AuthV4Impl.getInstance().showTerms(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void showAdultConfirm(AuthV4AdultConfirmListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        AuthV4Impl.getInstance().showAdultConfirm(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void showIdentityVerification(AuthV4ShowIdentityVerificationListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        AuthV4Impl.getInstance().showIdentityVerification(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void showDeviceManagement(AuthV4ShowDeviceManagementListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        AuthV4Impl.getInstance().showDeviceManagement(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void checkProvider(ProviderType providerType, AuthV4CheckProviderListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("providerType = %s, listener = %s", providerType, listener));
        AuthV4Impl.getInstance().checkProvider(providerType, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void checkMaintenance(boolean isShow, AuthV4MaintenanceListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("isShow = %s, listener = %s", isShow, listener));
        // isShow is forwarded untouched. The result arrives as a list of AuthV4MaintenanceInfo
        // through the same listener type that checkBlacklist uses.
        AuthV4Impl.getInstance().checkMaintenance(isShow, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void checkBlacklist(boolean isShow, AuthV4MaintenanceListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("isShow = %s, listener = %s", isShow, listener));
        // This shares AuthV4MaintenanceListener with checkMaintenance, so one listener
        // implementation can serve both checks.
        AuthV4Impl.getInstance().checkBlacklist(isShow, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void setProviderChangedListener(AuthV4CheckProviderListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        // This takes the same listener type as checkProvider, so provider-change callbacks arrive
        // through onDeviceProviderInfo.
        AuthV4Impl.getInstance().setProviderChangedListener(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Signs out and deletes every stored AuthV4 value, agreements included.
     */
    public static void resetAgreement() {
        LoggerImpl.apiCalledLog(TAG, "");
        // The delegate is AuthV4Impl.reset(); this wrapper adds nothing beyond logging.
        AuthV4Impl.getInstance().reset();
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void getProviderFriendsList(ProviderType providerType, AuthV4ProviderFriendsListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("providerType = %s, listener = %s", providerType, listener));
        // The listener echoes the providerType back alongside the friend map, so one listener can
        // serve requests for several providers.
        AuthV4Impl.getInstance().getProviderFriendsList(providerType, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void requestPermissionViewData(PermissionView.PermissionViewDataListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        // The listener type is nested in PermissionView, not in this class.
        AuthV4Impl.getInstance().requestPermissionViewData(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void refreshAccessToken(AuthV4RefreshAccessTokenListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        AuthV4Impl.getInstance().refreshAccessToken(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Both the id and the useAutoSignIn flag are logged and forwarded; the result comes back
     * through the ordinary sign-in listener.
     */
    public static void signInWithStoredPlayerId(long playerId, boolean useAutoSignIn, AuthV4SignInListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("playerId = %s, useAutoSignIn = %s, listener = %s", playerId, useAutoSignIn, listener));
        AuthV4Impl.getInstance().signInWithStoredPlayerId(playerId, useAutoSignIn, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void getStoredPlayerIdList(AuthV4PlayerIdListListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        // The ids reported here are Long values, the same type signInWithStoredPlayerId and
        // deleteStoredPlayerId take as their id argument.
        AuthV4Impl.getInstance().getStoredPlayerIdList(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void storeCurrentPlayerId(AuthV4StorePlayerIdListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        AuthV4Impl.getInstance().storeCurrentPlayerId(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void deleteStoredPlayerId(long playerId, AuthV4DeletePlayerIdListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("playerId = %s, listener = %s", playerId, listener));
        AuthV4Impl.getInstance().deleteStoredPlayerId(playerId, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void getHashedDi(AuthV4GetHashedDiListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        // The hashed value arrives as a String in the listener; Identity carries a field of the
        // same name.
        AuthV4Impl.getInstance().getHashedDi(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void checkAgeGate(boolean useCloseButton, AuthV4CheckAgeGateListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("useCloseButton = %s, listener = %s", useCloseButton, listener));
        // The listener receives the date of birth as a String. useCloseButton is forwarded as
        // given.
        AuthV4Impl.getInstance().checkAgeGate(useCloseButton, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void setAutoLoginEnabled(boolean enabled, AuthV4SetAutoLoginEnabledListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("enabled = %s, listener = %s", enabled, listener));
        // The listener reports an isEnabled flag back rather than assuming the requested value was
        // applied.
        AuthV4Impl.getInstance().setAutoLoginEnabled(enabled, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void getAgeRange(AuthV4AgeRangeListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        AuthV4Impl.getInstance().getAgeRange(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void showAgeRangeUpdatePermission(String description, AuthV4AgeRangeListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("description = %s, listener = %s", description, listener));
        // The description text is logged in full and forwarded with the listener, which receives
        // an AgeRange.
        AuthV4Impl.getInstance().showAgeRangeUpdatePermission(description, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    //===========================================
    // 모델 (Models)
    //===========================================

    /**
     * getValue() is the idp_id the server and hive_config use; getIndex() is the number the engine
     * bridge sends.
     */
    public enum ProviderType {
        /**
         * Index values run 0 to 11 in declaration order, with AUTO set apart at 99. Each value
         * string must stay unique, because getProviderType returns the first case-insensitive
         * match.
         */
        GUEST("guest", 0),
        HIVE("hive", 1),
        FACEBOOK("facebook", 2),
        GOOGLE("google", 3),
        QQ("qq", 4),
        WEIBO("weibo", 5),
        VK("vk", 6),
        WECHAT("wechat", 7),
        APPLE("apple", 8),
        SIGNIN_APPLE("signin_apple", 9),
        LINE("line", 10),
        TWITTER("twitter", 11),
        AUTO("auto", 99);

        private final String value;
        private final int index;

        ProviderType(String value, int index) {
            this.value = value;
            this.index = index;
        }

        public String getValue() {
            return value;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Matches the idp_id without regard to case; null for null or an unknown name.
         */
        public static ProviderType getProviderType(String value) {
            // The search is a linear scan over values(). String.equalsIgnoreCase(null) is false,
            // so a null argument falls through to the null return. For example, "FaceBook" matches
            // FACEBOOK.
            for (ProviderType type : values()) {
                if (type.value.equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * The public fields are written by toJSON under snake_case keys and read back by fromJSON. A
     * null field is stored as JSON null and restored as Java null.
     */
    public static class ProviderInfo {
        public ProviderType providerType = null;
        /**
         * The custom provider's name (signInWithAuthKey); otherwise the type's idp_id.
         */
        public String providerName = null;
        public String providerUserId = null;
        public String providerAppId = null;
        public String providerEmail = null;

        public ProviderType getProviderType() { return providerType; }
        /**
         * Three cases: a set providerName is returned as is; a null name with a set type gives the
         * type's idp_id, for example FACEBOOK gives "facebook"; if both are null the result is
         * null.
         */
        public String getProviderName() { return (providerName != null || providerType == null) ? providerName : providerType.getValue(); }
        public String getProviderUserId() { return providerUserId; }
        public String getProviderAppId() { return providerAppId; }
        public String getProviderEmail() { return providerEmail; }

        /**
         * This is package-private and used by PlayerInfo.serialize. Null fields are written as
         * JSONObject.NULL, so every key is always present and fromJSON's isNull checks can restore
         * them as null. provider_type is the idp_id string, not the index.
         */
        JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("provider_type", (providerType != null) ? providerType.getValue() : JSONObject.NULL);
            json.put("provider_name", (providerName != null) ? providerName : JSONObject.NULL);
            json.put("provider_user_id", (providerUserId != null) ? providerUserId : JSONObject.NULL);
            json.put("provider_app_id", (providerAppId != null) ? providerAppId : JSONObject.NULL);
            json.put("provider_email", (providerEmail != null) ? providerEmail : JSONObject.NULL);
            return json;
        }

        static ProviderInfo fromJSON(JSONObject json) {
            ProviderInfo info = new ProviderInfo();
            // A missing or JSON-null provider_type matches no enum value, so providerType stays
            // null. PlayerInfo.deserialize then drops the entry from the built-in map.
            info.providerType = ProviderType.getProviderType(json.optString("provider_type"));
            // The isNull check must come before optString: optString would turn a JSON null into
            // text instead of Java null, and the null would not round-trip.
            info.providerName = json.isNull("provider_name") ? null : json.optString("provider_name");
            info.providerUserId = json.isNull("provider_user_id") ? null : json.optString("provider_user_id");
            info.providerAppId = json.isNull("provider_app_id") ? null : json.optString("provider_app_id");
            info.providerEmail = json.isNull("provider_email") ? null : json.optString("provider_email");
            return info;
        }

        @Override
        public String toString() {
            // providerEmail is left out of this text, even though toJSON stores it.
            return "ProviderInfo { providerType: " + providerType + ", providerName: " + providerName
                    + ", providerUserId: " + providerUserId + ", providerAppId: " + providerAppId + " }";
        }
    }

    /**
     * The signed-in player. It is stored as the "authv4.player_info_json" property through
     * serialize and read back through deserialize.
     */
    public static class PlayerInfo {
        /**
         * A fresh instance has id 0 and null strings. deserialize only produces instances whose
         * stored token was non-null.
         */
        public long playerId = 0L;
        public String playerName = null;
        public String playerImageUrl = null;
        public String playerToken = null;
        public String did = null;
        /**
         * Set by refreshAccessToken.
         */
        public String accessToken = null;
        /**
         * Both maps start empty and non-null. serialize still checks for null, because the fields
         * are public and can be replaced.
         */
        public Map<ProviderType, ProviderInfo> providerInfoData = new HashMap<ProviderType, ProviderInfo>();
        public Map<String, ProviderInfo> customProviderInfoData = new HashMap<String, ProviderInfo>();

        public long getPlayerId() { return playerId; }
        public String getPlayerName() { return playerName; }
        public String getPlayerImageUrl() { return playerImageUrl; }
        public String getPlayerToken() { return playerToken; }
        public String getDid() { return did; }
        public String getAccessToken() { return accessToken; }
        public Map<ProviderType, ProviderInfo> getProviderInfoData() { return providerInfoData; }
        public Map<String, ProviderInfo> getCustomProviderInfoData() { return customProviderInfoData; }

        public String serialize() {
            try {
                JSONObject json = new JSONObject();
                // player_id is written as a JSON number, so deserialize's getLong reads it back
                // exactly.
                json.put("player_id", playerId);
                json.put("player_name", (playerName != null) ? playerName : JSONObject.NULL);
                json.put("player_image_url", (playerImageUrl != null) ? playerImageUrl : JSONObject.NULL);
                json.put("player_token", (playerToken != null) ? playerToken : JSONObject.NULL);
                json.put("did", (did != null) ? did : JSONObject.NULL);
                json.put("access_token", (accessToken != null) ? accessToken : JSONObject.NULL);
                // Entries come from the map values in HashMap order, which is unspecified, so
                // array position carries no meaning. The map keys are not written; deserialize
                // rebuilds them from each entry's provider_type.
                JSONArray providers = new JSONArray();
                if (providerInfoData != null) {
                    for (ProviderInfo info : providerInfoData.values()) {
                        // Null map values are skipped rather than written as JSON null, so every
                        // array element is an object for getJSONObject on the way back.
                        if (info != null) providers.put(info.toJSON());
                    }
                }
                json.put("provider_info", providers);
                JSONArray customProviders = new JSONArray();
                if (customProviderInfoData != null) {
                    for (ProviderInfo info : customProviderInfoData.values()) {
                        if (info != null) customProviders.put(info.toJSON());
                    }
                }
                json.put("custom_provider_info", customProviders);
                return json.toString();
            } catch (JSONException e) {
                LoggerImpl.wB(TAG, "[PlayerInfo] serialize exception: " + e.toString());
                // On failure the empty string is returned. deserialize treats it through
                // TextUtils.isEmpty and gives null.
                return "";
            }
        }

        /**
         * Null for an empty or unreadable value, or one without a player id and token, so a
         * non-null result always stands for a stored session.
         */
        public static PlayerInfo deserialize(String json) {
            // TextUtils.isEmpty covers both null and a zero-length string.
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            try {
                JSONObject object = new JSONObject(json);
                // JSONObject.isNull is also true for an absent key, so a missing player_token is
                // rejected just like a JSON null one. A player_id present but null passes has()
                // and then makes getLong throw, which the catch turns into null.
                if (!object.has("player_id") || object.isNull("player_token")) {
                    return null;
                }
                PlayerInfo playerInfo = new PlayerInfo();
                playerInfo.playerId = object.getLong("player_id");
                playerInfo.playerName = object.isNull("player_name") ? null : object.optString("player_name");
                playerInfo.playerImageUrl = object.isNull("player_image_url") ? null : object.optString("player_image_url");
                // No isNull guard is needed here, because the check above has already rejected a
                // null token.
                playerInfo.playerToken = object.optString("player_token");
                playerInfo.did = object.isNull("did") ? null : object.optString("did");
                playerInfo.accessToken = object.isNull("access_token") ? null : object.optString("access_token");
                JSONArray providers = object.optJSONArray("provider_info");
                // A missing array makes optJSONArray return null, and the loop condition then
                // skips it, leaving the map empty. A non-object element makes getJSONObject throw,
                // and the whole result becomes null.
                for (int i = 0; providers != null && i < providers.length(); i++) {
                    ProviderInfo info = ProviderInfo.fromJSON(providers.getJSONObject(i));
                    // Entries whose type is unknown are dropped. If two entries share a type, the
                    // later one replaces the earlier one in the map.
                    if (info.providerType != null) playerInfo.providerInfoData.put(info.providerType, info);
                }
                JSONArray customProviders = object.optJSONArray("custom_provider_info");
                for (int i = 0; customProviders != null && i < customProviders.length(); i++) {
                    ProviderInfo info = ProviderInfo.fromJSON(customProviders.getJSONObject(i));
                    // Custom entries are keyed by providerName and read from their own array, so
                    // an entry here stays out of providerInfoData even if its provider_type is a
                    // known type. A null name drops the entry.
                    if (info.providerName != null) playerInfo.customProviderInfoData.put(info.providerName, info);
                }
                return playerInfo;
            } catch (JSONException e) {
                LoggerImpl.wB(TAG, "[PlayerInfo] deserialize exception: " + e.toString());
                return null;
            }
        }

        @Override
        public String toString() {
            // playerToken and accessToken are left out, so logging a PlayerInfo through this
            // method does not print either token.
            return "PlayerInfo { playerId: " + playerId + ", playerName: " + playerName + ", playerImageUrl: " + playerImageUrl
                    + ", did: " + did + ", providerInfoData: " + providerInfoData + ", customProviderInfoData: " + customProviderInfoData + " }";
        }
    }

    /**
     * This is the element type of AuthV4GetProfileListener's list. Unlike PlayerInfo it has no
     * JSON methods here.
     */
    public static class ProfileInfo {
        public long playerId = 0L;
        public String playerName = null;
        public String playerImageUrl = null;

        public long getPlayerId() { return playerId; }
        public String getPlayerName() { return playerName; }
        public String getPlayerImageUrl() { return playerImageUrl; }

        @Override
        public String toString() {
            return "ProfileInfo { playerId: " + playerId + ", playerName: " + playerName + ", playerImageUrl: " + playerImageUrl + " }";
        }
    }

    /**
     * Server action codes: 1 OPEN_URL, 2 EXIT, 3 DONE. UNDEFINED (the dialogs' "none yet") and
     * TIMEOVER (the dialog's timer ran out) never come from the server.
     */
    public enum AuthV4MaintenanceActionType {
        /**
         * Only OPEN_URL, EXIT and DONE can be produced by findValue. UNDEFINED and TIMEOVER exist
         * only as constants code can assign directly.
         */
        UNDEFINED(-1),
        TIMEOVER(0),
        OPEN_URL(1),
        EXIT(2),
        DONE(3);

        private final int value;

        AuthV4MaintenanceActionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Null for any number but 1, 2 and 3; the parsers then fall back to DONE.
         */
        public static AuthV4MaintenanceActionType findValue(int value) {
            for (AuthV4MaintenanceActionType type : values()) {
                // The value > 0 check excludes UNDEFINED and TIMEOVER. For example, findValue(0)
                // returns null even though TIMEOVER holds 0, and findValue(2) returns EXIT.
                if (type.value > 0 && type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * This holds one extra button with its own action and url, set once through the constructor.
     * It is gathered into AuthV4MaintenanceInfo.exButtons.
     */
    public static class AuthV4MaintenanceExtraButton {
        public AuthV4MaintenanceActionType action;
        public String url;
        public String button;

        public AuthV4MaintenanceExtraButton(AuthV4MaintenanceActionType action, String url, String button) {
            this.action = action;
            this.url = url;
            this.button = button;
        }

        public AuthV4MaintenanceActionType getAction() { return action; }
        public String getUrl() { return url; }
        public String getButton() { return button; }
    }

    public static class AuthV4MaintenanceInfo {
        public String title;
        public String message;
        public String button;
        public AuthV4MaintenanceActionType action;
        public String url;
        public int remainingTime;
        public String startDate;
        public String endDate;
        /**
         * Neither constructor sets customerButton or customerLink; they stay null unless assigned
         * through the public fields.
         */
        public String customerButton;
        public String customerLink;
        public List<AuthV4MaintenanceExtraButton> exButtons;

        public AuthV4MaintenanceInfo(String title, String message, String button, AuthV4MaintenanceActionType action,
                                     String url, int remainingTime, String startDate, String endDate) {
            // The eight-argument form passes a null exButtons, so getExButtons can return null and
            // callers must check before iterating.
            this(title, message, button, action, url, remainingTime, startDate, endDate, null);
        }

        public AuthV4MaintenanceInfo(String title, String message, String button, AuthV4MaintenanceActionType action,
                                     String url, int remainingTime, String startDate, String endDate,
                                     List<AuthV4MaintenanceExtraButton> exButtons) {
            this.title = title;
            this.message = message;
            this.button = button;
            this.action = action;
            this.url = url;
            this.remainingTime = remainingTime;
            this.startDate = startDate;
            this.endDate = endDate;
            this.exButtons = exButtons;
        }

        public String getTitle() { return title; }
        public String getMessage() { return message; }
        public String getButton() { return button; }
        public AuthV4MaintenanceActionType getAction() { return action; }
        public String getUrl() { return url; }
        public int getRemainingTime() { return remainingTime; }
        public String getStartDate() { return startDate; }
        public String getEndDate() { return endDate; }
        public String getCustomerButton() { return customerButton; }
        public String getCustomerLink() { return customerLink; }
        public List<AuthV4MaintenanceExtraButton> getExButtons() { return exButtons; }

        @Override
        public String toString() {
            // The customer fields and exButtons are left out of this text.
            return "AuthV4MaintenanceInfo { title: " + title + ", message: " + message + ", button: " + button + ", action: " + action
                    + ", url: " + url + ", remainingTime: " + remainingTime + ", startDate: " + startDate + ", endDate: " + endDate + " }";
        }
    }

    /**
     * The verified identity the membership server holds for the player.
     */
    public static class Identity {
        public String phoneNumber;
        public String phoneCode;
        public String dateOfBirth;
        public String hashedDi;

        /**
         * Keys are camelCase here, unlike ProviderInfo's snake_case. org.json's put with a null
         * value removes the key, so null fields are missing from the output rather than written as
         * JSON null.
         */
        public JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("phoneNumber", phoneNumber);
            json.put("phoneCode", phoneCode);
            json.put("dateOfBirth", dateOfBirth);
            json.put("hashedDi", hashedDi);
            return json;
        }

        @Override
        public String toString() {
            // phoneNumber and hashedDi are left out of this text.
            return "Identity { phoneCode: " + phoneCode + ", dateOfBirth: " + dateOfBirth + " }";
        }
    }

    /**
     * The age band of the date of birth given at the age gate; upperBound is -1 for 18 and over.
     */
    public static class AgeRange {
        public int lowerBound;
        public int upperBound;

        /**
         * Both bounds are stored as given; nothing here checks that lowerBound is at most
         * upperBound.
         */
        public AgeRange(int lowerBound, int upperBound) {
            this.lowerBound = lowerBound;
            this.upperBound = upperBound;
        }

        public JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("lowerBound", lowerBound);
            json.put("upperBound", upperBound);
            return json;
        }

        @Override
        public String toString() {
            return "AgeRange { lowerBound: " + lowerBound + ", upperBound: " + upperBound + " }";
        }
    }

    //===========================================
    // 리스너 (Listeners)
    //===========================================

    public interface AuthV4SetupListener {
        /**
         * Besides the result, setup reports the auto sign-in flag, a did string and the provider
         * types as a list.
         */
        void onAuthV4Setup(ResultAPI result, boolean isAutoSignIn, String did, ArrayList<ProviderType> providerTypeList);
    }

    public interface AuthV4SignInListener {
        void onAuthV4SignIn(ResultAPI result, PlayerInfo playerInfo);
    }

    public interface AuthV4SignOutListener {
        void onAuthV4SignOut(ResultAPI result);
    }

    public interface AuthV4ConnectListener {
        /**
         * conflictPlayer is the other player that the requested link collides with, the one
         * selectConflict or resolveConflict then settles.
         */
        void onAuthV4Connect(ResultAPI result, PlayerInfo conflictPlayer);
    }

    public interface AuthV4DisconnectListener {
        void onAuthV4Disconnect(ResultAPI result);
    }

    public interface AuthV4ResolveConflictListener {
        void onAuthV4ResolveConflict(ResultAPI result);
    }

    public interface AuthV4GetProfileListener {
        /**
         * Each ProfileInfo carries only id, name and image URL, with no tokens or provider links.
         */
        void onAuthV4GetProfile(ResultAPI result, ArrayList<ProfileInfo> profileInfoList);
    }

    public interface AuthV4ShowProfileListener {
        void onAuthV4ShowProfile(ResultAPI result);
    }

    public interface AuthV4ShowCafeListener {
        void onAuthV4ShowCafe(ResultAPI result);
    }

    public interface AuthV4ShowInquiryListener {
        void onAuthV4ShowInquiry(ResultAPI result);
    }

    public interface AuthV4ShowMyInquiryListener {
        void onAuthV4ShowMyInquiry(ResultAPI result);
    }

    public interface AuthV4ShowChatbotInquiryListener {
        void onAuthV4ShowChatbotInquiry(ResultAPI result);
    }

    public interface AuthV4ShowTermsListener {
        void onAuthV4ShowTerms(ResultAPI result);
    }

    public interface AuthV4AdultConfirmListener {
        void onAuthV4AdultConfirm(ResultAPI result);
    }

    public interface AuthV4ShowIdentityVerificationListener {
        /**
         * The Identity delivered here is the type whose toJSON omits null fields.
         */
        void onAuthV4ShowIdentityVerification(ResultAPI result, Identity identity);
    }

    public interface AuthV4ShowDeviceManagementListener {
        void onAuthV4ShowDeviceManagement(ResultAPI result);
    }

    public interface AuthV4CheckProviderListener {
        void onDeviceProviderInfo(ResultAPI result, ProviderInfo providerInfo);
    }

    public interface AuthV4MaintenanceListener {
        /**
         * A single response can carry several AuthV4MaintenanceInfo entries, so this delivers a
         * list rather than one item.
         */
        void onAuthV4Maintenance(ResultAPI result, ArrayList<AuthV4MaintenanceInfo> maintenanceInfo);
    }

    /**
     * friendList maps each friend's provider user id to the player id linked to it.
     */
    public interface AuthV4ProviderFriendsListener {
        /**
         * For example, {"12345": 678} links provider user "12345" to player 678.
         */
        void onGetProviderFriendsList(ResultAPI result, ProviderType providerType, Map<String, Long> friendList);
    }

    public interface AuthV4RefreshAccessTokenListener {
        /**
         * The new token is passed to the listener as a String; PlayerInfo also has an accessToken
         * field.
         */
        void onAuthV4RefreshAccessToken(ResultAPI result, String accessToken);
    }

    public interface AuthV4PlayerIdListListener {
        /**
         * The list holds boxed Long ids, the same form getProfile takes as input.
         */
        void onAuthV4GetPlayerIdList(ResultAPI result, ArrayList<Long> playerIdList);
    }

    public interface AuthV4StorePlayerIdListener {
        void onAuthV4StorePlayerId(ResultAPI result);
    }

    public interface AuthV4DeletePlayerIdListener {
        void onAuthV4DeletePlayerId(ResultAPI result);
    }

    public interface AuthV4GetHashedDiListener {
        void onAuthV4GetHashedDi(ResultAPI result, String hashedDi);
    }

    public interface AuthV4CheckAgeGateListener {
        void onAuthV4CheckAgeGate(ResultAPI result, String dateOfBirth);
    }

    public interface AuthV4SetAutoLoginEnabledListener {
        void onAuthV4SetAutoLoginEnabled(ResultAPI result, boolean isEnabled);
    }

    public interface AuthV4AgeRangeListener {
        /**
         * An upperBound of -1 in the delivered AgeRange marks the open top band.
         */
        void onAuthV4AgeRange(ResultAPI result, AgeRange ageRange);
    }

    /**
     * AuthV4 Helper: sign-in with account sync, conflict handling and Google games, over
     * AuthV4HelperImpl.
     */
    public static class Helper {
        /**
         * This hides the outer TAG inside Helper, so Helper log entries carry "AuthV4Helper"
         * rather than "AuthV4".
         */
        public static final String TAG = "AuthV4Helper";

        public interface AuthV4HelperListener {
            /**
             * Every Helper call reports through this one interface, whether it signs in, links, or
             * shows a Google games screen.
             */
            void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo);
        }

        /**
         * One player's data for the single conflict view: "player_id" plus the game's optional
         * "game_data".
         */
        public static class ConflictSingleViewInfo {
            /**
             * The map is final and getPlayerData returns it directly, not a copy, so changes made
             * through the returned map show up in this object.
             */
            private final HashMap<String, Object> playerData = new HashMap<String, Object>();

            public ConflictSingleViewInfo(long playerId) {
                // The long is autoboxed to a Long under "player_id"; the key is set once here and
                // never removed.
                playerData.put("player_id", playerId);
            }

            public void setGameData(Map<String, Object> gameData) {
                // A second call replaces the previous game data. Passing null stores a null value
                // under "game_data" rather than removing the key.
                playerData.put("game_data", gameData);
            }

            public Map<String, Object> getPlayerData() {
                return playerData;
            }

            @Override
            public String toString() {
                // The map is printed through HashMap.toString, for example "ConflictSingleViewInfo
                // {player_id=42}".
                return "ConflictSingleViewInfo " + playerData;
            }
        }

        public static void signIn(AuthV4HelperListener listener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
            // This is the Helper sign-in: it takes no ProviderType, unlike AuthV4.signIn, and
            // reports through AuthV4HelperListener.
            AuthV4HelperImpl.getInstance().signIn(listener);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        public static void syncAccount(ProviderType providerType, AuthV4HelperListener listener) {
            LoggerImpl.apiCalledLog(TAG, String.format("providerType = %s, listener = %s", providerType, listener));
            // The provider type is logged and forwarded. The result arrives with a PlayerInfo like
            // the other Helper calls.
            AuthV4HelperImpl.getInstance().syncAccount(providerType, listener);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        public static void signOut(AuthV4HelperListener listener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
            // Unlike AuthV4.signOut, the Helper version reports through AuthV4HelperListener,
            // which can also carry a PlayerInfo.
            AuthV4HelperImpl.getInstance().signOut(listener);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        public static void playerDelete(AuthV4HelperListener listener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
            // This is the Helper counterpart of AuthV4.playerDelete, with the helper listener
            // type.
            AuthV4HelperImpl.getInstance().playerDelete(listener);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        public static void connect(ProviderType providerType, AuthV4HelperListener listener) {
            LoggerImpl.apiCalledLog(TAG, String.format("providerType = %s, listener = %s", providerType, listener));
            // This is the Helper counterpart of AuthV4.connect; a conflict is reported through the
            // helper listener, not a dedicated conflictPlayer argument.
            AuthV4HelperImpl.getInstance().connect(providerType, listener);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        public static void disconnect(ProviderType providerType, AuthV4HelperListener listener) {
            LoggerImpl.apiCalledLog(TAG, String.format("providerType = %s, listener = %s", providerType, listener));
            // Only a built-in ProviderType can be passed here; this class has no Helper variant by
            // name.
            AuthV4HelperImpl.getInstance().disconnect(providerType, listener);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        public static void showConflict(AuthV4HelperListener listener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
            // This overload passes only the listener. The other overload also hands over a
            // ConflictSingleViewInfo whose map is logged in full.
            AuthV4HelperImpl.getInstance().showConflict(listener);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        public static void showConflict(ConflictSingleViewInfo conflictData, AuthV4HelperListener listener) {
            LoggerImpl.apiCalledLog(TAG, String.format("conflictData = %s, listener = %s", conflictData, listener));
            // conflictData's toString is what appears in the log, so any game_data in it is
            // printed.
            AuthV4HelperImpl.getInstance().showConflict(conflictData, listener);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        public static void switchAccount(AuthV4HelperListener listener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
            // Like the other Helper calls, the switch is logged and passed to AuthV4HelperImpl
            // along with the listener.
            AuthV4HelperImpl.getInstance().switchAccount(listener);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        public static void resolveConflict(AuthV4HelperListener listener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
            // This is the Helper counterpart of AuthV4.resolveConflict, with the shared helper
            // listener type.
            AuthV4HelperImpl.getInstance().resolveConflict(listener);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        public static ArrayList<ProviderType> getIdpList() {
            LoggerImpl.apiCalledLog(TAG, "");
            // The delegate's method is spelled getIDPList; the returned list object is logged and
            // then handed to the caller as it is.
            ArrayList<ProviderType> idpList = AuthV4HelperImpl.getInstance().getIDPList();
            LoggerImpl.apiReturnLog(TAG, String.valueOf(idpList));
            return idpList;
        }

        public static void showAchievements(AuthV4HelperListener listener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
            // The achievements screen reports its result through the shared helper listener.
            AuthV4HelperImpl.getInstance().showAchievements(listener);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        public static void showLeaderboard(AuthV4HelperListener listener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
            // The leaderboard screen reports through the same listener type as the achievements
            // screen.
            AuthV4HelperImpl.getInstance().showLeaderboard(listener);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        public static void leaderboardsSubmitScore(String leaderboardId, long score) {
            LoggerImpl.apiCalledLog(TAG, String.format("leaderboardId = %s, score = %s", leaderboardId, score));
            // This overload has no listener, so the caller gets no result for the submission.
            AuthV4HelperImpl.getInstance().leaderboardsSubmitScore(leaderboardId, score);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        public static void leaderboardsSubmitScore(String leaderboardId, long score, AuthV4HelperListener listener) {
            LoggerImpl.apiCalledLog(TAG, String.format("leaderboardId = %s, score = %s, listener = %s", leaderboardId, score, listener));
            // The score is a long and is logged in decimal along with the id, for example "score =
            // 1500".
            AuthV4HelperImpl.getInstance().leaderboardsSubmitScore(leaderboardId, score, listener);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        public static void achievementsReveal(String achievementId) {
            LoggerImpl.apiCalledLog(TAG, String.format("achievementId = %s", achievementId));
            // This is the fire-and-forget form; the overload below adds a listener for the result.
            AuthV4HelperImpl.getInstance().achievementsReveal(achievementId);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        public static void achievementsReveal(String achievementId, AuthV4HelperListener listener) {
            LoggerImpl.apiCalledLog(TAG, String.format("achievementId = %s, listener = %s", achievementId, listener));
            // This is the same reveal call with a listener for the outcome.
            AuthV4HelperImpl.getInstance().achievementsReveal(achievementId, listener);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        public static void achievementsUnlock(String achievementId) {
            LoggerImpl.apiCalledLog(TAG, String.format("achievementId = %s", achievementId));
            // No listener is passed, so a failed unlock is not reported to the caller through this
            // overload.
            AuthV4HelperImpl.getInstance().achievementsUnlock(achievementId);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        public static void achievementsUnlock(String achievementId, AuthV4HelperListener listener) {
            LoggerImpl.apiCalledLog(TAG, String.format("achievementId = %s, listener = %s", achievementId, listener));
            // This is the same unlock call with a listener for the outcome.
            AuthV4HelperImpl.getInstance().achievementsUnlock(achievementId, listener);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        public static void achievementsIncrement(String achievementId, int value) {
            LoggerImpl.apiCalledLog(TAG, String.format("achievementId = %s, value = %s", achievementId, value));
            // The increment amount is an int and is forwarded unchecked; it is logged, for example
            // "value = 5".
            AuthV4HelperImpl.getInstance().achievementsIncrement(achievementId, value);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        public static void achievementsIncrement(String achievementId, int value, AuthV4HelperListener listener) {
            LoggerImpl.apiCalledLog(TAG, String.format("achievementId = %s, value = %s, listener = %s", achievementId, value, listener));
            // This is the same increment with a listener, which receives the shared ResultAPI and
            // PlayerInfo pair.
            AuthV4HelperImpl.getInstance().achievementsIncrement(achievementId, value, listener);
            LoggerImpl.apiReturnLog(TAG, "");
        }
    }
}
