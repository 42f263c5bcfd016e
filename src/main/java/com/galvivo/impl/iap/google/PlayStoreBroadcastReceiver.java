/*
 * Forwards each received broadcast, with its context and intent unchanged, to the listener given
 * at construction.
 */
package com.galvivo.impl.iap.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the Play Store's purchases-updated broadcast to its listener.
 */
public class PlayStoreBroadcastReceiver extends BroadcastReceiver {
    public interface GooglePlayBroadcastListener {
        void receivedBroadcast(Context context, Intent intent);
    }

    private final GooglePlayBroadcastListener mListener;

    public PlayStoreBroadcastReceiver(GooglePlayBroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener is allowed; the broadcast is then dropped without any effect.
        if (mListener != null) {
            mListener.receivedBroadcast(context, intent);
        }
    }
}
