package com.galvivo.ui.effect

import android.view.View

/**
 * The press effect of setVisibleEffect: startVisibleAnimation fades the view from fromAlpha to
 * toAlpha and startInvisibleAnimation fades it back, each over delayMillis. As in ColorAnimation,
 * a start call that would not change the state is ignored.
 */
class VisibleAnimation(
    private val view: View,
    private val fromAlpha: Float,
    private val toAlpha: Float,
    private val delayMillis: Long
) {
    private var isPressed = false

    fun startVisibleAnimation() {
        if (!isPressed) {
            isPressed = true
            view.animate().cancel()
            view.alpha = fromAlpha
            view.animate().alpha(toAlpha).setDuration(delayMillis).start()
        }
    }

    fun startInvisibleAnimation() {
        if (isPressed) {
            isPressed = false
            view.animate().cancel()
            view.animate().alpha(fromAlpha).setDuration(delayMillis).start()
        }
    }
}
