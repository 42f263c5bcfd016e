package com.galvivo.ui

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Keeps an activity's content above the soft keyboard while the window is full screen, where the
 * window itself is not resized: on each layout the content's height is set to the visible part of
 * the window. It works from construction; stop() and start() pause and resume it with the
 * activity.
 */
class ViewResizer(activity: Activity) {
    private val content: View? = activity.findViewById<View>(android.R.id.content)
    private val frame = Rect()
    private var lastHeight = 0
    private var started = false

    private val listener = ViewTreeObserver.OnGlobalLayoutListener {
        val child = (content as? android.view.ViewGroup)?.getChildAt(0) ?: return@OnGlobalLayoutListener
        content.getWindowVisibleDisplayFrame(frame)
        val visible = frame.bottom - frame.top
        if (visible > 0 && visible != lastHeight) {
            lastHeight = visible
            child.layoutParams?.let {
                it.height = if (visible < content.rootView.height) visible else android.view.ViewGroup.LayoutParams.MATCH_PARENT
                child.requestLayout()
            }
        }
    }

    init {
        start()
    }

    fun start() {
        if (!started && content != null) {
            started = true
            content.viewTreeObserver.addOnGlobalLayoutListener(listener)
        }
    }

    fun stop() {
        if (started && content != null) {
            started = false
            content.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    }
}
