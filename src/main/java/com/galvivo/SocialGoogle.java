/*
 * Static front over the singleton from SocialGoogleImpl.getInstance(). Each of the four methods
 * logs its arguments with apiCalledLog under TAG, forwards the call, then logs with apiReturnLog.
 * That return log carries the connection flag for isConnected and an empty string for the others.
 * getMyProfile and getFriends hand back no value; their profiles reach the caller only through
 * SocialProfileGoogleListener as a list of ProfileGoogle.
 */
package com.galvivo;

import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.SocialGoogleImpl;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google social features: the signed-in Google profile.<br>
 */
public class SocialGoogle {
    /**
     * Tag passed with every API call and return log entry from this class.
     */
    public static final String TAG = "SocialGoogle";

    /**
     * Reads the Google profile, signing in to Google first when not connected.
     */
    public static void getMyProfile(SocialProfileGoogleListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        SocialGoogleImpl.getInstance().getMyProfile(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * The relation is SocialHive's FriendType; the friends come back through the same listener
     * type that getMyProfile uses.
     */
    public static void getFriends(SocialHive.FriendType friendType, SocialProfileGoogleListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("friendType = %s, listener = %s", friendType, listener));
        SocialGoogleImpl.getInstance().getFriends(friendType, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static boolean isConnected() {
        LoggerImpl.apiCalledLog(TAG, "");
        boolean connected = SocialGoogleImpl.getInstance().isConnected();
        // The flag is logged as "true" or "false" before it is returned, so the log shows what the
        // caller received.
        LoggerImpl.apiReturnLog(TAG, String.valueOf(connected));
        return connected;
    }

    public static void disconnect() {
        LoggerImpl.apiCalledLog(TAG, "");
        SocialGoogleImpl.getInstance().disconnect();
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * A Google user's profile.
     */
    public static class ProfileGoogle {
        public String userId;
        public String email;
        public String displayName;
        public String profileImageUrl;

        /**
         * With org.json, putting a null value removes the key, so a field left null is absent from
         * the output rather than written as JSON null.
         */
        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            try {
                json.put("userId", userId);
                json.put("email", email);
                json.put("displayName", displayName);
                json.put("profileImageUrl", profileImageUrl);
            } catch (JSONException e) {
                // On failure only a warning is logged, and the object is returned with whatever
                // keys were already set.
                LoggerImpl.w(TAG, "ProfileGoogle toJSON : " + e);
            }
            return json;
        }
    }

    public interface SocialProfileGoogleListener {
        void onProfile(ResultAPI resultAPI, List<ProfileGoogle> profileList);
    }
}
