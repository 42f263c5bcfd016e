package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.base.LoggerImpl

/**
 * What the Kotlin social web dialog tells the auth (v1) module about a Hive (hub) login made on
 * its page. The dialog itself stores the account in Property (social.uid, social.session_token),
 * where impl.AuthImpl's account login reads it; this object keeps the current pair and checks a
 * reported login against it.
 */
object AuthImpl {
    private var peppermintCurrentUid: String? = null
    private var peppermintCurrentSession: String? = null

    @JvmStatic
    fun setPeppermintCurrentUid(uid: String?) {
        peppermintCurrentUid = uid
    }

    @JvmStatic
    fun setPeppermintCurrentSession(sessionToken: String?) {
        peppermintCurrentSession = sessionToken
    }

    /**
     * @return true when the page reported a Hive account with a session, and it is the current
     * pair; the caller then goes on as logged in.
     */
    @JvmStatic
    fun onC2SModuleLogin(uid: String?, did: String?, sessionToken: String?): Boolean {
        val isLogin = !uid.isNullOrEmpty() && !sessionToken.isNullOrEmpty()
                && uid == peppermintCurrentUid && sessionToken == peppermintCurrentSession
        LoggerImpl.dB(Auth.TAG, "[onC2SModuleLogin] uid: $uid, did: $did, login: $isLogin")
        return isLogin
    }
}
