// Stand-in for androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
// (androidx.vectordrawable, an AAR Maven Central does not serve): wraps the framework's own
// AnimatedVectorDrawable inflated from the resource, and starts and stops it.
package androidx.vectordrawable.graphics.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

public class AnimatedVectorDrawableCompat extends DrawableWrapper implements Animatable {
    private AnimatedVectorDrawableCompat(Drawable drawable) {
        super(drawable);
    }

    /** Null when the resource cannot be inflated. */
    public static AnimatedVectorDrawableCompat create(Context context, int resId) {
        try {
            Drawable drawable = context.getDrawable(resId);
            return drawable == null ? null : new AnimatedVectorDrawableCompat(drawable);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    @Override
    public void start() {
        if (getDrawable() instanceof Animatable) ((Animatable) getDrawable()).start();
    }

    @Override
    public void stop() {
        if (getDrawable() instanceof Animatable) ((Animatable) getDrawable()).stop();
    }

    @Override
    public boolean isRunning() {
        return getDrawable() instanceof Animatable && ((Animatable) getDrawable()).isRunning();
    }
}
