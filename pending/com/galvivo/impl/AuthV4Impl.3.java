package com.galvivo.impl;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;
import com.galvivo.impl.authv4.AuthV4Network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the sign-in state. isSetup gates every API, isInProgressSign serialises the asynchronous
 * sign flows, and currentPlayer is the signed-in player, mirrored to the "authv4.player_info_json"
 * property.
 */
public class AuthV4Impl {
    private boolean isSetup = false;
    /**
     * Guards across asynchronous callbacks, which the synchronized methods alone cannot cover
     * because they return before the network and provider calls finish.
     */
    private boolean isInProgressSign = false;

    private AuthV4.PlayerInfo currentPlayer = null;
    private AuthV4.PlayerInfo recentConflictPlayerInfo = null;

    /**
     * Bound to the main looper, so posted callbacks run on the UI thread.
     */
    private final Handler mainLooperHandler = new Handler(Looper.getMainLooper());

    protected void setAgreementLocalData () {
        LoggerImpl.iB(AuthV4.TAG, "[setAgreementLocalData]");

        String country = ConfigurationImpl.getInstance().getHiveCountry();
        // Falls back to the device country when the configured country is empty or "UNKNOWN". An
        // empty result is then normalised to "" so the comparisons below never see null.
        if (TextUtils.isEmpty(country) || TextUtils.equals(country, "UNKNOWN")) {
            country = Android.getCountry();
        }
        if(TextUtils.isEmpty(country)){
            country = "";
        }

        // Loads the property store first, so the values set below land in a loaded store.
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }

