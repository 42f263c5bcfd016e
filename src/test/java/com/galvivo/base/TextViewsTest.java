/*
 * Runs the two custom text views under Robolectric. TextFitTextView must end with a smaller text
 * size after a full measure, layout and draw into a fixed box. CharacterWrapTextView must store
 * its text with spaces turned into no-break spaces, and must read null text back as empty.
 */
package com.galvivo.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextViewsTest {

    @Test
    public void fittedTextShrinksUntilItsFirstLineFits() {
        TextFitTextView view = new TextFitTextView(RuntimeEnvironment.getApplication());
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60f);
        view.setText("Promotion");
        view.setFitTextToBox(true, 30);
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 200);
        // The whole pass runs, up to drawing on a 400x200 bitmap that matches the exact measure
        // specs, before the size is read. Starting at 60px, "Promotion" must end below 60.
        view.draw(new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
        assertTrue(view.getTextSize() < 60f);
    }

    @Test
    public void wrappedTextBreaksBetweenAnyCharacters() {
        CharacterWrapTextView view = new CharacterWrapTextView(RuntimeEnvironment.getApplication());
        view.setText("terms of service");
        // Each space becomes U+00A0, a no-break space, so no line can break at the word gaps.
        assertEquals("terms\u00A0of\u00A0service", view.getText().toString());

        // Null text is accepted and reads back as an empty string.
        view.setText(null);
        assertEquals("", view.getText().toString());
    }
}
