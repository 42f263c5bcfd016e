/*
 * Full-screen promotion view that inflates its layout into itself, loads the page through
 * showWebView, and sets up a close button drawn over the web content. onCreateWebView looks up the
 * web view, spinner and loading bar from the inflated layout and styles the bar. On Android P and
 * later, the close button's top margin is pushed down by the display cutout's safe top inset, both
 * when the view is attached and whenever window insets are applied. A touch handler shares the
 * isOnClose flag with the animation helpers, so pressed and released drawables swap once per state
 * change and onClose fires only when the finger is released inside the button.
 */
package com.galvivo.promotion.ui

import android.app.Activity
import android.content.res.ColorStateList
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.galvivo.core.Logger
import com.galvivo.core.webview.HiveWebView
import com.galvivo.base.Resource

internal class PromotionViewFullscreen : PromotionView {

    constructor(activity: Activity, url: String) : super(activity, url)
    constructor(activity: Activity, url: String, useCutout: Boolean) : super(activity, url, useCutout)
    constructor(activity: Activity, webViewInfo: WebViewInfo, showAlways: String)
        : super(activity, webViewInfo, showAlways)

    private lateinit var closeBtn: AppCompatImageView
    private var defaultCloseButtonMargin = 0
    /**
     * True while the pressed close animation is showing. Every branch checks it first, so an
     * animation starts only when the state actually flips.
     */
    private var isOnClose: Boolean = false

    override fun onCreateView(url: String) {
        mRoot = View.inflate(
            mActivity,
            Resource.getLayoutId(mActivity, "promotion_view_full"),
            this
        ) as PromotionView

        // WebView를 로딩한다.
        showWebView(url)

        // closeBtn is assigned only inside drawCloseButton, so the lateinit field can be used only
        // after this call.
        drawCloseButton(mWebViewInfo.typeWebView)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val insets = mActivity.window.decorView.rootWindowInsets
            // Falls back to 0 when the root insets or the cutout are null. This adds to the
            // current margin, but the insets listener later sets the margin to default plus inset,
            // replacing this value.
            val topInset = insets?.displayCutout?.safeInsetTop ?: 0
            (closeBtn.layoutParams as ConstraintLayout.LayoutParams).topMargin += topInset
        }
    }

    override fun onCreateWebView(): HiveWebView {
        val webView = findViewById<HiveWebView>(
            Resource.getViewId(mActivity, "promotion_view_full_webview")
        )
        promotion_view_spinner = findViewById<ProgressBar>(
            Resource.getViewId(mActivity, "promotion_view_spinner")
        )
        val loadingBar = findViewById<ProgressBar>(
            Resource.getViewId(mActivity, "promotion_view_full_loadingbar")
        )
        // 프로그레스바 디자인
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            // Tints are opaque ARGB values. scaleY of 4 draws the bar four times taller than its
            // layout height.
            loadingBar.progressTintList = ColorStateList.valueOf(0xFF0085DF.toInt())
            loadingBar.progressBackgroundTintList = ColorStateList.valueOf(0xFFDCDCDC.toInt())
            loadingBar.scaleY = 4.0f
        }
        promotion_view_full_loadingbar = loadingBar

        return webView
    }

    private fun drawCloseButton(typeWebView: String) {
        closeBtn = findViewById<AppCompatImageView>(
            Resource.getViewId(mActivity, "iv_promotion_view_full_close_button")
        )

        // 기본 top margin을 저장해두고
        if (defaultCloseButtonMargin == 0) {
            defaultCloseButtonMargin = (closeBtn.layoutParams as ConstraintLayout.LayoutParams).topMargin
        }

        try {
            // 덮어씌어진다.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The margin is set to base plus inset, not added to. For example, a 24px base
                // with an 80px cutout gives 104 on every dispatch instead of growing each time.
                // Relayout is posted to the main looper so it runs after the current inset pass,
                // and the insets are returned unconsumed.
                closeBtn.setOnApplyWindowInsetsListener { _, windowInsets ->
                    val insets = windowInsets.displayCutout
                    val topInset = insets?.safeInsetTop ?: 0
                    (closeBtn.layoutParams as ConstraintLayout.LayoutParams).topMargin = defaultCloseButtonMargin + topInset
                    Handler(Looper.getMainLooper()).post {
                        closeBtn.requestLayout()
                        closeBtn.invalidate()
                    }
                    return@setOnApplyWindowInsetsListener windowInsets
                }
            }
        } catch (e: Exception) {
            Logger.w("[PromotionViewFullscreen] drawCloseButton()\ne: ${e.message}")
        }

        closeBtn.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (!isOnClose) {
                        isOnClose = true
                        startCloseOnAnimation()
                    }
                }
                // Dragging out of bounds plays the reverse animation, and dragging back in replays
                // the pressed one.
                MotionEvent.ACTION_MOVE -> {
                    if (isViewInside(v, event)) {
                        if (!isOnClose) {
                            isOnClose = true
                            startCloseOnAnimation()
                        }
                    } else {
                        if (isOnClose) {
                            isOnClose = false
                            startCloseOffAnimation()
                        }
                    }
                }
                // onClose fires only if the pressed state is still on and the release lands inside
                // the button. No reverse animation is played here.
                MotionEvent.ACTION_UP -> {
                    if (isOnClose) {
                        isOnClose = false
                        if (isViewInside(v, event)) {
                            buttonClickedListener?.onClose()
                        }
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    if (isOnClose) {
                        isOnClose = false
                        startCloseOffAnimation()
                    }
                }
                else -> return@setOnTouchListener false
            }
            return@setOnTouchListener true
        }

    }

    /**
     * Event coordinates are relative to the view, and the bounds are inclusive and based on the
     * measured size. For example, a 48px-wide view accepts x from 0 through 48.
     */
    private fun isViewInside(v: View?, e: MotionEvent): Boolean {
        if (v == null || e.x < 0 || e.y < 0) return false

        return !(e.x > v.measuredWidth || e.y > v.measuredHeight)
    }

    /**
     * A new drawable is created on each call, so the animation restarts from its first frame. If
     * create returns null, the current image stays in place.
     */
    private fun startCloseOnAnimation() {
        val drawableId = Resource.getDrawableId(mActivity, "promotion_news_fullscreen_close_from_down_to_up")
        val animatedVectorDrawable = AnimatedVectorDrawableCompat.create(mActivity, drawableId)
        if (animatedVectorDrawable != null) {
            closeBtn.setImageDrawable(animatedVectorDrawable)
            animatedVectorDrawable.start()
        }
    }

    private fun startCloseOffAnimation() {
        val drawableId = Resource.getDrawableId(mActivity, "promotion_news_fullscreen_close_from_up_to_down")
        val animatedVectorDrawable = AnimatedVectorDrawableCompat.create(mActivity, drawableId)
        if (animatedVectorDrawable != null) {
            closeBtn.setImageDrawable(animatedVectorDrawable)
            animatedVectorDrawable.start()
        }
    }
}
