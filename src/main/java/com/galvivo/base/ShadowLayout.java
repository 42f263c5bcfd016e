/*
 * Draws a white rounded card behind each visible child before the children themselves. The paint's
 * shadow layer supplies the soft shadow, and the constructor scales the blur and offset by the
 * screen density. It also pads the layout so the shadow stays inside its bounds.
 */
package com.galvivo.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A FrameLayout that draws a white card with a soft shadow under each of its children (the
 * promotion's share buttons).
 */
public class ShadowLayout extends FrameLayout {
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF shadowRect = new RectF();
    private final float radius;
    private final float offset;

    public ShadowLayout(Context context) {
        this(context, null);
    }

    public ShadowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        radius = 4 * density;
        offset = 2 * density;
        shadowPaint.setColor(Color.WHITE);
        shadowPaint.setShadowLayer(radius, 0, offset, Color.argb(96, 0, 0, 0));
        // The shadow layer on the round rects is drawn through a software layer that uses this
        // paint.
        setLayerType(View.LAYER_TYPE_SOFTWARE, shadowPaint);
        setWillNotDraw(false);
        // The padding is the blur plus the offset; at density 2 that is 8 + 4 = 12 px on each
        // side.
        int padding = (int) (radius + offset);
        setPadding(padding, padding, padding, padding);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                shadowRect.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
                canvas.drawRoundRect(shadowRect, radius, radius, shadowPaint);
            }
        }
        // The children are drawn last, so they paint over their cards.
        super.dispatchDraw(canvas);
    }
}
