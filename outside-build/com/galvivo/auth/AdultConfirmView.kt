package com.galvivo.auth

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout

import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.putCI
import com.galvivo.core.HiveKeys
import com.galvivo.core.Scheme
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.base.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.adultconfirm.AdultCheck
import com.galvivo.service.databinding.HiveAuthv4AdultConfirmDialogBinding
import com.galvivo.social.SocialKeys
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.ViewResizer
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.webview.HiveSchemeHandler

import java.io.UnsupportedEncodingException
import java.util.Locale

import org.json.JSONObject

/**
 * Only the two secondary constructors below are public, and both delegate here, so the binding is
 * always inflated from the activity's layout inflater.
 */
class AdultConfirmView private constructor(private val activity: Activity) {
    private val binding = HiveAuthv4AdultConfirmDialogBinding.inflate(activity.layoutInflater)

    /**
     * Holds the outcome handed to the listener; show() and dismiss() overwrite it, and show()
     * reports it only while its error code differs from INTERNAL_ERROR_CODE.
     */
    private var result = ResultAPI(INTERNAL_ERROR_CODE, ResultAPI.Code.CommonUnknown, "")

    /**
     * Set at the end of createWebView; until then onBackPressed does nothing and
     * convertWebViewHGoBackBtn returns early.
     */
    private var mWebView: WebView? = null
    var viewResizer: ViewResizer? = null

    /**
     * Points at whichever of the two back buttons is current; it is assigned in createBaseView,
     * which must run before convertWebViewHGoBackBtn reads it or the lateinit access throws.
     */
    private lateinit var gobackButton: HiveAnimationButton

