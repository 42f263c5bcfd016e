package com.galvivo.core

import com.galvivo.standalone.HiveLifecycle

/**
 * The signed-in account's access token, sent as X-Access-Token by the protocol requests.
 * @param expireTimeMillis when the token ends, 0 when the server gave no end
 */
class OauthToken @JvmOverloads constructor(accessToken: String?, private val expireTimeMillis: Long = 0) {

    var accessToken: String? = accessToken
        private set

    /**
     * @param preExpire seconds before the end from which the token counts as ended
     */
    fun isExpire(preExpire: Int): Boolean =
        expireTimeMillis > 0 && System.currentTimeMillis() + preExpire * 1000L >= expireTimeMillis

    /**
     * Takes the account's current token, which a new sign-in replaces.
     * @return whether the account has one
     */
    fun refresh(): Boolean {
        accessToken = getCurrentOauthToken()?.accessToken
        return accessToken != null
    }

    companion object {
        /** The token of the signed-in account, null when no one is signed in */
        @JvmStatic
        fun getCurrentOauthToken(): OauthToken? = HiveLifecycle.account.oauthToken
    }
}
