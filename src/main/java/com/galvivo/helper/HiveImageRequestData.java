package com.galvivo.helper;

import android.os.Handler;

/**
 * A queued image request: where to answer, what to load, whom to tell.
 */
class HiveImageRequestData {
    private final Handler handler;
    private final String url;
    private final HiveImageLoadingListener listener;

    HiveImageRequestData(Handler handler, String url, HiveImageLoadingListener listener) {
        this.handler = handler;
        this.url = url;
        this.listener = listener;
    }

    Handler getHandler() {
        return handler;
    }

    String getUrl() {
        return url;
    }

    HiveImageLoadingListener getListener() {
        return listener;
    }
}
