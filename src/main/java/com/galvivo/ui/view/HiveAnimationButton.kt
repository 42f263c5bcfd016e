/*
 * Image button that plays one animated vector drawable when pressed and another when released,
 * handling touches itself instead of through View clicks. The constructors read the two drawable
 * resources from XML attributes and then install a touch listener that tracks isOnClicked through
 * down, move, up and cancel events. Entering the pressed state starts the on animation, leaving it
 * may start the off animation, and a release inside the view bounds reports a click through
 * OnClickedListener.
 */
package com.galvivo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.galvivo.core.Logger
import com.galvivo.ui.R

class HiveAnimationButton : AppCompatImageView {

    /**
     * Chooses whether a plain release plays the off animation; dragging outside the view or a
     * cancel plays it in both modes.
     */
    enum class ActionUpAnimationType {
        NOT_USE_OFF_ANIMATION,
        USE_OFF_ANIMATION
    }

    interface OnClickedListener {
        fun onClick()
    }

    private var onClickedListener: OnClickedListener? = null
    internal var context: Context
    var onAnimationResourcesId: Int = 0
    var offAnimationResourcesId: Int = 0
    /**
     * True while a press is shown; keeps repeated down or move events from restarting the on
     * animation.
     */
    private var isOnClicked = false
    private var actionUpEventType: ActionUpAnimationType = ActionUpAnimationType.NOT_USE_OFF_ANIMATION

    constructor(context: Context) : super(context) {
        this.context = context
        onCreateView(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.context = context
        onCreateView(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.context = context
        onCreateView(attrs, defStyleAttr)
    }

    private fun onCreateView(attrs: AttributeSet?, defStyleAttr: Int) {
        try {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.HiveAnimationButton, defStyleAttr, 0)
            // Defaults apply when an attribute is missing; if reading attributes throws, both ids
            // stay 0 and the animation methods only log.
            onAnimationResourcesId = typedArray.getResourceId(R.styleable.HiveAnimationButton_OnAnimation, R.drawable.hive_default_popup_btn_close_up_dark)
            offAnimationResourcesId = typedArray.getResourceId(R.styleable.HiveAnimationButton_OffAnimation, R.drawable.hive_default_popup_btn_close_down_dark)
            typedArray.recycle()
        } catch (e: Exception) {
            Logger.w("[HiveAnimationButton] onCreateView() \ne: ${e.message}")
        }

        // This listener returns true for down, move and up, so the view's own onTouchEvent does
        // not run for them and setOnClickListener callbacks do not fire; clicks arrive only
        // through setOnClickedListener.
        setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (!isOnClicked) {
                        isOnClicked = true
                        onAnimation()
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    if (isOnClicked) {
                        isOnClicked = false
                        if (actionUpEventType == ActionUpAnimationType.USE_OFF_ANIMATION) {
                            offAnimation()
                        }
                        // A finger lifted outside the bounds ends the press without a click.
                        if (isViewInside(view, event)) onClickedListener?.onClick()
                    }
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Dragging out releases the press and dragging back in presses again, so one
                    // gesture can switch animations several times.
                    if (isViewInside(view, event)) {
                        if (!isOnClicked) {
                            isOnClicked = true
                            onAnimation()
                        }
                    } else if (isOnClicked) {
                        isOnClicked = false
                        offAnimation()
                    }
                    true
                }
                MotionEvent.ACTION_CANCEL -> {
                    if (isOnClicked) {
                        isOnClicked = false
                        offAnimation()
                    }
                    false
                }
                else -> {
                    // Other actions are not consumed.
                    false
                }
            }
        }
    }

    fun setOnClickedListener(listener: OnClickedListener) {
        onClickedListener = listener
    }

    private fun isViewInside(v: View?, e: MotionEvent): Boolean {
        return v?.run {
            // Coordinates are relative to this view and the edges count as inside: with a measured
            // width of 100, x = 100 is inside and x = 100.5 is not.
            if (e.x < 0 || e.y < 0 || e.x > measuredWidth || e.y > measuredHeight) false
            else true
        } ?: false
    }

    private fun onAnimation() {
        if (onAnimationResourcesId == 0) {
            Logger.d("OnAnimation attribute is not set")
            return
        }

        // A new drawable is created on every call, so each animation starts from its first frame;
        // if creation returns null the image is left unchanged.
        AnimatedVectorDrawableCompat.create(context, onAnimationResourcesId)?.also {
            setImageDrawable(it)
            it.start()
        }
    }

    private fun offAnimation() {
        if (offAnimationResourcesId == 0) {
            Logger.d("OffAnimation attribute is not set")
            return
        }

        AnimatedVectorDrawableCompat.create(context, offAnimationResourcesId)?.also {
            setImageDrawable(it)
            it.start()
        }
    }

    fun setActionUpEventType(type: ActionUpAnimationType) {
        actionUpEventType = type
    }
}
