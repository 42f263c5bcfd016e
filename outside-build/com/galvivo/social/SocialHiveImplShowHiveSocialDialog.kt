/*
 * Shows a social dialog for a subpath when the host activity is created. The two inquiry subpaths
 * open an AuthSocialView, and any other subpath opens a SocialDialog at the URL built by
 * getUrlWithSubpath; both report through one SocialDialogListener. Back presses go to whichever
 * view was created, and onDestroy dismisses it unless finish was already called.
 */
package com.galvivo.social

import android.app.Activity
import android.os.Bundle
import com.galvivo.SocialHive
import com.galvivo.auth.AuthSocialView
import com.galvivo.ui.OnActivityLifecycle

internal class SocialHiveImplShowHiveSocialDialog(
    private val subpath: String,
    private val listener: SocialHive.ShowHiveDialogDataListener
) : OnActivityLifecycle() {
    var dialog : SocialDialog? = null
    var authSocialView : AuthSocialView? = null
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        val socialDialogListener = SocialDialogListener(listener, activity)
        // The subpath is compared with each inquiry type's string value, so any other string goes
        // to SocialDialog.
        if( subpath == SocialHive.HiveDialogType.MYINQUIRY.value || subpath == SocialHive.HiveDialogType.INQUIRY.value ) {
            authSocialView = AuthSocialView(activity, subpath, socialDialogListener)
            authSocialView?.show()
        } else {
            dialog = SocialDialog(activity, SocialHiveImpl.getUrlWithSubpath(subpath), true, socialDialogListener)
            dialog?.show()
        }
    }

    override fun onBackPressed() : Boolean {
        if(dialog != null) return dialog?.onBackPressed() as Boolean
        else if(authSocialView != null) return authSocialView?.onBackPressed() as Boolean
        return true
    }

    override fun onDestroy(activity: Activity) {
        if(!isCalledFinish()) {
            dialog?.dismiss()
            authSocialView?.dismiss()
        }

        super.onDestroy(activity)
    }
}
