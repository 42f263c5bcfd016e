/*
 * Finishes a showCustomContents request once the init response arrives. Network failures, server
 * failures and an empty content list are each reported to the listener as CLOSED. Otherwise it
 * claims the shared mShowingPromotion flag, so a second concurrent call is rejected, and then
 * opens the content. If the caller is a HiveUiActivity or the custom type is not DIRECT, the
 * content opens inside HiveUiActivity, driven by ShowCustomContentsLifecycle. Otherwise a
 * PromotionDialog is built and shown on the main thread, and it and its listener are stored in
 * PromotionImpl so the close handlers can tear them down. The fOrientation argument is not read
 * here.
 */
package com.galvivo.promotion

import android.content.Intent
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.base.Android
import com.galvivo.base.LoggerImpl
import com.galvivo.protocol.promotionv2.Init
import com.galvivo.ui.HiveUiActivity
import com.galvivo.base.Resource
import kotlin.jvm.functions.Function3

class ShowCustomContentsCallback(private val fApiName: String, private val listener: Promotion.PromotionViewListener?, private val isHiveUiActivity: Boolean,
                                 private val promotionCustomType: Promotion.PromotionCustomType) : Function3<Init, Int, ArrayList<PromotionNetwork.WebViewInfo>, Unit> {
    override fun invoke(init: Init, fOrientation: Int, webViewInfo: ArrayList<PromotionNetwork.WebViewInfo>) {
        // The checks run in order: transport result, then server response, then empty list. Each
        // one returns before the showing flag is touched, so these early exits leave it unclaimed.
        if (init.response.result.isFailure) {
            LoggerImpl.w("[Promotion::showCustomContents] request failed")
            LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, init.response.result.toString())
            listener?.onPromotionView(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError), Promotion.PromotionViewResultType.CLOSED)
            return
        }

        if (init.response.isFailure) {
            LoggerImpl.w("[Promotion::showCustomContents] response failed")
            // The server's resultMessage is carried into the ResultAPI so the listener sees the
            // server's reason.
            val result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionServerResponseError, init.response.resultMessage)
            LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
            listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
            return
        }

        if (webViewInfo.isEmpty()) {
            LoggerImpl.i("[Promotion::showCustomContents] response success. WebViewInfo is null or empty.")
            listener?.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.CLOSED)
            return
        }

        // The check and the set happen in one atomic step, so only one of two racing calls can
        // pass this check.
        if (!PromotionImpl.mShowingPromotion.compareAndSet(false, true)) {
            LoggerImpl.w("[Promotion::showCustomContents] Already showing")
            listener?.onPromotionView(
                ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.PromotionAlreadyShowing, "API Call Duplicated : ${fApiName}"),
                Promotion.PromotionViewResultType.CLOSED
            )
            return
        }

        LoggerImpl.i("[Promotion::showCustomContents] success")

        PromotionImpl.mShowingPromotion.set(true)

        // Example: isHiveUiActivity false with type DIRECT selects the dialog path. Any other
        // combination, such as true with DIRECT or false with another type, selects
        // HiveUiActivity.
        val isHiveUiActivityChildStyle = if (this.isHiveUiActivity || this.promotionCustomType != Promotion.PromotionCustomType.DIRECT) {
            true
        } else {
            false
        }

        if (isHiveUiActivityChildStyle) {
            val intent = Intent()
            // Only the first entry's appearance decides the background. "fullscreen" or "classic"
            // clears it, while any other type or a null appearance leaves it as is.
            val appearance = webViewInfo[0].appearance
            val type = appearance?.type

            if (type == "fullscreen" || type == "classic") {
                intent.putExtra("hive_ui_clear_background", true)
            }
            intent.putExtra("hive_ui_activity_child_style", "Promotion")
            // The lifecycle object receives the full list plus the API name and listener, and it
            // drives the content inside the launched activity.
            HiveUiActivity.launch(HiveActivity.recentActivity, intent, ShowCustomContentsLifecycle(webViewInfo, fApiName, listener))
        } else {
            val _listener: PromotionDialog.PromotionDialogListener =
                PromotionDialogCallback(
                    fApiName,
                    listener
                )
            // Kept in PromotionImpl so the close handlers can null it together with the dialog.
            PromotionImpl.mPromotionDialogListener = _listener

            Android.runOnMainThread(Runnable {
                // The "Promotion" style is applied with force to the recent activity's theme
                // before the dialog is built, so its attributes override the theme's existing
                // values.
                HiveActivity.recentActivity.theme.applyStyle(
                    Resource.getHiveStyleId(
                        HiveActivity.recentActivity,
                        "Promotion"
                    ), true
                )

                // The web view info list is converted to the dialog's own form. The builder is
                // also given the scheme, post-data and web-chrome handlers the dialog uses while
                // showing content.
                PromotionImpl.mPromotionDialog = PromotionDialog.Builder(
                    HiveActivity.recentActivity,
                    PromotionImpl.convertWebViewInfoList(webViewInfo),
                    _listener
                )
                    .setForced(true)
                    .setSchemeEventFunc(SchemeEventHandler())
                    .setGeneratePostDataFunc(PostDataGenerator())
                    .setPromotionWebChromeClient(PromotionImpl.PromotionWebChromeClient())
                    .build()
                // This is non-null because it was assigned just above, inside the same runnable.
                PromotionImpl.mPromotionDialog!!.show()
            })
        }
    }
}
