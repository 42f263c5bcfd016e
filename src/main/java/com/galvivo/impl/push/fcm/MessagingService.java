/*
 * Turns a Firebase Cloud Messaging data payload into an Intent whose extras copy the payload,
 * flagged as a remote push, with its notice id shifted into a fixed range. PushConfig then filters
 * or rewrites the Intent; if it survives, it starts either a wake lock or a push-type display,
 * and, when it names a broadcastAction, is re-sent as a broadcast to this app only. Notification
 * payloads are only logged.
 */
package com.galvivo.impl.push.fcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galvivo.Configuration;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.push.PushConfig;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService
{
    private static final String TAG = "FirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        LoggerImpl.dB(TAG, "From: " + remoteMessage.getFrom());

        // Configuration's context takes precedence; the service's application context is used only
        // when none has been set.
        Context context = Configuration.getContext();
        if (context == null)
        {
            context = getApplicationContext();
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0)
        {
            LoggerImpl.dB(TAG, "Message data payload: " + remoteMessage.getData());
            Map<String, String> params = remoteMessage.getData();
            Intent intent = new Intent();
            for (String key : params.keySet())
            {
                LoggerImpl.iB(TAG, key + " = " + params.get(key));
                // Every payload entry is copied as a String extra, so later steps read these
                // values with getStringExtra.
                intent.putExtra(key, params.get(key));
            }
            // 参数增加表示是服务器推送的
            intent.putExtra("isRemotePush", true);

            // 统一推送ID归一化处理
            int noticeId = 1100001;
            try{
                // Example: a noticeID of "5" becomes 1000005, while a missing or non-numeric value
                // makes parseInt throw and the 1100001 default is kept. The extra is then replaced
                // by an int, so readers must use getIntExtra.
                noticeId = Integer.parseInt(intent.getStringExtra("noticeID")) + 1000000;
            }catch (Exception e){}
            intent.putExtra("noticeID", noticeId);

            // 判断消息有效性
            intent = PushConfig.setReceiveDataNew(context, intent);
            intent = PushConfig.setReceiveData(context, intent);
            // A null Intent after PushConfig means the message is dropped with no display and no
            // broadcast.
            if (intent == null)
            {
                return;
            }

            // A missing extra defaults to true, so only an explicit false suppresses display and
            // broadcast.
            Boolean isRemotePushOperation = intent.getBooleanExtra("isRemotePushOperation", true);
            if (!isRemotePushOperation)
            {
                return;
            }

            if (intent.getBooleanExtra("bScreenLock", false))
            {
                LoggerImpl.iB(TAG, "startPushWakeLock");
                PushConfig.startPushWakeLock(context, intent);
            }
            else
            {
                LoggerImpl.iB(TAG, "setPushType");
                PushConfig.setPushType(context, intent);
            }

            String broadcastAction = intent.getStringExtra("broadcastAction");
            // 判断是否需要发送广播
            if (!TextUtils.isEmpty(broadcastAction))
            {
                LoggerImpl.iB(TAG, "start broadcasting");
                Intent broadcastIntent = new Intent(intent.getStringExtra("broadcastAction"));

                broadcastIntent.putExtras(intent);

                String packageName = context.getPackageName();
                LoggerImpl.iB(TAG, "context.getPackageName() : " + packageName);
                broadcastIntent.setPackage(packageName);

                // 发送广播
                context.sendBroadcast(broadcastIntent);
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null)
        {
            LoggerImpl.dB(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }
}
