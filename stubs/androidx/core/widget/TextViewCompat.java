// Stand-in for androidx.core.widget.TextViewCompat (androidx.core, not served): the framework
// TextView's uniform auto-size, from API 26.
package androidx.core.widget;

import android.os.Build;
import android.widget.TextView;

public class TextViewCompat {
    public static void setAutoSizeTextTypeUniformWithConfiguration(TextView textView, int autoSizeMinTextSize,
            int autoSizeMaxTextSize, int autoSizeStepGranularity, int unit) {
        if (Build.VERSION.SDK_INT >= 26) {
            textView.setAutoSizeTextTypeUniformWithConfiguration(autoSizeMinTextSize, autoSizeMaxTextSize,
                    autoSizeStepGranularity, unit);
        }
    }
}
