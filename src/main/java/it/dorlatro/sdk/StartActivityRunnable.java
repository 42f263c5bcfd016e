/*
 * Wraps an intent in a Runnable so it can be started later through DeviceInfo's shared application
 * context.
 */
package it.dorlatro.sdk;

import android.content.Intent;

final class StartActivityRunnable implements Runnable {
    
    final Intent intent;
    
    StartActivityRunnable(final Intent intent) {
        this.intent = intent;
    }
    
    @Override
    public void run() {
        DeviceInfo.appContext.startActivity(this.intent);
    }
}
