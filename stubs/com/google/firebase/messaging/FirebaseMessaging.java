// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging). The messaging service is
// not rebuilt: the registration token is derived from the sender id and the app's package, and a
// message the push server sends to a token this app holds reaches the app's messaging service.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FirebaseMessaging {
    /** The action of the intent that hands a message to the app's FirebaseMessagingService. */
    public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final Set<String> issued = new HashSet<>();

    private final FirebaseApp app;

    public FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    /** Fails when the app has no sender id, since no token can be issued for it. */
    public Task<String> getToken() {
        String senderId = app.getOptions().getGcmSenderId();
        if (senderId == null || senderId.isEmpty()) {
            return new Task<>(null, new IllegalStateException("no sender id"));
        }
        String packageName = app.getApplicationContext().getPackageName();
        String token = senderId + ":" + Integer.toHexString((senderId + packageName).hashCode());
        synchronized (issued) {
            issued.add(token);
        }
        return new Task<>(token, null);
    }

    /**
     * What FCM does with a message sent to a token: when this app holds the token, its messaging
     * service (the one declared for MESSAGING_EVENT) is started with the data as extras. Returns
     * whether the message was handed over.
     */
    public static boolean deliver(Context context, String token, Map<String, String> data) {
        synchronized (issued) {
            if (!issued.contains(token)) {
                return false;
            }
        }
        Intent intent = new Intent(MESSAGING_EVENT).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) {
            return false;
        }
        intent.setClassName(context.getPackageName(), services.get(0).serviceInfo.name).putExtra("from", token.split(":")[0]);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        context.startService(intent);
        return true;
    }
}
