/*
 * Answers the Facebook web-page schemes from SocialFacebookImpl, wrapping each reply in
 * answer(type, code) plus scheme-specific fields. The token and profile schemes share withProfile,
 * which fetches the player's own profile and fills fields only on success with at least one
 * profile; the friends and logout schemes call the SDK directly.
 */
package com.galvivo.socialv4.provider

import com.galvivo.SocialFacebook
import com.galvivo.SocialV4
import com.galvivo.impl.SocialFacebookImpl
import org.json.JSONArray
import org.json.JSONObject

/**
 * Facebook for the Hive web pages, over SocialFacebookImpl (which signs in first when needed).
 */
internal object SocialV4ProviderFacebook : SocialV4ProviderAdapter(SocialV4.ProviderType.FACEBOOK, "facebook") {

    override fun handleSocialIsAuthorizedScheme(listener: SocialSchemeListener) =
        listener.onResult(answer("social/is_authorized", 0).put("is_authorized", SocialFacebookImpl.getInstance().isConnected))

    /**
     * Disconnects before replying and reports 0 whatever the disconnect did.
     */
    override fun handleSocialLogoutScheme(listener: SocialSchemeListener) {
        disconnect()
        listener.onResult(answer("social/logout", 0))
    }

    override fun handleSocialRequestUserTokenScheme(listener: SocialSchemeListener) =
        withProfile("social/request_user_token", listener) { json, profile ->
            json.put("uid", profile.uid).put("token", SocialFacebookImpl.getInstance().accessToken)
        }

    override fun handleSocialRequestUserProfileScheme(listener: SocialSchemeListener) =
        withProfile("social/request_user_profile", listener) { json, profile ->
            json.put("profile", JSONObject().put("id", profile.uid).put("name", profile.username)
                .put("email", profile.email).put("picture", profile.profileImageUrl))
        }

    override fun handleSocialRequestFriendsScheme(listener: SocialSchemeListener) {
        SocialFacebookImpl.getInstance().getFriends { result, friends ->
            val json = answer("social/request_friends", if (result.isSuccess()) 0 else result.errorCode)
            if (result.isSuccess()) {
                json.put("friends", JSONArray().also { array -> friends?.forEach { array.put(it.uid) } })
            }
            listener.onResult(json)
        }
    }

    override fun disconnect() = SocialFacebookImpl.getInstance().disconnect()

    private fun withProfile(type: String, listener: SocialSchemeListener, fill: (JSONObject, SocialFacebook.ProfileFacebook) -> Unit) {
        SocialFacebookImpl.getInstance().getMyProfile { result, profiles ->
            val profile = profiles?.firstOrNull()
            // Only the first profile is used; a success with an empty or null list still takes
            // result.errorCode instead of 0 and gets no fields.
            val json = answer(type, if (result.isSuccess() && profile != null) 0 else result.errorCode)
            if (result.isSuccess() && profile != null) fill(json, profile)
            listener.onResult(json)
        }
    }
}
