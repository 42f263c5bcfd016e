package com.galvivo.impl.push.adm;

import android.content.Context;

import com.galvivo.Push;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.PushImpl;
import com.galvivo.impl.push.BaseRemotePush;

/**
 * Amazon Device Messaging. The SDK carries no ADM client, so this service is on only where the
 * ADM package is installed, and it never holds a token of its own: it sends nothing until one is
 * stored under "push.regid_amazon".
 */
public class ADM extends BaseRemotePush {
    public ADM(Context context, PushImpl.RemotePushType remotePushType) {
        super(context, remotePushType);
        isEnablePush = checkForAvailability("com.amazon.device.messaging");
    }

    @Override
    public void registerToken(Push.RemotePush remotePush, String logMessage) {
        if (!isEnablePush || PushImpl.getInstance().getRegisterdId(remotePushType).isEmpty()) {
            LoggerImpl.dB(Push.TAG, "[ADM] no ADM token, nothing to register");
            return;
        }
        super.registerToken(remotePush, logMessage);
    }
}
