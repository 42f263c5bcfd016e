package com.galvivo.auth

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.galvivo.Auth
import com.galvivo.base.Android
import com.galvivo.core.Scheme
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.base.LoggerImpl
import com.galvivo.base.Resource
import com.galvivo.ui.effect.ColorAnimation
import com.galvivo.webview.HiveSchemeHandler

import java.io.UnsupportedEncodingException
import kotlin.math.floor

class LoginCenterSelectDialog {

    /**
     * Scheme and host that end the dialog when a loaded URL matches them; only the six-argument
     * constructor sets them, so otherwise they stay null.
     */
    private var scheme: String? = null
    private var host: String? = null

    private var select: String? = null

    /** webview dialog  */
    private lateinit var webViewDialog: Dialog
    /**
     * Top bar, close arrow, its label and their press animations are all assigned in
     * onCreateWebViewDialog, so they exist once either constructor returns.
     */
    private lateinit var topLayout: RelativeLayout
    private lateinit var closeButton: ImageView
    private lateinit var closeButtonText: TextView
    private lateinit var closeButtonTextAnimation: ColorAnimation
    private lateinit var closeButtonAnimation: ColorAnimation

    /** Activity  */
    val activity: Activity

    /** 창 종료를 알릴때 사용하는 리스너  */
    private var authLoginCenterSelectDialogListener: AuthLoginCenterSelectDialogListener? = null
    /**
     * False until the dialog has been assigned, so this check never reads an uninitialized
     * lateinit.
     */
    val isShowing: Boolean
        get() = this::webViewDialog.isInitialized && webViewDialog.isShowing

    /**
     * Dialog Dismiss Listener
     */
    interface AuthLoginCenterSelectDialogListener {
        fun onWebViewFinish(select: String?)
    }

    /**
     * Sets activity before building the dialog, since onCreateWebViewDialog reads it for the
     * theme, layout and sizes; the dialog is created here but not shown.
     */
    constructor(activity: Activity, url: String, postData: String, scheme: String, host: String, onPostWebViewListener: AuthLoginCenterSelectDialogListener?) {
        LoggerImpl.dL(Auth.tAG, "[AuthLoginCenterSelectDialog] url : $url , postData : $postData")
        LoggerImpl.dR(Auth.tAG, "[AuthLoginCenterSelectDialog] url : $url")
        this.activity = activity
        this.scheme = scheme
        this.host = host
        authLoginCenterSelectDialogListener = onPostWebViewListener
        webViewDialog = onCreateWebViewDialog(url, postData)
    }
    constructor(activity: Activity, url: String, postData: String, onPostWebViewListener: AuthLoginCenterSelectDialogListener?) {
        LoggerImpl.dL(Auth.tAG, "[AuthLoginCenterSelectDialog] url : $url , postData : $postData")
        LoggerImpl.dR(Auth.tAG, "[AuthLoginCenterSelectDialog] url : $url")
        this.activity = activity
        authLoginCenterSelectDialogListener = onPostWebViewListener
        webViewDialog = onCreateWebViewDialog(url, postData)
    }

    fun show() {
        LoggerImpl.i(Auth.tAG, "[AuthLoginCenterSelectDialog] show")
        // Posting to the main looper lets callers on any thread request the show; the dialog
        // appears on a later loop pass, not before this returns.
        Handler(Looper.getMainLooper()).post { webViewDialog.show() }
    }

    private fun onCreateWebViewDialog(url: String, postData: String): Dialog {
        val activity = activity
        val dialog = Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)

        // Fires on every dismissal, so the listener gets select whether the page chose an entry or
        // the user closed the dialog.
        dialog.setOnDismissListener { authLoginCenterSelectDialogListener?.onWebViewFinish(select) }
        dialog.setContentView(Resource.getLayoutId(activity, "social_dialog"))
        topLayout = dialog.findViewById(Resource.getViewId(activity, "social_DialogTopBar"))
        val webView = dialog.findViewById<HiveWebView>(
            Resource.getViewId(
                activity,
                "social_HiveWebview"
            )
        )
        val spinner = dialog.findViewById<ProgressBar>(Resource.getViewId(activity, "social_HiveSpinner"))
        closeButton = dialog.findViewById(Resource.getViewId(activity, "social_BackToGameArrow"))
        closeButtonText = dialog.findViewById(Resource.getViewId(activity, "social_BackToGame"))
        // Must follow the findViewById calls above, since it resizes topLayout, closeButton and
        // closeButtonText.
        updateNativeTopBar()
        spinner.visibility = View.GONE
        // Pressed-state targets for the two 150 ms colour animations below: white and black at
        // alpha 117 of 255.
        val buttonTextHighlightedColor = Color.argb(117, 255, 255, 255)
        val arrowHighlightedColor = Color.argb(117, 0, 0, 0)

