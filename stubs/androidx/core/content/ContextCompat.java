// Stand-in for androidx.core.content.ContextCompat (androidx.core, an AAR Maven Central does not
// serve): the Context's own drawable and colour look-ups.
package androidx.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class ContextCompat {
    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }

    @SuppressWarnings("deprecation")
    public static int getColor(Context context, int id) {
        return Build.VERSION.SDK_INT >= 23 ? context.getColor(id) : context.getResources().getColor(id);
    }
}
