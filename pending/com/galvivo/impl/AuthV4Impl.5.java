package com.galvivo.impl;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import com.galvivo.AuthV4;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.authv4.AuthV4Network;
import com.galvivo.impl.authv4.AuthV4WebViewDialog;
import com.galvivo.impl.authv4.MembershipNetwork;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the sign-in state and drives the web-view dialogs for sign-in, conflict selection and
 * profile display. Every result reaches the caller through a listener.
 */
public class AuthV4Impl {

    private boolean isSetup = false;

    /**
     * Guards against overlapping sign-in or conflict dialogs; both entry points refuse with
     * AuthV4InProgress while it is set.
     */
    private boolean isInProgressSign = false;

    private AuthV4.PlayerInfo currentPlayer = null;
    /**
     * Must be non-null before showConflictSelection can run; it is cleared when the conflict
     * dialog is cancelled and the provider has logged out.
     */
    private AuthV4.PlayerInfo recentConflictPlayerInfo = null;

    /**
     * Bound to the main looper so listener callbacks posted through it run on the UI thread.
     */
    private final Handler mainLooperHandler = new Handler(Looper.getMainLooper());


    public void showSignIn(final AuthV4.AuthV4SignInListener listener) {
        // The API name is captured once so every result, including those from dialog callbacks, is
        // logged under the same caller name.
        final String fApiName = LoggerImpl.getCallMethodName(2);

        // With no listener there is nothing to report to, so the call ends with only an error log.
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[showSignIn] AuthV4SignInListener is null");
            return;
        }

