/*
 * Push intent service subclass whose onMessage only logs that it was called; the no-argument
 * constructor passes a null name to the named constructor.
 */
package com.galvivo.impl.push.jpush;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.galvivo.base.LoggerImpl;

/**
 * 极光的服务
 */
public class JPushIntentService extends JPushBaseIntentService
{
    private static final String TAG = "JPushIntentService";

    Handler handler = new Handler();

    public JPushIntentService(String name)
    {
        super(name);
    }

    public JPushIntentService()
    {
        this(null);
    }

    @Override
    protected void onMessage(Context context, Intent intent)
    {
        LoggerImpl.iB(TAG, "onMessage");
    }
}
