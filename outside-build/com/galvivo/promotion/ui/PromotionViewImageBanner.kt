/*
 * Shows a promotion banner as a single image with a "force" button, a close button and an optional
 * remaining-time label, on top of the PromotionView base. onCreateView inflates the layout, wires
 * the image, the time label and both buttons, then schedules text sizing; show later picks an
 * orientation-specific image URL and loads it from Glide's cache, notifying the listener when it
 * is ready. Taps on the image go to PromotionViewImageBannerListener.onTouch, while the force and
 * close controls track a pressed flag with animations and call buttonClickedListener once,
 * clearing it afterwards. drawOutline must run before the pre-draw callback from setAutoTextSize,
 * because that callback reads forceBtn.
 */
package com.galvivo.promotion.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.galvivo.core.getResourceContext
import com.galvivo.core.webview.HiveWebView
import com.galvivo.base.Resource
import com.galvivo.ui.Util

import kotlin.jvm.internal.Ref

/**
 * All three touch handlers use setOnTouchListener without calling performClick, which is what this
 * lint suppression covers.
 */
@SuppressLint("ClickableViewAccessibility")
class PromotionViewImageBanner(activity: Activity, webViewInfo: PromotionView.WebViewInfo, showAlways: String) : PromotionView(activity, webViewInfo, showAlways) {

    /**
     * onTouch is sent for throttled taps on the banner image; onLoadingComplete is sent only when
     * Glide delivers the image from its cache.
     */
    interface PromotionViewImageBannerListener {
        fun onTouch(webViewInfo: WebViewInfo)
        fun onLoadingComplete(webViewInfo: WebViewInfo)
    }

    companion object {
        /**
         * In milliseconds: if a tap is accepted at 5000 ms, an ACTION_UP at 5600 ms is dropped
         * (600 < 1000), and one at 6100 ms is accepted.
         */
        private const val MIN_CLICK_INTERVAL = 1000L
    }

    private lateinit var imageView: ImageView
    /**
     * elapsedRealtime of the last accepted image tap; it is updated only for accepted taps, so
     * dropped taps do not push the window forward.
     */
    private var mLastClickTime: Long = 0
    private var promotionViewImageViewBanner: PromotionViewImageBannerListener? = null
    private var imageBannerInstance: PromotionViewImageBanner? = null
    private var targetMainLayout: FrameLayout? = null
    private lateinit var forceBtn: AppCompatImageView
    private lateinit var closeBtn: AppCompatImageView
    private lateinit var forceTextView: TextView
    /**
     * Pressed state of the force control, so its on/off animations start only when the state
     * actually flips.
     */
    private var isOnForce = false
    private var isOnClose = false
    private lateinit var remainTimeTextView: TextView
    private lateinit var remainTimeTitleTextView: TextView

    /**
     * A null argument is ignored, so an existing listener cannot be cleared through this setter.
     */
    fun setOnPromotionViewImageBannerListener(listener: PromotionViewImageBannerListener?) {
        if (listener != null) {
            this.promotionViewImageViewBanner = listener
        }
    }

    /**
     * The lookups for the remaining-time text views must come before drawRemainTimeLayout, and
     * drawOutline must come before setAutoTextSize, because the later calls use those lateinit
     * fields.
     */
    override fun onCreateView(url: String) {
        val context = mActivity.getResourceContext()
        mRoot = inflate(context, Resource.getLayoutId(context, "promotion_view_banner"), this) as PromotionView
        imageView = mRoot.findViewById(Resource.getViewId(mActivity, "promotion_view_custom_imageview"))
        mWebView = HiveWebView(mActivity)

        remainTimeTitleTextView = mRoot.findViewById(Resource.getViewId(mActivity, "remain_time_title_textView"))
        remainTimeTextView = mRoot.findViewById(Resource.getViewId(mActivity, "remain_time_textView"))

        setupImageView()
        drawRemainTimeLayout()
        drawOutline(mWebViewInfo)
        setAutoTextSize()
        imageBannerInstance = this@PromotionViewImageBanner
        // Stays hidden but keeps its layout space until a caller makes it visible.
        this.visibility = View.INVISIBLE
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // A rotation or other configuration change can resize forceBtn, so the text sizes are
        // measured again on the next frame.
        setAutoTextSize()
    }

    override fun showWebView(url: String) {
        super.showWebView(url)
    }

    override fun onCreateWebView(): HiveWebView? {
        // Returns the web view from the inflated layout, hidden, because this banner displays an
        // image instead of web content.
        val hiveWebView = mRoot.findViewById(Resource.getViewId(mActivity, "promotion_view_custom_webview")) as HiveWebView
        (hiveWebView as View).visibility = View.GONE
        return hiveWebView
    }

