/*
 * Answers the social schemes of the web pages for the Google provider. Each handler builds one
 * answer JSON from the scheme name and a code, adds its data, and hands it to listener.onResult.
 * Logout runs disconnect before it answers.
 */
package com.galvivo.socialv4.provider

import com.galvivo.SocialV4
import com.galvivo.impl.SocialGoogleImpl
import org.json.JSONObject

/**
 * Google for the Hive web pages, over SocialGoogleImpl (which signs in first when needed); Google
 * gives no token or friends here.
 */
internal object SocialV4ProviderGoogle : SocialV4ProviderAdapter(SocialV4.ProviderType.GOOGLE, "googleplus") {

    override fun handleSocialIsAuthorizedScheme(listener: SocialSchemeListener) =
        listener.onResult(answer("social/is_authorized", 0).put("is_authorized", SocialGoogleImpl.getInstance().isConnected))

    override fun handleSocialLogoutScheme(listener: SocialSchemeListener) {
        disconnect()
        listener.onResult(answer("social/logout", 0))
    }

    override fun handleSocialRequestUserProfileScheme(listener: SocialSchemeListener) {
        SocialGoogleImpl.getInstance().getMyProfile { result, profiles ->
            val profile = profiles?.firstOrNull()
            // Code 0 needs both a successful call and a first profile. A successful call with a
            // null or empty list still passes on result.errorCode.
            val json = answer("social/request_user_profile", if (result.isSuccess() && profile != null) 0 else result.errorCode)
            if (result.isSuccess() && profile != null) {
                json.put("profile", JSONObject().put("id", profile.userId).put("name", profile.displayName)
                    .put("email", profile.email).put("picture", profile.profileImageUrl))
            }
            listener.onResult(json)
        }
    }

    override fun disconnect() = SocialGoogleImpl.getInstance().disconnect()
}
