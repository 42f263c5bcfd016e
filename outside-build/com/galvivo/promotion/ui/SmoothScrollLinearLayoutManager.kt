/*
 * A LinearLayoutManager whose smoothScrollToPosition uses its own LinearSmoothScroller. That
 * scroller takes its direction from the layout manager, snaps to either edge and moves at a fixed
 * speed in milliseconds per inch. Each request builds a new scroller and starts it later on the
 * main thread.
 */
package com.galvivo.promotion.ui

import android.content.Context
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

internal class SmoothScrollLinearLayoutManager(
    private val mContext: Context,
    orientation: Int, reverseLayout: Boolean
) : LinearLayoutManager(mContext, orientation, reverseLayout) {
    private inner class AnySnappedSmoothScroller(context: Context?) :
        LinearSmoothScroller(context) {
        /**
         * The scroll speed in milliseconds per inch; calculateSpeedPerPixel divides it by
         * densityDpi, so at 440 dpi each pixel takes 110 / 440 = 0.25 ms.
         */
        val MILLISECONDS_PER_INCH = 110f
        override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
            // The direction vector comes from the enclosing layout manager, so it follows that
            // manager's orientation and reverseLayout.
            return this@SmoothScrollLinearLayoutManager.computeScrollVectorForPosition(targetPosition)
        }

        override fun getVerticalSnapPreference(): Int {
            // SNAP_TO_ANY lets the scroller decide between start and end alignment from where the
            // target sits relative to the parent.
            return SNAP_TO_ANY
        }

        override fun getHorizontalSnapPreference(): Int {
            return SNAP_TO_ANY
        }

        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
            return MILLISECONDS_PER_INCH / displayMetrics.densityDpi
        }
    }

    override fun smoothScrollToPosition(
        recyclerView: RecyclerView,
        state: RecyclerView.State,
        position: Int
    ) {
        val smoothScroller = AnySnappedSmoothScroller(mContext)
        smoothScroller.targetPosition = position
        // The start is posted to the main looper, so the scroll begins on a later message rather
        // than inside this call.
        Handler(Looper.getMainLooper()).post { startSmoothScroll(smoothScroller) }
    }
}
