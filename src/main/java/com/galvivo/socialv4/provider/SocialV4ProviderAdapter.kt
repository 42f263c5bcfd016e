package com.galvivo.socialv4.provider

import com.galvivo.ResultAPI
import com.galvivo.SocialV4
import org.json.JSONObject

/**
 * A social provider as the Hive web pages use it through the social dialog's "social/..." schemes.
 * Each answer is a JSON object with "service", "type" and "error_code" (0 ok, -101 not supported
 * by this provider). Facebook and Google are added at start; other providers add themselves.
 */
abstract class SocialV4ProviderAdapter(
    val providerType: SocialV4.ProviderType,
    val serviceName: String,
) {
    interface SocialSchemeListener {
        fun onResult(jsonObject: JSONObject)
    }

    interface SocialV4RequestListener {
        fun onComplete(result: ResultAPI, data: String)
    }

    protected fun answer(type: String, errorCode: Int): JSONObject =
        JSONObject().put("service", serviceName).put("type", type).put("error_code", errorCode)

    open fun handleSocialIsAuthorizedScheme(listener: SocialSchemeListener) =
        listener.onResult(answer("social/is_authorized", NOT_SUPPORTED))

    open fun handleSocialLogoutScheme(listener: SocialSchemeListener) =
        listener.onResult(answer("social/logout", NOT_SUPPORTED))

    open fun handleSocialRequestUserTokenScheme(listener: SocialSchemeListener) =
        listener.onResult(answer("social/request_user_token", NOT_SUPPORTED))

    open fun handleSocialRequestUserProfileScheme(listener: SocialSchemeListener) =
        listener.onResult(answer("social/request_user_profile", NOT_SUPPORTED))

    open fun handleSocialRequestFriendsScheme(listener: SocialSchemeListener) =
        listener.onResult(answer("social/request_friends", NOT_SUPPORTED))

    /** Only China providers check the real name; an empty answer means nothing was checked. */
    open fun handleSocialRequestCheckRealName(optionJsonData: JSONObject, listener: SocialSchemeListener) =
        listener.onResult(JSONObject())

    abstract fun disconnect()

    companion object {
        const val NOT_SUPPORTED = -101
        private val CHINA = setOf(
            SocialV4.ProviderType.HUAWEI, SocialV4.ProviderType.XIAOMI, SocialV4.ProviderType.QQ,
            SocialV4.ProviderType.OPPO, SocialV4.ProviderType.VIVO,
        )
        private val added = linkedMapOf<SocialV4.ProviderType, SocialV4ProviderAdapter>(
            SocialV4.ProviderType.FACEBOOK to SocialV4ProviderFacebook,
            SocialV4.ProviderType.GOOGLE to SocialV4ProviderGoogle,
        )

        @JvmStatic
        fun add(adapter: SocialV4ProviderAdapter) {
            synchronized(added) { added[adapter.providerType] = adapter }
        }

        @JvmStatic
        fun getInstance(type: SocialV4.ProviderType): SocialV4ProviderAdapter? = synchronized(added) { added[type] }

        /** The China provider added, if any (at most one is used at a time). */
        @JvmStatic
        fun getAddedChinaProvider(): SocialV4ProviderAdapter? =
            synchronized(added) { added.values.firstOrNull { it.providerType in CHINA } }

        /** Signs out of every added provider, as a Hive logout does. */
        @JvmStatic
        fun allDisconnect() {
            synchronized(added) { added.values.toList() }.forEach { it.disconnect() }
        }
    }
}
