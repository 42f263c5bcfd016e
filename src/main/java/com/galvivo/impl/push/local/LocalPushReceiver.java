package com.galvivo.impl.push.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.Push;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.push.PushConfig;

import java.util.LinkedHashMap;

/**
 * The alarm of a local push: the push is taken out of the store (it fires once) and shown, the
 * same way a remote push is.
 */
public class LocalPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Configuration.getContext() == null) {
            Configuration.setContext(context.getApplicationContext());
        }
        String noticeID = String.valueOf(intent.getIntExtra("noticeID", 1));
        LoggerImpl.iB(Push.TAG, "[LocalPushReceiver] noticeID : " + noticeID);

        LinkedHashMap<String, PushResource> resultState = PushResourceHandler.load(context);
        if (resultState.remove(noticeID) != null) {
            PushResourceHandler.save(context, resultState);
        }

        Intent data = PushConfig.setReceiveData(context, PushConfig.setReceiveDataNew(context, new Intent(intent)));
        if (data == null || !data.getBooleanExtra("isLocalPushOperation", true)) {
            return;
        }
        if (data.getBooleanExtra("bScreenLock", false)) {
            PushConfig.startPushWakeLock(context, data);
        } else {
            PushConfig.setPushType(context, data);
        }

        String broadcastAction = data.getStringExtra("broadcastAction");
        if (!TextUtils.isEmpty(broadcastAction)) {
            Intent broadcastIntent = new Intent(broadcastAction).putExtras(data).setPackage(context.getPackageName());
            context.sendBroadcast(broadcastIntent);
        }
    }
}
