/*
 * Runs as an activity lifecycle hook that, once the host activity is created, shows either an
 * AuthSocialView for the two inquiry dialog types or a SocialDialog for the given url. Both are
 * wired to one InternalSocialDialogListener. Back presses go to whichever view exists, and
 * onDestroy closes it unless finish was already called.
 */
package com.galvivo.social

import android.app.Activity
import android.os.Bundle
import com.galvivo.SocialHive
import com.galvivo.auth.AuthSocialView
import com.galvivo.ui.OnActivityLifecycle

internal class SocialHiveImplInternalShowHiveDialog(
    private val hiveDialogType: SocialHive.HiveDialogType,
    private val url: String,
    private val additionalInfo: String,
    private val resultListener: SocialHive.ShowHiveDialogListener,
    private val dataListener: SocialHive.ShowHiveDialogDataListener
) : OnActivityLifecycle() {
    var dialog : SocialDialog? = null
    var authSocialView : AuthSocialView? = null
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        val listener = InternalSocialDialogListener(resultListener, dataListener, activity)
        if( hiveDialogType == SocialHive.HiveDialogType.MYINQUIRY || hiveDialogType == SocialHive.HiveDialogType.INQUIRY ) {
            // url and additionalInfo are not passed on this path; the view gets an empty string
            // instead.
            authSocialView = AuthSocialView(activity, hiveDialogType.value, "", listener)
            authSocialView?.show()
        } else {
            dialog = SocialDialog(activity, url, hiveDialogType, additionalInfo, true, listener)
            dialog?.show()
        }
    }

    override fun onBackPressed() : Boolean {
        // SocialDialog is checked first, and when neither view exists true is returned.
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
