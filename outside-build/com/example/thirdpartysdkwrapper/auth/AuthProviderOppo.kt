/*
 * Wraps the OPPO game center SDK behind the AuthSDK interface. It covers login, token and ssoid
 * lookup, verification, user info, VIP grade, role reporting and exit. Each method passes an
 * ApiCallback to GameCenterSDK.getInstance() and turns the outcome into one listener call: code 0
 * with "success" on success, -1 with "parse_failed" when JSON parsing throws, or the SDK's own
 * code and message (with a fixed fallback text) on failure. oppoLogin chains straight into
 * getTokenAndSsoid, so one call hands the caller a token and ssoid. loggedInOppo is set on login
 * success, cleared on exit and read by isLoginOppo.
 */
package com.example.thirdpartysdkwrapper.auth

import android.app.Activity
import android.os.Process
import android.util.Log
import android.widget.Toast
import com.nearme.game.sdk.GameCenterSDK
import com.nearme.game.sdk.callback.ApiCallback
import com.nearme.game.sdk.common.model.biz.ReportUserGameInfoParam
import com.nearme.game.sdk.common.model.biz.ReqUserInfoParam
import org.json.JSONObject

/**
 * OPPO 平台登录和认证
 */
class AuthProviderOppo : AuthSDK {
    private val TAG = "AuthProviderOppo"

    /**
     * Set as soon as the SDK login succeeds, before the token fetch, so isLoginOppo already
     * returns true even if the following token lookup fails.
     */
    private var loggedInOppo = false
    private var uid: String? = null
    private var nickname: String? = null
    private var profile: String? = null
    private var session: String? = null

    override fun oppoLogin(activity: Activity, listener: (code: Int, msg: String, token: String?, ssoid: String?) -> Unit) {
        GameCenterSDK.getInstance().doLogin(activity, object : com.nearme.game.sdk.callback.ApiCallback {
            override fun onSuccess(resultMsg: String?) {
                loggedInOppo = true
                Log.d(TAG, "Login success: $resultMsg")
                // The token listener is forwarded unchanged, so a login success followed by a
                // token failure reaches the caller with the token step's code and message, never a
                // separate login-success call.
                getTokenAndSsoid(activity) { code, msg, token, ssoid ->
                    listener(code, msg, token, ssoid)
                }
            }

            override fun onFailure(resultMsg: String?, resultCode: Int) {
                // A null message from the SDK is replaced by "failed" so the listener's msg
                // argument is never null here.
                listener(resultCode, resultMsg ?: "failed", null, null)
            }
        })
    }

    override fun getTokenAndSsoid(activity: Activity, listener: (code: Int, msg: String, token: String?, ssoid: String?) -> Unit) {
        GameCenterSDK.getInstance().doGetTokenAndSsoid(object : ApiCallback {
            override fun onSuccess(resultMsg: String?) {
                try {
                    // A null message becomes an empty string, which JSONObject rejects with a
                    // JSONException, so it lands in the catch as -1 "parse_failed"; optString
                    // returns "" for a missing key, so code 0 can still carry an empty token or
                    // ssoid.
                    val json = JSONObject(resultMsg ?: "")
                    listener(0, "success", json.optString("token"), json.optString("ssoid"))
                } catch (e: Exception) {
                    listener(-1, "parse_failed", null, null)
                }
            }

            override fun onFailure(resultMsg: String?, resultCode: Int) {
                listener(resultCode, resultMsg ?: "token_failed", null, null)
            }
        })
    }

    override fun getVerifiedInfo(activity: Activity, listener: (Int, String?, Int?) -> Unit) {
        GameCenterSDK.getInstance().doGetVerifiedInfo(object : com.nearme.game.sdk.callback.ApiCallback {
            override fun onSuccess(resultMsg: String?) {
                Log.d(TAG, "Verified Info: $resultMsg")
                try {
                    // toIntOrNull yields null for a null or non-numeric message, so code 0 can
                    // arrive with a null third argument and callers must check it.
                    val verified = resultMsg?.toIntOrNull()
                    listener(0, "success", verified)
                } catch (e: Exception) {
                    listener(-1, "parse_failed", null)
                }
            }

            override fun onFailure(resultMsg: String?, resultCode: Int) {
                Log.e(TAG, "Verified Info failed: $resultMsg")
                listener(resultCode, resultMsg ?: "verified_failed", null)
            }
        })
    }

