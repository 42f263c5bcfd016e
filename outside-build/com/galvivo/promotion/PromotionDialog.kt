/*
 * Queues promotion web views from a list of server entries and shows them one at a time inside a
 * translucent, non-cancelable dialog. Builder fills in the optional hooks and flags, and show()
 * takes the first usable entry. Each later closeView() clears the layout and takes the next entry,
 * until the list is empty and the listener is asked to close the dialog. The companion object
 * keeps the "don't show again" and open-count records as strings and JSON arrays in Property.
 * Every write there is followed by writeProperties().
 */
package com.galvivo.promotion

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.core.Logger
import com.galvivo.core.Scheme
import com.galvivo.base.LoggerImpl
import com.galvivo.promotion.ui.PromotionCustomViewBanner
import com.galvivo.promotion.ui.PromotionCustomViewFullscreen
import com.galvivo.promotion.ui.PromotionView
import com.galvivo.promotion.ui.PromotionViewBanner
import com.galvivo.promotion.ui.PromotionViewExternalBrowser
import com.galvivo.promotion.ui.PromotionViewFrame
import com.galvivo.promotion.ui.PromotionViewFullscreen
import com.galvivo.promotion.ui.PromotionViewImageBanner
import com.galvivo.promotion.ui.PromotionViewInAppBrowser
import com.galvivo.ui.HiveUiActivity
import com.galvivo.base.Resource
import com.galvivo.ui.Util
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale

/**
 * The constructor is private, so instances come only from Builder. The same webViewInfoList object
 * is consumed from its front as views are shown, so the caller's list shrinks.
 */
