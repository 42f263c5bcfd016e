/*
 * setFitTextToBox turns fitting on and sets the height limit. After each draw, shrinkToFit lowers
 * the text size in 2 px steps while the first line's bottom bound, as returned by getLineBounds,
 * is greater than maxHeight.
 */
package com.galvivo.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView whose text shrinks, 2 px at a time, until its first line fits in the given height.
 */
public class TextFitTextView extends TextView {
    private boolean fit = false;
    private int maxHeight = -1;

    public TextFitTextView(Context context) {
        super(context);
    }

    public TextFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextFitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFitTextToBox(boolean fit, int maxHeight) {
        this.fit = fit;
        this.maxHeight = maxHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (fit) {
            shrinkToFit();
        }
    }

    private void shrinkToFit() {
        Rect bounds = new Rect();
        // The loop stops when maxHeight is not positive (the default -1 disables it), when there
        // are no lines, when the line fits, or once the size is 2 px or less.
        while (maxHeight > 0 && getLineCount() > 0 && getLineBounds(0, bounds) > maxHeight && getTextSize() > 2f) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() - 2f);
        }
    }
}