    /**
     * Raw result query value from the page's callback URL; dismiss treats only an exact "Y" as
     * success.
     */
    private var queryParameterResult: String? = null
    private val schemeHandler: HiveSchemeHandler = object : HiveSchemeHandler() {
        // Returning true marks the URL as handled here; false reports it as not handled by this
        // handler.
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.d("[AdultConfirm] schemeEvent")
            try {
                val oUri = Uri.parse(scheme.url)
                // 클라이언트에게 결과 전달
                if (("c2s" == oUri.scheme) && ("adultAuthResult" == oUri.host)) {
                    queryParameterResult = oUri.getQueryParameter("result")
                    queryParameterResultMsg = oUri.getQueryParameter("result_msg")

                    LoggerImpl.d("[AdultConfirm] queryParameterResult : $queryParameterResult")
                    LoggerImpl.d("[AdultConfirm] queryParameterResultMsg : $queryParameterResultMsg")

                    dismiss()
                    return true
                }
            } catch (e: Exception) {
                // A parse failure is only logged, and the URL is then reported as not handled.
                LoggerImpl.w("[AdultConfirm] schemeEvent error: $e")
            }
            return false
        }
    }

    /**
     * Set by the three-argument constructor; when present, its player id and token replace the
     * current account's vid and access token in the POST body.
     */
    private var playerInfo: AuthV4.PlayerInfo? = null
    /**
     * Stays null when a constructor receives a null listener, so every report in this class is
     * then dropped by the safe call.
     */
    private var listener: Auth.AuthAdultConfirmListener? = null

    /**
     * Always returns true, so the caller treats back as consumed even before the web view exists;
     * with history it steps back a page, otherwise it reports the result through dismiss.
     */
    fun onBackPressed(): Boolean {
        LoggerImpl.d("[AdultConfirm] onBackPressed")
        mWebView?.let {
            if (it.canGoBack()) {
                it.goBack()
            } else {
                dismiss()
            }
        }
        return true
    }

    /**
     * Only settles and reports the result and does not change any view; the posted block runs on
     * the main thread, so the listener is called there.
     */
    fun dismiss() {
        LoggerImpl.d("[AdultConfirm] dismiss")
        Handler(Looper.getMainLooper()).post {
            // Anything but an exact "Y" is reported as a user cancel, including null when the
            // close button or a back press ends the flow.
            if (TextUtils.equals("Y", queryParameterResult)) {
                LoggerImpl.d(null, "[AdultConfirm] authorization success")

                if (TextUtils.isEmpty(queryParameterResultMsg)) {
                    queryParameterResultMsg = "authorization success"
                }
                result = ResultAPI(ResultAPI.SUCCESS,
                    ResultAPI.Code.Success,
                    queryParameterResultMsg
                )
            } else {
                LoggerImpl.d(null, "[AdultConfirm] authorization failed")

                if (TextUtils.isEmpty(queryParameterResultMsg)) {
                    queryParameterResultMsg = "user canceled"
                }
                result = ResultAPI(ResultAPI.CANCELED,
                    ResultAPI.Code.AuthUserCanceled,
                    queryParameterResultMsg
                )
            }
            listener?.onAuthAdultConfirm(result)

            // Cleared after reporting, so a later dismiss without a new callback URL reports a
            // cancel rather than repeating the last outcome.
            queryParameterResult = null
            queryParameterResultMsg = null
        }
    }

    /**
     * The request callback chooses the outcome from the server's adult-confirm result; every
     * branch except the "Y" one sets a result that the final main-thread post delivers.
     */
    fun show() {
        Protocol<AdultCheck>().apply {
            setParam(HiveKeys.KEY_api, "adult_auth_check")
            setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            setParam(HiveKeys.KEY_appversion, Android.appVersion)
            setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
            setParam(HiveKeys.KEY_did, Property.INSTANCE.getValue(AuthKeys.DID))
            setParam(HiveKeys.KEY_country, Android.country)
            setParam(HiveKeys.KEY_vid, HiveLifecycle.account.vid)
            setParam(HiveKeys.KEY_uid, Property.INSTANCE.getValue(SocialKeys.UID))
            setParam(HiveKeys.KEY_vid_sessionkey, HiveLifecycle.account.accessToken)
            setParam(HiveKeys.KEY_uid_sessionkey, Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN))
            setParam(HiveKeys.KEY_world, ConfigurationImpl.serverId)
        }.request { protocol ->
            if (protocol.response.isSuccess) {
                val adultConfirmResult = protocol.response.adultConfirmResult
                val adultConfirmResultMsg = protocol.response.adultConfirmResultMsg
                val url =
                    protocol.response.contentJSONObject.optString("auth_url")

                // A null or blank result is treated as an invalid server response, not as a
                // refusal.
                if (adultConfirmResult.isNullOrBlank()) {
                    LoggerImpl.w("[AdultConfirm] httpClientResponse error")
                    result = ResultAPI(ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.AuthInvalidServerResponse,
                        "httpClientResponse error : responseResult is null"
                    )
                } else if ("N" == adultConfirmResult.uppercase(
                        Locale.US
                    )
                ) { // 성인 인증 Skip
                    // The value is upper-cased with Locale.US, so "n" also skips; a skip is
                    // reported as success without showing any view.
                    LoggerImpl.d(null, "[AdultConfirm] onRequestNetworkTaskListener skip")
                    result = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success,
                        "adult confirm skip"
                    )
                } else if ("Y" == adultConfirmResult.uppercase(
                        Locale.US
                    )
                ) { // 성인 인증 성공
                    // Only this branch continues in the web view, and it leaves result unchanged,
                    // so the outcome comes later from dismiss.
                    LoggerImpl.d("[AdultConfirm] responseResult success")
                    val jsonBody = JSONObject().putCI()
                    try {
                        val vid: String
                        val vidSessionKey: String
                        // Null account values become empty strings, so the JSON body still carries
                        // both keys.
                        if (playerInfo == null) {
                            val account = HiveLifecycle.account
                            vid = account.vid ?: ""
                            vidSessionKey = account.accessToken ?: ""
                        } else {
                            vid = playerInfo!!.playerId.toString()
                            vidSessionKey = playerInfo!!.playerToken
                        }

                        // Make post body
                        jsonBody.put("appid", ConfigurationImpl.appId)
                        jsonBody.put("vid", vid)
                        jsonBody.put("vid_sessionkey", vidSessionKey)
                    } catch (e: Exception) {
                        // The listener is notified directly here, and the return skips the shared
                        // post at the end, so the listener is called only once.
                        LoggerImpl.w(null, "[AdultConfirm] show - invalid user.")
                        result = ResultAPI(
                            -9,
                            ResultAPI.Code.AuthInvalidUser,
                            "[AdultConfirm] invalid user."
                        )
                        Handler(Looper.getMainLooper()).post { listener?.onAuthAdultConfirm(result) }
                        return@request
                    }

                    // View work is posted to the main looper because setContentView and the
                    // WebView are used on that thread; createBaseView runs first so gobackButton
                    // is set before any page finishes loading.
                    Handler(Looper.getMainLooper()).post {
                        // Create view
                        LoggerImpl.d("[AdultConfirm] create view")
                        // Replaces the activity's whole content with this layout.
                        activity.setContentView(binding.root)
                        viewResizer = ViewResizer(activity)

                        createBaseView()
                        createWebView(url, jsonBody.toString())
                    }
                } else { // 성인 인증 실패
                    // Any other value is a server-side failure and carries the server's own
                    // message.
                    LoggerImpl.w(null, "[AdultConfirm] onRequestNetworkTaskListener failed")
                    result = ResultAPI(ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.AuthServerResponseNotSuccessful,
                        adultConfirmResultMsg
                    )
                }
            } else { // 네트워크 에러
                // A failed request is reported as a network error.
                LoggerImpl.w(null, "[AdultConfirm] onRequestNetworkTaskListener network error")
                result = ResultAPI(ResultAPI.NETWORK,
                    ResultAPI.Code.AuthNetworkErrorRequestAdultConfirm,
                    "[AdultConfirm] onRequestNetworkTaskListener network error"
                )
            }

            Handler(Looper.getMainLooper()).post {
                // Example: after an "N" response the code is SUCCESS, so the listener fires; after
                // the "Y" branch with no earlier result the code is still -99, so nothing fires
                // here.
                if (result.errorCode != INTERNAL_ERROR_CODE) {
                    listener?.onAuthAdultConfirm(result)
                }
            }
        }
    }

    /**
     * Wires the close button to dismiss, makes the inactive back button current and hides the
     * spinner until a page starts.
     */
    private fun createBaseView() {
        binding.hiveAdultConfirmCloseBtn.setOnClickedListener(object :
            HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                dismiss()
            }
        })

        val gobackDeactiveBtn = binding.hiveAdultConfirmGobackDeactiveBtn
        gobackDeactiveBtn.actionUpEventType =
            HiveAnimationButton.ActionUpAnimationType.USE_OFF_ANIMATION
        gobackButton = gobackDeactiveBtn

        binding.hiveAdultConfirmWebviewSpinner.hide()
    }

    /**
     * Swaps which back button is shown to match the web view's history, using the current button's
     * id to tell which one is active. Example: after the first link the page can go back and the
     * inactive button is current, so it is hidden and the active one is shown and wired to goBack;
     * when the history empties again, the swap is reversed.
     */
    private fun convertWebViewHGoBackBtn() {
        if (this.mWebView == null) {
            return
        }

        if (this.mWebView!!.canGoBack()) {
            // The id check keeps repeated page loads from re-wiring a button that is already
            // active.
            if (this.gobackButton.id == binding.hiveAdultConfirmGobackDeactiveBtn.id) {
                LoggerImpl.i(null, "[AdultConfirm] convertWebViewHGoBackBtn, gobackButton set active")

                gobackButton.visibility = View.INVISIBLE
                val gobackActiveBtn = binding.hiveAdultConfirmGobackBtn
                gobackActiveBtn.visibility = View.VISIBLE
                val webView = this.mWebView!!
                gobackActiveBtn.setOnClickedListener(object :
                    HiveAnimationButton.OnClickedListener {
                    override fun onClick() {
                        webView.goBack()
                    }
                })
                gobackActiveBtn.actionUpEventType =
                    HiveAnimationButton.ActionUpAnimationType.USE_OFF_ANIMATION
                gobackButton = gobackActiveBtn
            }
        }

        if (!this.mWebView!!.canGoBack()) {
            if (this.gobackButton.id == binding.hiveAdultConfirmGobackBtn.id) {
                LoggerImpl.i(null, "[AdultConfirm] convertWebViewHGoBackBtn, gobackButton set deactive")
                gobackButton.visibility = View.INVISIBLE
                val gobackDeactiveBtn = binding.hiveAdultConfirmGobackDeactiveBtn
                gobackDeactiveBtn.visibility = View.VISIBLE
                gobackButton = gobackDeactiveBtn
            }
        }
    }

    /**
     * Message from the callback URL's result_msg; dismiss fills in a default when it is empty and
     * clears it after reporting.
     */
    private var queryParameterResultMsg: String? = null

    /**
     * Makes the layout's WebView fill its parent, enables JavaScript and overview-mode sizing,
     * disables caching, and loads strURL with postString as the POST body.
     */
    private fun createWebView(strURL: String, postString: String) {
        val webView = binding.hiveAdultConfirmWebview
        webView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // A scale of 0 leaves the WebView's default scaling in place, which then works with
        // loadWithOverviewMode and useWideViewPort.
        webView.setInitialScale(0)
        webView.setPadding(0, 0, 0, 0)
        webView.settings.loadWithOverviewMode = true
        webView.settings.builtInZoomControls = true
        webView.settings.useWideViewPort = true
        webView.settings.javaScriptEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.webViewClient = WebViewCallBack(this.activity)
        webView.webChromeClient = object : WebChromeClient() {
            // Shows page alerts as a native dialog that cannot be cancelled, so the page's script
            // resumes only when OK confirms the JsResult; returning true tells the WebView the
            // alert is handled.
            override fun onJsAlert(
                view: WebView,
                url: String,
                message: String,
                result: JsResult
            ): Boolean {
                LoggerImpl.dL(null, "[AdultConfirm] onJsAlert: $message")
                LoggerImpl.dR(null, "[AdultConfirm] onJsAlert")

                AlertDialog.Builder(this@AdultConfirmView.activity)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                    .setCancelable(false)
                    .create()
                    .show()
                return true
            }
        }

        // The body is the JSON built in show(), encoded as UTF-8 bytes.
        var postData: ByteArray? = null
        try {
            postData = postString.toByteArray(charset("UTF-8"))
        } catch (e: UnsupportedEncodingException) {
            LoggerImpl.w(null, "[AdultConfirm] showWebView error: $e")
        }

        // postUrl sends a POST request; loadUrl, a plain GET, is used only when no bytes were
        // produced.
        if (postData != null)
            webView.postUrl(strURL, postData)
        else
            webView.loadUrl(strURL)

        // Assigned after loading starts; onBackPressed and the back-button swap rely on this
        // reference.
        this.mWebView = webView
    }

    /**
     * With this constructor, the POST body uses the current account's vid and access token.
     */
    constructor(
        activity: Activity,
        listener: Auth.AuthAdultConfirmListener?
    ) : this(activity) {
        LoggerImpl.d("[AdultConfirm] create")
        if (listener == null) {
            LoggerImpl.w("[AdultConfirm] show - listener is null")
        } else {
            playerInfo = null
            this.listener = listener
        }
    }

    /**
     * With this constructor, the POST body carries the given player's id and token instead of the
     * account's.
     */
    constructor(
        activity: Activity,
        playerInfo: AuthV4.PlayerInfo,
        listener: Auth.AuthAdultConfirmListener?
    ) : this(activity) {
        LoggerImpl.d("[AdultConfirm] create")
        if (listener == null) {
            LoggerImpl.w(null, "[AdultConfirm] show - listener is null")
        } else {
            this.playerInfo = playerInfo
            this.listener = listener
        }
    }

    companion object {
        // Placeholder code meaning no result has been decided yet
        private const val INTERNAL_ERROR_CODE = -99
    }

    /**
     * Routes URLs through the shared scheme handler and keeps the spinner and back buttons in step
     * with loading.
     */
    inner class WebViewCallBack(var context: Context) :
        HiveWebViewClient(this@AdultConfirmView.schemeHandler) {
        override fun onLoadResource(view: WebView, url: String) {
            LoggerImpl.d("[AdultConfirm] onLoadResource url : $url")
            super.onLoadResource(view, url)
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.d(null, "[AdultConfirm] onPageStarted url : $url")

            // Shown on each navigation; the finish and error paths below hide it again.
            binding.hiveAdultConfirmWebviewSpinner.show()
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            LoggerImpl.d("[AdultConfirm] onPageFinished url: $url")

            // Runs after each page so the back button reflects the new history.
            convertWebViewHGoBackBtn()
            binding.hiveAdultConfirmWebviewSpinner.hide()
        }

        override fun receivedErrorEvent(
            view: WebView,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            LoggerImpl.w(
                "[AdultConfirm] receivedErrorEvent errorCode: " + errorCode + ", " +
                    description +
                    ", failingUrl: " + failingUrl
            )
            binding.hiveAdultConfirmWebviewSpinner.hide()
        }

        override fun onReceivedHttpError(
            view: WebView, request: WebResourceRequest,
            errorResponse: WebResourceResponse
        ) {
            // A failed sub-resource such as an image leaves the spinner alone; only a main-page
            // HTTP error hides it.
            if (request.isForMainFrame) {
                LoggerImpl.d(
                    "[AdultConfirm] onReceivedHttpError statusCode: " + errorResponse.statusCode +
                        ", failingUrl: " + request.url
                )
                binding.hiveAdultConfirmWebviewSpinner.hide()
            }
            super.onReceivedHttpError(view, request, errorResponse)
        }

        override fun onReceivedSslError(
            view: WebView,
            handler: SslErrorHandler,
            error: SslError
        ) {
            LoggerImpl.d("[AdultConfirm] onReceivedSslError errorCode: " + error.primaryError + ", failingUrl: " + error.url)
            // Hidden here as in the other error paths, before the base client handles the error.
            binding.hiveAdultConfirmWebviewSpinner.hide()
            super.onReceivedSslError(view, handler, error)
        }
    }
}
