/*
 * Public Facebook calls that the game makes through static methods. Each method first logs its
 * name and arguments under TAG, then hands the work to the SocialFacebookImpl singleton, then
 * writes a return log. Results reach the game through the listener interfaces at the end, not
 * through return values, except for isConnected and getAccessToken, which answer at once.
 * ProfileFacebook and SocialFacebookMessage carry data to and from those calls.
 */
package com.galvivo;

import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.SocialFacebookImpl;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook social features: profile, friends, game requests and link posts. Each call signs in to
 * Facebook first when no valid token is held.<br>
 */
public class SocialFacebook {
    /**
     * Label under which every called and return log entry of this class is written.
     */
    public static final String TAG = "SocialFacebook";

    /**
     * The profile arrives as a list in ProfileListener.onProfile, the same listener type that
     * getFriends uses.
     */
    public static void getMyProfile(ProfileListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        SocialFacebookImpl.getInstance().getMyProfile(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Reads the ids of the user's friends who use this app, over every page.
     */
    public static void getFriends(ProfileListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        SocialFacebookImpl.getInstance().getFriends(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Sends a game request to the given recipients, or lets the user pick among app users.
     */
    public static void sendMessage(SocialFacebookMessage message, SendMessageFacebookListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("message = %s, listener = %s", message, listener));
        // The public name sendMessage maps to sendMessageFacebook in the implementation.
        SocialFacebookImpl.getInstance().sendMessageFacebook(message, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Invites friends who do not use this app yet.
     */
    public static void showInvitationDialog(SocialFacebookMessage message, ShowInvitationDialogListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("message = %s, listener = %s", message, listener));
        // The listener gets the chosen recipients as a list of strings.
        SocialFacebookImpl.getInstance().showInvitationDialog(message, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Shares a link on the user's timeline.
     */
    public static void postFacebook(String contentURL, PostFacebookListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("contentURL = %s, listener = %s", contentURL, listener));
        SocialFacebookImpl.getInstance().postFacebook(contentURL, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static boolean isConnected() {
        LoggerImpl.apiCalledLog(TAG, "");
        boolean connected = SocialFacebookImpl.getInstance().isConnected();
        LoggerImpl.apiReturnLog(TAG, String.valueOf(connected));
        return connected;
    }

    public static String getAccessToken() {
        LoggerImpl.apiCalledLog(TAG, "");
        String token = SocialFacebookImpl.getInstance().getAccessToken();
        // Only the token's length is logged, never its text. For example, a 180-character token
        // logs "180", and a null token logs an empty string.
        LoggerImpl.apiReturnLog(TAG, token != null ? String.valueOf(token.length()) : "");
        return token;
    }

    public static void disconnect() {
        LoggerImpl.apiCalledLog(TAG, "");
        // Nothing is reported back, so the game learns the new state only by calling isConnected
        // afterwards.
        SocialFacebookImpl.getInstance().disconnect();
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * A Facebook user's profile; friends carry only uid.
     */
    public static class ProfileFacebook {
        public String uid;
        public String email;
        public String username;
        public String profileImageUrl;

        /**
         * Null fields are passed to JSONObject.put unchanged, so a friend entry that holds only
         * uid still yields an object.
         */
        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            try {
                json.put("uid", uid);
                json.put("email", email);
                json.put("username", username);
                json.put("profileImageUrl", profileImageUrl);
            } catch (JSONException e) {
                // A JSONException is only logged as a warning, and the partly filled object is
                // still returned.
                LoggerImpl.w(TAG, "ProfileFacebook toJSON : " + e);
            }
            return json;
        }
    }

    /**
     * The content of a game request or invitation.
     */
    public static class SocialFacebookMessage {
        public String dialogTitle;
        public String message;
        public String data;
        /**
         * Optional list of target user ids, joined with commas in toString.
         */
        public String[] recipients;

        @Override
        public String toString() {
            return "SocialFacebookMessage{dialogTitle=" + dialogTitle + ", message=" + message + ", data=" + data
                    + ", recipients=" + (recipients != null ? String.join(",", recipients) : null) + "}";
        }
    }

    public interface ProfileListener {
        void onProfile(ResultAPI resultAPI, List<ProfileFacebook> profileList);
    }

    public interface SendMessageFacebookListener {
        void onSendMessageFacebook(ResultAPI resultAPI);
    }

    public interface ShowInvitationDialogListener {
        void onShowInvitationDialog(ResultAPI resultAPI, List<String> recipients);
    }

    public interface PostFacebookListener {
        void onPostFacebook(ResultAPI resultAPI);
    }
}
