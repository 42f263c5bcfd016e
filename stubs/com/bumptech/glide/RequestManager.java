// Stand-in for com.bumptech.glide.RequestManager (Glide, not served): starts a request for an image
// URL, path or drawable resource.
package com.bumptech.glide;

import android.content.Context;

public class RequestManager {
    private final Context context;

    RequestManager(Context context) {
        this.context = context;
    }

    public RequestBuilder load(String url) {
        return new RequestBuilder(context, url);
    }

    public RequestBuilder load(Integer resourceId) {
        return new RequestBuilder(context, resourceId);
    }
}
