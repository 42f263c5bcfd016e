/*
 * Connects a provider interface to the Google Play Games v2 client for sign-in checks, server auth
 * codes, achievements, leaderboards and version reporting. The public callback methods start a
 * coroutine on the IO dispatcher. They await private suspend wrappers that turn Play Games Task
 * completions into (value, status message) pairs, then hand the outcome to the listener on the
 * main dispatcher. The clients are built on each access from one activity, captured lazily on
 * first use, and the authentication outcome is kept in lastAuthenticated. Sign-in or
 * authentication must succeed before a server auth code is requested. Achievement and leaderboard
 * screens pair a random request code with a lifecycle listener that matches only that code.
 */
package com.galvivo.module.googleplaygames

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.games.AchievementsClient
import com.google.android.gms.games.AuthenticationResult
import com.google.android.gms.games.GamesSignInClient
import com.google.android.gms.games.LeaderboardsClient
import com.google.android.gms.games.PlayGames
import com.google.android.gms.tasks.Task
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.startActivityForResultCatching
import com.galvivo.base.LoggerImpl
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.authv4.provider.ProviderGooglePlayGames
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.base.Resource
import java.security.SecureRandom
import java.util.HashMap
import java.util.Properties
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The constructor context serves the package-manager feature check and the Play Services check
 * when no popup is wanted; everything else goes through the cached activity.
 */
class HiveModuleGooglePlayGames(private val context: Context) : ProviderGooglePlayGames {

    // 10001: the Play Games activity asks the caller to reconnect
    fun isGamesActivityResultErrorCode(resultCode: Int): Boolean {
        // Only this exact code is treated as failure by the achievement and leaderboard screen
        // handlers; every other result code, including a plain back-out, is reported to their
        // listeners as success.
        return resultCode == 10001
    }

    /**
     * Lazy initialisation means the first activity that HiveActivity reports is kept for the life
     * of this object, so every client getter and screen launch uses that same activity even after
     * it changes.
     */
    private val activityLazy: Lazy<Activity> = lazy {
        HiveActivity.getRecentActivity()
    }

    private val activity: Activity
        get() = activityLazy.value

    /**
     * Written only when a sign-in or authentication task completes; setup failures and thrown
     * exceptions leave the previous value in place.
     */
    private var lastAuthenticated: Boolean = false

    /**
     * Key looked up in the provider's section of the configuration JSON when the Configuration
     * value is blank.
     */
    private val keyGooglePlayGamesServerClientId: String = "@serverClientId"
    private val playGamesRedirectUri: String = "https://auth.qpyou.cn/callback"

    /**
     * Resolution order is the Configuration value, then the provider JSON key, then the string
     * resource, then empty; a whitespace-only value counts as missing at each step. For example, a
     * blank Configuration value and a JSON entry of "" fall through to the resource lookup.
     */
    override fun getPlayGamesServerClientId(): String {
        val clientId =
            Configuration.googlePlayGamesServerClientId.takeIf { it.isNotBlank() }
                ?: run {
                    getProviderFromHiveConfig().optString(
                        keyGooglePlayGamesServerClientId,
                        ""
                    ).takeIf { it.isNotBlank() }
                        ?: Resource.getString("google_play_games_server_client_id")
                        ?: ""
                }
        return clientId
    }

    override fun getPlayGamesRedirectUri(): String {
        return playGamesRedirectUri
    }

    /**
     * Each access asks PlayGames for a client bound to the cached activity, so no client instance
     * is stored in this class.
     */
    private val gamesSignInClient: GamesSignInClient
        get() {
            return PlayGames.getGamesSignInClient(activity)
        }

    private val achievementsClient: AchievementsClient
        get() {
            return PlayGames.getAchievementsClient(activity)
        }

    private val leaderboardsClient: LeaderboardsClient
        get() {
            return PlayGames.getLeaderboardsClient(activity)
        }

