// Stand-in for androidx.core.widget.ContentLoadingProgressBar (androidx.core, not served): a
// framework ProgressBar that show() makes visible and hide() removes.
package androidx.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

public class ContentLoadingProgressBar extends ProgressBar {
    public ContentLoadingProgressBar(Context context) {
        super(context);
    }

    public ContentLoadingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
