package com.galvivo;

import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.SocialHiveImpl;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hive social: profiles, friends, messages and the Hive web dialogs.<br>
 */
public class SocialHive {
    /**
     * Tag passed with every API call and return log entry from this class.
     */
    public static final String TAG = "SocialHive";

    /**
     * Reads the signed-in user's own profile.
     * @param listener 콜백.
     */
    public static void getMyProfile(ProfileListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        SocialHiveImpl.getInstance().getMyProfile(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Sets the introduction text of the user's own profile.
     * @param comment 소개글.
     * @param listener 콜백.
     */
    public static void setMyProfile(String comment, ProfileListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("comment = %s, listener = %s", comment, listener));
        SocialHiveImpl.getInstance().setMyProfile(comment, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Reads the profiles of the given vids; a vid that no user matches comes back with a null uid.
     * @param vidList vid 목록.
     * @param listener 콜백.
     */
    public static void getProfiles(String[] vidList, ProfileListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("vidList = %s, listener = %s", vidList != null ? String.join(",", vidList) : null, listener));
        SocialHiveImpl.getInstance().getProfiles(vidList, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Reads the friends of the given relation.
     * @param friendType 친구 관계.
     * @param listener 콜백.
     */
    public static void getFriends(FriendType friendType, ProfileListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("friendType = %s, listener = %s", friendType, listener));
        SocialHiveImpl.getInstance().getFriends(friendType, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Sends a message to the users named by uid, or else by vid (comma-separated lists).
     * @param messageContent 메시지.
     * @param listener 콜백.
     */
    public static void sendMessage(MessageContent messageContent, SendMessageListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("messageContent = %s, listener = %s", messageContent, listener));
        SocialHiveImpl.getInstance().sendMessage(messageContent, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Sends an invitation to the users named by uid.
     * @param messageContent 초대 메시지.
     * @param listener 콜백.
     */
    public static void sendInvitationMessage(MessageContent messageContent, SendMessageListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("messageContent = %s, listener = %s", messageContent, listener));
        SocialHiveImpl.getInstance().sendInvitationMessage(messageContent, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Opens a Hive web page: home, cafe, game, a user's profile, messages or the inquiry page.
     * @param hiveDialogType 페이지 종류.
     * @param vid USER and MESSAGE open the page of this user when given.
     * @param listener 콜백, called when the dialog closes.
     */
    public static void showHiveDialog(HiveDialogType hiveDialogType, String vid, ShowHiveDialogListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("hiveDialogType = %s, vid = %s, listener = %s", hiveDialogType, vid, listener));
        SocialHiveImpl.getInstance().showHiveDialog(hiveDialogType, vid, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Reads the count of unread messages.
     * @param listener 콜백.
     */
    public static void getBadgeInfo(SocialBadgeListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        SocialHiveImpl.getInstance().getBadgeInfo(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Friend relations that getFriends reads.
     */
    public enum FriendType {
        IN_GAME,
        ALL_GAME,
        OUT_GAME,
        INVITED
    }

    /**
     * How a friend is related; a friend flagged for several routes keeps the first of HIVE,
     * FACEBOOK, GAME, CONTACT.
     */
    public enum HiveRelationRoute {
        DEFAULT,
        HIVE,
        FACEBOOK,
        GAME,
        CONTACT
    }

    /**
     * Pages of the Hive web dialog; the value is the page's sub-path name.
     */
    public enum HiveDialogType {
        HOME("home"),
        CAFE("cafe"),
        GAME("game"),
        USER("user"),
        MESSAGE("message"),
        INQUIRY("inquiry"),
        MYINQUIRY("myinquiry"),
        CHATBOT("chatbot");

        private final String value;

        HiveDialogType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * A Hive user's profile.
     */
    public static class ProfileHive {
        public String vid;
        public String uid;
        public String identifier;
        public String userName;
        public String email;
        public String facebookId;
        public String profileImageUrl;
        public String country;
        public String birthday;
        public String gender;
        public String comment;
        public boolean testAccount;
        public boolean cached;
        public String assnet;
        public boolean gameFriend;
        public HiveRelationRoute relationRoute = HiveRelationRoute.DEFAULT;

        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            try {
                json.put("vid", vid);
                json.put("uid", uid);
                json.put("identifier", identifier);
                json.put("userName", userName);
                json.put("email", email);
                json.put("facebookId", facebookId);
                json.put("profileImageUrl", profileImageUrl);
                json.put("country", country);
                json.put("birthday", birthday);
                json.put("gender", gender);
                json.put("comment", comment);
                json.put("testAccount", testAccount);
                json.put("cached", cached);
                json.put("assnet", assnet);
                json.put("gameFriend", gameFriend);
                json.put("relationRoute", relationRoute != null ? relationRoute.name() : null);
            } catch (JSONException e) {
                LoggerImpl.w(TAG, "ProfileHive toJSON : " + e);
            }
            return json;
        }

        @Override
        public String toString() {
            return toJSON().toString();
        }
    }

    /**
     * A message or invitation. uid (or, for sendMessage, vid) holds one id or a comma-separated
     * list.
     */
    public static class MessageContent {
        public String vid;
        public String uid;
        public String message;
        public String imageUrl;
        public String thumbnailUrl;
        public boolean usePush;

        @Override
        public String toString() {
            return "MessageContent{vid=" + vid + ", uid=" + uid + ", message=" + message + ", imageUrl=" + imageUrl
                    + ", thumbnailUrl=" + thumbnailUrl + ", usePush=" + usePush + "}";
        }
    }

    /**
     * The count of unread messages.
     */
    public static class SocialBadge {
        public int messageCount;

        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            try {
                json.put("messageCount", messageCount);
            } catch (JSONException e) {
                LoggerImpl.w(TAG, "SocialBadge toJSON : " + e);
            }
            return json;
        }
    }

    public interface ProfileListener {
        void onProfile(ResultAPI resultAPI, List<ProfileHive> profileList);
    }

    public interface SendMessageListener {
        void onSendMessage(ResultAPI resultAPI);
    }

    public interface ShowHiveDialogListener {
        void onShowHiveDialog(ResultAPI resultAPI);
    }

    /**
     * Close callback of the web dialog with the parameters of the closing scheme (null when the
     * user closed it).
     */
    public interface ShowHiveDialogDataListener {
        void onShowHiveDialogWithData(ResultAPI resultAPI, JSONObject data);
    }

    public interface SocialBadgeListener {
        void onSocialBadge(ResultAPI resultAPI, SocialBadge socialBadge);
    }
}