    private fun setupImageView() {
        (mRoot.findViewById(Resource.getViewId(mActivity, "promotion_view_custom_webview")) as WebView).visibility = View.GONE
        // The spinner is hidden at once, since no page load is shown for an image banner.
        promotion_view_spinner = mRoot.findViewById(Resource.getViewId(mActivity, "promotion_view_spinner")) as ProgressBar
        promotion_view_spinner?.visibility = View.GONE

        // Only ACTION_UP is acted on.
        imageView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // Returning false here lets the throttled release pass to other handlers instead
                // of consuming it.
                if (SystemClock.elapsedRealtime() - mLastClickTime < MIN_CLICK_INTERVAL) return@setOnTouchListener false
                mLastClickTime = SystemClock.elapsedRealtime()
                promotionViewImageViewBanner?.onTouch(mWebViewInfo)
            }
            // Consuming ACTION_DOWN is needed for the view to keep receiving the later ACTION_UP
            // of the same gesture.
            return@setOnTouchListener true
        }
        imageView.visibility = View.VISIBLE
    }

    /**
     * Uses the portrait or landscape URL for the current orientation and falls back to the generic
     * imageUrl.
     */
    override fun show() {
        val imageUrl = Ref.ObjectRef<String?>()
        mWebViewInfo.bannerDetail?.let { banner ->
            imageUrl.element = if (Util.isPortrait(mActivity)) {
                banner.portImageUrl
            } else {
                banner.landImageUrl
            }
            // For example, in portrait with a blank portImageUrl, banner.imageUrl is loaded
            // instead; if bannerDetail is null the URL stays null.
            if (imageUrl.element.isNullOrBlank()) {
                imageUrl.element = banner.imageUrl
            }
        }
        // onlyRetrieveFromCache makes Glide skip the network, so the image appears only if it was
        // already cached.
        Glide.with(mActivity)
            .load(imageUrl.element)
            .onlyRetrieveFromCache(true)
            .listener(object : RequestListener<Drawable> {
                // Returning false lets Glide carry on with its default failure handling;
                // onLoadingComplete is not sent in this case.
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    return false
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    // Returning false lets Glide still set the drawable into imageView after the
                    // listener runs.
                    promotionViewImageViewBanner?.onLoadingComplete(mWebViewInfo)
                    return false
                }
            })
            .into(imageView)
    }

    /**
     * Drops the current children, inflates and wires the layout again, then reloads the image; a
     * null mUrl becomes an empty string.
     */
    override fun reCreate() {
        removeAllViewsInLayout()
        onCreateView(mUrl ?: "")
        show()
    }

    /**
     * The label is shown only when visiable equals "y" and both message and time are non-blank;
     * otherwise the layout keeps its inflated visibility.
     */
    private fun drawRemainTimeLayout() {
        val isVisible = mWebViewInfo.bannerDetail?.eventPeriod?.visiable
        if (!TextUtils.equals("y", isVisible)) return
        val message = mWebViewInfo.bannerDetail?.eventPeriod?.message
        if (message.isNullOrBlank()) return
        val time = mWebViewInfo.bannerDetail?.eventPeriod?.time
        if (time.isNullOrBlank()) return
        mRoot.findViewById<ConstraintLayout>(Resource.getViewId(mActivity, "promotion_banner_remain_time_layout"))
            .visibility = View.VISIBLE
        remainTimeTitleTextView.text = message
        remainTimeTextView.text = time
    }

    /**
     * Sizes the force and remaining-time text from the measured height of forceBtn, once per call,
     * through a one-shot pre-draw listener.
     */
    private fun setAutoTextSize() {
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Returning true while forceBtn is still unmeasured lets the frame draw and
                    // keeps the listener for the next frame.
                    if (forceBtn.measuredHeight == 0) {
                        return true
                    }
                    if (viewTreeObserver.isAlive) {
                        // Removed before resizing, so later frames do not run the sizing again.
                        viewTreeObserver.removeOnPreDrawListener(this)
                    }

                    // The bool resource is looked up by name in the activity's package at run
                    // time.
                    val isTablet = resources.getBoolean(mActivity.resources.getIdentifier("com_galvivo_sdk_ui_is_tablet", "bool", mActivity.packageName))

                    // 태블릿 기기 예외처리
                    val sizeRation = if (isTablet) {
                        0.55f
                    } else {
                        0.46f
                    }
                    val timeRatio = if (isTablet) {
                        0.9f
                    } else {
                        0.86f
                    }

                    // Converts a pixel height to sp, since textSize takes sp: a 100 px button on a
                    // phone gives 100 × 0.46 = 46 px, which is 23 sp at scaledDensity 2.0, and the
                    // time text becomes 23 × 0.86 = 19.78 sp; a tablet gives 27.5 sp and 24.75 sp.
                    val forceTextSize = (forceBtn.measuredHeight * sizeRation) / resources.displayMetrics.scaledDensity
                    forceTextView.textSize = forceTextSize

                    val textSize = forceTextSize * timeRatio
                    remainTimeTitleTextView.textSize = textSize
                    remainTimeTextView.textSize = textSize

                    // Returning false cancels this draw, so the next frame is drawn with the new
                    // text sizes.
                    return false
                }
            })
        }
    }

    private fun drawOutline(webViewInfo: WebViewInfo) {

        val forceLayout: ConstraintLayout = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_force_layout"))
        forceBtn = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_force_btn"))
        forceTextView = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_force_textview"))
        // Press animates the force control on, dragging out animates it off and dragging back in
        // animates it on again; release counts only if the control is pressed and the finger is
        // still inside.
        forceLayout.setOnTouchListener { v, event ->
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
                        if (isViewInside(v, event)) {
                            // Sends onForce and then onClose, then clears the listener so no later
                            // release can fire either callback again.
                            if (buttonClickedListener != null) {
                                buttonClickedListener?.onForce(webViewInfo.typeWebView, webViewInfo.pid)
                                buttonClickedListener?.onClose()
                                buttonClickedListener = null
                            }
                        }
                    }
                }
                else -> return@setOnTouchListener false
            }
            true
        }

        closeBtn = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_close_btn"))
        // Same press, drag and release handling as the force control, but a release inside sends
        // only onClose before clearing the listener.
        closeBtn.setOnTouchListener { v, event ->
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
                            if (buttonClickedListener != null) {
                                buttonClickedListener?.onClose()
                                buttonClickedListener = null
                            }
                        }
                    }
                }
                else -> return@setOnTouchListener false
            }
            true
        }
    }

    fun addViewSelf(mMainLayout: FrameLayout) {
        targetMainLayout = mMainLayout
    }

    /**
     * Event coordinates are relative to v and the bounds are inclusive: with a width of 200, x =
     * 200 counts as inside and x = 201 does not.
     */
    private fun isViewInside(v: View?, e: MotionEvent): Boolean {
        return if (v === null) {
            false
        } else if (e.x < 0 || e.y < 0 || e.x > v.measuredWidth || e.y > v.measuredHeight) {
            false
        } else {
            true
        }
    }

    private fun startForceOnAnimation() {
        // A new animated drawable is created on every state change, so each animation starts from
        // its first frame.
        val drawableDrawable = Resource.getDrawableId(mActivity, "promotion_banner_force_from_off_to_on")
        val forceDrawable = AnimatedVectorDrawableCompat.create(mActivity, drawableDrawable)
        if (forceDrawable != null) {
            forceBtn.setImageDrawable(forceDrawable)
            forceDrawable.start()
        }
        // The text colour changes at once, while the icon animates.
        forceTextView.setTextColor(Resource.getColor(mActivity, "com_galvivo_sdk_promotion_banner_force_text_on_color"))
    }

    private fun startForceOffAnimation() {
        val drawableDrawable = Resource.getDrawableId(mActivity, "promotion_banner_force_from_on_to_off")
        val forceDrawable = AnimatedVectorDrawableCompat.create(mActivity, drawableDrawable)
        if (forceDrawable != null) {
            forceBtn.setImageDrawable(forceDrawable)
            forceDrawable.start()
        }
        forceTextView.setTextColor(Resource.getColor(mActivity, "com_galvivo_sdk_promotion_banner_force_text_off_color"))
    }

    /**
     * The close control has no text, so only its icon animates.
     */
    private fun startCloseOnAnimation() {
        val drawableCloseDown2Up = Resource.getDrawableId(mActivity, "promotion_banner_close_from_down_to_up")
        val closeDrawable = AnimatedVectorDrawableCompat.create(mActivity, drawableCloseDown2Up)
        if (closeDrawable != null) {
            closeBtn.setImageDrawable(closeDrawable)
            closeDrawable.start()
        }
    }

    private fun startCloseOffAnimation() {
        val drawableCloseUp2Down = Resource.getDrawableId(mActivity, "promotion_banner_close_from_up_to_down")
        val closeDrawable = AnimatedVectorDrawableCompat.create(mActivity, drawableCloseUp2Down)
        if (closeDrawable != null) {
            closeBtn.setImageDrawable(closeDrawable)
            closeDrawable.start()
        }
    }
}
