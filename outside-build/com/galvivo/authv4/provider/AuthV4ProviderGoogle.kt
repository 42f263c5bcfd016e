/*
 * Backs the GOOGLE provider type with an optional ProviderGoogleSignIn module that is resolved
 * lazily. Login checks that the module exists and has a non-blank server client id, then starts a
 * silent sign-in whose callback gets the listener and the module. signInSuccessful turns a
 * GoogleAccount into the shared provider state and marks the provider logged in. Logout needs that
 * logged-in flag and hands the sign-out to the module. authSDKVersion reports the Play Services
 * auth library version when it can, and friend lookup is refused.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.base.LoggerImpl
import com.galvivo.module.interfaces.authv4.provider.ProviderGoogleSignIn
import java.util.Properties

internal object AuthV4ProviderGoogle : AuthV4ProviderAdapter(
    AuthV4.ProviderType.GOOGLE
) {
    /**
     * Key present only when the module exists and returns a non-blank server client id.
     */
    override val isProvisionalKey: Boolean
        get() = googleSignIn?.getGoogleServerClientId()?.isNotBlank() ?: false

    /**
     * Resolved once on first use, and a null result is cached too.
     */
    private val googleSignIn: ProviderGoogleSignIn? by lazy {
        googleSignIn()
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d("[AuthV4GoogleSignIn] login()")

        if (googleSignIn == null) {
            LoggerImpl.w("[AuthV4GoogleSignIn] login - GoogleSignIn does not exist.")
            listener.onProviderLoginListener(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "GoogleSignIn does not exist."
                )
            )
            return
        }

        if (!isProvisionalKey) {
            listener.onProviderLoginListener(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4ProviderMissingKey,
                    "Provisional key does not exist"
                )
            )
            return
        }

        // launch Google signIn flow
        googleSignIn?.silentSignIn(
            silentSignInCallback(
                listener,
                googleSignIn!!
            )
        ) ?: listener.onProviderLoginListener(
            ResultAPI(-1, ResultAPI.Code.AuthV4GoogleNotSupported, "Create the Google Api Client failed.")
        )

    }

    /**
     * A null openId becomes "" for providerUserId. Token, name and photo URL are copied as they
     * are and may be null. isLogIn is set before the listener runs, so a listener that reads
     * provider state already sees the logged-in account.
     */
    fun signInSuccessful(
        account: ProviderGoogleSignIn.GoogleAccount,
        listener: ProviderLoginListener
    ) {

        myProviderInfo.providerUserId = account.openId ?: ""
        this.userToken = account.openIdToken
        this.userName = account.displayName
        this.userProfileImage = account.photoUrl
        this.myProviderInfo.providerAppId = googleSignIn?.getGoogleAppId()
        this.isLogIn = true
        listener.onProviderLoginListener(
            ResultAPI(ResultAPI.SUCCESS,
                ResultAPI.Code.Success
            )
        )
        LoggerImpl.d("[AuthV4GoogleSignIn] signInSuccessful: $myProviderInfo")
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.d("[AuthV4GoogleSignIn] logout()")

        // Without a prior successful sign-in this reports CANCELED with AuthV4GoogleNeedSignIn and
        // never touches the module. The inner null check picks GoogleNotSupported when the module
        // could not be resolved.
        if (isLogIn) {
            if (googleSignIn != null) {
                googleSignIn?.signOut(
                    signOutCallback(listener)
                )
            } else {
                listener.onProviderLogoutListener(
                    ResultAPI(
                        -1,
                        ResultAPI.Code.AuthV4GoogleNotSupported,
                        "Create the Google Api Client failed."
                    )
                )
            }
        } else {
            listener.onProviderLogoutListener(
                ResultAPI(ResultAPI.CANCELED,
                    ResultAPI.Code.AuthV4GoogleNeedSignIn,
                    "Failed Sign-Out. Need Google Sign-In first."
                )
            )
        }
    }

    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

    /**
     * Reads "version" from play-services-auth.properties on the class path. If the resource is
     * missing, use hands null to Properties.load, which throws, and the fallback only probes for
     * GoogleSignInClient. For example, missing properties but a present class gives "imported".
     */
    override val authSDKVersion: String
        get() {
            return try {
                val properties = Properties()
                Configuration.getContext().classLoader.getResourceAsStream(
                    "play-services-auth.properties"
                ).use { properties.load(it) }
                properties.getProperty("version")
            } catch (t: Throwable) {
                try {
                    Class.forName("com.google.android.gms.auth.api.signin.GoogleSignInClient")
                    "imported"
                } catch (tt: Throwable) {
                    "not imported"
                }
            }
        }

    /**
     * This uses AuthV4ProviderNotSupportGetFriends, a more specific code than the
     * AuthV4NotSupportedProviderType the Apple providers report.
     */
    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w("[AuthV4GoogleSignIn] getFriends() - Google is not supported provider.")
        mainThreadHandler.post {
            listener.onProviderFriendsListener(
                ResultAPI(ResultAPI.NOT_SUPPORTED,
                    ResultAPI.Code.AuthV4ProviderNotSupportGetFriends,
                    "[AuthV4GoogleSignIn] getFriends() - Google is not supported provider."
                ),
                null
            )
        }
    }
}
