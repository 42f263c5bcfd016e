// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): the service that
// receives messages; subclasses override onMessageReceived and onNewToken. A MESSAGING_EVENT
// intent (FirebaseMessaging.deliver) becomes one RemoteMessage whose data are its string extras.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && FirebaseMessaging.MESSAGING_EVENT.equals(intent.getAction()) && intent.getExtras() != null) {
            Map<String, String> data = new HashMap<>();
            for (String key : intent.getExtras().keySet()) {
                if (!key.equals("from") && intent.getExtras().get(key) instanceof String) {
                    data.put(key, intent.getStringExtra(key));
                }
            }
            onMessageReceived(new RemoteMessage(intent.getStringExtra("from"), data, null));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