        if (!isSetup) {
            LoggerImpl.wB(AuthV4.TAG, "[showSignIn] Need AuthV4 setup first");
            this.onSignInFinish(new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized,
                    "[showSignIn] Need AuthV4 setup first"), null, fApiName, listener);
            return;
        }

        if (isInProgressSign) {
            LoggerImpl.wB(AuthV4.TAG, "[showSignIn] Sign is already in progress");
            this.onSignInFinish(new ResultAPI(-3, ResultAPI.Code.AuthV4InProgress,
                    "[showSignIn] Sign is already in progress"), null, fApiName, listener);
            return;
        }

        // Either a persisted player record or an in-memory player is enough to refuse, so a stored
        // session from an earlier run also blocks a new sign-in.
        if (AuthV4.PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json")) != null ||
                currentPlayer != null) {
            LoggerImpl.wB(AuthV4.TAG, "[showSignIn] Already sign in or Exist remain session. please SignOut or SignIn first.");
            this.onSignInFinish(new ResultAPI(-8, ResultAPI.Code.AuthV4SessionExist,
                            "[showSignIn] Already sign in or Exist remain session. please SignOut or SignIn first."), null,
                    fApiName, listener);
            return;
        }

        // The flag is set only after every precondition has passed. From here on, each exit goes
        // through onSignInFinish, or through signIn after the dialog picks a provider.
        this.isInProgressSign = true;

        final String did = Property.getInstance().getValue("authv4.did");
        JSONObjectCI postData = new JSONObjectCI();
        JSONArray agreementData = null;
        String agreedDataJson = Property.getInstance().getValue("authv4.agreement_agreed_data");

        // A malformed stored agreement is only logged; the request then carries a JSON null
        // agreement instead of failing.
        try {
            if (!TextUtils.isEmpty(agreedDataJson)) {
                agreementData = new JSONArray(agreedDataJson);
            }
        } catch (Exception e) {
            LoggerImpl.wB(AuthV4.TAG, "agreed data parse exception: " + e.toString());
        }

        try {
            postData.put("appid", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getAppId()));
            postData.put("did", AuthV4Network.checkNull(did));
            postData.put("sdk_version", AuthV4Network.checkNull("4.11.5.2"));
            postData.put("os_version", AuthV4Network.checkNull(Android.getOSVersion()));
            postData.put("os_api_level", AuthV4Network.checkNull(String.valueOf(Android.getOSVersionCode())));
            postData.put("os", "A");
            postData.put("device_model", AuthV4Network.checkNull(Android.getDeviceModel()));
            postData.put("country", AuthV4Network.checkNull(Android.getCountry()));
            postData.put("game_language", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getHiveLanguage()));

            // The agreement key is always sent, as JSONObject.NULL when nothing usable is stored,
            // rather than being left out.
            if (agreementData != null) {
                postData.put("agreement", agreementData);
            } else {
                postData.put("agreement", JSONObject.NULL);
            }
        } catch (Exception e) {
            String msg = "[showSignIn] invalid post data. " + e.toString();
            LoggerImpl.wB(AuthV4.TAG, msg);
            this.onSignInFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4JsonException, msg),
                    null, fApiName, listener);
            return;
        }



        final AuthV4WebViewDialog dialog = new AuthV4WebViewDialog(HiveActivity.getRecentActivity(),
                UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/view/idp",
                postData.toString(), "hive", "signin", AuthV4WebViewDialog.CloseButtonType.TYPE_X,
                new AuthV4WebViewDialog.AuthV4WebViewDialogListener() {
                    @Override
                    public void onWebViewFinish(String scheme) {
                        LoggerImpl.dB(AuthV4.TAG, "showSignIn scheme: " + scheme);

                        // An empty or null scheme means the dialog closed without a choice and is
                        // reported as a cancel.
                        if (TextUtils.isEmpty(scheme)) {
                            LoggerImpl.wB(AuthV4.TAG, "[showSignIn] webView select error (canceled)");
                            ResultAPI result = new ResultAPI(-6, ResultAPI.Code.AuthV4CancelDialog,
                                    "[showSignIn] webView select error (canceled)");
                            onSignInFinish(result, null, fApiName, listener);
                            return;
                        }

                        try {
                            Uri webViewResultUri = Uri.parse(scheme);
                            AuthV4.ProviderType providerType = AuthV4.ProviderType.getProviderType(webViewResultUri.getQueryParameter("idp"));

                            LoggerImpl.dB(AuthV4.TAG, "showSignIn providerType: " + providerType);

                            // An idp value with no matching ProviderType is turned into an
                            // exception so it takes the same path as an unparsable scheme:
                            // AuthV4NotSupportedProviderType.
                            if (providerType == null) {
                                throw new Exception("provider type is null");
                            }

                            // The flag is cleared before handing over to signIn, so the
                            // in-progress state no longer belongs to this dialog once the chosen
                            // provider's sign-in takes over.
                            isInProgressSign = false;

                            signIn(providerType, listener);
                        } catch (Exception e) {
                            String msg = "[showSignIn] webView scheme parse error: " + scheme
                                    + " Exception: " + e.toString();

                            LoggerImpl.wB(AuthV4.TAG, msg);

                            ResultAPI result = new ResultAPI(-8, ResultAPI.Code.AuthV4NotSupportedProviderType, msg);
                            onSignInFinish(result, null, fApiName, listener);
                        }
                    }

                    @Override
                    public void onReceivedError(int errorCode, String description, String failingUrl) {
                        String msg = "[showSignIn] webView Error : errorCode : " + errorCode
                                + " decsription : " + description + " failingURL : " + failingUrl;
                        LoggerImpl.d(AuthV4.TAG, msg);
                        // The release-level log records only the length of the failing URL, not
                        // the URL itself.
                        LoggerImpl.dR(AuthV4.TAG, "[showSignIn] webView Error : errorCode : " + errorCode
                                + " decsription : " + description + " failingURL : " + failingUrl.length());

                        ResultAPI result = new ResultAPI(-5,
                                ResultAPI.Code.AuthV4WebviewDialogError, msg);

                        // Logs the callback here as well as in onSignInFinish; the second log can
                        // repeat the same result.
                        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                        onSignInFinish(result, null, fApiName, listener);
                    }
                });

        dialog.show();
    }

    public void showConflictSelection(Map<String, Object> currentPlayerData, Map<String, Object> conflictPlayerData, final AuthV4.AuthV4SignInListener listener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);

        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[showConflictSelection] AuthV4SignInListener is null");
            return;
        }

        if (!isSetup) {
            LoggerImpl.wB(AuthV4.TAG, "[showConflictSelection] Need AuthV4 setup first");
            this.onSignInFinish(new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized,
                    "[showConflictSelection] Need AuthV4 setup first"), null, fApiName, listener);
            return;
        }

        if (isInProgressSign) {
            LoggerImpl.wB(AuthV4.TAG, "[showConflictSelection] Sign is already in progress");
            this.onSignInFinish(new ResultAPI(-3, ResultAPI.Code.AuthV4InProgress,
                    "[showConflictSelection] Sign is already in progress"), null, fApiName, listener);
            return;
        }

        if (currentPlayer == null) {
            LoggerImpl.wB(AuthV4.TAG, "[showConflictSelection] Need sign in first.");
            this.onSignInFinish(new ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn,
                    "[showConflictSelection] Need sign in first."), null, fApiName, listener);
            return;
        }

        // A conflict must have been recorded earlier; this dialog only chooses between the
        // signed-in player and that recorded player.
        if (recentConflictPlayerInfo == null) {
            LoggerImpl.wB(AuthV4.TAG, "[showConflictSelection] Conflict PlayerInfo is null.");
            this.onSignInFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo,
                    "[showConflictSelection] Conflict PlayerInfo is null."), null, fApiName, listener);
            return;
        }

        // Only both maps being null is rejected here; one of them may be null and selects a
        // single-player view.
        if (currentPlayerData == null && conflictPlayerData == null ) {
            LoggerImpl.wB(AuthV4.TAG, "[showConflictSelection] currentPlayerData, conflictPlayerData is null.");
            this.onSignInFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo,
                    "[showConflictSelection] currentPlayerData, conflictPlayerData is null."), null, fApiName, listener);
            return;
        }

        // first non-null provider of the conflicting player
        AuthV4.ProviderInfo conflictProviderInfo = null;
        // Which entry counts as the first non-null one follows the iteration order of
        // providerInfoData; only its provider type is used, for the logout on cancel.
        for(AuthV4.ProviderInfo providerInfo : recentConflictPlayerInfo.providerInfoData.values()) {
            if (providerInfo != null) {
                conflictProviderInfo = providerInfo;
                break;
            }
        }

        if (conflictProviderInfo == null) {
            LoggerImpl.wB(AuthV4.TAG, "[showConflictSelection] Conflict ProviderInfo is null. ");
            this.onSignInFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo,
                    "[showConflictSelection] Conflict ProviderInfo is null. "), null, fApiName, listener);
            return;
        }

        // Copied into a final local so the dialog callbacks can log out this provider after the
        // method has returned.
        final AuthV4.ProviderType conflictProviderType = conflictProviderInfo.providerType;

        this.isInProgressSign = true;

        final String did = Property.getInstance().getValue("authv4.did");

        JSONObjectCI postData = new JSONObjectCI();


        JSONObject currentPlayerInfo = null;
        JSONObject conflictPlayerInfo = null;

        try {
            if (currentPlayerData != null) {
                // player_id must be boxed as a Long. An Integer value throws ClassCastException
                // and a missing key throws NullPointerException on unboxing; both land in the
                // catch below as AuthV4JsonException.
                long playerId = (Long) currentPlayerData.get("player_id");

                // Each map is matched by player id against the signed-in player and the recorded
                // conflict player. A map matching neither is dropped, and if both maps carry the
                // same id the second overwrites the first.
                if (currentPlayer.playerId == playerId) {
                    currentPlayerInfo = (JSONObject) Android.mapToJSON(currentPlayerData);
                } else {
                    if (recentConflictPlayerInfo.playerId == playerId)
                        conflictPlayerInfo = (JSONObject) Android.mapToJSON(currentPlayerData);
                }
            }

            if (conflictPlayerData != null) {
                long playerId = (Long) conflictPlayerData.get("player_id");
                if (currentPlayer.playerId == playerId) {
                    currentPlayerInfo = (JSONObject) Android.mapToJSON(conflictPlayerData);
                } else {
                    if (recentConflictPlayerInfo.playerId == playerId)
                        conflictPlayerInfo = (JSONObject) Android.mapToJSON(conflictPlayerData);
                }
            }

            postData.put("appid", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getAppId()));
            postData.put("did", AuthV4Network.checkNull(did));
            postData.put("sdk_version", AuthV4Network.checkNull("4.11.5.2"));
            postData.put("os_version", AuthV4Network.checkNull(Android.getOSVersion()));
            postData.put("os_api_level", AuthV4Network.checkNull(String.valueOf(Android.getOSVersionCode())));
            postData.put("os", "A");
            postData.put("device_model", AuthV4Network.checkNull(Android.getDeviceModel()));
            postData.put("country", AuthV4Network.checkNull(Android.getCountry()));
            postData.put("game_language", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getHiveLanguage()));


            // The view id depends only on which of the two players resolved: both, only the
            // current player, or only the conflict player. Neither resolving is rejected here even
            // though each map was non-null.
            if (currentPlayerInfo != null && conflictPlayerInfo != null) {
                postData.put("view_id", AuthV4Network.checkNull("bs"));
            }
            else if (currentPlayerInfo != null && conflictPlayerInfo == null) {
                postData.put("view_id", AuthV4Network.checkNull("bind"));
            }
            else if (currentPlayerInfo == null && conflictPlayerInfo != null) {
                postData.put("view_id", AuthV4Network.checkNull("switch"));
            }
            else {
                throw new Exception("currentPlayerData and conflictPlayerData are invaild.");
            }

            // The current player's data always goes first, then the conflict player's, whichever
            // argument it came from.
            JSONArray dataArray = new JSONArray();

            if (currentPlayerInfo != null)
                dataArray.put(currentPlayerInfo);

            if (conflictPlayerInfo != null)
                dataArray.put(conflictPlayerInfo);

            postData.put("data", dataArray);

        } catch (Exception e) {
            String msg = "[selectLogin] invalid post data: " + e.toString();

            LoggerImpl.wB(AuthV4.TAG, msg);

            this.onSignInFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4JsonException, msg), null, fApiName, listener);

            return;
        }

        final AuthV4WebViewDialog dialog = new AuthV4WebViewDialog(HiveActivity.getRecentActivity(),
                UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/view/selectidp",
                postData.toString(), "hive", "selectidp", AuthV4WebViewDialog.CloseButtonType.TYPE_X,
                new AuthV4WebViewDialog.AuthV4WebViewDialogListener() {
                    @Override
                    public void onWebViewFinish(String scheme) {
                        LoggerImpl.dB(AuthV4.TAG, "selectLogin scheme: " + scheme);

                        // An empty scheme counts as closing the dialog: the conflicting provider
                        // is logged out and the conflict record dropped. The cancel result is
                        // reported only from the logout callback, whatever the logout result was.
                        if (TextUtils.isEmpty(scheme)) {
                            //로그아웃
                            ProviderImpl provider = ProviderImpl.getInstance(conflictProviderType);

                            // When no provider instance exists, recentConflictPlayerInfo is kept
                            // and the failure is reported without any logout.
                            if (provider == null) {
                                String msg = "[selectLogin] this provider type is invalid. : " +
                                        String.valueOf(conflictProviderType);

                                LoggerImpl.wB(AuthV4.TAG, msg);

                                ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, msg);
                                onSignInFinish(result, null, fApiName, listener);
                                return;
                            }

                            provider.logout(new ProviderImpl.ProviderLogoutListener() {
                                @Override
                                public void onProviderLogoutListener(ResultAPI logoutResult) {
                                    LoggerImpl.wB(AuthV4.TAG, String.valueOf(conflictProviderType) + " logout: " + logoutResult);

                                    recentConflictPlayerInfo = null;

                                    LoggerImpl.wB(AuthV4.TAG, "[selectLogin] webView select error (canceled)");
                                    ResultAPI result = new ResultAPI(-6, ResultAPI.Code.AuthV4CancelDialog,
                                            "[selectLogin] webView select error (canceled)");
                                    onSignInFinish(result, null, fApiName, listener);
                                }
                            });
                            return;
                        }

                        try {
                            Uri webViewResultUri = Uri.parse(scheme);

                            String action = webViewResultUri.getQueryParameter("action");

                            // Long.parseLong throws NumberFormatException on a missing or
                            // non-numeric playerid, which the catch below reports as
                            // AuthV4InvalidSigninSelection.
                            if (TextUtils.equals(action, "success")) {
                                String playerIdStr = webViewResultUri.getQueryParameter("playerid");

                                // The flag is cleared before the player id is parsed, so a parse
                                // failure below still leaves it cleared; selectConflict then runs
                                // as its own step.
                                isInProgressSign = false;
                                selectConflict(Long.parseLong(playerIdStr), listener);
                            }
                            else if (TextUtils.equals(action, "cancel")) {
                                //로그아웃
                                ProviderImpl provider = ProviderImpl.getInstance(conflictProviderType);

                                if (provider == null) {
                                    String msg = "[selectLogin] this provider type is invalid. : " +
                                            String.valueOf(conflictProviderType);

                                    LoggerImpl.wB(AuthV4.TAG, msg);

                                    ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, msg);
                                    onSignInFinish(result, null, fApiName, listener);
                                    return;
                                }

                                provider.logout(new ProviderImpl.ProviderLogoutListener() {
                                    @Override
                                    public void onProviderLogoutListener(ResultAPI logoutResult) {
                                        LoggerImpl.wB(AuthV4.TAG, String.valueOf(conflictProviderType) + " logout: " + logoutResult);

                                        recentConflictPlayerInfo = null;

                                        LoggerImpl.wB(AuthV4.TAG, "[selectLogin] webView scheme canceled");
                                        ResultAPI result = new ResultAPI(-6, ResultAPI.Code.AuthV4CancelDialog,
                                                "[selectLogin] webView scheme canceled");
                                        onSignInFinish(result, null, fApiName, listener);
                                    }
                                });
                                return;
                            }
                            else {
                                // Any other action value, including a missing one, is reported as
                                // an invalid selection.
                                String msg = "[selectLogin] webView scheme (action) parse error: " + action;
                                LoggerImpl.wB(AuthV4.TAG, msg);

                                ResultAPI result = new ResultAPI(-8, ResultAPI.Code.AuthV4InvalidSigninSelection, msg);
                                onSignInFinish(result, null, fApiName, listener);
                            }
                        } catch (Exception e) {
                            String msg = "[selectLogin] webView scheme parse error: " + scheme ;

                            LoggerImpl.wB(AuthV4.TAG, msg);

                            ResultAPI result = new ResultAPI(-8, ResultAPI.Code.AuthV4InvalidSigninSelection, msg);
                            onSignInFinish(result, null, fApiName, listener);
                        }
                    }

                    @Override
                    public void onReceivedError(int errorCode, String description, String failingUrl) {
                        String msg = "[selectLogin] webView Error : errorCode : " + errorCode
                                + " decsription : " + description + " failingURL : " + failingUrl;
                        LoggerImpl.d(AuthV4.TAG, msg);
                        LoggerImpl.dR(AuthV4.TAG, "[selectLogin] webView Error : errorCode : " + errorCode
                                + " decsription : " + description + " failingURL : " + failingUrl.length());

                        ResultAPI result = new ResultAPI(-5,
                                ResultAPI.Code.AuthV4WebviewDialogError, msg);

                        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                        onSignInFinish(result, null, fApiName, listener);
                    }
                });

        dialog.show();
    }

    public void showProfile(final long playerId, final AuthV4.AuthV4ShowProfileListener listener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);

        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[showProfile] AuthV4SignInListener is null");
            return;
        }

        if (!isSetup) {
            LoggerImpl.wB(AuthV4.TAG, "[showProfile] Need AuthV4 setup first");
            final ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized,
                    "[showProfile] Need AuthV4 setup first");

            // Early failures are posted to the main looper, so the listener is never invoked
            // inside the caller's own stack.
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4ShowProfile(result);
                }
            });
            return;
        }

        // Player ids must be positive; zero and negative ids are rejected before any session work.
        if (playerId <= 0) {
            String msg = "[AuthV4] invalid player id - " + playerId;

            LoggerImpl.wB(AuthV4.TAG, msg);

            final ResultAPI result = new ResultAPI(-1,
                    ResultAPI.Code.AuthV4InvalidParamPlayerID, msg);

            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4ShowProfile(result);
                }
            });
            return;
        }


        if (currentPlayer != null) {
            AuthV4.ProviderInfo hiveProviderInfo = currentPlayer.providerInfoData.get(AuthV4.ProviderType.HIVE);

            String hiveSession = Property.getInstance().getValue("authv4.hive_session");

            // A new session is fetched only when the player has a HIVE provider and no stored
            // session; otherwise the profile is shown straight away.
            if ( hiveProviderInfo != null && TextUtils.isEmpty(hiveSession)) {
                MembershipNetwork.getInstance().getSession(new HttpClient.HttpRequestListener() {
                    @Override
                    public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                        // A failed session request ends the call with AuthV4NetworkError and an
                        // empty message; the profile is not shown.
                        if (result.isFailure()) {
                            mainLooperHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    final ResultAPI result = new ResultAPI(-5,
                                            ResultAPI.Code.AuthV4NetworkError, "");
                                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                                    listener.onAuthV4ShowProfile(result);
                                }
                            });
                            return;
                        }

                        MembershipNetwork.ResponseGetSession sessionResult =
                                new MembershipNetwork.ResponseGetSession(response);

                        // The session pair is persisted with writeProperties before the profile
                        // opens. The third argument is true only when a new session was stored
                        // here.
                        if (sessionResult.isSuccess() && !TextUtils.isEmpty(sessionResult.hiveSession)) {
                            Property.getInstance().setValue("authv4.hive_session", sessionResult.hiveSession);
                            Property.getInstance().setValue("authv4.hive_member_session", sessionResult.member);
                            Property.getInstance().writeProperties();

                            internalShowProfile(fApiName, playerId, true, listener);
                        }
                        else {
                            // The request went through but returned no usable session, so the
                            // profile is still shown without one.
                            internalShowProfile(fApiName, playerId, false, listener);
                        }
                    }
                });
            }
            else {
                internalShowProfile(fApiName, playerId, false, listener);
            }
        }
        else {
            // With no signed-in player the result is posted to the main looper like the other
            // early failures.
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoggerImpl.wB(AuthV4.TAG, "[showConflictSelection] Need sign in first.");
                    final ResultAPI result = new ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn,
                            "[showConflictSelection] Need sign in first.");
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4ShowProfile(result);
                }
            });
        }

    }
}
