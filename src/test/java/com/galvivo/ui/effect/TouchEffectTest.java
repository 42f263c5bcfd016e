/*
 * Dispatches real ACTION_DOWN/ACTION_UP MotionEvents to a laid-out TextView that has a touch
 * effect installed, and counts clicks in a field. It then advances the main looper's clock with
 * Robolectric's shadow so that a delayed click can run. The same view is pressed twice in one
 * test, so the count carries over from the first press to the second check.
 */
package com.galvivo.ui.effect;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The popup buttons click through setTouchEffect: a release inside the view clicks after the
 * effect's delay, a release outside does not.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchEffectTest {
    /**
     * Shared by both presses: the final assertion still expects 1, because the outside release
     * must add nothing to the first click.
     */
    private int clicks = 0;

    /**
     * Down time and event time are both now, with meta state 0. The event is recycled only after
     * dispatch has returned, since obtain hands out pooled instances.
     */
    private void touch(TextView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void releaseInsideClicksAfterTheDelayAndOutsideDoesNot() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        // Gives the view 100x50 bounds. Without a layout its size is 0, and no point would lie
        // inside it.
        view.layout(0, 0, 100, 50);
        // The 150L here is the span that the looper is advanced by below. The lambda counts each
        // click and returns null.
        TouchEffectKt.setTouchEffect(view, Color.argb(117, 0, 0, 0), Color.TRANSPARENT, 150L, null, 0L,
                PorterDuff.Mode.SRC_ATOP, v -> { clicks++; return null; });

        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(0, clicks);
        // Advancing by exactly the 150 ms passed above is what lets the pending click run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(1, clicks);

        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        // x=300 lies beyond the 100-pixel width, so this release falls outside the view.
        touch(view, MotionEvent.ACTION_UP, 300, 10);
        // Waiting 500 ms, over three times the delay, shows that no click was merely postponed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, clicks);
    }
}