    /**
     * Resumes with (true, status) only when the task succeeds and the result reports
     * authenticated; otherwise it resumes with false and a setup message, a status string or an
     * exception message, which may be null. Every resume is guarded by isActive, so a cancelled
     * caller is never resumed.
     */
    private suspend fun isAuthenticated(): Pair<Boolean, String?> =
        suspendCancellableCoroutine { cont ->
            LoggerImpl.d("[GooglePlayGames] isAuthenticated()")

            // Called without a popup, so the Play Services check runs against the plain context
            // and cannot show UI here.
            val checkSetup: Pair<Boolean, String?> = checkInvalidSetup()
            if (checkSetup.first) {
                LoggerImpl.w("[GooglePlayGames] isAuthenticated check setup : ${checkSetup.second}")
                if (cont.isActive) {
                    cont.resume(Pair(false, checkSetup.second))
                }
            } else {
                // The catch covers only throws while the client is built and the task is
                // registered; the completion listener runs later, outside this block.
                try {
                    gamesSignInClient.isAuthenticated()
                        .addOnCompleteListener { isAuthenticatedTask: Task<AuthenticationResult?> ->
                            val logMsg: String = logTaskStatusCode(isAuthenticatedTask as Task<*>)
                            if (isAuthenticatedTask.isSuccessful &&
                                isAuthenticatedTask.result?.isAuthenticated == true
                            ) {
                                LoggerImpl.d(
                                    "[GooglePlayGames] isAuthenticated - successful : $logMsg"
                                )
                                this.lastAuthenticated = true
                                if (cont.isActive) {
                                    cont.resume(Pair(true, logMsg))
                                }
                            } else {
                                LoggerImpl.w("[GooglePlayGames] isAuthenticated - failed : $logMsg")
                                this.lastAuthenticated = false
                                if (cont.isActive) {
                                    cont.resume(Pair(false, logMsg))
                                }
                            }
                        }
                } catch (e: Throwable) {
                    LoggerImpl.w("[GooglePlayGames] isAuthenticated - exception : ${e.message}")
                    if (cont.isActive) {
                        cont.resume(Pair(false, e.message))
                    }
                }
            }
        }

    /**
     * Same flow as the authentication check, but the setup check passes true, so the Play Services
     * check runs against the activity and may show a popup. This call asks Play Games to sign the
     * user in rather than only report the current state.
     */
    private suspend fun signIn(): Pair<Boolean, String?> =
        suspendCancellableCoroutine { cont ->
            LoggerImpl.d("[GooglePlayGames] signIn()")

            val checkSetup: Pair<Boolean, String?> = checkInvalidSetup(true)
            if (checkSetup.first) {
                LoggerImpl.w("[GooglePlayGames] signIn check setup : ${checkSetup.second}")
                if (cont.isActive) {
                    cont.resume(Pair(false, checkSetup.second))
                }
            } else {
                try {
                    gamesSignInClient.signIn()
                        .addOnCompleteListener { signInTask: Task<AuthenticationResult?> ->
                            val logMsg: String = logTaskStatusCode(signInTask as Task<*>)
                            if (signInTask.isSuccessful &&
                                signInTask.result?.isAuthenticated == true
                            ) {
                                LoggerImpl.d("[GooglePlayGames] signIn - successful : $logMsg")
                                // Both branches overwrite lastAuthenticated, so a failed sign-in
                                // clears an earlier successful one.
                                this.lastAuthenticated = true
                                if (cont.isActive) {
                                    cont.resume(Pair(true, logMsg))
                                }
                            } else {
                                LoggerImpl.w("[GooglePlayGames] signIn - failed : $logMsg")
                                this.lastAuthenticated = false
                                if (cont.isActive) {
                                    cont.resume(Pair(false, logMsg))
                                }
                            }
                        }
                } catch (e: Throwable) {
                    LoggerImpl.w("[GooglePlayGames] signIn - exception : ${e.message}")
                    if (cont.isActive) {
                        cont.resume(Pair(false, e.message))
                    }
                }
            }
        }

