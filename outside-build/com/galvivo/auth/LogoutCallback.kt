/*
 * Handles the logout server response. It blanks the stored guest and account identifiers, their
 * types and their session keys, and writes the properties out. Then it either finishes logout
 * directly or hands off to a UI flow. With no current account or a blank uid, AuthImpl's account
 * and login type are reset and onLogoutFinish reports success. Otherwise LogoutLifecycle is
 * launched on the most recent activity and receives the listener.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.Auth.AuthLogoutListener
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.protocol.logincenter.Logout
import com.galvivo.ui.HiveUiActivity

internal class LogoutCallback(private val fApiName: String, private val listener: AuthLogoutListener): (Logout) -> Unit {
    override fun invoke(logout: Logout) {

        // 로그아웃 성공시 Game Account SessionKey 제거
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID, "")
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "")
        Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, "")
        // Called after all six setValue calls, so the blanked values are written together.
        Property.INSTANCE.writeProperties()

        val currentAccount = AuthImpl.currentAccount
        // A null account, a null uid, or a blank uid such as "  " all take the direct path; the
        // smart cast makes uid.isBlank() reachable only when uid is non-null.
        if (currentAccount?.uid == null || currentAccount.uid.isBlank()) {
            AuthImpl.currentAccount = null
            // loginType returns to ACCOUNT whenever no account remains.
            AuthImpl.loginType = Auth.LoginType.ACCOUNT
            AuthImpl.onLogoutFinish(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[logout] success"), fApiName, listener)
        } else {
            HiveUiActivity.launch(HiveActivity.recentActivity as android.content.Context, LogoutLifecycle(fApiName, listener))
        }
    }
}
