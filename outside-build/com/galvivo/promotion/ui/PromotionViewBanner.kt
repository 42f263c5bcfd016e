/*
 * Shows a promotion banner: a web view that cannot be scrolled, plus a force button with a text
 * label and a close button drawn over it. onCreateView inflates the layout, loads the URL, wires
 * the buttons in drawOutline, then sizes the force label once that button has been measured. Each
 * button's touch listener keeps a pressed flag, so its on and off animations play only when that
 * state flips and not on every move event. A release inside a button notifies
 * buttonClickedListener and then clears it, so later releases report nothing.
 */
package com.galvivo.promotion.ui

import android.app.Activity
import android.content.res.Configuration
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.galvivo.core.getResourceContext
import com.galvivo.core.webview.HiveWebView
import com.galvivo.base.Resource
import com.galvivo.ui.Util

class PromotionViewBanner(
    activity: Activity,
    webViewInfo: PromotionView.WebViewInfo,
    showAlways: String
) : PromotionView(activity, webViewInfo, showAlways) {
    private lateinit var closeBtn: AppCompatImageView
    private lateinit var forceBtn: AppCompatImageView
    private lateinit var forceTextView: TextView
    /**
     * True while a touch that began on the force layout is pressed and still inside it.
     */
    private var isOnForce = false
    /**
     * Same pressed flag for the close button, kept apart so the two buttons never share state.
     */
    private var isOnClose = false

    override fun onCreateView(url: String) {
        // With a non-null root, inflate attaches the layout to this view and returns that root, so
        // mRoot ends up as this banner itself.
        mRoot = inflate(
            mActivity.getResourceContext(),
            Resource.getLayoutId(
                mActivity.getResourceContext(),
                "promotion_view_banner"
            ),
            this
        ) as PromotionView
        mUrl = url
        showWebView(mUrl ?: "")
        // drawOutline assigns forceBtn and forceTextView. The pre-draw listener added by
        // setAutoTextSize reads them, so they must be set before the first draw or the lateinit
        // access throws.
        drawOutline(mWebViewInfo)
        setAutoTextSize()
    }

    override fun showWebView(url: String) {
        super.showWebView(url)
        val isTablet =
            resources.getBoolean(
                mActivity.resources.getIdentifier(
                    "com_galvivo_sdk_ui_is_tablet",
                    "bool",
                    mActivity.packageName
                )
            )
        val point = Util.getScreenSize(mActivity)
        // setInitialScale takes an integer percentage, so the division truncates. For example, a
        // phone 1080 px wide gives 1080*95/480 = 213, and a tablet 1600 px tall gives 1600*30/976
        // = 49.
        mWebView.setInitialScale(if (isTablet) point.y * 30 / 976 else point.x * 95 / 480)
    }

    override fun onCreateWebView(): HiveWebView {
        // Looked up in mRoot, which is this view after inflation.
        val webView = mRoot.findViewById<View>(
            Resource.getViewId(
                mActivity,
                "promotion_view_custom_webview"
            )
        ) as HiveWebView
        webView.isVerticalScrollBarEnabled = false
        // Only ACTION_MOVE returns true from the listener below, so taps still reach the page's
        // own click handling.
        webView.isHorizontalScrollBarEnabled = false
        // Consume move events so the banner content cannot be scrolled.
        webView.setOnTouchListener { _: View?, event: MotionEvent ->
            event.action == MotionEvent.ACTION_MOVE
        }

        promotion_view_spinner = findViewById(
            Resource.getViewId(
                mActivity,
                "promotion_view_spinner"
            )
        )

        return webView
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setAutoTextSize()
    }

    /**
     * Waits until forceBtn has a non-zero measured height, then sets the label to that height
     * times a ratio, divided by scaledDensity to turn pixels into the sp units the textSize setter
     * expects. For example, 100 px with the phone ratio 0.46 and scaledDensity 2.0 gives 23 sp.
     */
    private fun setAutoTextSize() {
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Measured height stays 0 until the first layout pass. Returning true lets
                    // those earlier frames draw while the listener keeps waiting.
                    return if (forceBtn.measuredHeight != 0) {
                        if (viewTreeObserver.isAlive) {
                            // Removing the listener makes each call resize the label once,
                            // including the calls made on configuration changes.
                            viewTreeObserver.removeOnPreDrawListener(this)
                        }
                        val isTablet = resources.getBoolean(
                            mActivity.resources.getIdentifier(
                                "com_galvivo_sdk_ui_is_tablet",
                                "bool",
                                mActivity.packageName
                            )
                        )
                        val ratio = if (isTablet) 0.55F else 0.46F
                        val size =
                            forceBtn.measuredHeight * ratio / resources.displayMetrics.scaledDensity
                        forceTextView.textSize = size
                        // Returning false skips this frame, so the next draw uses the new text
                        // size.
                        false
                    } else {
                        true
                    }
                }
            })
        }
    }

    private fun drawOutline(webViewInfo: WebViewInfo) {
        val forceLayout = findViewById<ConstraintLayout>(
            Resource.getViewId(
                mActivity,
                "promotion_view_banner_force_layout"
            )
        )
        forceBtn = findViewById(
            Resource.getViewId(
                mActivity,
                "promotion_view_banner_force_btn"
            )
        )
        forceTextView = findViewById(
            Resource.getViewId(
                mActivity,
                "promotion_view_banner_force_textview"
            )
        )

        // DOWN presses the button, and MOVE presses or releases it as the finger enters or leaves
        // the layout. UP clears the flag and, if the finger is still inside, reports the press.
        forceLayout.setOnTouchListener { v: View?, event: MotionEvent ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (!isOnForce) {
                        isOnForce = true
                        startForceOnAnimation()
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    if (isViewInside(v, event)) {
                        if (!isOnForce) {
                            isOnForce = true
                            startForceOnAnimation()
                        }
                    } else {
                        if (isOnForce) {
                            isOnForce = false
                            startForceOffAnimation()
                        }
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (isOnForce) {
                        isOnForce = false
                        if (isViewInside(v, event) && buttonClickedListener != null) {
                            // onForce gets the web view's type and pid. onClose follows, and the
                            // listener is then dropped so the banner reports only once.
                            buttonClickedListener?.onForce(webViewInfo.typeWebView, webViewInfo.pid)
                            buttonClickedListener?.onClose()
                            buttonClickedListener = null
                        }
                    }
                }
                // A cancelled gesture plays the off animation without notifying anyone.
                MotionEvent.ACTION_CANCEL -> {
                    if (isOnForce) {
                        isOnForce = false
                        startForceOffAnimation()
                    }
                }
                else -> {
                    // Other actions are not consumed.
                    return@setOnTouchListener false
                }
            }
            // All four handled actions are consumed so the layout keeps getting the rest of the
            // gesture.
            true
        }

        closeBtn = findViewById(
            Resource.getViewId(
                mActivity,
                "promotion_view_banner_close_btn"
            )
        )
        // Same press tracking as the force layout, but a release inside only calls onClose, and no
        // text color changes.
        closeBtn.setOnTouchListener { v: View?, event: MotionEvent ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (!isOnClose) {
                        isOnClose = true
                        startCloseOnAnimation()
                    }
                }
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
                MotionEvent.ACTION_UP -> {
                    if (isOnClose) {
                        isOnClose = false
                        if (isViewInside(v, event)) {
                            buttonClickedListener?.apply {
                                onClose()
                                // Cleared inside apply so a second release cannot call onClose
                                // again.
                                buttonClickedListener = null
                            }
                        }
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    if (isOnClose) {
                        isOnClose = false
                        startCloseOffAnimation()
                    }
                }
                else -> {
                    // Any other action is left unconsumed.
                    return@setOnTouchListener false
                }
            }
            true
        }
    }

    /**
     * Event coordinates are relative to v, so both edges count as inside. With width 200, x = 200
     * is inside, while x = 201 and x = -1 are outside. A null view is always outside.
     */
    private fun isViewInside(v: View?, e: MotionEvent): Boolean {
        return v != null && e.x >= 0 && e.y >= 0 && e.x <= v.measuredWidth && e.y <= v.measuredHeight
    }

    /**
     * Builds a fresh animated drawable on each press and starts it on forceBtn. If create returns
     * null, the image stays as it is, but the text still switches to the on color.
     */
    private fun startForceOnAnimation() {
        val mAnimatedDrawable: AnimatedVectorDrawableCompat? = AnimatedVectorDrawableCompat.create(
            mActivity, Resource.getDrawableId(
                mActivity,
                "promotion_banner_force_from_off_to_on"
            )
        )
        mAnimatedDrawable?.let {
            forceBtn.setImageDrawable(it)
            it.start()
        }

        forceTextView.setTextColor(
            Resource.getColor(
                mActivity,
                "com_galvivo_sdk_promotion_banner_force_text_on_color"
            )
        )
    }

    /**
     * Mirror of startForceOnAnimation, using the on-to-off drawable and the off text color.
     */
    private fun startForceOffAnimation() {
        val mAnimatedDrawable: AnimatedVectorDrawableCompat? = AnimatedVectorDrawableCompat.create(
            mActivity, Resource.getDrawableId(
                mActivity,
                "promotion_banner_force_from_on_to_off"
            )
        )
        mAnimatedDrawable?.let {
            forceBtn.setImageDrawable(it)
            it.start()
        }

        forceTextView.setTextColor(
            Resource.getColor(
                mActivity,
                "com_galvivo_sdk_promotion_banner_force_text_off_color"
            )
        )
    }

    /**
     * Only the close button's image changes, as the close button has no label.
     */
    private fun startCloseOnAnimation() {
        val mAnimatedDrawable: AnimatedVectorDrawableCompat? = AnimatedVectorDrawableCompat.create(
            mActivity, Resource.getDrawableId(
                mActivity,
                "promotion_banner_close_from_down_to_up"
            )
        )
        mAnimatedDrawable?.let {
            closeBtn.setImageDrawable(it)
            it.start()
        }
    }

    /**
     * Plays the reverse drawable when a press is released by moving out or by cancel.
     */
    private fun startCloseOffAnimation() {
        val mAnimatedDrawable: AnimatedVectorDrawableCompat? = AnimatedVectorDrawableCompat.create(
            mActivity, Resource.getDrawableId(
                mActivity,
                "promotion_banner_close_from_up_to_down"
            )
        )
        mAnimatedDrawable?.let {
            closeBtn.setImageDrawable(it)
            it.start()
        }
    }
}
