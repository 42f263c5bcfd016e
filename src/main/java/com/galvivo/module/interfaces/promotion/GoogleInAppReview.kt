package com.galvivo.module.interfaces.promotion

import android.app.Activity

/**
 * The Google Play in-app review module that `Promotion.showNativeReview` starts.
 */
interface GoogleInAppReview {
    fun launchReviewFlow(activity: Activity)

    fun getVersionInfo(): Map<String, String>
}
