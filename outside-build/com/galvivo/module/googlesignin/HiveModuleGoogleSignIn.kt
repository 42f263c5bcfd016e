/*
 * Wraps the Google Sign-In client behind the provider interface. Options are built from
 * configuration lookups and two request flags, and the client is created lazily and cached. Silent
 * sign-in, interactive sign-in through a hosted UI activity, and sign-out each report back through
 * a listener with a success flag, a status string and, for sign-in, an account. The cached client
 * and the last signed-in account are shared by all calls. The flags must be set before the first
 * call that creates the client, because the client keeps the options it was built with.
 */
package com.galvivo.module.googlesignin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.tasks.Task
import com.galvivo.HiveActivity
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.startActivityForResultCatching
import com.galvivo.base.LoggerImpl
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.authv4.provider.ProviderGoogleSignIn
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.base.Resource
import java.security.SecureRandom
import java.util.HashMap
import java.util.Properties
import org.json.JSONObject

/**
 * The context is used for the Play Services availability check when no UI is involved, for
 * creating the client, and for launching the host activity.
 */
class HiveModuleGoogleSignIn(val context: Context) : ProviderGoogleSignIn {

    /**
     * Created once and then reused, so changes to the request flags after creation do not reach an
     * existing client.
     */
    private var googleSignInClient : GoogleSignInClient? = null
    /**
     * Set only after a successful silent or interactive sign-in, and cleared on sign-in failures
     * and on a successful sign-out.
     */
    private var googleSignInAccount : GoogleSignInAccount? = null

    private val keyGooglePlayAppId = "@playAppId"
    private val keyGoogleServerClientId = "@serverClientId"

    /**
     * Read once on first access, so later configuration changes are not seen; it falls back to an
     * empty string when the key is absent.
     */
    override val googleAppId: String by lazy {
        getProviderFromHiveConfig().optString(keyGooglePlayAppId, "")
    }

    // Lookup order: core configuration, then hive config provider, then string resource.
    override fun getGoogleServerClientId() : String{

        // ifBlank turns an empty or whitespace-only value into null, so for example "  " falls
        // through to the next source instead of being returned.
        val valueInRaw : String? = Configuration.googleServerClientId.ifBlank { null }
        if (valueInRaw == null) {

            val value = getProviderFromHiveConfig().optString(keyGoogleServerClientId, "").ifBlank { null }
            if (value == null) {
                // The last fallback yields an empty string when the resource is missing, which
                // checkInvalidSetup then reports as a missing key.
                return Resource.getString("google_server_client_id") ?: ""
            } else {
                return value
            }
        } else {
            return valueInRaw
        }
    }

    /**
     * By default email is requested and no server auth code is requested.
     */
    private var requestOptionsServerAuthCode : Boolean = false
    private var requestOptionsEmail : Boolean = true

    /**
     * Called only when a new client is built. An ID token is always requested with the server
     * client ID, while email and the server auth code depend on the flags.
     */
    private fun getGoogleSignInOptions() : GoogleSignInOptions {
        val builder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        builder.requestId()
        builder.requestProfile()
        if (requestOptionsEmail) {
            builder.requestEmail()
        }
        builder.requestIdToken(getGoogleServerClientId())

        if (requestOptionsServerAuthCode) {
            builder.requestServerAuthCode(getGoogleServerClientId())
        }
        return builder.build()
    }

    private fun getGoogleSignInClient() : GoogleSignInClient? {
        // A creation failure is logged and leaves the field null, so the next call tries to create
        // the client again.
        googleSignInClient = runCatching {
            googleSignInClient ?: GoogleSignIn.getClient(context, getGoogleSignInOptions())
        }.onFailure { throwable ->
            LoggerImpl.w("[GoogleSignIn] Create GoogleSignInClient Exception : $throwable")
        }.getOrNull()
        return googleSignInClient
    }


    private fun createGoogleAccount(account: GoogleSignInAccount?) : ProviderGoogleSignIn.GoogleAccount? {
        return if(account != null) GoogleAccountImpl(account) else null
    }

