// Stand-in for androidx.core.graphics.ColorUtils (androidx.core, not served): blends two ARGB colours.
package androidx.core.graphics;

import android.graphics.Color;

public class ColorUtils {
    /** Each channel is color1 * (1 - ratio) + color2 * ratio. */
    public static int blendARGB(int color1, int color2, float ratio) {
        float inverse = 1 - ratio;
        return Color.argb(
                (int) (Color.alpha(color1) * inverse + Color.alpha(color2) * ratio),
                (int) (Color.red(color1) * inverse + Color.red(color2) * ratio),
                (int) (Color.green(color1) * inverse + Color.green(color2) * ratio),
                (int) (Color.blue(color1) * inverse + Color.blue(color2) * ratio));
    }
}
