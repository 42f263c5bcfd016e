// Stand-in for androidx.recyclerview.widget.LinearSmoothScroller (androidx.recyclerview, not served):
// animates the stand-in RecyclerView's scroll until the target item's view fits as its snap
// preference asks, at calculateSpeedPerPixel milliseconds a pixel.
package androidx.recyclerview.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

/**
 * Unlike the library's scroller, which keeps laying out and stepping until the target appears,
 * this one acts only on a target view already laid out: start() measures it once and animates
 * scrollY or scrollX with one ObjectAnimator.
 */
public class LinearSmoothScroller {
    public static final int SNAP_TO_START = -1;
    public static final int SNAP_TO_END = 1;
    public static final int SNAP_TO_ANY = 0;
    private static final float MILLISECONDS_PER_INCH = 25f;

    private final DisplayMetrics displayMetrics;
    private RecyclerView recyclerView;
    private int targetPosition = RecyclerView.NO_POSITION;

    public LinearSmoothScroller(Context context) {
        displayMetrics = context.getResources().getDisplayMetrics();
    }

    public int getTargetPosition() {
        return targetPosition;
    }

    public void setTargetPosition(int targetPosition) {
        this.targetPosition = targetPosition;
    }

    public PointF computeScrollVectorForPosition(int targetPosition) {
        RecyclerView.LayoutManager layoutManager = recyclerView == null ? null : recyclerView.getLayoutManager();
        return layoutManager instanceof LinearLayoutManager
                ? ((LinearLayoutManager) layoutManager).computeScrollVectorForPosition(targetPosition) : null;
    }

    /** Every item is laid out, so the target is always found at once and moves only as far as it must. */
    protected int getVerticalSnapPreference() {
        return SNAP_TO_ANY;
    }

    protected int getHorizontalSnapPreference() {
        return SNAP_TO_ANY;
    }

    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
    }

    void start(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        View target = recyclerView.viewAt(targetPosition);
        // A position with no view gives no scroll at all here, where the library would scroll
        // toward it.
        if (target == null) return;
        boolean vertical = recyclerView.isVertical();
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
        int scroll = vertical ? recyclerView.getScrollY() : recyclerView.getScrollX();
        int viewStart = vertical ? target.getTop() - lp.topMargin : target.getLeft() - lp.leftMargin;
        int viewEnd = vertical ? target.getBottom() + lp.bottomMargin : target.getRight() + lp.rightMargin;
        int boxStart = scroll + (vertical ? recyclerView.getPaddingTop() : recyclerView.getPaddingLeft());
        int boxEnd = scroll + (vertical ? recyclerView.getHeight() - recyclerView.getPaddingBottom()
                : recyclerView.getWidth() - recyclerView.getPaddingRight());
        int snap = vertical ? getVerticalSnapPreference() : getHorizontalSnapPreference();
        int to = scroll;
        if (snap == SNAP_TO_START || (snap == SNAP_TO_ANY && viewStart < boxStart)) {
            to = scroll + viewStart - boxStart;
        } else if (snap == SNAP_TO_END || (snap == SNAP_TO_ANY && viewEnd > boxEnd)) {
            to = scroll + viewEnd - boxEnd;
        }
        to = Math.max(0, Math.min(to, recyclerView.maxScroll()));
        long duration = (long) Math.ceil(Math.abs(to - scroll) * calculateSpeedPerPixel(displayMetrics));
        ObjectAnimator.ofInt(recyclerView, vertical ? "scrollY" : "scrollX", scroll, to).setDuration(duration).start();
    }
}
