/*
 * Hosts promotion web content inside a FrameLayout-based view whose subclasses build the actual
 * layout and web view through onCreateView and onCreateWebView. WebViewInfo turns a promotion JSON
 * object into plain fields and nested Badge, ViewAppearance, BannerDetail and WebBanner objects.
 * Control runs from a constructor to onCreateView, which is expected to call showWebView to
 * configure the web view, and then to show, which loads mUrl once per request. The isRequest flag,
 * targetTimeout, finishTime and myHandler are shared by show, reload and the timeout runnable.
 * When the timeout fires, the bundled error page is loaded, and the history helpers skip that
 * page.
 */
package com.galvivo.promotion.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.widget.FrameLayout
import android.widget.ProgressBar

import com.galvivo.core.Configuration
import com.galvivo.core.Logger
import com.galvivo.core.Scheme
import com.galvivo.core.optBooleanOrNull
import com.galvivo.core.optStringOrNull
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.standalone.HiveLifecycle

import org.json.JSONException
import org.json.JSONObject

@SuppressLint("ViewConstructor")
abstract class PromotionView : FrameLayout {

    /**
     * Being lateinit, reading this before assignment throws, so callers should check
     * isSchemeEventFuncInitialized first.
     */
    lateinit var schemeEventFunc: (scheme: Scheme) -> Boolean
    /**
     * Must be assigned, normally during onCreateView, before the view is attached or reload runs,
     * because both read it and an unassigned lateinit throws.
     */
    internal lateinit var mRoot: PromotionView
    /**
     * When non-null, show sends it as the body of a POST to mUrl instead of a plain GET load.
     */
    var mPostdata: String? = null
    protected lateinit var mWebView: HiveWebView
    var promotionWebChromeClient: WebChromeClient? = null
    protected var mWebViewHistoryListener: PromotionWebViewHistoryListener? = null
    /**
     * Reused by reCreate to carry the web view's saved history across a rebuild of the layout.
     */
    private var webBundle: Bundle = Bundle()
    /**
     * Only the Boolean constructor sets this to false; it is read just once, in
     * onAttachedToWindow.
     */
    private var useCutout = true
    fun getWebView() : HiveWebView {
        return mWebView
    }

    fun isSchemeEventFuncInitialized(): Boolean {
        return this::schemeEventFunc.isInitialized
    }

    protected var displayOrientation = ""

    companion object {
        val TAG = "PromotionView"
    }

    internal var mUrl: String? = null

    /**
     * Missing keys fall back to the org.json defaults: optString gives an empty string and optInt
     * gives 0.
     */
    class WebViewInfo(private val jsonObj: JSONObject) {
        var url = ""
        var typeWebView = ""
        var contentKey = ""
        var style = ""
        var typeCamp = ""
        var displayOrientation = ""

        var pid = 0
        var landImageWidth: Int = 0
        var landImageHeight: Int = 0
        var portImageWidth: Int = 0
        var portImageHeight: Int = 0

        var state: Int = 0
        var badge: Badge? = null
        var appearance: ViewAppearance? = null
        var bannerDetail: BannerDetail? = null
        var webBanner: WebBanner? = null

        var groupId: String? = null
        var isAdvGroup: Boolean? = null

        class BannerDetail(private val jsonObj: JSONObject) {
            class EventPeriod(jsonObj: JSONObject) {
                var visiable = "n"
                var periodText: String? = null
                var message: String? = null
                var time: String? = null

                init {
                    try {
                        // The other fields are read only when this flag is exactly "y", and
                        // otherwise stay null.
                        visiable = jsonObj.optString("visiable", "n")
                        if ("y" == visiable) {
                            // The explicit null fallback keeps periodText null when the key is
                            // absent, unlike message and time, which become empty strings.
                            periodText = jsonObj.optString("text", null)
                            message = jsonObj.optString("message")
                            time = jsonObj.optString("time")
                        }
                    } catch (e: JSONException) {
                        Logger.w("[PromotionView] EventPeriod.init()\ne: ${e.message}")
                    }
                }
            }

