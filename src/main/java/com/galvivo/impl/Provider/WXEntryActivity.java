/*
 * An activity that opens only to pass its launch intent or new intent to ProviderWeChatImpl and
 * then finishes at once, so it shows no screen of its own. Its base context is wrapped by
 * HiveActivity.attachBaseContext before use.
 */
package com.galvivo.impl.Provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.galvivo.HiveActivity;
import com.galvivo.base.LoggerImpl;

public class WXEntryActivity extends Activity {

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LoggerImpl.iB("MainActivity","WXEntryActivity::onNewIntent");
        ProviderWeChatImpl.onActivityNewIntent(intent);
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoggerImpl.iB("MainActivity","WXEntryActivity::onCreate");
        ProviderWeChatImpl.onActivityCreated(this);
        finish();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(HiveActivity.attachBaseContext(base));
    }

}
