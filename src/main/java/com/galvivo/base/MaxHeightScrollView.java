/*
 * A ScrollView whose measured height is capped by a dimension resource read at construction, so
 * content taller than the cap scrolls inside a box no taller than it. Every constructor runs init
 * to read that cap.
 */
package com.galvivo.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MaxHeightScrollView extends ScrollView
{
    
    private final int defaultHeight = 200;
    /**
     * Cap in pixels, read from the resource; it stays 0 in edit mode because init is not run
     * there.
     */
    private int maxHeight;
    
    public MaxHeightScrollView(Context context)
    {
        // As in the other constructors, init is skipped in the layout editor.
        super(context);
        if(!this.isInEditMode()) this.init(context, null);
    }
    
    public MaxHeightScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    	if(!this.isInEditMode()) this.init(context, attrs);
    }
    
    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        if(!this.isInEditMode()) this.init(context, attrs);
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        if(!this.isInEditMode()) this.init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        this.maxHeight = Resource.getDimensionPixelSize(context, "com_galvivo_sdk_default_popup_scroll_max_height");
    }
    
    /**
     * The parent's height spec is replaced rather than combined: with a 300 px cap, 500 px of
     * content gives a 300 px view that scrolls, while 120 px of content gives 120 px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Limit the height to at most maxHeight.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(this.maxHeight, MeasureSpec.AT_MOST));
    }
}
