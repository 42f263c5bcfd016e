/*
 * Obtains install referrer details from the Install Referrer library, calling it only by
 * reflection, and stores them in static DeviceInfo fields. connect builds a client into
 * DeviceInfo.pendingObject, then registers this object, wrapped in a dynamic proxy, as the state
 * listener. The setup result arrives at invoke, which either reads the referrer and disconnects or
 * schedules another connect. DeviceInfo.initialized is the shared flag that ends the process.
 */
package it.dorlatro.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class InstallReferrerFetcher implements InvocationHandler {

    /**
     * Runtime class of the built client, used to look up startConnection and getInstallReferrer;
     * it stays null if the library is absent, so those later calls fail inside their catch blocks.
     */
    private Class clientClass = null;
    /**
     * Counts retries already scheduled and is never reset, so the limit covers the whole life of
     * this instance.
     */
    private int retryCount = 0;
    private int maxRetries = 3;

    /**
     * Returns 0 when the call fails, including when installReferrer is null because the fetch
     * failed, since the resulting exception is caught here.
     */
    private long readClickTimestamp(Object installReferrer) {
        long clickTimestamp = 0;
        try {
            clickTimestamp = (Long) installReferrer.getClass().getMethod("getReferrerClickTimestampSeconds").invoke(installReferrer);
        } catch (Exception e) {

        }
        return clickTimestamp;
    }

    private Object createListenerProxy(Class installReferrerStateListenerClass) {
        Object proxy = null;
        try {
            // The proxy routes every listener callback to invoke on this instance.
            proxy = Proxy.newProxyInstance(installReferrerStateListenerClass.getClassLoader(), new Class[]{installReferrerStateListenerClass}, this);
        } catch (Exception e) {

        }
        return proxy;
    }

    private void registerListener(Class installReferrerStateListenerClass, Object proxy) {
        try {
            clientClass.getMethod("startConnection", installReferrerStateListenerClass).invoke(DeviceInfo.pendingObject, proxy);
        } catch (Exception e) {

        }
    }

    private void handleSetupFinished(Integer responseCode) {
        // Code 0 means the connection succeeded; -1, 1 and 3 schedule a retry; any other code,
        // such as 2, does nothing and leaves initialized false.
        switch (responseCode.intValue()) {
            case -1:
            case 1:
            case 3:
                retryConnection();
                break;
            case 0:
                try {
                    Object installReferrer = fetchInstallReferrer();
                    long clickTimestamp = readClickTimestamp(installReferrer);
                    long installBeginTimestamp = readInstallBeginTimestamp(installReferrer);
                    DeviceInfo.cachedReferrer = readInstallReferrer(installReferrer);
                    // Timestamps are stored as decimal strings, so a failed read is stored as "0".
                    DeviceInfo.cachedAdId = Long.toString(clickTimestamp);
                    DeviceInfo.cachedUrl = Long.toString(installBeginTimestamp);
                } catch (Exception e) {

                }
                // Set even when reading failed, so a later connect returns early instead of
                // reconnecting.
                DeviceInfo.initialized = true;
                disconnectClient();
                break;
            default:
                break;
        }
    }

    private long readInstallBeginTimestamp(Object installReferrer) {
        long installBeginTimestamp = 0;
        try {
            installBeginTimestamp = (Long) installReferrer.getClass().getMethod("getInstallBeginTimestampSeconds").invoke(installReferrer);
        } catch (Exception e) {

        }
        return installBeginTimestamp;
    }

    // The Install Referrer library is accessed by reflection so that it stays optional at runtime.
    private void initReferrerClient() {
        try {
            Object obj = Class.forName("com.android.installreferrer.api.InstallReferrerClient").getMethod("newBuilder", new Class[]{Context.class}).invoke(null, new Object[]{DeviceInfo.appContext});
            // The built client is kept in a shared static field that each call of connect
            // replaces, including retries.
            DeviceInfo.pendingObject = obj.getClass().getMethod("build", new Class[0]).invoke(obj, new Object[0]);
            clientClass = DeviceInfo.pendingObject.getClass();
        } catch (Exception e) {

        }
    }

    private Class loadStateListenerClass() {
        Class installReferrerStateListenerClass = null;
        try {
            installReferrerStateListenerClass = Class.forName("com.android.installreferrer.api.InstallReferrerStateListener");
        } catch (Exception e) {

        }
        return installReferrerStateListenerClass;
    }

    private String readInstallReferrer(Object installReferrer) {
        String referrer = "";
        try {
            referrer = (String) installReferrer.getClass().getMethod("getInstallReferrer").invoke(installReferrer);
        } catch (Exception e) {

        }
        return referrer;
    }

    private Object fetchInstallReferrer() {
        Object result = null;
        try {
            result = clientClass.getMethod("getInstallReferrer").invoke(DeviceInfo.pendingObject);
        } catch (Exception e) {

        }
        return result;
    }

    private void disconnectClient() {
        try {
            DeviceInfo.pendingObject.getClass().getMethod("endConnection").invoke(DeviceInfo.pendingObject);
        } catch (Exception e) {

        }
    }

    /**
     * Allows at most maxRetries (3) extra attempts, 3 s apart, posted to the main thread so the
     * callback thread is not blocked. After that it gives up by marking initialized.
     */
    private void retryConnection() {
        // With maxRetries 3, the first three failures raise retryCount from 0 to 3, and the fourth
        // failing callback falls through to set initialized.
        if (this.retryCount < this.maxRetries) {
            this.retryCount++;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    connect();
                }
            }, 3000);
            return;
        }
        DeviceInfo.initialized = true;
    }

    public void connect() {
        // The client is rebuilt before the initialized check, so even a call after completion
        // creates a new client object.
        initReferrerClient();
        if (DeviceInfo.initialized) {
            return;
        }
        Class installReferrerStateListenerClass = loadStateListenerClass();
        registerListener(installReferrerStateListenerClass, createListenerProxy(installReferrerStateListenerClass));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if (method == null) {
            return null;
        }
        // Only the setup-finished callback is handled; the disconnect callback and any other
        // method return null and change nothing.
        if (method.getName().equals("onInstallReferrerSetupFinished") &&
                args[0] instanceof Integer) {
            handleSetupFinished((Integer)args[0]);
            return null;
        }
        return null;
    }
}
