/*
 * Fades a view's colour from one ARGB value to another and back, using a forward and a reverse
 * ValueAnimator whose update listeners pass each interpolated colour to update(). isChanged
 * records which direction was last requested, so a start method runs only when it flips that state
 * and repeated calls in the same direction do nothing. Starting one direction cancels the other,
 * so a reverse can begin mid-fade, but it still runs from the far end colour, not from the colour
 * currently shown.
 */
package com.galvivo.ui.effect

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView

class ColorAnimation (
    private val view: View,
    fromColor: Int,
    toColor: Int,
    private val delayMillis: Long,
    mode: PorterDuff.Mode = PorterDuff.Mode.SRC_ATOP
) {
    /**
     * False until the forward fade is requested; true means the view shows, or is heading to,
     * toColor.
     */
    private var isChanged = false
    private val changeAnimation = ValueAnimator.ofObject(ArgbEvaluator(), fromColor, toColor).apply {
        // delayMillis is used as the length of the fade, not as a start delay.
        duration = delayMillis
        addUpdateListener { update(view, it, mode) }
    }
    private val reverseAnimation = ValueAnimator.ofObject(ArgbEvaluator(), toColor, fromColor).apply {
        duration = delayMillis
        addUpdateListener { update(view, it, mode) }
    }

    fun startChangeAnimation(start: (() -> Unit)? = null, end: (() -> Unit)? = null) {
        if (!isChanged) {
            isChanged = true
            // Clears only the start and end callbacks from an earlier call; the colour update
            // listener added at construction stays, because update listeners are kept separately.
            changeAnimation.removeAllListeners()
            changeAnimation.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    start?.invoke()
                }

                override fun onAnimationEnd(animation: Animator) {
                    end?.invoke()
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })
            // If the reverse fade is still running, Android reports its end after the cancel, so
            // the end callback given to that reverse call still runs.
            reverseAnimation.cancel()
            changeAnimation.start()
        }
    }

    fun startReverseAnimation(start: (() -> Unit)? = null, end: (() -> Unit)? = null) {
        if (isChanged) {
            isChanged = false
            reverseAnimation.removeAllListeners()
            reverseAnimation.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    start?.invoke()
                }

                override fun onAnimationEnd(animation: Animator) {
                    end?.invoke()
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })
            changeAnimation.cancel()
            reverseAnimation.start()
        }
    }

    /**
     * An ImageView is tinted, a TextView has its background tinted or, with no background, its
     * text recoloured, and any other view gets a plain background colour.
     */
    private fun update(view: View, animator: ValueAnimator, mode: PorterDuff.Mode) {
        when (view) {
            is ImageView -> view.setColorFilter(animator.animatedValue as Int, mode)
            is TextView -> {
                if (view.background != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        view.background.colorFilter = BlendModeColorFilter(animator.animatedValue as Int, mode.toBlendMode())
                    } else {
                        view.background.setColorFilter(animator.animatedValue as Int, mode)
                    }
                } else {
                    view.setTextColor(animator.animatedValue as Int)
                }
            }
            else -> view.setBackgroundColor(animator.animatedValue as Int)
        }
    }

}
