/*
 * Shows a review prompt as a HiveUiActivity, with this object passed in to receive that activity's
 * lifecycle callbacks. show() keeps the listener and launches the activity. onCreate then fills in
 * the title, body, two buttons, close icon and an image chosen for orientation and device type.
 * Each button and the close icon reports to the listener and finishes the activity. Back presses
 * and destroys that come from neither finish nor recreate report onNext.
 */
package com.galvivo.promotion.ui.customreview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.TextViewCompat
import com.bumptech.glide.Glide
import com.galvivo.core.Logger
import com.galvivo.core.startActivityCatching
import com.galvivo.promotion.R
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Util
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveTextView
import kotlin.math.roundToInt

internal class PromotionCustomReview(
    private val parentActivity: Activity,
    private val customReview: CustomReview
) : OnActivityLifecycle() {
    private val TAG = PromotionCustomReview::class.java.simpleName
    private var listener: PromotionCustomReviewListener? = null
    var isShowing = false
        private set

    fun show(listener: PromotionCustomReviewListener) {
        Logger.d(TAG, "[PromotionCustomReview] show")
        // The listener is replaced before the isShowing check, so a repeated call sends later
        // callbacks to the newest listener.
        this.listener = listener
        if (isShowing) {
            Logger.d(TAG, "[PromotionCustomReview] isShowing")
            return
        }
        val intent = Intent()
        intent.putExtra("hive_ui_activity_child_style", "Promotion")
        // This object is passed as the activity's lifecycle receiver, so the overrides below run
        // for the launched activity.
        HiveUiActivity.launch(parentActivity, intent, this)
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        Logger.d(TAG, "onCreate()")
        // The flag becomes true here, once the activity exists, rather than when show() is called.
        isShowing = true
        activity.setContentView(R.layout.hive_promotion_custom_review)

        // 메시지 내용 설정
        activity.findViewById<HiveTextView>(R.id.titleTextView)?.let { titleTextView ->
            titleTextView.text = customReview.title
        }
        activity.findViewById<HiveTextView>(R.id.bodyTextView)?.let { bodyTextView ->
            bodyTextView.text = customReview.msg
        }

        // 버튼 설정
        activity.findViewById<HiveTextView>(R.id.leftButton)?.let { leftButton ->
            runCatching {
                // Autosize runs from 70% of the current size up to 100% of it, in steps of 1. For
                // example, 42 px at 420 dpi becomes 42 / 2.625 = 16, giving a range of 11 to 16.
                val textSize = convertPxToDp(activity,leftButton.textSize)
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    leftButton,
                    (textSize * 0.7).roundToInt(),
                    textSize.roundToInt(),
                    1,
                    TypedValue.COMPLEX_UNIT_SP
                )
            }.onFailure {
                Logger.w("TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration() onFailure")
            }
            leftButton.text = customReview.customButtonMsg
            leftButton.setTouchEffect {
                listener?.onCustom()
                activity.finish()
            }
        }
        activity.findViewById<HiveTextView>(R.id.rightButton)?.let { rightButton ->
            runCatching {
                val textSize = convertPxToDp(activity, rightButton.textSize)
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    rightButton,
                    (textSize * 0.7).roundToInt(),
                    textSize.roundToInt(),
                    1,
                    TypedValue.COMPLEX_UNIT_SP
                )
            }.onFailure {
                Logger.w("TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration() onFailure")
            }
            rightButton.text = customReview.reviewButtonMsg
            rightButton.setTouchEffect {
                // The URL is opened only when it is not blank, but onReview and finish run in
                // either case.
                if (customReview.reviewButtonUrl.isNotBlank()) {
                    Intent(Intent.ACTION_VIEW, Uri.parse(customReview.reviewButtonUrl)).also {
                        // NEW_TASK is set on the view intent before it is started.
                        it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }.let { activity.startActivityCatching(it) { } }
                }
                listener?.onReview()
                activity.finish()
            }
        }
        activity.findViewById<AppCompatImageView>(R.id.close_imageView)?.let {
            it.setOnClickListener {
                listener?.onCancel()
                activity.finish()
            }
        }

        // 이미지 설정
        val isImageAlignmentRight = customReview.imageAlignmentRight
        val hiveUiIsTable: Boolean = Util.isTable(activity)
        // Landscape counts only on non-tablets, so tablets always use the landscape image and the
        // alignment check below.
        val hiveUiIsLandscape: Boolean =
            !hiveUiIsTable && Util.isLandscape(activity)
        activity.findViewById<AppCompatImageView>(R.id.imageView)?.let { imageView ->
            val imageUrl = when {
                !hiveUiIsLandscape && !hiveUiIsTable -> customReview.portImage
                else -> customReview.landImage
            }
            if (imageUrl.isBlank()) {
                Logger.w(TAG, "ImageUrl is Blank.")
            } else {
                Glide.with(activity).load(imageUrl).into(imageView)
            }
        }
        // 이미지 정렬 설정
        if ((hiveUiIsLandscape || hiveUiIsTable) && isImageAlignmentRight) {
            try {
                activity.findViewById<LinearLayout>(R.id.linearLayout)
                    .layoutDirection = View.LAYOUT_DIRECTION_RTL
            } catch (e: Exception) {
                Logger.w(TAG, "onCreate() Exception : ${e.message}")
            }
        }
        // onDialogShow fires only on the first creation, not when onConfigurationChanged recreates
        // the activity.
        if (!isRecreated()) {
            listener?.onDialogShow()
        }
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        Logger.d(TAG, "onConfigurationChanged()")
        // Recreating runs onCreate again, so the image choice and alignment are recomputed for the
        // new configuration.
        activity.recreate()
    }

    override fun onBackPressed(): Boolean {
        Logger.d(TAG, "onBackPressed()")
        listener?.onNext()
        // The listener receives onNext before false is returned.
        return false
    }

    override fun onDestroy(activity: Activity) {
        Logger.d(TAG, "onDestroy()")
        // The button and close paths call finish and a configuration change recreates, so only
        // other destroys reach onNext.
        if (!isCalledFinish() && !isRecreated()) {
            Logger.d(TAG, "unexpected onDestroy()")
            listener?.onNext()
        }
    }

    /**
     * 픽셀을 DP로 변환하기.
     */
    private fun convertPxToDp(context: Context, px: Float): Float {
        // The density scale is densityDpi over 160; for example, 480 dpi gives 3, so 48 px becomes
        // 16.
        val dpi: Int = context.resources.displayMetrics.densityDpi
        val fixedDpi = dpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT
        return (px / fixedDpi)
    }
}