        StringBuilder jsonData = new StringBuilder();
        String line = null;
        InputStream is = null;
        BufferedReader reader = null;
        // The metadata resource name depends on the configured company, lower-cased with
        // Locale.US.
        String rawName = "hivev4_terms_meta_" + ConfigurationImpl.getInstance().getCompany().toLowerCase(Locale.US);
        try {
            is = Resource.openRawResource(Configuration.getContext(), rawName);
            reader = new BufferedReader(new InputStreamReader(is));
            while (( line = reader.readLine()) != null) {
                jsonData.append(line);
            }
            reader.close();

            try {
                // The file is read line by line and joined without separators. It must form one
                // JSON array of objects with "country", "version" and "file" keys. A missing key
                // raises JSONException, which resets the stored values.
                JSONArray jsonCountryMetaDataArray = new JSONArray(jsonData.toString());
                for (int i = 0; i < jsonCountryMetaDataArray.length(); i++) {
                    JSONObject countryMetaData = jsonCountryMetaDataArray.getJSONObject(i);
                    JSONArray countryArray = countryMetaData.getJSONArray("country");
                    for (int j = 0; j < countryArray.length(); j++) {
                        // Country codes are compared case-insensitively. Locale.US keeps the
                        // upper-casing independent of the device locale. An empty country matches
                        // only an empty entry in the list.
                        if (TextUtils.equals(country.toUpperCase(Locale.US), countryArray.getString(j).toUpperCase(Locale.US))) {
                            final int version = countryMetaData.getInt("version");
                            final String fileName = countryMetaData.getString("file");
                            try {
                                // Drops the last five characters of the file name to form the raw
                                // resource name, so a 12-character name yields a 7-character one.
                                // A name shorter than five characters throws here, and the catch
                                // below resets the stored values.
                                final String rawLanguageName = fileName.substring(0, fileName.length()-5);
                                InputStream inRawFile = Resource.openRawResource(Configuration.getContext(), rawLanguageName);
                                // A null stream is treated as a missing file and handled by the
                                // catch below.
                                if (inRawFile == null) {
                                    throw new Exception("FileNotFoundException : " + fileName);
                                }

                                Property.getInstance().setValue("authv4.agreement_local_ver", String.valueOf(version));
                                Property.getInstance().setValue("authv4.agreement_local_file", fileName);
                                // Written explicitly only when autosave is off. With autosave on,
                                // persisting is left to the property store.
                                if(!Property.getInstance().isAutosave()) Property.getInstance().writeProperties(Configuration.getContext());

                                LoggerImpl.dB(AuthV4.TAG, "[setAgreementLocalData] setAgreementLocalData version : " + version);
                                LoggerImpl.dB(AuthV4.TAG, "[setAgreementLocalData] setAgreementLocalData fileName : " + fileName);
                                // The first entry whose country list matches and whose raw file
                                // opens wins. No later entries are examined.
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                LoggerImpl.wB(AuthV4.TAG, "[setAgreementLocalData] setAgreementLocalData nothing : " + e.toString());
                                // After a failed match the loop keeps going, so a later entry
                                // listing the same country can still overwrite these reset values.
                                Property.getInstance().setValue("authv4.agreement_local_ver", "0");
                                Property.getInstance().setValue("authv4.agreement_local_file", "");
                                if (!Property.getInstance().isAutosave()) Property.getInstance().writeProperties(Configuration.getContext());
                            }
                        }
                    }
                    // Logged once for every metadata entry that did not return, not once per call.
                    LoggerImpl.dB(AuthV4.TAG, "[setAgreementLocalData] setAgreementLocalData nothing");
                }
            } catch (JSONException je) {
                // Every failure path stores version "0" and an empty file name, so callers see the
                // same state as when nothing matched.
                LoggerImpl.wB(AuthV4.TAG, "[setAgreementLocalData] setAgreementLocalData JSONException : " + je.toString());
                Property.getInstance().setValue("authv4.agreement_local_ver", "0");
                Property.getInstance().setValue("authv4.agreement_local_file", "");
                if(!Property.getInstance().isAutosave()) Property.getInstance().writeProperties(Configuration.getContext());
            } catch (Exception e) {
                LoggerImpl.wB(AuthV4.TAG, "[setAgreementLocalData] setAgreementLocalData Exception : " + e.toString());
                Property.getInstance().setValue("authv4.agreement_local_ver", "0");
                Property.getInstance().setValue("authv4.agreement_local_file", "");
                if(!Property.getInstance().isAutosave()) Property.getInstance().writeProperties(Configuration.getContext());
            }
        } catch (IOException ie) {
            LoggerImpl.wB(AuthV4.TAG, "[setAgreementLocalData] setAgreementLocalData IOException : " + ie.toString());
            Property.getInstance().setValue("authv4.agreement_local_ver", "0");
            Property.getInstance().setValue("authv4.agreement_local_file", "");
            if(!Property.getInstance().isAutosave()) Property.getInstance().writeProperties(Configuration.getContext());
        } catch (Exception e) {
            e.printStackTrace();
            LoggerImpl.wB(AuthV4.TAG, "[setAgreementLocalData] setAgreementLocalData unknown Exception : " + e.toString());
            Property.getInstance().setValue("authv4.agreement_local_ver", "0");
            Property.getInstance().setValue("authv4.agreement_local_file", "");
            if(!Property.getInstance().isAutosave()) Property.getInstance().writeProperties(Configuration.getContext());
        }
    }

    // [start] APIs
    // [start] sign
    public synchronized void signIn (final AuthV4.ProviderType fProviderType, final AuthV4.AuthV4SignInListener listener) {
        // The calling API name is captured here and passed to every completion for logging.
        final String fApiName = LoggerImpl.getCallMethodName(2);
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[SignIn] AuthV4SignInListener is null");
            return;
        }

        // The setup check comes before the in-progress check, so an uninitialised instance always
        // reports -7.
        if (!this.isSetup) {
            LoggerImpl.wB(AuthV4.TAG, "[SignIn] Need AuthV4 setup first");
            this.onSignInFinish(new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[SignIn] Need AuthV4 setup first")
                    , null, fApiName, listener);
            return;
        }

        if (this.isInProgressSign) {
            LoggerImpl.wB(AuthV4.TAG, "[SignIn] Sign is already in progress");
            this.onSignInFinish(new ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[SignIn] Sign is already in progress")
                    , null, fApiName, listener);
            return;
        }

        // The saved session is read from properties, not from currentPlayer, so a session stored
        // by an earlier run counts.
        AuthV4.PlayerInfo playerInfo = AuthV4.PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json"));
        // A stored session and the provider type must agree. AUTO needs a saved player, and any
        // other type needs none. For example, GUEST with a saved player gets AuthV4SessionExist,
        // and AUTO without one gets AuthV4SessionNotExist.
        if ((playerInfo != null) && (fProviderType != AuthV4.ProviderType.AUTO)) {
            LoggerImpl.wB(AuthV4.TAG, "[SignIn] Exist remain session. please SignOut first.");
            this.onSignInFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4SessionExist, "[SignIn] Exist remain session. please SignOut first.")
                    , null, fApiName, listener);
            return;
        }
        if ((playerInfo == null) && (fProviderType == AuthV4.ProviderType.AUTO)) {
            LoggerImpl.wB(AuthV4.TAG, "[SignIn] Does not exist remain session. please SignIn Provider.");
            this.onSignInFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4SessionNotExist, "[SignIn] Does not exist remain session. please SignIn Provider.")
                    , null, fApiName, listener);
            return;
        }

        // Set before dispatching because each sign-in completes asynchronously after this
        // synchronized method returns. Until the flag is cleared, any signIn, signOut or connect
        // call is answered with -3.
        this.isInProgressSign = true;
        switch (fProviderType) {
            case GUEST: {
                this.internalSignInGuest(fApiName, listener);
                break;
            }
            case AUTO: {
                this.internalSignInPlayer(fApiName, listener);
                break;
            }
            default: {
                this.signInProvider(fApiName, fProviderType, listener);
                break;
            }
        }
    }

    private void internalSignInGuest (final String fApiName, final AuthV4.AuthV4SignInListener listener) {
        LoggerImpl.iB(AuthV4.TAG, "internalSignInGuest");

        AuthV4Network.getInstance().authSignIn(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                AuthV4Network.ResponseAuthSignIn responseAuthSignIn = new AuthV4Network.ResponseAuthSignIn(response);
                if (responseAuthSignIn.isSuccess()) {
                    // The player is persisted before currentPlayer is set, so a later AUTO sign-in
                    // can restore it from the stored JSON.
                    final String playerInfoJson = responseAuthSignIn.playerInfo.serialize();

                    Property.getInstance().setValue("authv4.player_info_json", playerInfoJson);
                    Property.getInstance().writeProperties();

                    currentPlayer = responseAuthSignIn.playerInfo;
                    onSignInFinish(new ResultAPI(), currentPlayer, fApiName, listener);
                } else if (responseAuthSignIn.result.errorCode == -12) {
                    responseAuthSignIn.showBlacklistDialog(new AuthV4.AuthV4MaintenanceListener() {
                        @Override
                        public void onAuthV4Maintenance(final ResultAPI resultCallback, ArrayList<AuthV4.AuthV4MaintenanceInfo> fMaintenanceInfo) {
                            mainLooperHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultCallback.toString());
                                    listener.onAuthV4SignIn(resultCallback, null);
                                }
                            });
                        }
                    });
                } else {
                    // Any other failure clears the in-memory player before reporting.
                    currentPlayer = null;
                    onSignInFinish(responseAuthSignIn.result, currentPlayer, fApiName, listener);
                }
            }
        });
    }

    private void internalSignInPlayer (final String fApiName, final AuthV4.AuthV4SignInListener listener) {
        LoggerImpl.iB(AuthV4.TAG, "internalSignInPlayer");

        AuthV4Network.getInstance().authSignInPlayer(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                AuthV4Network.ResponseAuthSignInPlayer responseAuthSignIn = new AuthV4Network.ResponseAuthSignInPlayer(response);
                if (responseAuthSignIn.isSuccess()) {
                    final String playerInfoJson = responseAuthSignIn.playerInfo.serialize();

                    Property.getInstance().setValue("authv4.player_info_json", playerInfoJson);
                    Property.getInstance().writeProperties();

                    currentPlayer = responseAuthSignIn.playerInfo;
                    onSignInFinish(new ResultAPI(), currentPlayer, fApiName, listener);
                } else if (responseAuthSignIn.result.errorCode == -12) {
                    responseAuthSignIn.showBlacklistDialog(new AuthV4.AuthV4MaintenanceListener() {
                        @Override
                        public void onAuthV4Maintenance(ResultAPI resultCallback, ArrayList<AuthV4.AuthV4MaintenanceInfo> fMaintenanceInfo) {
                            // On a blacklist response the player path reports whatever
                            // currentPlayer already holds.
                            onSignInFinish(resultCallback, currentPlayer, fApiName, listener);
                        }
                    });
                } else {
                    currentPlayer = null;
                    onSignInFinish(responseAuthSignIn.result, currentPlayer, fApiName, listener);
                }
            }
        });
    }

    private void signInProvider (final String fApiName, final AuthV4.ProviderType fProviderType, final AuthV4.AuthV4SignInListener listener) {
        final ProviderImpl provider;

        AuthV4.PlayerInfo playerInfo = AuthV4.PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json"));
        // Provider sign-in is refused when either a persisted session or an in-memory player
        // exists. The two checks cover the case where one has been cleared and the other has not.
        if ((playerInfo != null) || (currentPlayer != null)) {
            LoggerImpl.wB(AuthV4.TAG, "[SignInProvider] Already sign in or Exist remain session. please SignOut or SignIn first.");
            this.onSignInFinish(new ResultAPI(-8, ResultAPI.Code.AuthV4SessionExist, "[SignInProvider] Already sign in or Exist remain session. please SignOut or SignIn first.")
                    , null, fApiName, listener);
            return;
        }

        provider = ProviderImpl.getInstance(fProviderType);
        if (provider == null) {
            String message = "[signIn] this provider type is invalid. : " + fProviderType;
            LoggerImpl.wB(AuthV4.TAG, message);
            this.onSignInFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4NotSupportedProviderType, message)
                    , null, fApiName, listener);
            return;
        }
        provider.login(new ProviderImpl.ProviderLoginListener() {
            @Override
            public void onProviderLoginListener(ResultAPI result) {
                if (result.isSuccess()) {
                    // A successful provider login without a user id is reported as -8, and the
                    // server sign-in is not attempted.
                    if (TextUtils.isEmpty(provider.getUserId())) {
                        onSignInFinish(new ResultAPI(-8, ResultAPI.Code.AuthV4ResponseFailProviderUserID, "idp user id is empty.")
                                , null, fApiName, listener);
                        return;
                    }

                    internalSignInProvider(provider, fApiName, listener);
                } else {
                    onSignInFinish(result, null, fApiName, listener);
                }
            }
        });
    }

    private void internalSignInProvider (final ProviderImpl provider, final String fApiName, final AuthV4.AuthV4SignInListener listener) {
        LoggerImpl.iB(AuthV4.TAG, "internalSignInProvider");

        AuthV4Network.getInstance().authSignInIDP(provider.getMyType(), provider.getUserId(), provider.getAppId(), new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                final AuthV4Network.ResponseAuthSignInIDP responseAuthSignInIDP = new AuthV4Network.ResponseAuthSignInIDP(response);
                if (responseAuthSignInIDP.isSuccess()) {
                    String playerInfoJson = responseAuthSignInIDP.playerInfo.serialize();

                    Property.getInstance().setValue("authv4.player_info_json", playerInfoJson);
                    Property.getInstance().writeProperties();

                    // The outcome of the profile upload is ignored. The sign-in always finishes
                    // with the server result once the upload calls back.
                    provider.uploadProfile(new ProviderImpl.ProviderUploadProfileListener() {
                        @Override
                        public void onProviderUploadProfileListener(ResultAPI result) {
                            currentPlayer = responseAuthSignInIDP.playerInfo;
                            onSignInFinish(responseAuthSignInIDP.result, currentPlayer, fApiName, listener);
                        }
                    });
                } else if (responseAuthSignInIDP.result.errorCode == -12) {
                    responseAuthSignInIDP.showBlacklistDialog(new AuthV4.AuthV4MaintenanceListener() {
                        @Override
                        public void onAuthV4Maintenance(ResultAPI resultCallback, ArrayList<AuthV4.AuthV4MaintenanceInfo> fMaintenanceInfo) {
                            currentPlayer = responseAuthSignInIDP.playerInfo;
                            onSignInFinish(resultCallback, currentPlayer, fApiName, listener);
                        }
                    });
                } else {
                    // currentPlayer takes the response's playerInfo even when the request failed.
                    currentPlayer = responseAuthSignInIDP.playerInfo;
                    onSignInFinish(responseAuthSignInIDP.result, currentPlayer, fApiName, listener);
                }
            }
        });
    }

    public synchronized void signOut (final AuthV4.AuthV4SignOutListener listener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[signOut] AuthV4SignOutListener is null");
            return;
        }

        if (!this.isSetup) {
            LoggerImpl.wB(AuthV4.TAG, "[signOut] Need AuthV4 setup first");
            this.onSignOutFinish(new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[signOut] Need AuthV4 setup first")
                    , fApiName, listener);
            return;
        }

        if (this.isInProgressSign) {
            LoggerImpl.wB(AuthV4.TAG, "[signOut] Sign is already in progress");
            this.onSignOutFinish(new ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[signOut] Sign is already in progress")
                    , fApiName, listener);
            return;
        }

        // The in-memory and persisted sessions are cleared before the provider logouts. The flag
        // stays set until allLogout calls back, so overlapping calls get -3.
        this.isInProgressSign = true;

        currentPlayer = null;
        Property.getInstance().setValue("authv4.player_info_json", "");
        Property.getInstance().writeProperties();

        ProviderImpl.allLogout(new ProviderImpl.ProviderLogoutListener() {
            @Override
            public void onProviderLogoutListener(ResultAPI result) {
                // Sign-out always reports success, whatever result the provider logouts return.
                isInProgressSign = false;
                onSignOutFinish(new ResultAPI(), fApiName, listener);
            }
        });
    }
    // [end] sign

    // [start] connect
    public synchronized void connect (final AuthV4.ProviderType fProviderType, final AuthV4.AuthV4ConnectListener listener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[connect] AuthV4ConnectListener is null.");
            return;
        }
        if (!this.isSetup) {
            LoggerImpl.wB(AuthV4.TAG, "[connect] Need AuthV4 setup first.");
            this.onConnectFinish(new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[connect] Need AuthV4 setup first.")
                    , null, fApiName, listener);
            return;
        }
        // A null type is rejected before the provider lookup, so getInstance never receives null
        // from here.
        if (fProviderType == null) {
            LoggerImpl.wB(AuthV4.TAG, "[connect] ProviderType is null.");
            this.onConnectFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, "[connect] ProviderType is null.")
                    , null, fApiName, listener);
            return;
        }
        if (this.isInProgressSign) {
            LoggerImpl.wB(AuthV4.TAG, "[connect] Sign is already in progress.");
            this.onConnectFinish(new ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[connect] Sign is already in progress.")
                    , null, fApiName, listener);
            return;
        }
        // Connecting needs an in-memory player. A persisted session alone is not enough.
        if (currentPlayer == null) {
            LoggerImpl.wB(AuthV4.TAG, "[connect] Need sign in first.");
            this.onConnectFinish(new ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[connect] Need sign in first.")
                    , null, fApiName, listener);
            return;
        }

        // Only one connection per provider type is allowed. It must be disconnected before it can
        // be connected again.
        if ((currentPlayer.providerInfoData != null) && (currentPlayer.providerInfoData.get(fProviderType) != null)) {
            LoggerImpl.wB(AuthV4.TAG, "[connect] this provider type is already connected, disconnect first.");
            this.onConnectFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4ProviderAlreadyConnected, "[connect] this provider type is already connected, disconnect first.")
                    , null, fApiName, listener);
            return;
        }

        final ProviderImpl provider;
        provider = ProviderImpl.getInstance(fProviderType);
        if (provider == null) {
            String message = "[connect] this provider type is invalid. : " + fProviderType;
            LoggerImpl.wB(AuthV4.TAG, message);

            this.isInProgressSign = false;
            this.onConnectFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, message)
                    , null, fApiName, listener);
            return;
        }

        // The flag is set only after the provider resolves, so the early returns above leave it as
        // it was.
        this.isInProgressSign = true;
        provider.login(new ProviderImpl.ProviderLoginListener() {
            @Override
            public void onProviderLoginListener(ResultAPI result) {
                if (result.isSuccess()) {
                    internalConnect(provider, fApiName, listener);
                } else {
                    // The flag is cleared on login failure here. On success it is cleared inside
                    // internalConnect's callbacks.
                    isInProgressSign = false;
                    // Rebuilt from the login result's error code, code and message before being
                    // passed on.
                    ResultAPI resultAPI = new ResultAPI(result.errorCode, result.code, result.getMessage());
                    onConnectFinish(resultAPI, null, fApiName, listener);
                }
            }
        });
    }

    private void internalConnect (final ProviderImpl provider, final String fApiName, final AuthV4.AuthV4ConnectListener listener) {
        LoggerImpl.iB(AuthV4.TAG, "internalConnect");

        AuthV4Network.getInstance().authConnect(provider.getMyType(), provider.getUserId(), provider.getAppId(), new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                final AuthV4Network.ResponseAuthConnect responseAuthConnect = new AuthV4Network.ResponseAuthConnect(response);
                if (responseAuthConnect.isSuccess()) {
                    // The new provider entry is added to the current player, and the updated
                    // player JSON is persisted before the profile upload.
                    currentPlayer.providerInfoData.put(provider.getMyType(), provider.getMyProviderInfo());
                    Property.getInstance().setValue("authv4.player_info_json", currentPlayer.serialize());
                    Property.getInstance().writeProperties();

                    provider.uploadProfile(new ProviderImpl.ProviderUploadProfileListener() {
                        @Override
                        public void onProviderUploadProfileListener(ResultAPI result) {
                            isInProgressSign = false;
                            // Any conflict player in the response is passed along even on success.
                            onConnectFinish(responseAuthConnect.result, responseAuthConnect.conflictPlayerInfo, fApiName, listener);
                        }
                    });
                } else if (responseAuthConnect.result.errorCode == -12) {
                    responseAuthConnect.showBlacklistDialog(new AuthV4.AuthV4MaintenanceListener() {
                        @Override
                        public void onAuthV4Maintenance(ResultAPI resultCallback, ArrayList<AuthV4.AuthV4MaintenanceInfo> fMaintenanceInfo) {
                            isInProgressSign = false;
                            onConnectFinish(resultCallback, responseAuthConnect.conflictPlayerInfo, fApiName, listener);
                        }
                    });
                } else if (responseAuthConnect.result.errorCode == -11) {
                    // Conflict - return
                    recentConflictPlayerInfo = responseAuthConnect.conflictPlayerInfo;

                    // On -11 the conflicting player is kept in recentConflictPlayerInfo and also
                    // returned to the listener.
                    isInProgressSign = false;
                    onConnectFinish(responseAuthConnect.result, responseAuthConnect.conflictPlayerInfo, fApiName, listener);
                } else {
                    isInProgressSign = false;
                    onConnectFinish(responseAuthConnect.result, responseAuthConnect.conflictPlayerInfo, fApiName, listener);
                }
            }
        });
    }
    // [end] connect

    // [end] APIs
}