            var rawdata: String? = null
            var bucketNumber = 0

            //배너 이미지 관련 필드
            var imageUrl: String? = null
            var interworkUrl: String? = null
            var portImageUrl: String? = null
            var landImageUrl: String? = null

            //배너 링크 관련 필드
            var bannerLink: String? = null
            var typeLink: String? = null
            var eventPeriod: EventPeriod? = null

            init {
                // This is captured before the try block, so the raw JSON survives even when a
                // later required key is missing.
                rawdata = jsonObj.toString()
                try {
                    bucketNumber = jsonObj.optInt("bucket_number")
                    imageUrl = jsonObj.optString("image")
                    interworkUrl = jsonObj.optString("interwork_url")
                    portImageUrl = jsonObj.optStringOrNull("port_image")
                    landImageUrl = jsonObj.optStringOrNull("land_image")
                    // getString throws when "link" is absent. The catch then keeps the fields
                    // already read, but typeLink and eventPeriod stay null.
                    bannerLink = jsonObj.getString("link")
                    typeLink = jsonObj.getString("type_link")

                    val tmpJsonObject = jsonObj.optJSONObject("event_period")
                    eventPeriod = if (tmpJsonObject != null) EventPeriod(tmpJsonObject) else null
                } catch (e: JSONException) {
                    Logger.w("[PromotionView] BannerDetail.init()\ne: ${e.message}")
                }
            }

            override fun toString() = jsonObj.toString(4)
        }

        class ViewAppearance(private val jsonObj: JSONObject) {
            var type = ""
            var frameColor = "#ff9030"
            var navbarColor = "#ba9d81"
            var navbarButtonInactiveColor = "#f9f9f9"

            init {
                try {
                    // "type" is required and read first, so if it is missing, all three colours
                    // keep their hard-coded defaults.
                    type = jsonObj.getString("type")
                    frameColor = jsonObj.optString("frame_color", "#ff9030")
                    navbarColor = jsonObj.optString("navbar_color", "#ba9d81")
                    navbarButtonInactiveColor = jsonObj.optString("navbar_button_inactive_color", "#f9f9f9")
                } catch (e: Exception) {
                    Logger.w(
                        TAG,
                        "[PromotionNetwork] ViewAppearance Exception: $e")
                }
            }

            override fun toString() = jsonObj.toString(4)
        }

        class WebBanner(private val jsonObj: JSONObject) {
            var use: Int = 0

            init {
                use = jsonObj.optInt("use")
            }

            override fun toString() = jsonObj.toString(4)
        }


        class Badge(private val jsonObj: JSONObject) {
            var typeBadge = ""
            var startDate = -1
            var expire = -1

            init {
                try {
                    // These are read in sequence. If "startdate" is missing, typeBadge is set but
                    // startDate and expire stay at -1.
                    typeBadge = jsonObj.getString("type_badge")
                    startDate = jsonObj.getInt("startdate")
                    expire = jsonObj.getInt("expire_second")
                } catch (e: Exception) {
                    Logger.w(
                        TAG,
                        "[PromotionNetwork] Badge Exception: $e")
                }
            }

            override fun toString() = jsonObj.toString(4)
        }