class PromotionDialog private constructor(
    val activity: Activity,
    val webViewInfoList: ArrayList<PromotionView.WebViewInfo>,
    val listener: PromotionDialogListener
) : Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar) {

    /**
     * The Builder constructs the dialog at once, so the dialog's init block (content view, layout
     * lookup, system UI hiding) runs when the Builder is created, not in build().
     */
    class Builder(
        activity: Activity,
        webViewInfoList: ArrayList<PromotionView.WebViewInfo>,
        listener: PromotionDialogListener
    ) {
        /**
         * Each setter below changes this one instance, so settings made after build() still reach
         * the dialog that was returned.
         */
        var promotionDialog: PromotionDialog = PromotionDialog(activity, webViewInfoList, listener)

        fun setForced(isForced: Boolean): Builder {
            promotionDialog.isForced = isForced
            return this
        }

        fun setSchemeEventFunc(f: (scheme: Scheme) -> Boolean): Builder {
            promotionDialog.schemeEventFunc = f
            return this
        }

        /**
         * The function receives the entry and "on" or "off" from isForced. Its result is handed to
         * each queued view through setMPostdata.
         */
        fun setGeneratePostDataFunc(f: (cmpInfo: PromotionView.WebViewInfo, type: String) -> String): Builder {
            promotionDialog.generatePostDataFunc = f
            return this
        }

        fun setImageBannerListener(listener: PromotionViewImageBanner.PromotionViewImageBannerListener): Builder {
            promotionDialog.promotionViewImageBannerListener = listener
            return this
        }

        fun setPromotionWebChromeClient(webChromeClient: WebChromeClient): Builder {
            promotionDialog.promotionWebChromeClient = webChromeClient
            return this
        }

        /**
         * The period is not checked here. saveDontShowAgainPeriodDataList stores anything outside
         * 1..7, including the default -1, as 1.
         */
        fun setBannerDontShowAgainPeriod(period: Int): Builder {
            promotionDialog.bannerDontShowAgainPeriod = period
            return this
        }

        /**
         * build() returns the same object each time it is called, not a fresh dialog.
         */
        fun build(): PromotionDialog {
            return promotionDialog
        }
    }

    /**
     * When set, each view is created with "on" instead of "off". Entries already marked off for
     * today are shown again, except those of type "spot".
     */
    var isForced: Boolean = false

    /**
     * Each promotion view is added here as a child. The child count decides whether back presses
     * and closes move on or end the dialog.
     */
    var mMainLayout: FrameLayout

    /**
     * Both hooks are optional. Callers check isInitialized before use, so an unset hook is skipped
     * and does not throw.
     */
    lateinit var generatePostDataFunc: (cmpInfo: PromotionView.WebViewInfo, type: String) -> String
    lateinit var schemeEventFunc: (scheme: Scheme) -> Boolean

    var promotionViewImageBannerListener: PromotionViewImageBanner.PromotionViewImageBannerListener? = null

    var promotionWebChromeClient: WebChromeClient? = null

    /**
     * 배너 "다시보지 않기" 설정 기간 (1~7)
     */
    var bannerDontShowAgainPeriod : Int = -1

    /**
     * Set when createPromotionView has already reported invalid data to the listener. show() and
     * closeView() read it so they don't send a second, empty needDialogClosed.
     */
    private var invalidResponseReported = false

    init {
        // Because the dialog is not cancelable, the super.onBackPressed() call below does not
        // dismiss it. Closing happens only through the listener.
        setCancelable(false)

        // The layout and its container are looked up by name through Resource, so both resources
        // must be named "promotion_dialog".
        setContentView(Resource.getLayoutId(context, "promotion_dialog"))
        mMainLayout = findViewById<View>(
            Resource.getViewId(
                activity,
                "promotion_dialog"
            )
        ) as FrameLayout

        // System UI is hidden again on every regained focus in onWindowFocusChanged, since focus
        // changes can bring the bars back.
        Util.hideSystemUI(window)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus)
            Util.hideSystemUI(window)
    }

    /**
     * Only the topmost child is handled. Its web view goes back in history if it can; otherwise
     * the child is removed. A child with no web view is removed at once.
     */
    override fun onBackPressed() {
        if (0 < mMainLayout.childCount) {
            val view = mMainLayout.getChildAt(mMainLayout.childCount - 1)
            // Every child is cast to PromotionView, so anything else added to mMainLayout would
            // throw here.
            view?.let { promotionView ->
                val webView = (promotionView as PromotionView).webView
                webView?.let {
                    if (it.canGoBack()) {
                        LoggerImpl.d(TAG, "webview can go back")
                        it.goBack()
                    } else {
                        LoggerImpl.d(TAG, "webview can not go back")
                        mMainLayout.removeViewAt(mMainLayout.childCount - 1)
                    }
                } ?: mMainLayout.removeViewAt(mMainLayout.childCount - 1)
            }
            // When the last child is gone, closeView() loads the next queued entry or tells the
            // listener to close.
            if (0 == mMainLayout.childCount) {
                closeView()
            }
            (activity as? HiveUiActivity)?.unlockOrientation()
        }
        // Does not close the dialog, because the dialog was made non-cancelable in init.
        super.onBackPressed()
    }

    /**
     * This overloads nothing on Dialog, so the host must call it after a configuration change.
     * Browser-type views are left alone, and every other child is asked to rebuild itself.
     */
    fun onConfigurationChanged() {
        LoggerImpl.i(TAG, "Call onConfigurationChanged()")
        val count = mMainLayout.childCount
        for (i in 0 until count) {
            when (val view = mMainLayout.getChildAt(i)) {
                is PromotionViewInAppBrowser, is PromotionViewExternalBrowser -> {
                    continue
                }
                else -> (view as PromotionView).reCreate()
            }
        }
        return
    }

    /**
     * Builds the first usable view from the queue. If none can be built, the dialog is not shown
     * and the listener is told to close, unless an invalid entry was already reported.
     */
    override fun show() {
        LoggerImpl.i(TAG, "Call show()")

        val promotionView = createPromotionView()

        if (promotionView == null) {
            // An invalid entry has already been sent to needDialogClosed with a failure result, so
            // only an exhausted or all-skipped queue gets the empty result here.
            if (!invalidResponseReported) listener.needDialogClosed(ResultAPI())
            return
        } else {
            // An image banner adds itself to the layout, and the whole layout is hidden until
            // something else makes it visible again.
            if (promotionView is PromotionViewImageBanner) {
                promotionView.addViewSelf(mMainLayout)
                mMainLayout.visibility = View.INVISIBLE
            }

            promotionView.show()
            mMainLayout.addView(promotionView as View)
        }

        // The dialog is shown and onDialogShow fired only when the layout actually holds a child.
        if (0 == mMainLayout.childCount) {
            listener.needDialogClosed(ResultAPI())
        } else {
            super.show()
            listener.onDialogShow()
        }
    }

    /**
     * Pops entries from the front of webViewInfoList until one yields a view or the list is empty.
     * Each popped entry is lost even when it is skipped, so repeated calls walk through the list.
     * Entries without appearance use the legacy style mapping; entries with it use
     * appearance.type.
     */
    private fun createPromotionView(): PromotionView? {
        var promotionView: PromotionView? = null
        // Reset on each call, so the flag describes only the latest attempt.
        invalidResponseReported = false
        LoggerImpl.i(TAG, "Call createPromotionView()")
        // The result is used only as the API name in the failure callback log.
        val mercuryApiStr = LoggerImpl.getCallMethodName(2)
        val today = getTodayYearMonthDate()
        // The loop stops at the first non-null view. Entries that are off for today or have an
        // unknown style or type are dropped through continue.
        while (webViewInfoList.isNotEmpty() && null == promotionView) {
            val webViewInfo = webViewInfoList[0]
            webViewInfoList.removeAt(0)
            val type = webViewInfo.appearance?.type

            // url 정보와 type(style) 정보가 들어있는지 체크!
            if (webViewInfo.url.isBlank() || (webViewInfo.style.isBlank() && type.isNullOrBlank())) {
                LoggerImpl.w(TAG, "[Mercury::show] responseInit error : $webViewInfo")
                val result = ResultAPI(ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.PromotionInvalidResponseData,
                    webViewInfo.toString()
                )
                LoggerImpl.apiCallbackLog(TAG, mercuryApiStr, result.toString())
                // An entry with no URL, or with neither a style nor an appearance type, stops the
                // whole walk. The remaining entries stay queued, and null is returned.
                invalidResponseReported = true
                listener.needDialogClosed(result)
                return null
            } else {
                // 오프로 설정된 프로모션이면 무시한다.
                if (today == getOffAutoParams(webViewInfo.typeWebView, webViewInfo.pid)) {
                    // A match means onForce stored today's date for this type and pid.
                    // getOffAutoParams returns "" for unknown types, which never equals the
                    // non-empty today string.
                    LoggerImpl.i(TAG, "getOffAutoParams says you have already seen this webview.")
                    // Not forced: skip every off entry. Forced: skip only "spot" entries, so
                    // forced banner and news entries are shown again.
                    if (!isForced) {
                        continue;
                    } else if (webViewInfo.typeWebView == "spot") {
                        continue;
                    }
                }

                // appearance가 없으면 Legacy 방식을 사용
                if (null == webViewInfo.appearance) {
                    // Legacy mapping: an unknown style is skipped rather than reported as invalid.
                    when (webViewInfo.style) {
                        "external" -> {
                            promotionView = PromotionViewExternalBrowser(activity, webViewInfo.url)
                        }
                        "inappbrowser" -> {
                            promotionView = PromotionViewInAppBrowser(activity, webViewInfo.url)
                        }
                        "banner" -> {
                            // A web banner with use == 1 wins. A banner with bannerDetail becomes
                            // an image banner that gets the dialog's image banner listener.
                            // Anything else falls back to a plain web banner.
                            promotionView = if (null != webViewInfo.webBanner && 1 == webViewInfo.webBanner!!.use) {
                                PromotionViewBanner(
                                    activity,
                                    webViewInfo,
                                    if (isForced) "on" else "off",
                                    bannerDontShowAgainPeriod
                                )
                            } else if (null != webViewInfo.bannerDetail) {
                                PromotionViewImageBanner(
                                    activity,
                                    webViewInfo,
                                    if (isForced) "on" else "off",
                                    bannerDontShowAgainPeriod
                                ).apply {
                                    setOnPromotionViewImageBannerListener(promotionViewImageBannerListener)
                                }
                            } else {
                                PromotionViewBanner(
                                    activity,
                                    webViewInfo,
                                    if (isForced) "on" else "off",
                                    bannerDontShowAgainPeriod
                                )
                            }

                            // Only banners with typeCamp "cross" increase the per-pid open count,
                            // and it is counted when the view is built, not when it is clicked.
                            if ("cross" == webViewInfo.typeCamp) {
                                savePidOpenInfoJsonString(webViewInfo.pid.toString())
                            }
                        }
                        "fullscreen" -> {
                            promotionView = PromotionViewFullscreen(
                                activity,
                                webViewInfo,
                                if (isForced) "on" else "off"
                            )
                        }
                        "frame" -> {
                            promotionView = PromotionViewFrame(activity, webViewInfo.url)
                        }
                        else -> {
                            continue
                        }
                    }
                } else {
                    // appearance가 있으면 새로 만드는 버전을 사용
                    when (type) {
                        "classic" -> {
                            // With appearance set, "classic" maps to the legacy fullscreen view,
                            // "fullscreen" to the custom fullscreen view and "frame" to the custom
                            // banner view.
                            promotionView = PromotionViewFullscreen(
                                activity,
                                webViewInfo,
                                if (isForced) "on" else "off"
                            )
                        }
                        "fullscreen" -> {
                            promotionView = PromotionCustomViewFullscreen(
                                activity,
                                webViewInfo,
                                if (isForced) "on" else "off"
                            )
                        }
                        "inappbrowser" -> {
                            promotionView = PromotionViewInAppBrowser(activity, webViewInfo.url)
                        }
                        "external" -> {
                            promotionView = PromotionViewExternalBrowser(activity, webViewInfo.url)
                        }
                        "frame" -> {
                            promotionView = PromotionCustomViewBanner(
                                activity,
                                webViewInfo,
                                if (isForced) "on" else "off"
                            )
                        }
                        else -> {
                            continue
                        }
                    }
                }

                // promotion web view를 구성하기 위한 부가정보 설정
                if (this::schemeEventFunc.isInitialized)
                    // Runs only for a view that was actually created, because every path that
                    // creates none has continued or returned above.
                    promotionView.setSchemeEventFunc(schemeEventFunc)

                // Post data is computed once per entry, with the same "on" or "off" value the view
                // itself received.
                if (this::generatePostDataFunc.isInitialized)
                    promotionView.setMPostdata(generatePostDataFunc(webViewInfo, if (isForced) "on" else "off"))

                promotionView.setPromotionWebChromeClient(promotionWebChromeClient)
                promotionView.setOnButtonClickedListener(object : PromotionView.ButtonClickedListener {
                    override fun onClose() {
                        closeView()
                    }

                    // Records the pid as off for today. Banners also get a period-based entry and
                    // spots a plain pid entry, and these lists are what
                    // getDontShowAgainPidListFromType hands back later.
                    override fun onForce(type: String, pid: Int) {
                        memorizeOffAutoParams(type, pid)

                        if (type == "banner") {
                            saveDontShowAgainPeriodDataList(pid.toString(), bannerDontShowAgainPeriod)
                        } else if (type == "spot") {
                            saveDontShowAgainPidList(pid.toString())
                        }

                    }
                })
            }
        }
        return promotionView;
    }

    /**
     * Both dismiss methods bypass any override and dismiss the dialog directly, without notifying
     * the listener.
     */
    fun dismissMercury() {
        super.dismiss()
    }

    fun dismissOfferwall() {
        super.dismiss()
    }

    /**
     * Used when the current view closes. It clears every child and then shows the next queued
     * entry in place. Only when the queue yields nothing is the listener asked to close, with the
     * scheme passed on when it is non-empty.
     */
    fun closeView(scheme: String?) {
        mMainLayout.removeAllViews()

        when (val promotionView = createPromotionView()) {
            null -> {
                // The invalid entry was already reported inside createPromotionView, so a second
                // close request would be redundant.
                if (invalidResponseReported) return
                if (scheme.isNullOrEmpty()) {
                    listener.needDialogClosed(ResultAPI())
                } else {
                    listener.needDialogClosed(ResultAPI(), scheme)
                }
            }
            else -> {
                promotionView.show()
                mMainLayout.addView(promotionView as View)
            }
        }
    }

    /**
     * An empty scheme makes closeView(scheme) call the one-argument needDialogClosed.
     */
    fun closeView() {
        closeView("")
    }

    /**
     * Drops the remaining queue from view without consuming it and asks the listener to close at
     * once.
     */
    fun closeViewAll() {
        mMainLayout.removeAllViews()
        listener.needDialogClosed(ResultAPI())
    }

    /**
     * Replaces whatever is shown with a view built straight from a URL. It bypasses the queue, the
     * off-for-today checks and post data.
     */
    fun showNewFullScreenView(url: String, orientation: String) {
        mMainLayout.removeAllViews()
        internalShowPromotionView(PromotionViewFullscreen(activity, url, orientation))
    }

    fun showFrameView(url: String) {
        mMainLayout.removeAllViews()
        internalShowPromotionView(PromotionViewFrame(activity, url))
    }

    fun onPlaybackStart(resultAPI: ResultAPI) {
        listener.onPlaybackStart(resultAPI)
    }

    fun onPlaybackFinish(resultAPI: ResultAPI) {
        listener.onPlaybackFinish(resultAPI)
    }

    /**
     * Views shown this way close through closeView(), which then resumes the queue. Their onForce
     * does nothing, so no "don't show again" state is saved for them.
     */
    private fun internalShowPromotionView(promotionView: PromotionView) {
        promotionView.setOnButtonClickedListener(object : PromotionView.ButtonClickedListener {
            override fun onClose() {
                closeView()
            }

            override fun onForce(type: String, pid: Int) {
                // Force 동작이 없다.
            }
        })

        if (this::schemeEventFunc.isInitialized)
            promotionView.setSchemeEventFunc(schemeEventFunc)
        promotionView.setPromotionWebChromeClient(promotionWebChromeClient)
        promotionView.show()
        mMainLayout.addView(promotionView as View)
    }

    interface PromotionDialogListener {
        fun needDialogClosed(result: ResultAPI)
        fun needDialogClosed(result: ResultAPI, scheme: String?)
        fun onPlaybackStart(result: ResultAPI)
        fun onPlaybackFinish(result: ResultAPI)
        fun onDialogShow()
    }

    companion object {
        val TAG = "PromotionDialog"

        /**
         * 오프 설정 파라미터 설정
         * @param typeWebView (상점, 뉴스)
         * @param pid
         */
        fun memorizeOffAutoParams(typeWebView: String, pid: Int) {
            // Keys are "offauto" + type + pid, for example "offautospot7" for a spot with pid 7.
            // All news entries share pid 0, and any other type stores nothing but still triggers a
            // write.
            val temp  = getTodayYearMonthDate()
            var checkPid :Int =pid
            when (typeWebView) {
                "news" -> {
                    checkPid = 0
                    Property.INSTANCE.setValue("offauto" + typeWebView + checkPid, temp)
                }
                "spot", "banner" -> {
                    Property.INSTANCE.setValue("offauto" + typeWebView + checkPid, temp)
                }
            }
            LoggerImpl.i(TAG, "memorizeOffAutoParams. typeWebView : $typeWebView, pid : $checkPid, today : $temp")
            Property.INSTANCE.writeProperties()
        }

        /**
         * 오프 데이터 존재 하면 해당 날짜 return 하고 없으면 공백 return
         * @param typeWebView (상점, 뉴스)
         * @param pid
         * @return String
         */
        fun getOffAutoParams(typeWebView: String, pid: Int) : String {
            // Mirrors the keys used by memorizeOffAutoParams. Any other type, or a missing key,
            // yields "".
            var checkPid = pid
            when (typeWebView) {
                "news" -> {
                    checkPid = 0
                    return Property.INSTANCE.getValue("offauto" + typeWebView + checkPid) ?: ""
                }
                "spot", "banner" -> {
                    return Property.INSTANCE.getValue("offauto" + typeWebView + checkPid) ?: ""
                }
            }
            // Callers compare this with today's string, so "" means the entry was not turned off
            // today.
            return ""
        }

        /**
         * 해당 날짜 추출 (연월일)
         * @return String
         */
        private fun getTodayYearMonthDate() : String {
            // The result is the plain concatenation of the year, the zero-based Calendar.MONTH,
            // the literal "1" and the day of month, with no padding. It is only compared for
            // equality with stored values, never parsed.
            return "" + Calendar.getInstance().get(Calendar.YEAR) + Calendar.getInstance().get(Calendar.MONTH) + "1" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        }

        /**
         * 저장된 날짜가 오늘이 아니면 이전 날짜꺼 지워주기
         */
        fun checkSavedToday() {
            // Runs the daily cleanup at most once per day string: it wipes the plain pid list,
            // prunes expired period entries and then records today.
            val prefKey = "promotion.dont_show_pid_list_saved_date"
            val savedToday = Property.INSTANCE.getValue(prefKey, "")
            val today = getTodayYearMonthDate()
            LoggerImpl.i("checkSavedToday, savedToday : $savedToday, today : $today")
            // A missing saved date also counts as a new day, so the first call always cleans up.
            if (savedToday != today) {
                val clickPidKey = "promotion.dont_show_again_click_pid"
                Property.INSTANCE.removeValue(clickPidKey)
                checkDontShowAgainPeriodData()
                Property.INSTANCE.setValue(prefKey, today)
                Property.INSTANCE.writeProperties()
            }
        }

        /*
        기간 데이터인 "다시 보지 않기" 항목중 기간이 지난놈들 삭제하는 로직
         */
        private fun checkDontShowAgainPeriodData() {
            // Keeps only period entries still within their period. The result is rewritten even
            // when nothing was removed.
            val jsonArrKey = "promotion.dont_show_again_click_period_data"
            val savedPeriodDataList = Property.INSTANCE.getValue(jsonArrKey, "")
            if (savedPeriodDataList.isNotEmpty()) {
                try {
                    val newJsonArr = JSONArray()

                    // Pair of year and day of year, despite the YearMonth name.
                    var nowYearMonth = getYearAndDayOfYearFromMilliseconds(System.currentTimeMillis())

                    val jsonArr = JSONArray(savedPeriodDataList)
                    val arrLen = jsonArr.length()
                    for (i in 0 until arrLen) {
                        val period = jsonArr.getJSONObject(i).optInt("period")
                        val thenMillis = jsonArr.getJSONObject(i).optLong("clickDate")
                        val thenYearMonth = getYearAndDayOfYearFromMilliseconds(thenMillis)
                        // Entries from an earlier calendar year are dropped whatever their period.
                        if (nowYearMonth.first > thenYearMonth.first) {
                            //년도 다르면 그냥 패스
                            continue
                        }
                        //같은 년도면 하루 지났나 계산해서
                        if ((nowYearMonth.second - thenYearMonth.second) < period) {
                            // Kept while fewer than period days have passed. For a click on day
                            // 100 with period 3, the entry is kept on day 102 (100 → 102 is 2
                            // days, 2 < 3) and dropped on day 103 (3 days).
                            newJsonArr.put(jsonArr.getJSONObject(i))
                        }
                    }
                    // If any entry fails to parse, the catch below skips this write, so the stored
                    // list is left unchanged.
                    Property.INSTANCE.setValue(jsonArrKey, newJsonArr.toString())
                    Property.INSTANCE.writeProperties()
                } catch (e: Exception) {
                    LoggerImpl.i("checkDontShowAgainPeriodData, exception : $e")
                }
            }
        }

        /*
        clickDate 시간 구해주는 함수
         */
        private fun getYearAndDayOfYearFromMilliseconds(milliseconds: Long): Pair<Int, Int> {
            // Uses the default time zone, so day boundaries follow the device's local calendar.
            val cal = Calendar.getInstance()
            cal.timeInMillis = milliseconds
            return Pair(cal.get(Calendar.YEAR),cal.get(Calendar.DAY_OF_YEAR))
        }

        /*
        다시보지 않기 안함, 다시보지 않기 이면서 기간 없는놈들 PID 정보 저장하는 함수
         */
        private fun saveDontShowAgainPidList(clickPid: String) {
            // Appends without removing duplicates, so pressing twice stores the pid twice. This
            // list lasts until checkSavedToday sees a new day.
            val key = "promotion.dont_show_again_click_pid"
            val savedInfo = Property.INSTANCE.getValue(key, "")
            val savedPidList = try {
                if (savedInfo.isNotEmpty()) {
                    JSONArray(savedInfo).put(clickPid)
                } else {
                    JSONArray().put(clickPid)
                }
            } catch (e: Exception) {
                // Unparseable saved data is replaced by an empty array, and the new pid is not
                // added.
                JSONArray()
            }
            Property.INSTANCE.setValue(key, savedPidList.toString())
            Property.INSTANCE.writeProperties()
        }

        /*
        다시보지 않기 기간형 PID 정보 저장하는 함수
         */
        private fun saveDontShowAgainPeriodDataList(clickPid: String, period: Int) {
            // Each record holds the pid as a string, the period in days and the click time in
            // milliseconds. checkDontShowAgainPeriodData later reads exactly these fields.
            val key = "promotion.dont_show_again_click_period_data"
            val savedInfo = Property.INSTANCE.getValue(key, "")
            val savedPidList = try {
                val data = JSONObject()
                data.put("pid", clickPid) //클릭한 프로모션 pid
                // Out-of-range periods, including the default -1, become 1 day.
                data.put("period", if (period in 1..7) period else 1) // 몇일동안 광고 본했처리 할 것인지
                data.put("clickDate", System.currentTimeMillis()) // 클릭한 타임
                if (savedInfo.isNotEmpty()) {
                    JSONArray(savedInfo).put(data)
                } else {
                    JSONArray().put(data)
                }
            } catch (e: Exception) {
                JSONArray()
            }
            Property.INSTANCE.setValue(key, savedPidList.toString())
            Property.INSTANCE.writeProperties()
        }

        /**
         * Chooses which list a caller should filter against. Spots with contentsKey "ad" (any
         * case), and banner types, use the period-based list; everything else, including a null or
         * empty contentsKey, uses the plain daily list.
         */
        fun getDontShowAgainPidListFromType(webViewTypeValue: String, contentsKey: String?) : JSONArray {
            return when (webViewTypeValue) {
                "spot" -> when {
                    contentsKey.isNullOrEmpty() -> getDontShowAgainPidList()
                    contentsKey.lowercase(Locale.US) == "ad" -> getDontShowAgainPeriodPidList()
                    else -> getDontShowAgainPidList()
                }
                "banner", "banner_detail" -> getDontShowAgainPeriodPidList()
                else -> getDontShowAgainPidList()
            }
        }

        /**
         * Returns the stored pid strings as a JSON array, or an empty one when nothing is stored.
         */
        private fun getDontShowAgainPidList(): JSONArray {
            //"다시보지 않기" 를 클릭한 프로모션 pid 리스트
            val key = "promotion.dont_show_again_click_pid"
            val savedInfo = Property.INSTANCE.getValue(key, "")
            return if (savedInfo.isEmpty()) {
                JSONArray()
            } else {
                try {
                    JSONArray(savedInfo)
                } catch (e: Exception) {
                    // A corrupt value is removed from Property, so later reads start empty instead
                    // of failing again.
                    Property.INSTANCE.removeValue(key)
                    Property.INSTANCE.writeProperties()
                    JSONArray()
                }
            }
        }

        /**
         * Flattens the period records to just their pid strings. Expired records are removed only
         * by checkDontShowAgainPeriodData, not here.
         */
        private fun getDontShowAgainPeriodPidList(): JSONArray {
            val key = "promotion.dont_show_again_click_period_data"
            val savedInfo = Property.INSTANCE.getValue(key, "")
            return if (savedInfo.isEmpty()) {
                JSONArray()
            } else {
                try {
                    val newArr = JSONArray()
                    val jsonArr = JSONArray(savedInfo)
                    val length = jsonArr.length()
                    for (i in 0 until length) {
                        // optJSONObject returns null for a non-object item, so one bad item throws
                        // here and makes the whole result empty.
                        newArr.put(jsonArr.optJSONObject(i).optString("pid"))
                    }
                    newArr
                } catch (e: Exception) {
                    JSONArray()
                }
            }
        }

        /**
         * Keeps one record per pid, with the count held as a string. Each call adds one to an
         * existing record or appends a new record with "1".
         */
        private fun savePidOpenInfoJsonString(clickPid: String) {
            // PID 별로 프로모션이 오픈된 정보를 저장하기위한 함수

            val key = "promotion.pid_open_info"
            val savedPidOpenInfoString = Property.INSTANCE.getValue(key, "")
            // Assigned in every branch below, including the failure branch, before it is written
            // out.
            lateinit var jsonArray: JSONArray

            if (savedPidOpenInfoString.isEmpty()) {
                jsonArray = JSONArray()
                val toPut = JSONObject()
                runCatching {
                    toPut.put("pid", clickPid) //클릭한 프로모션 pid
                    toPut.put("count", "1") // 디폴트 갯수는 1개

                    jsonArray.put(toPut)
                }.onFailure {
                    Logger.w("savePidOpenInfoJsonString savedPidOpenInfoString.isEmpty() failed: $it")
                }
            } else {

                var isMatching = false

                runCatching {
                    jsonArray = JSONArray(savedPidOpenInfoString)
                    val length = jsonArray.length()
                    for (i in 0 until length) {
                        val tempObj = jsonArray.optJSONObject(i)
                        if (tempObj != null && tempObj.optString("pid") == clickPid) {
                            isMatching = true
                            // optInt also converts the stored string count, so "2" becomes 3 and
                            // is stored back as "3".
                            val increasedCount = tempObj.optInt("count") + 1
                            tempObj.put("count", increasedCount.toString())
                            break
                        }
                    }
                }.onFailure {
                    Logger.w("savePidOpenInfoJsonString failed: $it")
                    // Unparseable saved data is dropped, and the code below then starts a fresh
                    // array with this pid at count "1".
                    jsonArray = JSONArray()
                }

                // A pid with no existing record is appended at the end.
                if (!isMatching) {
                    val toPut = JSONObject()
                    runCatching {
                        toPut.put("pid", clickPid) //클릭한 프로모션 pid
                        toPut.put("count", "1")

                        jsonArray.put(toPut)
                    }.onFailure {
                        Logger.w("savePidOpenInfoJsonString isMatching.not() failed: $it")
                    }
                }
            }

            Property.INSTANCE.setValue(key, jsonArray.toString())
            Property.INSTANCE.writeProperties()
        }

        /**
         * Returns the raw open-count records. A corrupt value is deleted from storage and an empty
         * array is returned.
         */
        fun getPidOpenInfo() : JSONArray {
            val key = "promotion.pid_open_info"
            val pidOpenInfoString = Property.INSTANCE.getValue(key, "")
            return if (pidOpenInfoString.isEmpty()) {
                JSONArray()
            } else {
                try {
                    JSONArray(pidOpenInfoString)
                } catch (e: Exception) {
                    Property.INSTANCE.removeValue(key)
                    Property.INSTANCE.writeProperties()
                    JSONArray()
                }
            }
        }

        /**
         * Returns the count string of the first record whose pid matches, or "" when nothing is
         * stored, no record matches or the data cannot be parsed.
         */
        fun getPidOpenCountString(pidStr: String) : String {
            val key = "promotion.pid_open_info"
            val pidOpenInfoString = Property.INSTANCE.getValue(key, "")
            if (pidOpenInfoString.isEmpty()) {
                return ""
            } else {
                var retVal = ""
                runCatching {
                    val jsonArr = JSONArray(pidOpenInfoString)
                    val length = jsonArr.length()
                    for (i in 0 until length) {
                        val tempObj = jsonArr.optJSONObject(i)
                        if (tempObj != null && tempObj.optString("pid") == pidStr) {
                            retVal = tempObj.optString("count")
                            break
                        }
                    }
                }.onFailure {
                    Logger.w("getPidOpenCountString failed: $it")
                    retVal = ""
                }
                return retVal
            }
        }
    }
}
