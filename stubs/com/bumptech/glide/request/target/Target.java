// Stand-in for com.bumptech.glide.request.target.Target (Glide, not served): what receives a loaded
// image, or the error drawable when the load failed.
package com.bumptech.glide.request.target;

import android.graphics.drawable.Drawable;

public interface Target<R> {
    void onResourceReady(R resource);

    void onLoadFailed(Drawable errorDrawable);
}
