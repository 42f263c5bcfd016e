// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging). The messaging service is
// not rebuilt: the registration token is derived from the sender id and the app's package.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

public class FirebaseMessaging {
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
        return new Task<>(senderId + ":" + Integer.toHexString((senderId + packageName).hashCode()), null);
    }
}
