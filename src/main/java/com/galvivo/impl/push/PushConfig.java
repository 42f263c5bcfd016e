/*
 * Turns push intents into posted notifications. setReceiveDataNew drops pushes with nothing to
 * show. setReceiveData adds the component to open, whether to show while the app is in front, and
 * the lock state. startPushWakeLock (waking the screen first) or setPushType then posts the
 * notification, and a tap opens NotificationMessage with all extras. The badge count, last opened
 * push and sender ids live in Property, and each change is written out at once.
 */
package com.galvivo.impl.push;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;

import com.galvivo.Push;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows received pushes, remote (FCM) and local alike: checks a push, decides whether it shows now,
 * builds its notification (tapping it opens NotificationMessage) and keeps the badge count.
 */
public class PushConfig {
    /**
     * The notification channel used from API 26; setPushType creates it on first use.
     */
    public static final String CHANNEL_ID = "hive_push";

    /**
     * Drops a push that has nothing to show (no title and no message): null.
     */
    public static Intent setReceiveDataNew(Context context, Intent intent) {
        // A title alone or a message alone is enough for the push to pass.
        if (intent == null || (TextUtils.isEmpty(intent.getStringExtra("title")) && TextUtils.isEmpty(intent.getStringExtra("msg")))) {
            LoggerImpl.iB(Push.TAG, "[PushConfig] push without title and message dropped");
            return null;
        }
        return intent;
    }