        init {
            url = jsonObj.optString("url")
            typeWebView = jsonObj.optString("type_webview")
            contentKey = jsonObj.optString("content_key")
            pid = jsonObj.optInt("pid")
            landImageWidth = jsonObj.optInt("land_image_width")
            landImageHeight = jsonObj.optInt("land_image_height")
            portImageWidth = jsonObj.optInt("port_image_width")
            portImageHeight = jsonObj.optInt("port_image_height")
            state = jsonObj.optInt("state")
            style = jsonObj.optString("style")
            // A nested object is built only when the key holds a JSON object; otherwise the
            // property stays null.
            jsonObj.optJSONObject("badge").let { if (it != null) badge = Badge(it) }
            jsonObj.optJSONObject("appearance").let { if (it != null) appearance = ViewAppearance(it) }
            jsonObj.optJSONObject("banner_detail").let { if (it != null) bannerDetail = BannerDetail(it) }
            jsonObj.optJSONObject("web_banner").let { if (it != null) webBanner = WebBanner(it) }
            groupId = jsonObj.optStringOrNull("group_id")
            isAdvGroup = jsonObj.optBooleanOrNull("is_adv_group")
            typeCamp = jsonObj.optString("type_camp")
            displayOrientation = jsonObj.optString("display_orientation")
        }

        override fun toString() = jsonObj.toString(4)
    }

    internal var mActivity: Activity
    internal var mWebViewInfo: WebViewInfo

    /**
     * Returns the relative step for goBackOrForward. Entries that are the error page or repeat the
     * current URL are skipped. For example, with history [A, B, error, B] and B current, index 2
     * gives -2 and index 1 gives -3, then A stops the loop, so the result is -3.
     */
    protected fun getBackUrlIndex(): Int {
        val currentList = mWebView.copyBackForwardList()
        val currentUrl = currentList.getItemAtIndex(currentList.currentIndex).url
        var backIndex = -1

        for (i in currentList.currentIndex - 1 downTo 0) {
            val item = currentList.getItemAtIndex(i)
            val itemUrl = item.url
            if (itemUrl.contains("hive_error_embed.html") || item.url == currentUrl) {
                backIndex--
            } else {
                break
            }
        }

        // When every earlier entry was skipped, the step points before the list start, the check
        // fails, and 0 means "stay".
        return if (mWebView.canGoBackOrForward(backIndex)) {
            backIndex
        } else {
            0
        }
    }

    /**
     * Mirrors getBackUrlIndex in the forward direction. For example, with [A, error, C] and A
     * current, the result is 2.
     */
    protected fun getForwardUrlIndex(): Int {
        val currentList = mWebView.copyBackForwardList()
        val currentUrl = currentList.getItemAtIndex(currentList.currentIndex).url
        var forwardIndex = 1

        for (i in currentList.currentIndex + 1..<currentList.size) {
            val item = currentList.getItemAtIndex(i)
            val itemUrl = item.url
            if (itemUrl.contains("hive_error_embed.html") || item.url == currentUrl) {
                forwardIndex++
            } else {
                break
            }
        }

        return if (mWebView.canGoBackOrForward(forwardIndex)) {
            forwardIndex
        } else {
            0
        }
    }

    /**
     * Kotlin runs this class's property initializers, such as myHandler and the web clients,
     * before this body. onCreateView can use them, but a subclass's own initializers have not run
     * yet.
     */
    constructor(activity: Activity, webViewInfo: WebViewInfo, showAlways: String) : super(activity) {
        mActivity = activity
        mWebViewInfo = webViewInfo
        displayOrientation = mWebViewInfo.displayOrientation
        onCreateView(webViewInfo.url)
    }

    @Suppress("unused")
    constructor(activity: Activity, url: String) : super(activity) {
        mActivity = activity
        mWebViewInfo = WebViewInfo(JSONObject())

        onCreateView(url)
    }

    @Suppress("unused")
    constructor(activity: Activity, url: String, orientation: String) : super(activity) {
        mActivity = activity
        mWebViewInfo = WebViewInfo(JSONObject())

        this.displayOrientation = orientation

        onCreateView(url)
    }

    /**
     * useCutout이 false이면 디스플레이 컷아웃 영역만큼 패딩을 적용한다.
     */
    @Suppress("unused")
    constructor(activity: Activity, url: String, useCutout: Boolean) : this(activity, url) {
        // The delegated constructor has already run onCreateView; this value matters only later,
        // when the view is attached.
        this.useCutout = useCutout
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Pads once now and then again on each later insets change through the listener.
        if (!useCutout) {
            setDisplayCutoutNever(mRoot)
            setOnDisplayCutoutNever(mRoot)
        }
    }

