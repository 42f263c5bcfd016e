package com.galvivo.impl.push.local;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galvivo.Push;
import com.galvivo.base.LoggerImpl;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the registered local pushes, by noticeID, in the app's private preferences so their
 * alarms can be set again after a restart or reboot.
 */
public class PushResourceHandler {
    private static final String PREFERENCES = "hive_local_push";
    private static final String KEY_RESOURCES = "resources";

    public static synchronized LinkedHashMap<String, PushResource> load(Context context) {
        LinkedHashMap<String, PushResource> map = new LinkedHashMap<>();
        String saved = preferences(context).getString(KEY_RESOURCES, "{}");
        try {
            JSONObject json = new JSONObject(saved);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, PushResource.fromJSON(json.getJSONObject(key)));
            }
        } catch (JSONException e) {
            LoggerImpl.wB(Push.TAG, "[PushResourceHandler] load : " + e);
        }
        return map;
    }

    public static synchronized void save(Context context, LinkedHashMap<String, PushResource> map) {
        JSONObject json = new JSONObject();
        try {
            for (String key : map.keySet()) {
                json.put(key, map.get(key).toJSON());
            }
        } catch (JSONException e) {
            LoggerImpl.wB(Push.TAG, "[PushResourceHandler] save : " + e);
        }
        preferences(context).edit().putString(KEY_RESOURCES, json.toString()).commit();
    }

    /**
     * Copies the stored push of noticeID into the intent's extras, as LocalPushReceiver reads them.
     */
    public static Intent putIntentExtra(Intent intent, String noticeID, LinkedHashMap<String, PushResource> map) {
        PushResource resource = map.get(noticeID);
        if (resource == null) {
            return intent;
        }
        return intent.putExtra("noticeID", Integer.parseInt(resource.noticeID))
                .putExtra("title", resource.title)
                .putExtra("msg", resource.msg)
                .putExtra("bigmsg", resource.bigmsg)
                .putExtra("ticker", resource.ticker)
                .putExtra("type", resource.type)
                .putExtra("icon", resource.icon)
                .putExtra("sound", resource.sound)
                .putExtra("active", resource.active)
                .putExtra("packageName", resource.packageName)
                .putExtra("broadcastAction", resource.broadcastAction)
                .putExtra("buckettype", resource.buckettype)
                .putExtra("bucketsize", resource.bucketsize)
                .putExtra("bigpicture", resource.bigpicture)
                .putExtra("icon_color", resource.icon_color)
                .putExtra("isRemotePush", false);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