    /**
     * Fills what showing needs: the app to open (its launcher activity unless the push names one),
     * whether the push shows while the game is in front ("isRemotePushOperation" or
     * "isLocalPushOperation", from the foreground push setting) and whether the screen is locked.
     */
    public static Intent setReceiveData(Context context, Intent intent) {
        if (intent == null) {
            return null;
        }
        // Both extras must be present to be kept. If either is missing, both are set from the
        // launcher activity; with no launcher activity they stay as they were.
        if (TextUtils.isEmpty(intent.getStringExtra("packageName")) || TextUtils.isEmpty(intent.getStringExtra("className"))) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            ComponentName component = launch != null ? launch.getComponent() : null;
            if (component != null) {
                intent.putExtra("packageName", component.getPackageName());
                intent.putExtra("className", component.getClassName());
            }
        }
        // A push without isRemotePush is treated as local.
        boolean isRemote = intent.getBooleanExtra("isRemotePush", false);
        String settingKey = isRemote ? "push.is_remote_push_enabled_on_running" : "push.is_local_push_enabled_on_running";
        // In the background the push always shows; in front, the stored setting decides and
        // defaults to "true". Boolean.valueOf accepts only a case-insensitive "true", so any other
        // stored text hides foreground pushes.
        boolean show = !isAppInForeground(context) || Boolean.valueOf(Property.getInstance().getValue(settingKey, "true"));
        intent.putExtra(isRemote ? "isRemotePushOperation" : "isLocalPushOperation", show);

        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Counts as unlocked when the keyguard service is unavailable.
        intent.putExtra("bScreenLock", keyguard != null && keyguard.isKeyguardLocked());
        return intent;
    }

    /**
     * Foreground means a process named exactly as the package has foreground importance, so a
     * process such as "pkg:remote" never matches. A null process list counts as background.
     */
    private static boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && context.getPackageName().equals(process.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wakes the screen for a push that arrives while it is locked, then shows it.
     */
    public static void startPushWakeLock(Context context, Intent intent) {
        // Without the power service the push still shows, just without waking the screen.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            @SuppressWarnings("deprecation")
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "hive:push");
            // The timeout releases the lock after 5000 ms, so no release call is needed.
            wakeLock.acquire(5000);
        }
        setPushType(context, intent);
    }

    /**
     * Posts the notification of a push under its noticeID. buckettype 1 shows the notice's newest
     * bucketsize messages in one notification; bigmsg shows as expanded text.
     */
    public static void setPushType(Context context, Intent intent) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        // The channel is created only when absent, so changing its name or importance here leaves
        // an existing channel unchanged.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Pushes without noticeID share id 1, so each replaces the last notification posted under
        // it.
        int noticeID = intent.getIntExtra("noticeID", 1);
        String title = intent.getStringExtra("title");
        String msg = intent.getStringExtra("msg");
        // An empty title falls back to the app's label.
        if (TextUtils.isEmpty(title)) {
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        android.app.Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new android.app.Notification.Builder(context, CHANNEL_ID) : new android.app.Notification.Builder(context);
        builder.setContentTitle(title)
                .setContentText(msg)
                .setTicker(intent.getStringExtra("ticker"))
                .setSmallIcon(getIconId(context, intent.getStringExtra("icon")))
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis());
        // A colour string that Color.parseColor cannot read is logged and skipped.
        if (!TextUtils.isEmpty(intent.getStringExtra("icon_color"))) {
            try {
                builder.setColor(Color.parseColor(intent.getStringExtra("icon_color")));
            } catch (IllegalArgumentException e) {
                LoggerImpl.wB(Push.TAG, "[PushConfig] icon_color : " + e);
            }
        }
        // The sound extra is a raw resource name; an unknown name gives id 0, and then no sound is
        // set.
        int soundId = TextUtils.isEmpty(intent.getStringExtra("sound")) ? 0
                : context.getResources().getIdentifier(intent.getStringExtra("sound"), "raw", context.getPackageName());
        if (soundId != 0) {
            builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId));
        }
        // Bucket pushes store msg under noticeID and list the newest lines; for example,
        // bucketsize 3 after messages A, B, C, D shows D, C, B. A bucketsize below 1 keeps one
        // line, and bigmsg is ignored in this case.
        if (intent.getIntExtra("buckettype", 0) == 1) {
            android.app.Notification.InboxStyle inbox = new android.app.Notification.InboxStyle().setBigContentTitle(title);
            for (String line : MsgsOfNoticeID.addMsg(noticeID, msg, intent.getIntExtra("bucketsize", 1))) {
                inbox.addLine(line);
            }
            builder.setStyle(inbox);
        } else if (!TextUtils.isEmpty(intent.getStringExtra("bigmsg"))) {
            builder.setStyle(new android.app.Notification.BigTextStyle().bigText(intent.getStringExtra("bigmsg")));
        }

        Intent open = new Intent(context, NotificationMessage.class).putExtras(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using noticeID as the request code keeps one pending intent per notice.
        // FLAG_UPDATE_CURRENT refreshes its extras with the newest push, and Android 12 and later
        // require FLAG_IMMUTABLE or FLAG_MUTABLE.
        builder.setContentIntent(PendingIntent.getActivity(context, noticeID, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // The stored count rises by one per post, e.g. 2 becomes 3, and is written before posting.
        // A stored value that is not an integer throws NumberFormatException, and nothing is
        // posted.
        int badge = Integer.parseInt(Property.getInstance().getValue("push.badge_count", "0")) + 1;
        Property.getInstance().setValue("push.badge_count", String.valueOf(badge));
        Property.getInstance().writeProperties(context);
        builder.setNumber(badge);

        nm.notify(noticeID, builder.build());
        LoggerImpl.iB(Push.TAG, "[PushConfig] notified : " + noticeID);
    }

    /**
     * Falls back from the named drawable to the app icon, then to a system icon, since the small
     * icon must be a valid resource.
     */
    private static int getIconId(Context context, String iconName) {
        int id = TextUtils.isEmpty(iconName) ? 0 : context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        if (id == 0) {
            id = context.getApplicationInfo().icon;
        }
        return id != 0 ? id : android.R.drawable.ic_dialog_info;
    }

    /**
     * Sets the launcher badge back to zero.
     */
    public static void clearBadge(Context context) {
        // The stored count is reset even when no launcher activity exists to address the
        // broadcast.
        Property.getInstance().setValue("push.badge_count", "0");
        Property.getInstance().writeProperties(context);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null && launch.getComponent() != null) {
            Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE")
                    .putExtra("badge_count", 0)
                    .putExtra("badge_count_package_name", context.getPackageName())
                    .putExtra("badge_count_class_name", launch.getComponent().getClassName());
            context.sendBroadcast(badge);
        }
    }

    /**
     * Keeps the data of the last opened push, as JSON, in Property "push.received_push".
     */
    public static void saveReceivedPush(Context context, Bundle data) {
        // Null data stores an empty object, "{}".
        JSONObject json = new JSONObject();
        if (data != null) {
            for (String key : data.keySet()) {
                try {
                    json.put(key, JSONObject.wrap(data.get(key)));
                } catch (JSONException e) {
                    // A key whose value cannot be put is logged and skipped, and the other keys
                    // are still saved.
                    LoggerImpl.wB(Push.TAG, "[PushConfig] saveReceivedPush : " + e);
                }
            }
        }
        Property.getInstance().setValue("push.received_push", json.toString());
        Property.getInstance().writeProperties(context);
    }

    /**
     * The FCM sender ids the stored token was issued for.
     */
    public static String[] loadSenderIDs(Context context) {
        try {
            // A missing setting reads as "[]" and unreadable stored JSON is caught, so both give
            // an empty array.
            JSONArray ids = new JSONArray(Property.getInstance().getValue("push.sender_ids", "[]"));
            String[] senderIds = new String[ids.length()];
            for (int i = 0; i < ids.length(); i++) {
                senderIds[i] = ids.getString(i);
            }
            return senderIds;
        } catch (JSONException e) {
            return new String[0];
        }
    }

    /**
     * Replaces the whole stored list; loadSenderIDs reads it back in the same order.
     */
    public static void saveSenderIDs(Context context, String[] senderIds) {
        JSONArray ids = new JSONArray();
        for (String id : senderIds) {
            ids.put(id);
        }
        Property.getInstance().setValue("push.sender_ids", ids.toString());
        Property.getInstance().writeProperties(context);
    }
}
