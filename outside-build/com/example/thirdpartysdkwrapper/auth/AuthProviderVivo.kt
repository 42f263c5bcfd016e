/*
 * Wraps the vivo union SDK for login, real-name lookup, exit and privacy consent. vivoLogin
 * registers an account callback and then starts login through VivoUnionHelper. On login the
 * callback stores the ssoid as uid, both in memory and in the "vivo_user" preferences. It then
 * reports role info, queries missed orders when an ssoid is present, reports the login result and
 * finally notifies the listener. The same callback clears uid and loggedInVivo on logout, which
 * forces the next vivoLogin back through the SDK. uid and loggedInVivo are the shared state that
 * getVivoUid and isLoginVivo read.
 */
package com.example.thirdpartysdkwrapper.auth

import android.app.Activity
import android.content.Context
import android.util.Log
import com.example.thirdpartysdkwrapper.vivoconfig.util.VivoUnionHelper
import com.vivo.unionsdk.open.VivoAccountCallback
import com.vivo.unionsdk.open.VivoExitCallback
import com.vivo.unionsdk.open.VivoRealNameInfoCallback
import com.vivo.unionsdk.open.VivoRoleInfo
import com.vivo.unionsdk.open.VivoUnionSDK

class AuthProviderVivo : AuthSDK {

    companion object {
        private const val TAG = "AuthProviderVivo"
    }

    // 状态维护
    private var loggedInVivo: Boolean = false
    /**
     * Holds the ssoid from the last login; while it is non-empty, vivoLogin answers
     * "already_login" without touching the SDK.
     */
    private var uid: String? = null

    override fun getVivoUid(): String? {
        return uid
    }

    override fun vivoLogin(
        activity: Activity,
        listener: (code: Int, msg: String, ssoid: String?, token: String?, nick: String?) -> Unit
    ) {
        // This checks only the in-memory uid, not the saved preference. The uid is the ssoid, so
        // it goes in the ssoid position, as on the success path below.
        if (!uid.isNullOrEmpty()) {
            loggedInVivo = true
            listener(0, "already_login", uid, null, null)
            return
        }

        // The callback is registered before VivoUnionHelper.login starts the flow, so the login
        // result has a receiver. The same object also receives later logout events, which is why
        // it clears state there.
        VivoUnionSDK.registerAccountCallback(activity, object : VivoAccountCallback {
            override fun onVivoAccountLogin(nickname: String?, ssoid: String?, authToken: String?) {
                Log.e("VIVO_LOGIN", "success, ssoid=$ssoid, nickname=$nickname")
                uid = ssoid
                loggedInVivo = true
                // Saved before the listener runs; a null ssoid passed to putString removes the
                // stored "uid" key instead of writing a value.
                saveVivoUid(activity, ssoid)

                // 上报角色信息
                val roleInfo = VivoRoleInfo(
                    "角色ID",    // 角色ID
                    "角色等级",   // 角色等级
                    "角色名称",   // 角色名称
                    "区服ID",     // 区服ID
                    "区服名称"    // 区服名称
                )
                VivoUnionHelper.reportRoleInfo(roleInfo)

                // 查询漏单
                if (ssoid != null) {
                    // The missed-order query needs the ssoid, so it is skipped when the SDK
                    // supplies none.
                    VivoUnionHelper.queryMissOrderResult(ssoid)
                }

                // 上报登录结果
                VivoUnionSDK.reportLoginResult(activity, "0", "")
                // The SDK delivers (nickname, ssoid, authToken), but the listener takes (ssoid,
                // token, nick), so the arguments are reordered here.
                listener(0, "success", ssoid, authToken, nickname)
            }

            override fun onVivoAccountLogout(code: Int) {
                uid = null
                loggedInVivo = false
                Log.e("VIVO_LOGIN", "logout, code=$code")
            }

            override fun onVivoAccountLoginCancel() {
                // Cancelling leaves uid and loggedInVivo untouched.
                listener(-1, "cancel", null, null, null)
                Log.e("VIVO_LOGIN", "cancel")
            }
        })
        VivoUnionHelper.login(activity)
    }

