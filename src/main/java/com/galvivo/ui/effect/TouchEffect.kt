package com.galvivo.ui.effect

import android.graphics.BlendMode
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.ColorUtils

/**
 * 설명 : View의 TouchEffect 적용
 * @param changeColor 터치 시 변경될 색상 값
 * @param originalColor View 배경색 지정이 필요할 경우 사용
 * @param delayMillis clickListener가 수행되기 전 delay
 * @param customRect clickEvent가 적용될 Rect
 * @param delayClick Click 중복 방지 delay
 * @param mode 색상과 View의 비트맵을 합성해서 터치 이펙트가 적용될 모드 값
 * @param onClickListener Click Event
 */

fun View.setTouchEffect(
    changeColor: Int = Color.argb(117, 0,0,0),
    originalColor: Int = Color.TRANSPARENT,
    delayMillis: Long = 150,
    customRect: Rect? = null,
    delayClick: Long = 0,
    mode: PorterDuff.Mode = PorterDuff.Mode.SRC_ATOP,
    onClickListener: ((View) -> Unit)? = null
) {
    // originalColor가 지정되었을 경우 처리
    val mixColor = if (originalColor == Color.TRANSPARENT) {
        // A transparent originalColor means no background was requested, so changeColor is used
        // unchanged.
        changeColor
    } else {
        // With a non-transparent background, the pressed color is an even 50/50 mix of changeColor
        // and originalColor, so the effect stays visible against that background.
        ColorUtils.blendARGB(changeColor, originalColor, 0.5f)
    }

    val colorAnimation = ColorAnimation(view = this, fromColor = originalColor, toColor = mixColor, delayMillis = delayMillis, mode = mode)

    this.setOnTouchListener { view, event ->

        val rect = customRect ?: Rect(view.left, view.top, view.right, view.bottom)

        when (event.action) {
            // 버튼 눌림
            MotionEvent.ACTION_DOWN -> {
                colorAnimation.startChangeAnimation()
                // Returning true on ACTION_DOWN is required to keep receiving ACTION_UP and
                // ACTION_CANCEL for this gesture.
                return@setOnTouchListener true
            }
            // 버튼 떼짐
            MotionEvent.ACTION_UP -> {
                colorAnimation.startReverseAnimation()

                // Rect uses parent coordinates (left/top/right/bottom), so event.x/y, which are
                // view-local, are shifted by view.left/top before the hit test; a customRect must
                // also be in parent coordinates.
                if (rect.contains(view.left + event.x.toInt(), view.top + event.y.toInt())) {
                    onClickListener?.let {
                        // The click runs after delayMillis, so the release animation can begin
                        // before the listener fires; each release inside rect posts its own
                        // callback.
                        // Disabling happens before the delayed block, so a second tap within
                        // delayMillis of the first cannot post another click.
                        if (delayClick > 0) {
                            this.setDelayClickTimer(delay = delayMillis + delayClick)
                        }
                        Handler(Looper.getMainLooper()).postDelayed({
                            it.invoke(this)
                        }, delayMillis)
                    }
                }
                return@setOnTouchListener true
            }
            // 버튼 Cancel (View 스크롤 시 Cancel로 들어옴)
            MotionEvent.ACTION_CANCEL -> {
                // On cancel, such as when a parent scrolls, the color is reversed and no click is
                // fired.
                colorAnimation.startReverseAnimation()
                return@setOnTouchListener true
            }
        }

        // Other actions like ACTION_MOVE are not consumed, so the pressed state lasts until UP or
        // CANCEL.
        return@setOnTouchListener false
    }
}

/**
 * 설명 : View의 Visible Effect 적용
 * @param fromAlpha 터치 시 변경될 시작 Alpha 값
 * @param toAlpha 터치 시 변경될 종료 Alpha 값
 * @param delayMillis clickListener가 수행되기 전 delay
 * @param customRect clickEvent가 적용될 Rect
 * @param delayClick Click 중복 방지 delay
 * @param onClickListener Click Event
 */