    /**
     * Saves history, rebuilds the subclass layout from mUrl and restores history into the new web
     * view created by onCreateView.
     */
    open fun reCreate() {

        mWebView.saveState(webBundle)
        removeAllViewsInLayout()
        onCreateView(mUrl ?: "")
        mWebView.restoreState(webBundle)

        // An empty restored list means no history came back, so the page is requested again.
        if (mWebView.copyBackForwardList().size == 0) {
            // webBundle 수령하지 못함
            reload()
        }
    }

    /**
     * Creates the web view through the subclass and wires the shared clients and settings. It must
     * run before show, reload or anything else that touches mWebView.
     */
    open fun showWebView(url: String) {
        mWebView = onCreateWebView()
        val schemeTemp = Scheme(Uri.parse(url))
        webViewBackgroundTransparency(schemeTemp)
        mWebView.webViewClient = mWebViewClient
        mWebView.webChromeClient = mWebChromeClient

        mWebView.settings.javaScriptEnabled = true
        mWebView.settings.defaultTextEncodingName = "UTF-8"
        mWebView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        mWebView.settings.textZoom = 100

        @Suppress("JavascriptInterface")
        mWebView.addJavascriptInterface(object {
            @JavascriptInterface
            fun retry() {
                Log.d("JS", "retry no params")
                myHandler.post { reload() }
            }

            @JavascriptInterface
            fun retry(json: String) {
                Log.d("JS", "retry with params: $json")
                myHandler.post { reload() }
            }
        }, "Android")
        // Stored for show and reCreate; the page itself is not loaded until show runs.
        mUrl = url
    }

    /**
     * For the three listed view types, a retry first steps back one history entry and restarts the
     * timeout. Other types clear isRequest and finishTime so that show loads mUrl afresh.
     */
    protected fun reload() {
        if (mRoot is PromotionCustomViewBanner
            || mRoot is PromotionCustomViewFullscreen
            || mRoot is PromotionViewFullscreen) {
            if (mWebView.canGoBack()) {
                mWebView.goBackOrForward(-1)
                isRequest = true
                // This restarts the timer only if finishTime is still 0, as updateTimeout checks.
                updateTimeout(targetTimeout)
            } else {
                isRequest = false
                show()
            }
        } else {
            isRequest = false
            finishTime = 0
            show()
        }
    }

    /**
     * Does nothing while a request is marked in flight, so repeated calls do not reload the page.
     */
    open fun show() {
        if (!isRequest) {
            val url = mUrl
            if (url != null) {
                mWebView.setOauthToken(HiveLifecycle.account.oauthToken)
                val postData = mPostdata
                if (postData != null) {
                    mWebView.postUrl(url, postData.toByteArray())
                } else {
                    mWebView.loadUrl(url)
                }
            }
            // This is set even when mUrl is null, which blocks later show calls until reload
            // clears it.
            isRequest = true
        }
    }

    /**
     * isRequest guards show and is cleared only by reload.
     */
    internal var isRequest: Boolean = false
    internal var isLoading: Boolean = false

    protected var buttonClickedListener: ButtonClickedListener? = null
    fun setOnButtonClickedListener(listener: ButtonClickedListener?) {
        // Passing null keeps the current listener, so this cannot be used to detach one.
        listener?.let { buttonClickedListener = listener }
    }

    protected var promotion_view_full_loadingbar: ProgressBar? = null
    protected var promotion_customview_loading_progress: ProgressBar? = null
    protected var promotion_view_spinner: ProgressBar? = null

    internal var lastUpdateTime: Long = 0
    internal var startTime: Long = 0
    internal var finishTime: Long = 0