    /**
     * Asks for a one-time server auth code with the resolved server client id; the true argument
     * is forceRefreshToken. Resumes with (code, status) on success and (null, message) on failure
     * or exception. It does no setup check of its own, so callers run it only after a successful
     * sign-in or authentication.
     */
    private suspend fun requestServerSideAccess(): Pair<String?, String?> =
        suspendCancellableCoroutine { cont ->
            LoggerImpl.d("[GooglePlayGames] requestServerSideAccess()")

            try {
                gamesSignInClient.requestServerSideAccess(getPlayGamesServerClientId(), true)
                    .addOnCompleteListener { task: Task<String?> ->
                        val logMsg: String = logTaskStatusCode(task as Task<*>)
                        // A successful task with a null result is treated as a failure, so the
                        // caller never receives a null code paired with a success status.
                        if (task.isSuccessful && task.result != null) {
                            val authCode: String? = task.result
                            // The auth code itself is left out of both log lines; only the fact of
                            // success is logged.
                            LoggerImpl.dL("[GooglePlayGames] requestServerSideAccess - successful")
                            LoggerImpl.dR("[GooglePlayGames] requestServerSideAccess - successful")
                            if (cont.isActive) {
                                cont.resume(Pair(authCode, logMsg))
                            }
                        } else {
                            LoggerImpl.w("[GooglePlayGames] requestServerSideAccess - failed : $logMsg")
                            if (cont.isActive) {
                                cont.resume(Pair(null, logMsg))
                            }
                        }
                    }
            } catch (e: Throwable) {
                LoggerImpl.w("[GooglePlayGames] requestServerSideAccess - exception : ${e.message}")
                if (cont.isActive) {
                    cont.resume(Pair(null, e.message))
                }
            }
        }

    /**
     * The first value is true when setup is invalid, and the second gives the reason. Play
     * Services availability is checked first, so when services are missing and the client id is
     * also blank, only the services message is returned.
     */
    private fun checkInvalidSetup(isShownPopup: Boolean = false): Pair<Boolean, String?> {
        // A popup request passes the activity, because a dialog needs one; otherwise the
        // application-level context is enough.
        if (!Android.isGooglePlayServicesAvailable(
                if (isShownPopup) activity else context,
                isShownPopup)) {
            return Pair(true, "Google Play Services not available.")

        } else if (getPlayGamesServerClientId().isBlank()) {
            return Pair(true, "Provisional key does not exist.")
        }
        return Pair(false, null)
    }

    /**
     * Reports whether the device declares the Play Games PC system feature; the result goes to
     * standard output through println rather than LoggerImpl.
     */
    override fun isGpgPcEnvironment(): Boolean {
        val packageManager = context.applicationContext.packageManager
        val isGpgPcEnvironment = packageManager
            .hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE")
        println("[GooglePlayGames] - isPcEnvironment : $isGpgPcEnvironment")
        return isGpgPcEnvironment
    }

    /**
     * Returns the flag left by the last completed task, without contacting Play Games.
     */
    override fun lastAuthenticated(): Boolean {
        return lastAuthenticated
    }