fun View.setVisibleEffect(
    fromAlpha: Float = 0f,
    toAlpha: Float = 1f,
    delayMillis: Long = 150,
    customRect: Rect? = null,
    delayClick: Long = 0,
    onClickListener: ((View) -> Unit)? = null
) {
    val visibleAnimation = VisibleAnimation(view = this, fromAlpha = fromAlpha, toAlpha = toAlpha, delayMillis = delayMillis)

    this.setOnTouchListener { view, event ->

        val rect = customRect ?: Rect(view.left, view.top, view.right, view.bottom)

        when (event.action) {
            // 버튼 눌림
            MotionEvent.ACTION_DOWN -> {
                visibleAnimation.startVisibleAnimation()
                return@setOnTouchListener true
            }
            // 버튼 떼짐
            MotionEvent.ACTION_UP -> {
                visibleAnimation.startInvisibleAnimation()

                // Same hit test as in setTouchEffect: view-local touch point shifted into parent
                // coordinates.
                if (rect.contains(view.left + event.x.toInt(), view.top + event.y.toInt())) {
                    onClickListener?.let {
                        if (delayClick > 0) {
                            this.setDelayClickTimer(delay = delayMillis + delayClick)
                        }
                        Handler(Looper.getMainLooper()).postDelayed({
                            it.invoke(this)
                        }, delayMillis)
                    }
                }
                return@setOnTouchListener true
            }
            // 버튼 Cancel (View 스크롤 시 Cancel로 들어옴)
            MotionEvent.ACTION_CANCEL -> {
                // Cancel restores alpha without firing a click.
                visibleAnimation.startInvisibleAnimation()
                return@setOnTouchListener true
            }
        }

        return@setOnTouchListener false
    }
}

/**
 * 설명 : Click Listener 중복 클릭 방지를 위한 Delay Timer 설정
 * @param delay 설정한 delay만큼 지연
 */

fun View.setDelayClickTimer(delay: Long = 500) {
    // While disabled, the view ignores further clicks until the posted runnable re-enables it
    // after delay milliseconds.
    this.isEnabled = false
    Handler(Looper.getMainLooper()).postDelayed({
        this.isEnabled = true
    }, delay)
}

/**
 * 설명 : ColorMode 확장 함수
 */

fun PorterDuff.Mode.toBlendMode(): BlendMode {
    // Modes without a case here fall back to SRC_ATOP, the default mode of setTouchEffect.
    return when (this) {
        PorterDuff.Mode.CLEAR -> BlendMode.CLEAR
        PorterDuff.Mode.SRC -> BlendMode.SRC
        PorterDuff.Mode.DST -> BlendMode.DST
        PorterDuff.Mode.SRC_OVER -> BlendMode.SRC_OVER
        PorterDuff.Mode.DST_OVER -> BlendMode.DST_OVER
        PorterDuff.Mode.SRC_IN -> BlendMode.SRC_IN
        PorterDuff.Mode.DST_IN -> BlendMode.DST_IN
        PorterDuff.Mode.SRC_OUT -> BlendMode.SRC_OUT
        PorterDuff.Mode.DST_OUT -> BlendMode.DST_OUT
        PorterDuff.Mode.SRC_ATOP -> BlendMode.SRC_ATOP
        PorterDuff.Mode.DST_ATOP -> BlendMode.DST_ATOP
        PorterDuff.Mode.XOR -> BlendMode.XOR
        PorterDuff.Mode.DARKEN -> BlendMode.DARKEN
        PorterDuff.Mode.LIGHTEN -> BlendMode.LIGHTEN
        PorterDuff.Mode.MULTIPLY -> BlendMode.MULTIPLY
        PorterDuff.Mode.SCREEN -> BlendMode.SCREEN
        // PorterDuff ADD corresponds to BlendMode PLUS.
        PorterDuff.Mode.ADD -> BlendMode.PLUS
        PorterDuff.Mode.OVERLAY -> BlendMode.OVERLAY
        else -> BlendMode.SRC_ATOP
    }
}
