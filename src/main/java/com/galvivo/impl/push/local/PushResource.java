package com.galvivo.impl.push.local;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One registered local push as saved by PushResourceHandler. elapsedRealtime and savedCurrentTime
 * are the clocks at registration; the alarm fires triggerAtTime ms after elapsedRealtime.
 */
public class PushResource {
    public String pushID;
    public String title;
    public String msg;
    public String bigmsg;
    public String ticker;
    public String noticeID;
    public String type;
    public String icon;
    public String sound;
    public String active;
    public String packageName;
    public long elapsedRealtime;
    public long savedCurrentTime;
    public long triggerAtTime;
    public String broadcastAction;
    public int buckettype;
    public int bucketsize;
    public String bigpicture;
    public String icon_color;

    public PushResource(String pushID, String title, String msg, String bigmsg, String ticker, String noticeID, String type,
                        String icon, String sound, String active, String packageName, long elapsedRealtime, long savedCurrentTime,
                        long triggerAtTime, String broadcastAction, int buckettype, int bucketsize, String bigpicture, String icon_color) {
        this.pushID = pushID;
        this.title = title;
        this.msg = msg;
        this.bigmsg = bigmsg;
        this.ticker = ticker;
        this.noticeID = noticeID;
        this.type = type;
        this.icon = icon;
        this.sound = sound;
        this.active = active;
        this.packageName = packageName;
        this.elapsedRealtime = elapsedRealtime;
        this.savedCurrentTime = savedCurrentTime;
        this.triggerAtTime = triggerAtTime;
        this.broadcastAction = broadcastAction;
        this.buckettype = buckettype;
        this.bucketsize = bucketsize;
        this.bigpicture = bigpicture;
        this.icon_color = icon_color;
    }

    JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put("pushID", pushID).put("title", title).put("msg", msg).put("bigmsg", bigmsg).put("ticker", ticker)
                .put("noticeID", noticeID).put("type", type).put("icon", icon).put("sound", sound).put("active", active)
                .put("packageName", packageName).put("elapsedRealtime", elapsedRealtime).put("savedCurrentTime", savedCurrentTime)
                .put("triggerAtTime", triggerAtTime).put("broadcastAction", broadcastAction).put("buckettype", buckettype)
                .put("bucketsize", bucketsize).put("bigpicture", bigpicture).put("icon_color", icon_color);
    }

    static PushResource fromJSON(JSONObject json) {
        return new PushResource(json.optString("pushID"), json.optString("title"), json.optString("msg"), json.optString("bigmsg"),
                json.optString("ticker"), json.optString("noticeID"), json.optString("type"), json.optString("icon"),
                json.optString("sound"), json.optString("active"), json.optString("packageName"), json.optLong("elapsedRealtime"),
                json.optLong("savedCurrentTime"), json.optLong("triggerAtTime"), json.optString("broadcastAction"),
                json.optInt("buckettype"), json.optInt("bucketsize", 1), json.optString("bigpicture"), json.optString("icon_color"));
    }
}