    /**
     * Returns a pair of an invalid flag and a reason. Play Services availability is checked first,
     * then the server client ID. When ui is true, the check uses the most recent activity instead
     * of the stored context.
     */
    private fun checkInvalidSetup(ui: Boolean = false) : Pair<Boolean, String?> {

        if (!Android.isGooglePlayServicesAvailable(if (ui) HiveActivity.recentActivity else context, ui)) {
            return Pair(true, "Google Play Services not available.")
        }

        if(getGoogleServerClientId().isBlank()) {
            return Pair(true,"Provisional key does not exist.")
        }

        return Pair(false, null)
    }

    override fun getCurrentAccount(): ProviderGoogleSignIn.GoogleAccount? {

        return createGoogleAccount(googleSignInAccount)
    }

    override fun setRequestEmail(requestOptionsEmail: Boolean) {
        LoggerImpl.d("[GoogleSignIn] setRequestEmail(): $requestOptionsEmail")
        this.requestOptionsEmail = requestOptionsEmail
    }

    override fun setRequestServerAuthCode(requestOptionsServerAuthCode: Boolean) {
        LoggerImpl.d("[GoogleSignIn] setRequestServerAuthCode(): $requestOptionsServerAuthCode")
        this.requestOptionsServerAuthCode = requestOptionsServerAuthCode
    }

    override fun silentSignIn(listener: (Boolean, String?, ProviderGoogleSignIn.GoogleAccount?) -> Unit) {
        LoggerImpl.d("[GoogleSignIn] silentSignIn()")

        val invalidStatus = checkInvalidSetup()
        if (invalidStatus.first) {
            LoggerImpl.w("[GoogleSignIn] silentSignIn check setup : ${invalidStatus.second}")
            listener(false, invalidStatus.second, null)
            return
        }

        // A null client skips the listener registration, and the elvis branch reports the failure
        // instead.
        getGoogleSignInClient()?.silentSignIn()?.addOnCompleteListener { task ->
            val status = logTaskStatusCode(task)
            if (task.isSuccessful && task.result != null) {
                LoggerImpl.d("[GoogleSignIn] silentSignIn - successful : $status")
                val account = task.result!!
                // The listener runs before the account is stored, so calling getCurrentAccount
                // from inside the callback still returns the previous account.
                listener(true, status, createGoogleAccount(account))
                googleSignInAccount = account
            } else {
                LoggerImpl.w("[GoogleSignIn] silentSignIn - failed : $status")
                googleSignInAccount = null
                listener(false, status, null)
            }
        }  ?: kotlin.run {
            LoggerImpl.w("[GoogleSignIn] silentSignIn - failed : GoogleSignInClient Exception.")
            googleSignInAccount = null
            listener(false, "GoogleSignInClient Exception.", null)
        }
    }

