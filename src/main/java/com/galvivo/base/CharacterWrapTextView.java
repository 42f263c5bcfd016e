package com.galvivo.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView that lets lines break between any characters, not only at spaces.
 */
public class CharacterWrapTextView extends AppCompatTextView {
    public CharacterWrapTextView(Context context) {
        super(context);
    }

    public CharacterWrapTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CharacterWrapTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Swapping spaces for no-break spaces stops word wrapping, so lines break at characters
        // instead; a null text clears the view.
        String strText = text == null ? null : text.toString().replace(" ", "\u00A0");
        super.setText(strText, type);
    }
}
