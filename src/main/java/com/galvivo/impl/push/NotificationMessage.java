/*
 * Runs when a push notification is tapped. It reports the open to the server when the extras carry
 * an "open" value, saves the push, and clears notifications, the badge and stored notice messages.
 * Then it either opens a web link or launches the app's launcher activity, and it finishes when
 * the launched activity returns a result.
 */
package com.galvivo.impl.push;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.Push;
import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.LoggerImpl;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * Notification Touch Event, send return info to server
 *
 */
public class NotificationMessage extends Activity {
    private static final String TAG = "NotificationMessage";
    /**
     * Request codes that onActivityResult uses only for logging, since every code ends in
     * finish().
     */
    private static final int REQUEST_MARKETINTENT = 1;
    private static final int REQUEST_APPINTENT = 2;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tapped notification must supply extras; the code reads keys from them without a null
        // check.
        Bundle data = getIntent().getExtras();

        // Stores the application context only if none is set, so later Configuration.getContext()
        // callers get a non-null value.
        if (Configuration.getContext() == null) {
            Configuration.setContext(getApplicationContext());
        }

        //Send Opens data
        if(!TextUtils.isEmpty(data.getString("open"))) {
            // The report is asynchronous and its result is only logged; the activity does not wait
            // for it.
            PushNetwork.opens(data, new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                    if(!result.isSuccess()) {
                        LoggerImpl.wB(Push.TAG, "[NotificationMessage::onCreate] <PushNetwork.opens> failed : " + result.toString());
                    } else {
                        if(response.code != HttpURLConnection.HTTP_OK) {

                            // A non-200 reply body is parsed into a ResponseError only to log its
                            // details.
                            final PushNetwork.ResponseError responseError = new PushNetwork.ResponseError(response.content);
                            LoggerImpl.iB(Push.TAG, "[PushNetwork::ResponseOpens] " + responseError.toString());
                        } else {
                            LoggerImpl.iB(Push.TAG, "[PushNetwork::ResponseOpens] Success.");
                        }
                    }
                }
            });
        }

        //save pushinfo
        PushConfig.saveReceivedPush(this, data);

        //clear local barge
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Cancels every notification this app posted, not only the one that was tapped.
        nm.cancelAll();
        PushConfig.clearBadge(this);

        //clear memory notice msgs
        MsgsOfNoticeID.clearAllMsgs(this);

        //Active
        String active = getIntent().getExtras().getString("active");
        // The value must be longer than three characters and start with "web". substring(4) then
        // skips that prefix and one separator character, so "web:abc" yields "abc".
        if (!TextUtils.isEmpty(active) && active.length() > 3 && active.subSequence(0, 3).equals("web")) {
            String weblink = active.substring(4);
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(weblink));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A failed URL launch is logged, and the activity then finishes because no result
            // arrives.
            try {
                startActivityForResult(i, REQUEST_MARKETINTENT);
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        } else {
            // The target component comes from the push extras and is launched only if it is a
            // launcher activity of that package; otherwise the activity logs a warning and
            // finishes.
            String packageName = getIntent().getExtras().getString("packageName");
            String className = getIntent().getExtras().getString("className");

            if (!isLauncherActivity(packageName, className)) {
                LoggerImpl.wB(TAG, "[NotificationMessage::onCreate] not a launcher activity : " + packageName + "/" + className);
                finish();
                return;
            }

            ComponentName componetName = new ComponentName(packageName, className);
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.LAUNCHER");
            intent.setComponent(componetName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // All push extras are passed on, so the launched app can read the same payload.
            intent.putExtras(data);

            startActivityForResult(intent, REQUEST_APPINTENT);
        }
    }

    /**
     * Returns true only when both names are non-empty and the package has a MAIN/LAUNCHER activity
     * with exactly that class name; a null or empty query result gives false.
     */
    private boolean isLauncherActivity(String packageName, String className) {
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(className)) {
            return false;
        }
        Intent query = new Intent("android.intent.action.MAIN");
        query.addCategory("android.intent.category.LAUNCHER");
        query.setPackage(packageName);
        List<ResolveInfo> infos = getPackageManager().queryIntentActivities(query, 0);
        if (infos == null) {
            return false;
        }
        for (ResolveInfo info : infos) {
            if (info.activityInfo != null
                    && packageName.equals(info.activityInfo.packageName)
                    && className.equals(info.activityInfo.name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_MARKETINTENT:
                LoggerImpl.iB(TAG, "REQUEST_MARKETINTENT finish");
                finish();
                break;
            case REQUEST_APPINTENT:
                LoggerImpl.iB(TAG, "REQUEST_APPINTENT finish");
                finish();
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Hands the base context to HiveActivity.attachBaseContext first, so this activity uses
        // the context it returns.
        super.attachBaseContext(HiveActivity.attachBaseContext(newBase));
    }
}
