// Stand-in for com.bumptech.glide.request.target.DrawableImageViewTarget (Glide, not served): shows the
// loaded Drawable in its ImageView, starting it if it is animated.
package com.bumptech.glide.request.target;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class DrawableImageViewTarget implements Target<Drawable> {
    private final ImageView view;

    public DrawableImageViewTarget(ImageView view) {
        this.view = view;
    }

    public ImageView getView() {
        return view;
    }

    @Override
    public void onResourceReady(Drawable resource) {
        view.setImageDrawable(resource);
        if (resource instanceof Animatable) ((Animatable) resource).start();
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        view.setImageDrawable(errorDrawable);
    }
}
