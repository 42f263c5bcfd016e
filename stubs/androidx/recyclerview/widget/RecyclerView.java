// Stand-in for androidx.recyclerview.widget.RecyclerView (androidx.recyclerview, an AAR Maven Central
// does not serve): a ViewGroup that creates and binds a view holder for every adapter position at its
// next layout and lays them out one after another in its LinearLayoutManager's orientation; it keeps
// every holder (no recycling) and scrolls by dragging where the layout manager allows it.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Scrolling moves the whole group through View.scrollTo, clamped to the items' total extent; the
 * library's RecyclerView offsets its children instead and ignores an absolute scrollTo.
 */
public class RecyclerView extends ViewGroup {
    public static final int NO_POSITION = -1;

    private final List<ViewHolder> holders = new ArrayList<>();
    private final Set<Integer> changed = new HashSet<>();
    private final State state = new State();
    private final int touchSlop;
    private Adapter<?> adapter;
    private LayoutManager layoutManager;
    private boolean dataSetChanged;
    private int extent;
    private float lastTouch;
    private boolean dragging;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null) this.adapter.recyclerView = null;
        for (ViewHolder holder : holders) holder.position = NO_POSITION;
        holders.clear();
        removeAllViews();
        this.adapter = adapter;
        if (adapter != null) adapter.recyclerView = this;
        dataSetChanged();
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (this.layoutManager != null) this.layoutManager.recyclerView = null;
        this.layoutManager = layoutManager;
        if (layoutManager != null) layoutManager.recyclerView = this;
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    /** Only a hint that the list's size does not follow its content; the size comes from LayoutManager.setAutoMeasureEnabled. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void smoothScrollToPosition(int position) {
        if (layoutManager != null) layoutManager.smoothScrollToPosition(this, state, position);
    }

    void dataSetChanged() {
        dataSetChanged = true;
        requestLayout();
    }

    void itemChanged(int position) {
        changed.add(position);
        requestLayout();
    }

    void itemRemoved(int position) {
        if (position < 0 || position >= holders.size()) return;
        ViewHolder removed = holders.remove(position);
        removed.position = NO_POSITION;
        removeView(removed.itemView);
        for (int i = position; i < holders.size(); i++) holders.get(i).position = i;
    }

    View viewAt(int position) {
        return position >= 0 && position < holders.size() ? holders.get(position).itemView : null;
    }

    boolean isVertical() {
        return layoutManager == null || layoutManager.getOrientation() == LinearLayoutManager.VERTICAL;
    }

    /** Creates or rebinds the holders the adapter's changes call for. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void bindHolders() {
        if (adapter == null) return;
        Adapter raw = adapter;
        int count = dataSetChanged ? adapter.getItemCount() : holders.size();
        for (int i = 0; i < count; i++) {
            int type = adapter.getItemViewType(i);
            ViewHolder holder = i < holders.size() ? holders.get(i) : null;
            if (holder != null && holder.itemViewType == type && !dataSetChanged && !changed.contains(i)) continue;
            if (holder == null || holder.itemViewType != type) {
                ViewHolder created = raw.onCreateViewHolder(this, type);
                created.itemViewType = type;
                if (holder != null) {
                    holder.position = NO_POSITION;
                    removeViewInLayout(holder.itemView);
                    holders.set(i, created);
                } else {
                    holders.add(created);
                }
                LayoutParams params = created.itemView.getLayoutParams();
                addViewInLayout(created.itemView, i, checkLayoutParams(params) ? params
                        : params == null ? generateDefaultLayoutParams() : generateLayoutParams(params), true);
                holder = created;
            }
            holder.position = i;
            raw.onBindViewHolder(holder, i);
        }
        while (holders.size() > count) {
            ViewHolder extra = holders.remove(holders.size() - 1);
            extra.position = NO_POSITION;
            removeViewInLayout(extra.itemView);
        }
        dataSetChanged = false;
        changed.clear();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        bindHolders();
        boolean vertical = isVertical();
        int padWidth = getPaddingLeft() + getPaddingRight();
        int padHeight = getPaddingTop() + getPaddingBottom();
        int along = 0;
        int across = 0;
        for (ViewHolder holder : holders) {
            View child = holder.itemView;
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int marginWidth = lp.leftMargin + lp.rightMargin;
            int marginHeight = lp.topMargin + lp.bottomMargin;
            child.measure(
                    vertical ? getChildMeasureSpec(widthSpec, padWidth + marginWidth, lp.width)
                            : scrollingSpec(widthSpec, padWidth + marginWidth, lp.width),
                    vertical ? scrollingSpec(heightSpec, padHeight + marginHeight, lp.height)
                            : getChildMeasureSpec(heightSpec, padHeight + marginHeight, lp.height));
            along += vertical ? child.getMeasuredHeight() + marginHeight : child.getMeasuredWidth() + marginWidth;
            across = Math.max(across, vertical ? child.getMeasuredWidth() + marginWidth : child.getMeasuredHeight() + marginHeight);
        }
        extent = along + (vertical ? padHeight : padWidth);
        boolean wrap = layoutManager != null && layoutManager.isAutoMeasureEnabled();
        int width = wrap ? (vertical ? across + padWidth : extent) : padWidth;
        int height = wrap ? (vertical ? extent : across + padHeight) : padHeight;
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightSpec));
    }

    /** In the scrolling direction a child gets its own size, or the list's for MATCH_PARENT. */
    private static int scrollingSpec(int parentSpec, int used, int childDimension) {
        if (childDimension >= 0) return MeasureSpec.makeMeasureSpec(childDimension, MeasureSpec.EXACTLY);
        if (childDimension == LayoutParams.MATCH_PARENT && MeasureSpec.getMode(parentSpec) != MeasureSpec.UNSPECIFIED) {
            return MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(parentSpec) - used), MeasureSpec.EXACTLY);
        }
        return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean vertical = isVertical();
        // Reversed items are stacked from the top and scroll starts at 0, so the last item shows
        // first at the top; the library anchors position 0 at the bottom of a vertical list.
        boolean reverse = layoutManager instanceof LinearLayoutManager && ((LinearLayoutManager) layoutManager).reverseLayout;
        int offset = vertical ? getPaddingTop() : getPaddingLeft();
        for (int i = 0; i < holders.size(); i++) {
            View child = holders.get(reverse ? holders.size() - 1 - i : i).itemView;
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int left = vertical ? getPaddingLeft() + lp.leftMargin : offset + lp.leftMargin;
            int top = vertical ? offset + lp.topMargin : getPaddingTop() + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            offset = vertical ? child.getBottom() + lp.bottomMargin : child.getRight() + lp.rightMargin;
        }
        scrollToClamped(vertical ? getScrollY() : getScrollX());
    }

    int maxScroll() {
        return Math.max(0, extent - (isVertical() ? getHeight() : getWidth()));
    }

    void scrollToClamped(int to) {
        int clamped = Math.max(0, Math.min(to, maxScroll()));
        if (isVertical()) scrollTo(0, clamped);
        else scrollTo(clamped, 0);
    }

    private boolean canScroll() {
        return layoutManager != null
                && (isVertical() ? layoutManager.canScrollVertically() : layoutManager.canScrollHorizontally());
    }

    private boolean drag(MotionEvent event) {
        float position = isVertical() ? event.getY() : event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch = position;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && canScroll() && Math.abs(lastTouch - position) > touchSlop) dragging = true;
                if (dragging) {
                    scrollToClamped((isVertical() ? getScrollY() : getScrollX()) + (int) (lastTouch - position));
                    lastTouch = position;
                }
                break;
            // Lifting the finger only ends the drag; the library also flings with the release
            // velocity.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return drag(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        drag(event);
        return canScroll();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams params) {
        return params instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) params) : new MarginLayoutParams(params);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams params) {
        return params instanceof MarginLayoutParams;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        /**
         * Holds one list only: setting this adapter on a second list redirects all notifications
         * there, while the library lets an adapter serve several lists.
         */
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) recyclerView.dataSetChanged();
        }

        public final void notifyItemChanged(int position) {
            if (recyclerView != null) recyclerView.itemChanged(position);
        }

        public final void notifyItemRemoved(int position) {
            if (recyclerView != null) recyclerView.itemRemoved(position);
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int itemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }

        public final int getBindingAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
        /**
         * True for every layout manager here; in the library the base class defaults to false and
         * LinearLayoutManager reports true.
         */
        private boolean autoMeasure = true;

        int getOrientation() {
            return LinearLayoutManager.VERTICAL;
        }

        public boolean canScrollVertically() {
            return false;
        }

        public boolean canScrollHorizontally() {
            return false;
        }

        public boolean isAutoMeasureEnabled() {
            return autoMeasure;
        }

        /** Off, the list measures to its own layout size, not to its items. */
        public void setAutoMeasureEnabled(boolean enabled) {
            autoMeasure = enabled;
        }

        /**
         * Does nothing, like the library's base class, which only logs an error.
         */
        public void smoothScrollToPosition(RecyclerView recyclerView, State state, int position) {
        }

        public void startSmoothScroll(LinearSmoothScroller smoothScroller) {
            if (recyclerView != null) smoothScroller.start(recyclerView);
        }
    }

    /** What a layout pass knows of the list; handed to LayoutManager.smoothScrollToPosition. */
    public static class State {
    }
}
