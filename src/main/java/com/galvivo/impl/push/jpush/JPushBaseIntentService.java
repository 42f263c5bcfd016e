package com.galvivo.impl.push.jpush;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the JPush message service: each intent delivered to the service reaches onMessage on
 * the service's worker thread.
 */
public abstract class JPushBaseIntentService extends IntentService {
    public JPushBaseIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            onMessage(this, intent);
        }
    }

    protected abstract void onMessage(Context context, Intent intent);
}
