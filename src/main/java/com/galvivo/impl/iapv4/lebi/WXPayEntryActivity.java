/*
 * Receives the intents that carry WeChat pay results and hands each one to LebiOnWXPay, both on
 * creation and on a new intent. It then finishes at once, so it shows no UI of its own.
 */
package com.galvivo.impl.iapv4.lebi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.galvivo.base.LoggerImpl;

public class WXPayEntryActivity extends Activity {

    /**
     * Set by LebiOnWXPay just before the pay request is sent.
     */
    private static String mOrderId;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        LoggerImpl.iB("MainActivity", "WXPayEntryActivity::onNewIntent");
        LebiOnWXPay.onActivityNewIntent(intent);
        // Finishing after the hand-off keeps this entry activity from staying on the back stack.
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LoggerImpl.iB("MainActivity", "WXPayEntryActivity::onCreate");
        LebiOnWXPay.onActivityCreated(this);
        finish();
    }

    public static void setOrderId(String orderId) {
        mOrderId = orderId;
    }

}