        closeButtonTextAnimation = ColorAnimation(closeButtonText, Color.WHITE, buttonTextHighlightedColor, 150)
        closeButtonAnimation = ColorAnimation(closeButton, Color.TRANSPARENT, arrowHighlightedColor, 150)

        closeButtonText.setOnTouchListener { _, event -> onCloseButtonTouch(event, 150) }
        // Shifts the arrow's x by the gap between the two views' left edges so the event reads as
        // relative to the label's left, the origin onCloseButtonTouch uses; e.g. label left 100,
        // arrow left 180, a touch at x 5 on the arrow becomes 85.
        closeButton.setOnTouchListener { _, event ->

            event.setLocation(
                event.x + (closeButton.left - closeButtonText.left),
                event.y
            )
            onCloseButtonTouch(event, 150)
        }

        createWebView(webView, url, postData)
        return dialog
    }

    /**
     * Treats both close views as one button spanning from the label's left/top to the arrow's
     * right/bottom. Press highlights, moving off reverses, and release inside dismisses after
     * finishDelay ms; any other action returns false so it is not consumed.
     */
    private fun onCloseButtonTouch(event: MotionEvent, finishDelay: Long): Boolean {
        val finalBounds = Rect(
            closeButtonText.left,
            closeButtonText.top,
            closeButton.right,
            closeButton.bottom
        )

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                closeButtonTextAnimation.startChangeAnimation()
                closeButtonAnimation.startChangeAnimation()
            }
            MotionEvent.ACTION_MOVE -> {
                // Event coordinates are relative to the view's left/top, so they are offset by the
                // bounds' origin before the hit test.
                if (finalBounds.contains(
                        finalBounds.left + event.x.toInt(),
                        finalBounds.top + event.y.toInt()
                    )
                ) {
                    closeButtonTextAnimation.startChangeAnimation()
                    closeButtonAnimation.startChangeAnimation()
                } else {
                    closeButtonTextAnimation.startReverseAnimation()
                    closeButtonAnimation.startReverseAnimation()
                }
            }
            // The delay lets the press animation play before dismiss, which in turn triggers the
            // dismiss listener.
            MotionEvent.ACTION_UP -> if (finalBounds.contains(
                    finalBounds.left + event.x.toInt(),
                    finalBounds.top + event.y.toInt()
                )
            ) Handler(Looper.getMainLooper()).postDelayed({ dismiss() }, finishDelay.toLong()) else {
                closeButtonTextAnimation.startReverseAnimation()
                closeButtonAnimation.startReverseAnimation()
            }
            else -> return false
        }
        return true
    }

    /** Scales a top bar size by the screen's dp width; text sizes stay in sp, others are converted to px. */
    private fun setTopBarSize(size: Int, isText: Boolean): Int {
        val displayMetrics = activity.resources.displayMetrics
        val size1: Point
        // On API 24 and up in multi-window mode the size comes from Android.getDisplaySize,
        // otherwise from getRealDisplaySize.
        size1 = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode) {
            Android.getDisplaySize(activity)
        } else {
            Android.getRealDisplaySize(activity)
        }
        val screenDpWidth: Float = size1.x / displayMetrics.density
        val screenDpHeight: Float = size1.y / displayMetrics.density
        val newTextSize: Float
        // Orientation picks the table; the divisor grows as the dp width falls below each step,
        // and anything below the last step divides by 2.
        val landscape = screenDpWidth > screenDpHeight
        if (landscape) {
            newTextSize = when {
                screenDpWidth >= 1024 -> size / 1.0f
                screenDpWidth >= 768 -> size / 1.25f
                screenDpWidth >= 736 -> size / 1.3043479f
                screenDpWidth >= 640 -> size / 1.5f
                screenDpWidth >= 568 -> size / 1.6901408f
                else -> size / 2.0f
            }
        } else {
            newTextSize = when {
                screenDpWidth >= 640 -> size / 1.0f
                screenDpWidth >= 600 -> size / 1.0666667f
                screenDpWidth >= 480 -> size / 1.3333334f
                screenDpWidth >= 414 -> size / 1.5458937f
                screenDpWidth >= 360 -> size / 1.7777778f
                else -> size / 2.0f
            }
        }

        // Worked case: landscape, 800 dp wide, density 2, size 68 gives 68 / 1.25 = 54.4, floored
        // to 54 dp, converted to 108 px, rounded to 108. Text sizes skip the floor and conversion
        // and are only rounded, e.g. 28 / 1.25 = 22.4 becomes 22.
        var dimensionSize = if (isText) {
            newTextSize
        } else {
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                floor(newTextSize.toDouble()).toInt().toFloat(),
                displayMetrics
            )
        }
        dimensionSize = Math.round(dimensionSize).toFloat()
        return dimensionSize.toInt()
    }

    private fun updateNativeTopBar() {
        // Top bar height, arrow size and both margins are px values; the label's text size takes
        // the sp path, as TextView.textSize is read in sp.
        topLayout.layoutParams.height = setTopBarSize(68, false)
        val closeButtonLayoutParams = closeButton.layoutParams as RelativeLayout.LayoutParams
        closeButtonLayoutParams.width = setTopBarSize(16, false)
        closeButtonLayoutParams.height = setTopBarSize(26, false)
        closeButtonLayoutParams.rightMargin = setTopBarSize(20, false)
        val closeButtonTextLayoutParams = closeButtonText.layoutParams as RelativeLayout.LayoutParams
        closeButtonTextLayoutParams.rightMargin = setTopBarSize(10, false)
        closeButtonText.textSize = setTopBarSize(28, true).toFloat()
        topLayout.invalidate()
    }

    private fun createWebView(webView: HiveWebView, url: String?, postData: String?): View {

        // A null body becomes an empty one, sent as UTF-8 bytes.
        val noneNullPostData = postData ?: ""
        webView.settings.builtInZoomControls = true
        webView.settings.useWideViewPort = true
        webView.setPadding(0, 0, 0, 0)
        // The client is set before loading so the first page start and every scheme navigation go
        // through WebViewCallBack.
        webView.webViewClient = WebViewCallBack()
        webView.settings.javaScriptEnabled = true
        try {
            webView.postUrlCI(url, noneNullPostData.toByteArray(Charsets.UTF_8))
        } catch (e: UnsupportedEncodingException) {
            LoggerImpl.w(Auth.tAG, "[LoginCenterSelectDialog] createWebView Exception : $e")
        }

        return webView
    }

    internal fun dismiss() {
        webViewDialog.dismiss()
    }

    /**
     * Each web view client gets its own handler; isProgressingScheme lets only the first matching
     * URL set select and dismiss, and later matches fall through to the base handler.
     */
    private inner class LoginCenterSchemeHandler : HiveSchemeHandler()
    {
        var isProgressingScheme = false

        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean
        {
            LoggerImpl.dL(Auth.tAG, "[LoginCenterSelectDialog] schemeEvent: $scheme")
            LoggerImpl.dR(Auth.tAG, "[LoginCenterSelectDialog] schemeEvent")
            try {
                if (TextUtils.equals(this@LoginCenterSelectDialog.scheme, scheme.scheme)
                    && TextUtils.equals(this@LoginCenterSelectDialog.host, scheme.host)
                    && !isProgressingScheme) {
                    isProgressingScheme = true
                    this@LoginCenterSelectDialog.select = scheme.url
                    this@LoginCenterSelectDialog.webViewDialog.dismiss()
                    return true
                }
                if (TextUtils.equals("c2s", scheme.scheme)
                    && TextUtils.equals("logincenter", scheme.host)
                    && !isProgressingScheme) {
                    isProgressingScheme = true
                    // Only the vid parameter is kept here, not the full URL.
                    this@LoginCenterSelectDialog.select = scheme.parameter["vid"]
                    this@LoginCenterSelectDialog.webViewDialog.dismiss()

                    return true
                }
            }
            catch (e: Exception)
            {
                // A failure is logged and the URL then goes to the base handler.
                LoggerImpl.w(Auth.tAG,"[LoginCenterSelectDialog] schemeEvent Exception : $e")
            }

            return super.schemeEvent(view, scheme)
        }
    }

    /**
     * Shows a progress dialog while each page loads; the scheme handler passed to the base client
     * decides on scheme URLs.
     */
    inner class WebViewCallBack : HiveWebViewClient(LoginCenterSchemeHandler()) {
        /**
         * Built on the first page start, then reused for every later load.
         */
        internal val webProgressDialog: ProgressDialog by lazy {
            ProgressDialog(activity).apply {
                setMessage(setLoadingText())
            }
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            LoggerImpl.d(Auth.tAG, "[LoginCenterSelectDialog] onPageStarted url: $url")
            webProgressDialog.show()
        }



        override fun onPageFinished(view: WebView, url: String) {
            LoggerImpl.d(Auth.tAG, "[LoginCenterSelectDialog] onPageFinished url: $url")
            super.onPageFinished(view, url)
            // Dismisses only when showing, so a finish after the dialog is already gone does
            // nothing.
            if (webProgressDialog.isShowing) {
                webProgressDialog.dismiss()
            }
        }

        fun setLoadingText(): String {
            val tag = "hive_logincenter_select_dialog_loading"
            val text = Resource.getString(tag)

            // Falls back to a fixed English text when the resource lookup returns null.
            return text ?: "Loading..."
        }

    }
}
