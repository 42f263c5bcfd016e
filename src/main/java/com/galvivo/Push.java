/*
 * Static facade for push settings: each method logs its call through LoggerImpl, forwards to the
 * PushImpl singleton and logs a return entry. Results come back through the three listener
 * interfaces at the end. RemotePush, PushSetting and LocalPush are value holders: toJSON builds
 * their JSON form and toString prints it, so the call log records their content.
 */
package com.galvivo;

import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.PushImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote push consent, foreground display of pushes and local (scheduled) pushes.<br>
 */
public class Push {
    /**
     * Tag passed with every API call and return log entry from this class.
     */
    public static final String TAG = "Push";

    /**
     * Reads the stored push consent (notice, night); both are false until set.
     */
    public static void getRemotePush(RemotePushListener listener) {
        // String.format's %s prints the listener through its toString, or "null" for a null
        // listener.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        PushImpl.getInstance().getRemotePush(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Stores the push consent and sends it with the device token of every push service.
     */
    public static void setRemotePush(RemotePush remotePush, RemotePushListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("remotePush = %s, listener = %s", remotePush, listener));
        // remotePush is logged through its toString, which serialises it with toJSON.
        PushImpl.getInstance().setRemotePush(remotePush, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Reads whether remote and local pushes show while the game runs.
     */
    public static void getForegroundPush(PushSettingListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        PushImpl.getInstance().getForegroundPush(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Answers through the same PushSettingListener type as getForegroundPush.
     */
    public static void setForegroundPush(PushSetting setting, PushSettingListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("setting = %s, listener = %s", setting, listener));
        PushImpl.getInstance().setForegroundPush(setting, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Schedules a local push; one with the same noticeID replaces the earlier one.
     */
    public static void registerLocalPush(LocalPush localPush, LocalPushListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("localPush = %s, listener = %s", localPush, listener));
        PushImpl.getInstance().registerLocalPush(localPush, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Takes only the noticeID given at registration. There is no listener, so nothing reports
     * whether a push with that id existed.
     */
    public static void unregisterLocalPush(int noticeID) {
        LoggerImpl.apiCalledLog(TAG, String.format("noticeID = %d", noticeID));
        PushImpl.getInstance().unregisterLocalPush(noticeID);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Push consent: notice pushes and night-time pushes.
     */
    public static class RemotePush {
        /**
         * Public and mutable, unlike the final fields of PushSetting.
         */
        public boolean isAgreeNotice;
        public boolean isAgreeNight;

        public RemotePush(boolean isAgreeNotice, boolean isAgreeNight) {
            this.isAgreeNotice = isAgreeNotice;
            this.isAgreeNight = isAgreeNight;
        }

        /**
         * Builds a fresh JSONObject on each call. A JSONException is logged as a warning, and the
         * object is returned with whatever keys were put before it.
         */
        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            try {
                json.put("isAgreeNotice", isAgreeNotice);
                json.put("isAgreeNight", isAgreeNight);
            } catch (JSONException e) {
                LoggerImpl.w(TAG, "RemotePush toJSON : " + e);
            }
            return json;
        }

        @Override
        public String toString() {
            // Lets the call log show the JSON content rather than an object reference.
            return toJSON().toString();
        }
    }

    /**
     * Whether remote and local pushes show while the game is in the foreground.
     */
    public static class PushSetting {
        /**
         * Final fields, so a PushSetting can't change after construction; a changed setting needs
         * a new object.
         */
        private final boolean remotePushEnabledWhileRunning;
        private final boolean localPushEnabledWhileRunning;

        public PushSetting(boolean remotePushEnabledWhileRunning, boolean localPushEnabledWhileRunning) {
            this.remotePushEnabledWhileRunning = remotePushEnabledWhileRunning;
            this.localPushEnabledWhileRunning = localPushEnabledWhileRunning;
        }

        public boolean isRemotePushEnabledWhileRunning() {
            return remotePushEnabledWhileRunning;
        }

        public boolean isLocalPushEnabledWhileRunning() {
            return localPushEnabledWhileRunning;
        }

        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            try {
                // The JSON keys differ from the field names: useForegroundRemotePush and
                // useForegroundLocalPush.
                json.put("useForegroundRemotePush", remotePushEnabledWhileRunning);
                json.put("useForegroundLocalPush", localPushEnabledWhileRunning);
            } catch (JSONException e) {
                LoggerImpl.w(TAG, "PushSetting toJSON : " + e);
            }
            return json;
        }

        @Override
        public String toString() {
            return toJSON().toString();
        }
    }

    /**
     * A local push shown "after" seconds from registration. buckettype 1 groups the messages of
     * one noticeID into one notification of at most bucketsize lines.
     */
    public static class LocalPush {
        /**
         * Defaults to 1, so two pushes registered without setting noticeID share id 1, and the
         * later one replaces the earlier.
         */
        public int noticeID = 1;
        public String title;
        public String msg;
        public String bigmsg;
        public String ticker;
        public String type;
        public String icon;
        public String sound;
        public String active;
        /**
         * A long left at 0 unless set.
         */
        public long after;
        public String broadcastAction;
        /**
         * Left at 0 unless set, which is not the grouping value 1.
         */
        public int buckettype;
        /**
         * Defaults to 1, so a grouped notification holds one line unless this is raised.
         */
        public int bucketsize = 1;
        public String bigpicture;
        public String icon_color;

        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            try {
                json.put("noticeID", noticeID);
                // JSONObject.put removes the key when the value is null, so an unset String field
                // is absent from the JSON rather than written as null.
                json.put("title", title);
                json.put("msg", msg);
                json.put("bigmsg", bigmsg);
                json.put("ticker", ticker);
                json.put("type", type);
                json.put("icon", icon);
                json.put("sound", sound);
                json.put("active", active);
                // after and the three int fields are always written, with their defaults when
                // unset.
                json.put("after", after);
                json.put("broadcastAction", broadcastAction);
                json.put("buckettype", buckettype);
                json.put("bucketsize", bucketsize);
                json.put("bigpicture", bigpicture);
                json.put("icon_color", icon_color);
            } catch (JSONException e) {
                // On a JSONException the keys written so far remain in the returned object.
                LoggerImpl.w(TAG, "LocalPush toJSON : " + e);
            }
            return json;
        }

        @Override
        public String toString() {
            return toJSON().toString();
        }
    }

    /**
     * Used by both getRemotePush and setRemotePush to hand back the consent with its ResultAPI.
     */
    public interface RemotePushListener {
        void onPushToken(ResultAPI result, RemotePush remotePush);
    }

    /**
     * Used by both getForegroundPush and setForegroundPush.
     */
    public interface PushSettingListener {
        void onPushSetting(ResultAPI result, PushSetting pushSetting);
    }

    public interface LocalPushListener {
        /**
         * Hands back a LocalPush with the result of registerLocalPush.
         */
        void onRegisterLocalPush(ResultAPI result, LocalPush localPush);
    }
}