    override fun signIn(listener: (Boolean, String?, ProviderGoogleSignIn.GoogleAccount?) -> Unit) {
        LoggerImpl.d("[GoogleSignIn] signIn()")

        // Passes ui = true because this path shows an activity.
        val invalidStatus = checkInvalidSetup(true)
        if (invalidStatus.first) {
            LoggerImpl.w("[GoogleSignIn] signIn check setup : ${invalidStatus.second}")
            listener(false, invalidStatus.second, null)
            return
        }

        // The request code is generated once per sign-in attempt when the contract is created, and
        // it is matched in onActivityResult to recognise this flow's result.
        val contract = object : OnActivityLifecycle() {
            val generatedRequestCode = generatorRequestCode()
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                // The intent is missing only when the client could not be created. In that case
                // the failure is reported and the host activity is closed right away.
                getGoogleSignInClient()?.signInIntent?.let { signInIntent ->
                    activity.startActivityForResultCatching(signInIntent, generatedRequestCode)
                } ?: kotlin.run {
                    LoggerImpl.w("[GoogleSignIn] signIn - failed : GoogleSignInClient signInIntent Exception.")
                    googleSignInAccount = null
                    listener(false, "GoogleSignInClient signInIntent Exception.", null)
                    activity.finish()
                }
            }
            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                // Results with any other request code are handed to the base lifecycle unchanged.
                if (requestCode == generatedRequestCode) {
                    GoogleSignIn.getSignedInAccountFromIntent(data).addOnCompleteListener { task ->
                        val status = logTaskStatusCode(task)
                        if (task.isSuccessful && task.result != null) {
                            LoggerImpl.d("[GoogleSignIn] signIn - successful : $status")
                            val account = task.result!!
                            listener(true, status, createGoogleAccount(account))
                            googleSignInAccount = account
                        } else {
                            LoggerImpl.d("[GoogleSignIn] signIn - failed : $status")
                            googleSignInAccount = null
                            listener(false, status, null)
                        }
                        // The host is finished only after the listener has run, on both the
                        // success and failure paths.
                        activity.finish()
                    }
                } else {
                    super.onActivityResult(activity, requestCode, resultCode, data)
                }
            }
            override fun onDestroy(activity: Activity) {
                // Reports a failure only when neither isCalledFinish() nor isRecreated() holds, so
                // a host torn down without delivering a result still notifies the listener.
                if (!isCalledFinish() && !isRecreated()) {
                    LoggerImpl.w("[GoogleSignIn] signIn - failed : GoogleSignIn Activity Destroyed.")
                    googleSignInAccount = null
                    listener(false, "GoogleSignIn Activity Destroyed.", null)
                }
            }
        }
        // The host activity drives the contract's callbacks, starting with onCreate, which
        // launches the sign-in intent.
        HiveUiActivity.launch(context, contract)
    }

    override fun signOut(listener: (Boolean, String?) -> Unit) {
        LoggerImpl.i("[GoogleSignIn] signOut()")

        val invalidStatus = checkInvalidSetup()
        if (invalidStatus.first) {
            LoggerImpl.w("[GoogleSignIn] signOut check setup : ${invalidStatus.second}")
            listener(false, invalidStatus.second)
            return
        }

        // A failed sign-out leaves the stored account in place; only success clears it.
        getGoogleSignInClient()?.signOut()?.addOnCompleteListener { task ->
            val status = logTaskStatusCode(task)
            if(task.isSuccessful) {
                LoggerImpl.d("[GoogleSignIn] signOut - successful : $status")
                googleSignInAccount = null
                listener(true, logTaskStatusCode(task))
            } else {
                LoggerImpl.d("[GoogleSignIn] signOut - failed : $status")
                listener(false, logTaskStatusCode(task))
            }
        } ?: kotlin.run {
            LoggerImpl.w("[GoogleSignIn] signOut - failed : GoogleSignInClient Exception.")
            googleSignInAccount = null
            listener(false, "GoogleSignInClient Exception.")
        }
    }

    private fun getProviderFromHiveConfig() : JSONObject {
        return ConfigurationImpl.getProviderFromHiveConfig("google")
    }

    /**
     * nextInt(bound) yields a value from 0 inclusive up to the bound exclusive, so each sign-in
     * attempt gets a fresh non-negative code.
     */
    private fun generatorRequestCode(): Int {
        with(SecureRandom().nextInt(0xffdc)) {
            return if(this < 0) -this else this
        }
    }

    private fun logTaskStatusCode(task: Task<*>) : String {
        // Uses the ApiException status code when the task failed with one. Otherwise it uses 0 for
        // success and -99 for failure. For example, a successful task with no exception maps 0
        // through getStatusCodeString.
        return ((task.exception as? ApiException)?.statusCode ?: if (task.isSuccessful) 0 else -99).let { statusCode ->
            CommonStatusCodes.getStatusCodeString(statusCode)
        }
    }

    override fun getVersionInfo(): Map<String, String> {
        // The module entry is always present. The Play Services auth entry is added only if the
        // properties resource loads, and runCatching swallows a missing resource or a failed load.
        return HashMap<String, String>().also { map ->
            map[ModuleCheckName.hive_Authv4_Google_Signin] = "24.0.0"
            runCatching {
                Properties().also {
                    HiveActivity.recentActivity.classLoader.getResourceAsStream("play-services-auth.properties").use { stream ->
                        it.load(stream)
                    }
                }.also { properties ->
                    map[ModuleCheckName.play_Services_Auth] = properties.getProperty( "version")
                }
            }
        }
    }
}