    /**
     * Used as a millisecond delay for postDelayed. A value of 0 or less disables the timer.
     */
    internal var targetTimeout: Long = 0
    /**
     * Bound to the main looper, so timeout and retry work runs on the UI thread.
     */
    @Suppress("PropertyName")
    internal var myHandler: Handler = Handler(Looper.getMainLooper())

    private val schemeHandler = SchemeHandler(this)

    /**
     * Both clients are built once per view and handed to each web view that showWebView creates.
     */
    private var mWebViewClient : HiveWebViewClient = PromotionWebViewClient(schemeHandler, this)
    private var mWebChromeClient : WebChromeClient = PromotionWebChromeClient(this)

    /**
     * onCreateView must set up the layout and mRoot. onCreateWebView supplies the web view that
     * showWebView configures.
     */
    internal abstract fun onCreateWebView(): HiveWebView
    internal abstract fun onCreateView(url: String)

    internal fun webViewBackgroundTransparency(scheme: Scheme) {
        // A colour of 0 is fully transparent ARGB, which lets the content behind the web view show
        // through.
        if (scheme.parameter["hive_transparent"] == "true") {
            mWebView.setBackgroundColor(0)
        }
    }

    /**
     * Any pending timeout is cancelled first, so at most one timeout runnable is queued at a time.
     */
    private fun updateTimeout(timeout: Long) {
        targetTimeout = timeout
        myHandler.removeCallbacks(timeoutEvent)

        // A non-zero finishTime suppresses the timer, so it is scheduled only while no finish has
        // been recorded.
        if (targetTimeout > 0 && finishTime == 0L) {
            myHandler.postDelayed(timeoutEvent, targetTimeout)
        }
    }

    internal fun removeTimeout() {
        myHandler.removeCallbacks(timeoutEvent)
    }

    /**
     * startTime is compared as a System.nanoTime() value. The log line is only diagnostic, and the
     * error page is shown in every case.
     */
    internal var timeoutEvent: Runnable = Runnable {
        val timeoutTime = System.nanoTime() - startTime
        if (timeoutTime < targetTimeout) {
            Logger.d(TAG, "TimeoutEvent in = $timeoutTime/ $targetTimeout")
        }
        showErrorPage()
    }

    fun showErrorPage() {
        // Stops the current load before switching, so a late response cannot replace the error
        // page.
        mWebView.stopLoading()

        val gameLanguage = Configuration.getGameLanguage()
        // The bundled error page gets the game language as a query parameter; the history helpers
        // skip any URL containing this file name.
        mWebView.loadUrl("file:///android_res/raw/hive_error_embed.html?lang=$gameLanguage")
    }

    interface PromotionWebViewHistoryListener {
        fun checkHistoryAndUpdateButtons()
    }

    interface ButtonClickedListener {
        fun onForce(type: String, pid: Int)
        fun onClose()
    }

    private fun setDisplayCutoutNever(rootView: View) {
        // Display cutout insets exist only from API 28, so older devices keep their layout and
        // background unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            rootView.setBackgroundColor(Color.BLACK)
            try {
                // rootWindowInsets can be null before the view is attached; the catch turns that
                // failure into a warning instead of a crash.
                val displayCutout = rootView.rootWindowInsets.displayCutout
                displayCutout?.run {
                    rootView.setPadding(
                        displayCutout.safeInsetLeft,
                        displayCutout.safeInsetTop,
                        displayCutout.safeInsetRight,
                        displayCutout.safeInsetBottom
                    )
                }
            } catch (e: Exception) {
                Logger.w("[PromotionView] setDisplayCutoutNever()\ne: ${e.message}")
            }
        }
    }

    private fun setOnDisplayCutoutNever(rootView: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Reapplies the padding whenever the system dispatches new insets, for example after a
            // rotation.
            rootView.setOnApplyWindowInsetsListener { view, insets ->
                setDisplayCutoutNever(view)
                // The insets are returned unchanged, so child views still receive them.
                insets
            }
        }
    }
}