    override fun getOppoUid(activity: Activity, token: String, ssoid: String, listener: (Int, String?, String?) -> Unit) {
        val param = ReqUserInfoParam(token, ssoid)
        GameCenterSDK.getInstance().doGetUserInfo(param, object : ApiCallback {
            override fun onSuccess(resultMsg: String?) {
                try {
                    val json = JSONObject(resultMsg ?: "")
                    // Reads the "ssoid" field from the user-info response as the uid;
                    // getOppoUserInfo sends the same request and reads a different field.
                    listener(0, "success", json.optString("ssoid"))
                } catch (e: Exception) {
                    listener(-1, "parse_failed", null)
                }
            }

            override fun onFailure(resultMsg: String?, resultCode: Int) {
                listener(resultCode, resultMsg ?: "uid_failed", null)
            }
        })
    }

    override fun getOppoUserInfo(activity: Activity, token: String, ssoid: String, listener: (Int, String?, String?) -> Unit) {
        val param = ReqUserInfoParam(token, ssoid)
        GameCenterSDK.getInstance().doGetUserInfo(param, object : ApiCallback {
            override fun onSuccess(resultMsg: String?) {
                try {
                    val json = JSONObject(resultMsg ?: "")
                    // The key is "nickName" with that exact casing; a missing key gives "" with
                    // code 0 rather than null.
                    listener(0, "success", json.optString("nickName"))
                } catch (e: Exception) {
                    listener(-1, "parse_failed", null)
                }
            }

            override fun onFailure(resultMsg: String?, resultCode: Int) {
                listener(resultCode, resultMsg ?: "userinfo_failed", null)
            }
        })
    }

    override fun exitGame(activity: Activity) {
        // These steps run only when the SDK invokes the exit callback. Clearing the flag and
        // finishing the activity come before killProcess, because nothing after the kill runs.
        GameCenterSDK.getInstance().onExit(activity) {
            loggedInOppo = false
            activity.finish()
            Process.killProcess(Process.myPid())
        }
    }

    // 上报角色信息
    override fun sendRoleInfo(activity: Activity, roleId: String, roleName: String) {
        val param = ReportUserGameInfoParam(
            roleId,
            roleName,
            1,
            "zoneId",
            "zoneName",
            "balance",
            null
        )

        // The outcome is only logged and shown as a toast; there is no listener, so the caller
        // cannot learn whether the report succeeded.
        GameCenterSDK.getInstance().doReportUserGameInfoData(param, object : com.nearme.game.sdk.callback.ApiCallback {
            override fun onSuccess(resultMsg: String?) {
                Log.d(TAG, "Role info report success: $resultMsg")
                Toast.makeText(activity, "上报成功", Toast.LENGTH_SHORT).show()
            }

            override fun onFailure(resultMsg: String?, resultCode: Int) {
                Log.e(TAG, "Role info report failed: $resultMsg")
                Toast.makeText(activity, "上报失败: $resultMsg", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun getVIPGrade(activity: Activity, listener: (Int, String?, String?) -> Unit) {
        GameCenterSDK.getInstance().doGetVIPGrade(object : ApiCallback {
            override fun onSuccess(vipGrade: String?) {
                Log.d(TAG, "VIP Grade: $vipGrade")
                // The grade is passed through as the SDK's raw string with no parsing; it may be
                // null even with code 0.
                listener(0, "success", vipGrade)
            }

            override fun onFailure(resultMsg: String?, resultCode: Int) {
                Log.e(TAG, "VIP Grade failed: $resultMsg")
                listener(resultCode, resultMsg ?: "vip_failed", null)
            }
        })
    }

    /**
     * Reflects only the in-memory flag, so it is false again in a new process until oppoLogin
     * succeeds.
     */
    override fun isLoginOppo(): Boolean = loggedInOppo

    // Vivo 相关方法不实现
    override fun isLogin(): Boolean = TODO("Not yet implemented")
    override fun login(activity: Activity, listener: (Int, String?, String?, String?, String?) -> Unit)  = TODO("Not yet implemented")
    override fun logout(activity: Activity, listener: (Int, String?) -> Unit)  = TODO("Not yet implemented")
    override fun getUid(): String  = TODO("Not yet implemented")
    override fun vivoLogin(activity: Activity, listener: (code: Int, msg: String, ssoid: String?, token: String?, nick: String?) -> Unit)  = TODO("Not yet implemented")
    override fun getVivoUid(): String?  = TODO("Not yet implemented")
    override fun getVivoVerifiedInfo(activity: Activity, listener: (Int, String?, Boolean?, Int?) -> Unit)  = TODO("Not yet implemented")
    override fun vivoExitGame(activity: Activity, listener: (Boolean) -> Unit)  = TODO("Not yet implemented")
    override fun isLoginVivo(): Boolean  = TODO("Not yet implemented")
}
