// Stand-in for androidx.recyclerview.widget.LinearLayoutManager (androidx.recyclerview, not served):
// tells the stand-in RecyclerView to stack its items vertically or horizontally, in adapter order or
// reversed, and scrolls smoothly to a position with a LinearSmoothScroller.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.PointF;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    final int orientation;
    final boolean reverseLayout;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) throw new IllegalArgumentException("invalid orientation:" + orientation);
        this.orientation = orientation;
        this.reverseLayout = reverseLayout;
    }

    @Override
    public int getOrientation() {
        return orientation;
    }

    @Override
    public boolean canScrollVertically() {
        return orientation == VERTICAL;
    }

    @Override
    public boolean canScrollHorizontally() {
        return orientation == HORIZONTAL;
    }

    /** The direction from the first item (every item is laid out) towards the target; null with no items. */
    public PointF computeScrollVectorForPosition(int targetPosition) {
        if (recyclerView == null || recyclerView.getChildCount() == 0) return null;
        int direction = (targetPosition < 0) != reverseLayout ? -1 : 1;
        return orientation == HORIZONTAL ? new PointF(direction, 0) : new PointF(0, direction);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext());
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