    private fun saveVivoUid(context: Context, uid: String?) {
        Log.d(TAG, "saveVivoUid: $uid")
        // apply writes in the background; nothing in this class reads the value back.
        val prefs = context.getSharedPreferences("vivo_user", Context.MODE_PRIVATE)
        prefs.edit().putString("uid", uid).apply()
    }

    override fun vivoExitGame(activity: Activity, listener: (Boolean) -> Unit) {
        VivoUnionSDK.exit(activity, object : VivoExitCallback {
            override fun onExitCancel() {
                listener(false)
            }

            override fun onExitConfirm() {
                // Only the flag is cleared, not uid, so a later vivoLogin in the same process
                // still answers "already_login".
                loggedInVivo = false
                listener(true)
            }
        })
    }

    override fun getVivoVerifiedInfo(
        activity: Activity,
        listener: (Int, String?, Boolean?, Int?) -> Unit
    ) {
        try {
            VivoUnionSDK.getRealNameInfo(activity, object : VivoRealNameInfoCallback {
                override fun onGetRealNameInfoSucc(isRealName: Boolean, age: Int) {
                    // Every outcome, including the synchronous exception path below, is posted to
                    // the UI thread, so callers get the listener on the main thread whichever
                    // thread the SDK uses.
                    activity.runOnUiThread {
                        listener(0, "success", isRealName, age)
                    }
                }

                override fun onGetRealNameInfoFailed() {
                    activity.runOnUiThread {
                        listener(-1, "failed", null, null)
                    }
                }
            })
        } catch (e: Throwable) {
            activity.runOnUiThread {
                // -9999 marks an exception thrown by the getRealNameInfo call itself, as opposed
                // to the SDK's failure callback, which reports -1.
                listener(-9999, "exception: ${e.message}", null, null)
            }
        }
    }

    /**
     * Forwards the user's privacy consent to the SDK; no state in this class changes.
     */
    fun onPrivacyAgreed(activity: Activity) {
        VivoUnionSDK.onPrivacyAgreed(activity)
    }

    override fun isLoginVivo(): Boolean = loggedInVivo


    // 其他方法不实现，全走 TODO
    override fun isLogin(): Boolean = TODO("Not yet implemented")
    override fun login(activity: Activity, listener: (Int, String?, String?, String?, String?) -> Unit)  = TODO("Not yet implemented")
    override fun logout(activity: Activity, listener: (Int, String?) -> Unit)  = TODO("Not yet implemented")
    override fun getUid(): String  = TODO("Not yet implemented")
    override fun exitGame(activity: Activity)  = TODO("Not yet implemented")
    override fun isLoginOppo(): Boolean  = TODO("Not yet implemented")
    override fun getOppoUid(activity: Activity, token: String, ssoid: String, listener: (Int, String?, String?) -> Unit)  = TODO("Not yet implemented")
    override fun getVIPGrade(activity: Activity, listener: (Int, String?, String?) -> Unit) = TODO("Not yet implemented")
    override fun oppoLogin(activity: Activity, listener: (code: Int, msg: String, token: String?, ssoid: String?) -> Unit)  = TODO("Not yet implemented")
    override fun getTokenAndSsoid(activity: Activity, listener: (code: Int, msg: String, token: String?, ssoid: String?) -> Unit)  = TODO("Not yet implemented")
    override fun getVerifiedInfo(activity: Activity, listener: (code: Int, msg: String?, isAdult: Int?) -> Unit)  = TODO("Not yet implemented")
    override fun sendRoleInfo(activity: Activity, roleId: String, roleName: String)  = TODO("Not yet implemented")
    override fun getOppoUserInfo(activity: Activity, token: String, ssoid: String, listener: (code: Int, msg: String?, nickname: String?) -> Unit)  = TODO("Not yet implemented")
}