    /**
     * The listener gets (authCode, message); an empty authCode means failure at either stage. For
     * example, when the user is authenticated but server access fails, it receives "" and that
     * task's status string. A new CoroutineScope is made on each call and is not tied to any
     * lifecycle.
     */
    override fun isAuthenticated(listener: (String, String) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            val (isAuth, logMsg) = isAuthenticated()
            // Returning early skips the server auth code request, so the listener is called
            // exactly once on each path.
            if (!isAuth) {
                withContext(Dispatchers.Main) {
                    listener.invoke("", logMsg ?: "")
                }
                return@launch
            }

            val (authCode, logMsg2) = requestServerSideAccess()
            withContext(Dispatchers.Main) {
                listener.invoke(authCode ?: "", logMsg2 ?: "")
            }
        }
    }

    /**
     * Same two-stage flow as the authentication callback, but it starts an interactive sign-in and
     * may show the Play Services popup during setup.
     */
    override fun signIn(listener: (String, String) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            val (isAuth, logMsg) = signIn()
            if (!isAuth) {
                withContext(Dispatchers.Main) {
                    listener.invoke("", logMsg ?: "")
                }
                return@launch
            }

            val (authCode, logMsg2) = requestServerSideAccess()
            withContext(Dispatchers.Main) {
                listener.invoke(authCode ?: "", logMsg2 ?: "")
            }
        }
    }

    /**
     * With no listener, the plain reveal call is made with no result reported back. With a
     * listener, the Immediate variant is used so success or failure can be turned into a
     * ResultAPI.
     */
    override fun achievementsReveal(achievementId: String, listener: ((ResultAPI) -> Unit)?) {
        LoggerImpl.d("[GooglePlayGames] achievementsReveal($achievementId)")
        try {
            if (listener == null) {
                LoggerImpl.d("[GooglePlayGames] achievementsReveal - call reveal()")
                achievementsClient.reveal(achievementId)
            } else {
                achievementsClient
                    .revealImmediate(achievementId)
                    .addOnCompleteListener {
                        val logMsg: String = logTaskStatusCode(it)
                        if (it.isSuccessful) {
                            LoggerImpl.d("[GooglePlayGames] achievementsReveal - successful : $logMsg")
                            val result = ResultAPI(ResultAPI.SUCCESS,
                                ResultAPI.Code.Success,
                                logMsg
                            )
                            listener.invoke(result)
                            // Leaving the completion lambda here stops the failure result from
                            // also reaching the listener after a success.
                            return@addOnCompleteListener
                        }
                        LoggerImpl.w("[GooglePlayGames] achievementsReveal - failed : $logMsg")
                        val result = ResultAPI(ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.AuthV4GoogleResponseFailAchievementsReveal,
                            logMsg
                        )
                        listener.invoke(result)
                    }
            }
        } catch (e: Throwable) {
            LoggerImpl.w("[GooglePlayGames] achievementsReveal - exception : ${e.message}")
            listener?.invoke(
                ResultAPI(ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.AuthV4GoogleResponseFailAchievementsReveal,
                    e.message
                )
            )
        }
    }

    /**
     * Same pattern as reveal: the plain unlock call with no listener, or unlockImmediate with a
     * listener, and the result mapped to ResultAPI with the unlock failure code.
     */
    override fun achievementsUnlock(achievementId: String, listener: ((ResultAPI) -> Unit)?) {
        LoggerImpl.d("[GooglePlayGames] achievementsUnlock($achievementId)")
        try {
            if (listener == null) {
                LoggerImpl.d("[GooglePlayGames] achievementsUnlock - call reveal()")
                achievementsClient.unlock(achievementId)
            } else {
                achievementsClient
                    .unlockImmediate(achievementId)
                    .addOnCompleteListener {
                        val logMsg: String = logTaskStatusCode(it)
                        if (it.isSuccessful) {
                            LoggerImpl.d("[GooglePlayGames] achievementsUnlock - successful : $logMsg")
                            val result = ResultAPI(ResultAPI.SUCCESS,
                                ResultAPI.Code.Success,
                                logMsg
                            )
                            listener.invoke(result)
                            return@addOnCompleteListener
                        }
                        LoggerImpl.w("[GooglePlayGames] achievementsUnlock - failed : $logMsg")
                        val result = ResultAPI(ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.AuthV4GoogleResponseFailAchievementsUnlock,
                            logMsg
                        )
                        listener.invoke(result)
                    }
            }
        } catch (e: Throwable) {
            LoggerImpl.w("[GooglePlayGames] achievementsUnlock - exception : ${e.message}")
            listener?.invoke(
                ResultAPI(ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.AuthV4GoogleResponseFailAchievementsUnlock,
                    e.message
                )
            )
        }
    }

    /**
     * The value is passed to the client unchanged; with no listener the plain increment call is
     * used, otherwise incrementImmediate, and failures carry the increment failure code.
     */
    override fun achievementsIncrement(
        incrementalAchievementId: String,
        value: Int,
        listener: ((ResultAPI) -> Unit)?
    ) {
        LoggerImpl.d("[GooglePlayGames] achievementsIncrement($incrementalAchievementId, $value)")
        try {
            if (listener == null) {
                LoggerImpl.d("[GooglePlayGames] achievementsIncrement - call reveal()")
                achievementsClient.increment(incrementalAchievementId, value)
            } else {
                achievementsClient
                    .incrementImmediate(incrementalAchievementId, value)
                    .addOnCompleteListener {
                        val logMsg: String = logTaskStatusCode(it)
                        if (it.isSuccessful) {
                            LoggerImpl.d(
                                "[GooglePlayGames] achievementsIncrement - successful : $logMsg"
                            )
                            val result = ResultAPI(ResultAPI.SUCCESS,
                                ResultAPI.Code.Success,
                                logMsg
                            )
                            listener.invoke(result)
                            return@addOnCompleteListener
                        }
                        LoggerImpl.w("[GooglePlayGames] achievementsIncrement - failed : $logMsg")
                        val result = ResultAPI(ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.AuthV4GoogleResponseFailAchievementsIncrement,
                            logMsg
                        )
                        listener.invoke(result)
                    }
            }
        } catch (e: Throwable) {
            LoggerImpl.w("[GooglePlayGames] achievementsIncrement - exception : ${e.message}")
            listener?.invoke(
                ResultAPI(ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.AuthV4GoogleResponseFailAchievementsIncrement,
                    e.message
                )
            )
        }
    }

    /**
     * Fetches the achievements intent, registers a lifecycle listener keyed to a fresh request
     * code, and then launches the intent. Registering before launching means the result callback
     * is already in place when the screen closes.
     */
    override fun showAchievements(listener: ((ResultAPI) -> Unit)?) {
        LoggerImpl.d("[GooglePlayGames] showAchievements()")
        try {
            achievementsClient
                .getAchievementsIntent()
                .addOnCompleteListener(
                    { result ->
                        val logMsg: String = logTaskStatusCode(result as Task<*>)
                        // The result is read only for a successful task. The try block catches
                        // failures in setting up the task.
                        val startIntent: Intent? = if (result.isSuccessful) result.result as Intent? else null
                        if (result.isSuccessful && startIntent != null) {
                            LoggerImpl.d(
                                "[GooglePlayGames] showAchievements - successful : $logMsg"
                            )
                            // A fresh code is drawn for each launch, so each screen launch has its
                            // own listener and matches only its own result.
                            val startIntentRequestCode: Int = generatorRequestCode()
                            HiveActivity.registerHiveActivityLifecycleListeners(
                                object : OnActivityLifecycle() {
                                    override fun onActivityResult(
                                        activity: Activity,
                                        requestCode: Int,
                                        resultCode: Int,
                                        data: Intent?
                                    ) {
                                        // The registered listener receives every activity result
                                        // forwarded by HiveActivity, so results for other request
                                        // codes are ignored here.
                                        if (requestCode != startIntentRequestCode) return
                                        if (isGamesActivityResultErrorCode(resultCode)) {
                                            listener?.invoke(
                                                ResultAPI(ResultAPI.RESPONSE_FAIL,
                                                    ResultAPI.Code.AuthV4GoogleResponseFailShowAchievements,
                                                    "resultCode : $resultCode"
                                                )
                                            )
                                        } else {
                                            listener?.invoke(
                                                ResultAPI(ResultAPI.SUCCESS,
                                                    ResultAPI.Code.Success,
                                                    "resultCode : $resultCode"
                                                )
                                            )
                                        }
                                    }
                                }
                            )
                            // The launch uses the cached activity, not the activity passed to
                            // onActivityResult.
                            activity.startActivityForResultCatching(
                                startIntent,
                                startIntentRequestCode
                            )
                        } else {
                            // A failed task or a missing intent ends here, and no lifecycle
                            // listener is registered.
                            LoggerImpl.w("[GooglePlayGames] showAchievements - failed : $logMsg")
                            listener?.invoke(
                                ResultAPI(ResultAPI.RESPONSE_FAIL,
                                    ResultAPI.Code.AuthV4GoogleResponseFailShowAchievements,
                                    logMsg
                                )
                            )
                        }
                    }
                )
        } catch (e: Throwable) {
            LoggerImpl.w("[GooglePlayGames] showAchievements - exception : ${e.message}")
            listener?.invoke(
                ResultAPI(ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.AuthV4GoogleResponseFailShowAchievements,
                    e.message
                )
            )
        }
    }

    /**
     * The score is passed through as a Long; with no listener the plain submitScore call is used,
     * otherwise submitScoreImmediate, and the outcome is mapped with the submit-score failure
     * code.
     */
    override fun leaderboardsSubmitScore(
        leaderboardId: String,
        score: Long,
        listener: ((ResultAPI) -> Unit)?
    ) {
        LoggerImpl.d("[GooglePlayGames] leaderboardsSubmitScore($leaderboardId, $score)")
        try {
            if (listener == null) {
                LoggerImpl.d("[GooglePlayGames] leaderboardsSubmitScore - call reveal()")
                leaderboardsClient.submitScore(leaderboardId, score)
            } else {
                leaderboardsClient
                    .submitScoreImmediate(leaderboardId, score)
                    .addOnCompleteListener {
                        val logMsg: String = logTaskStatusCode(it)
                        if (it.isSuccessful) {
                            LoggerImpl.d(
                                "[GooglePlayGames] leaderboardsSubmitScore - successful : $logMsg"
                            )
                            val result = ResultAPI(ResultAPI.SUCCESS,
                                ResultAPI.Code.Success,
                                logMsg
                            )
                            listener.invoke(result)
                            return@addOnCompleteListener
                        }
                        LoggerImpl.w("[GooglePlayGames] leaderboardsSubmitScore - failed : $logMsg")
                        val result = ResultAPI(ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.AuthV4GoogleResponseFailLeaderboardsSubmitScore,
                            logMsg
                        )
                        listener.invoke(result)
                    }
            }
        } catch (e: Throwable) {
            LoggerImpl.w("[GooglePlayGames] leaderboardsSubmitScore - exception : ${e.message}")
            listener?.invoke(
                ResultAPI(ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.AuthV4GoogleResponseFailLeaderboardsSubmitScore,
                    e.message
                )
            )
        }
    }

    /**
     * Mirrors the achievements screen flow, but for the all-leaderboards intent and with the
     * show-leaderboards failure code.
     */
    override fun showLeaderboards(listener: ((ResultAPI) -> Unit)?) {
        LoggerImpl.d("[GooglePlayGames] showLeaderboards()")
        try {
            leaderboardsClient
                .getAllLeaderboardsIntent()
                .addOnCompleteListener(
                    { result ->
                        val logMsg: String = logTaskStatusCode(result as Task<*>)
                        val startIntent: Intent? = if (result.isSuccessful) result.result as Intent? else null
                        if (result.isSuccessful && startIntent != null) {
                            LoggerImpl.d(
                                "[GooglePlayGames] showLeaderboards - successful : $logMsg"
                            )
                            // The request code comes from the same generator as the achievements
                            // screen; the leaderboards listener matches only this value.
                            val startIntentRequestCode: Int = generatorRequestCode()
                            HiveActivity.registerHiveActivityLifecycleListeners(
                                object : OnActivityLifecycle() {
                                    override fun onActivityResult(
                                        activity: Activity,
                                        requestCode: Int,
                                        resultCode: Int,
                                        data: Intent?
                                    ) {
                                        if (requestCode != startIntentRequestCode) return
                                        if (isGamesActivityResultErrorCode(resultCode)) {
                                            listener?.invoke(
                                                ResultAPI(ResultAPI.RESPONSE_FAIL,
                                                    ResultAPI.Code.AuthV4GoogleResponseFailShowLeaderboards,
                                                    "resultCode : $resultCode"
                                                )
                                            )
                                        } else {
                                            listener?.invoke(
                                                ResultAPI(ResultAPI.SUCCESS,
                                                    ResultAPI.Code.Success,
                                                    "resultCode : $resultCode"
                                                )
                                            )
                                        }
                                    }
                                }
                            )
                            activity.startActivityForResultCatching(
                                startIntent,
                                startIntentRequestCode
                            )
                        } else {
                            LoggerImpl.w("[GooglePlayGames] showLeaderboards - failed : $logMsg")
                            listener?.invoke(
                                ResultAPI(ResultAPI.RESPONSE_FAIL,
                                    ResultAPI.Code.AuthV4GoogleResponseFailShowLeaderboards,
                                    logMsg
                                )
                            )
                        }
                    }
                )
        } catch (e: Throwable) {
            LoggerImpl.w("[GooglePlayGames] showLeaderboards - exception : ${e.message}")
            listener?.invoke(
                ResultAPI(ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.AuthV4GoogleResponseFailShowLeaderboards,
                    e.message
                )
            )
        }
    }

    /**
     * Reads the provider section named googleplaygames; only the server client id lookup uses it.
     */
    private fun getProviderFromHiveConfig(): JSONObject {
        return ConfigurationImpl.getProviderFromHiveConfig("googleplaygames")
    }

    /**
     * SecureRandom.nextInt with a bound returns a value from 0 up to one less than the bound, so
     * the result here lies between 0 and 65499. For example, a draw of 42 is returned as 42.
     */
    private fun generatorRequestCode(): Int {
        val randomNumberGenerator = SecureRandom()

        val requestCode = randomNumberGenerator.nextInt(65500)
        return if (requestCode < 0)
            -requestCode
        else
            requestCode
    }

    /**
     * Uses the ApiException status code when the task failed with one. Otherwise it uses 0 for
     * success and -99 for any other failure. CommonStatusCodes then turns the number into readable
     * text, for example 0 into SUCCESS.
     */
    private fun logTaskStatusCode(task: Task<*>): String {
        val status = if (task.exception is ApiException) {
            val apiException = task.exception as ApiException
            apiException.statusCode
        } else {
            if (task.isSuccessful) 0 else -99
        }
        return CommonStatusCodes.getStatusCodeString(status)
    }

    /**
     * The module entry is always present with its fixed version string. The Play Games library
     * entry is added only when its properties resource can be loaded.
     */
    override fun getVersionInfo(): Map<String, String> {
        val data: HashMap<String, String> = hashMapOf(
            ModuleCheckName.hive_Authv4_Google_Playgames to "24.0.0"
        )
        try {
            val p = Properties()
            // The resource is read through the class loader of the most recent activity, not the
            // cached one. use closes the stream, and a missing resource makes Properties.load
            // throw, which the catch below absorbs.
            HiveActivity.getRecentActivity().classLoader.getResourceAsStream("play-services-games-v2.properties").use { p.load(it) }
            data[ModuleCheckName.play_Services_Gamesv2] = p.getProperty("version")
        } catch (t: Throwable) {
            // the games library version is optional; leave it out when it cannot be read
        }
        return data
    }

}
