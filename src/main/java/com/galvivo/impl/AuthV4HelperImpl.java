/*
 * Builds higher-level sign-in, account-sync, conflict and Google games flows on top of AuthV4Impl,
 * AuthV4Network and ProviderGoogle, and reports each outcome through an AuthV4HelperListener.
 * Sign-in first tries automatic login, then a one-time Google login, then the explicit sign-in
 * path. The "authv4.implified_signed_in_ever" property keeps the one-time Google attempt from
 * repeating once the explicit path has been reached or that attempt has succeeded. The sign-in,
 * connect and achievement flows park their caller's listener in a field, answer a second
 * overlapping call with an in-progress result, and finish through signInResult, connectResult or
 * achievementResult, which fire the parked listener once and clear it. A conflict, meaning the
 * device's provider account belongs to another player, is stored in conflictProviderType and
 * conflictPlayerInfo by checkProvider or internalConnect. showConflict, resolveConflict and
 * switchAccount need that stored conflict and clear it when they succeed.
 */
package com.galvivo.impl;

import android.os.Handler;
import android.os.Looper;

import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.ProviderGoogle;
import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.impl.authv4.AuthV4Network;
import com.galvivo.impl.authv4.helper.AuthV4HelperConflictDialog;

import java.util.ArrayList;

/**
 * One shared instance from getInstance holds every parked listener and the stored conflict, so all
 * callers see the same in-progress and conflict state.
 */
public class AuthV4HelperImpl {
    /**
     * Volatile so that a thread which reads a non-null reference outside the lock in getInstance
     * also sees the fully constructed object.
     */
    private static volatile AuthV4HelperImpl authV4HelperImpl;

    /**
     * Non-null while a sign-in started by signIn is still running; signInResult calls it and sets
     * it back to null.
     */
    private AuthV4.Helper.AuthV4HelperListener signInListener = null;
    /**
     * Non-null while a connect started by connect is running; connectResult calls it and clears
     * it.
     */
    private AuthV4.Helper.AuthV4HelperListener connectListener = null;
    /**
     * Non-null while internalAchievements is running; achievementResult calls it and clears it, so
     * achievements and leaderboards share one slot.
     */
    private AuthV4.Helper.AuthV4HelperListener achievementListener = null;

    /**
     * Both conflict fields are set together by checkProvider or internalConnect and cleared
     * together by cleanUpConflictInfo; hasConflict looks only at conflictPlayerInfo.
     */
    private AuthV4.ProviderType conflictProviderType = null;    // 충돌로 전달된 유저가 로그인한 ProviderType
    private AuthV4.PlayerInfo conflictPlayerInfo = null;        // 충돌로 전달된 유저의 정보

    /**
     * Picks what handleHiveConflict does with a detected conflict; the numbers 1 to 3 round-trip
     * through getValue and findValue.
     */
    public enum AuthV4HelperResolveMode {
        NONE(1),    // SwitchAccount가 실행되지 않는다.
        SELECT(2),  // SwitchAccount UI가 실행된다.
        SWITCH(3);  // UI 없이 즉시 SwitchAccount 로직이 실행된다.

        private int value;

        AuthV4HelperResolveMode(int value) {
            this.value = value;
        }

        /**
         * Gives the stored number as text, for example SELECT gives "2".
         */
        public String getStringValue() {
            return String.valueOf(value);
        }

        public int getValue() {
            return value;
        }

        /**
         * Any number other than 1, 2 or 3, for example 0 or 4, yields null, and switching on a
         * null enum, as handleHiveConflict does, throws NullPointerException.
         */
        public static AuthV4HelperResolveMode findValue(int value) {
            switch (value) {
                case 1:
                    return NONE;
                case 2:
                    return SELECT;
                case 3:
                    return SWITCH;
                default:
                    return null;
            }
        }
    }

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from each building one. The lock is taken on
     * the AuthV4Impl class object.
     */
    public static AuthV4HelperImpl getInstance() {
        if (authV4HelperImpl == null) {
            synchronized (AuthV4Impl.class) {
                if (authV4HelperImpl == null) {
                    authV4HelperImpl = new AuthV4HelperImpl();
                }
            }
        }
        return authV4HelperImpl;
    }

    public void syncAccount(AuthV4.ProviderType providerType, final AuthV4.Helper.AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[syncAccount] ProvideType : " + providerType);
        // Passes NONE together with the sync custom-UI flag, so a conflict found here is returned
        // to the listener with the conflicting player and no dialog or switch is started.
        syncAccount(providerType, useSyncAccountCustomUI(), AuthV4HelperResolveMode.NONE, listener);
    }

    public void signIn(final AuthV4.Helper.AuthV4HelperListener signInListener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[signIn]");

        // Fails when AuthV4 is not set up or when a player is already signed in, in which case the
        // caller gets AuthV4AlreadyAuthorized.
        ResultAPI result = signInStatus();
        if (result.isSuccess() == false) {
            LoggerImpl.wB(AuthV4.Helper.TAG, "[SignIn] Need AuthV4 setup first");
            signInListener.onAuthV4Helper(result, null);
            return;
        }

        if (signInListener == null) {
            LoggerImpl.eB(AuthV4.Helper.TAG, "[SignIn] AuthV4HelperInListener is null");
            return;
        }

        // Only one sign-in may run at a time: the first listener stays parked and any later caller
        // is answered at once with IN_PROGRESS and AuthV4InProgressSignIn.
        if (this.signInListener == null) {
            this.signInListener = signInListener;
        } else {
            signInListener.onAuthV4Helper(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgressSignIn), null);
            return;
        }

        final AuthV4Impl authV4Impl = AuthV4Impl.getInstance();

        // With automatic sign-in available, the AUTO provider is tried first; without it, or when
        // it fails, control goes to implifiedLogin.
        if (authV4Impl.isAutoSignIn()) {
            authV4Impl.signIn(AuthV4.ProviderType.AUTO, new AuthV4.AuthV4SignInListener() {
                @Override
                public void onAuthV4SignIn(ResultAPI result, AuthV4.PlayerInfo playerInfo) {
                    if (result.isSuccess()) {
                        // Only a signed-in player that has a Google provider linked gets its
                        // Google account checked against the device; any other player's result is
                        // delivered directly.
                        if (getGoogleProviderInfo(playerInfo) != null) {
                            syncAccount(AuthV4.ProviderType.AUTO, useSignInCustomUI(), AuthV4HelperResolveMode.SELECT, new AuthV4.Helper.AuthV4HelperListener() {
                                @Override
                                public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo conflictPlayer) {
                                    // The AUTO sign-in has already succeeded here, so any sync
                                    // failure other than a conflict is reported as a plain success
                                    // with the current player instead of as an error.
                                    if (result.isSuccess() || result.code == ResultAPI.Code.AuthV4ConflictPlayer) {
                                        signInResult(result, conflictPlayer);
                                    } else {
                                        signInResult(new ResultAPI(), currentPlayer());
                                    }
                                }
                            });
                        } else {
                            signInResult(result, playerInfo);
                        }
                    } else {
                        // A failed automatic sign-in is not reported to the caller; it continues
                        // into implifiedLogin, which ends in signInResult.
                        implifiedLogin();
                    }
                }
            });
        } else {
            implifiedLogin();
        }
    }

    public void signOut(final AuthV4.Helper.AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[signOut]");

        // The inner result is passed on unchanged, but the player argument is always replaced with
        // null.
        internalSignOut(new AuthV4.Helper.AuthV4HelperListener() {
            @Override
            public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo playerInfo) {
                listener.onAuthV4Helper(result, null);
            }
        });
    }

    public void playerDelete(final AuthV4.Helper.AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[playerDelete]");

        // Delegates to AuthV4Impl and adapts its sign-out style callback to the helper listener
        // with a null player.
        AuthV4Impl.getInstance().playerDelete(new AuthV4.AuthV4SignOutListener() {
            @Override
            public void onAuthV4SignOut(ResultAPI result) {
                listener.onAuthV4Helper(result, null);
            }
        });
    }

    public void disconnect(AuthV4.ProviderType providerType, final AuthV4.Helper.AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[disconnect] ProvideType : " + providerType);

        final AuthV4Impl authV4Impl = AuthV4Impl.getInstance();
        // Forwards the disconnect result unchanged and always with a null player.
        authV4Impl.disconnect(providerType, new AuthV4.AuthV4DisconnectListener() {
            @Override
            public void onAuthV4Disconnect(ResultAPI result) {
                listener.onAuthV4Helper(result, null);
            }
        });
    }

    public void connect(final AuthV4.ProviderType providerType, final AuthV4.Helper.AuthV4HelperListener connectListener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[connect] ProvideType : " + providerType);

        // Same one-at-a-time rule as signIn, using its own slot, so a connect and a sign-in may
        // run side by side.
        if (this.connectListener == null) {
            this.connectListener = connectListener;
        } else {
            connectListener.onAuthV4Helper(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgressSignIn), null);
            return;
        }

        // useConnectCustomUI returns true, so a conflict comes back through connectResult with the
        // conflicting player instead of opening the conflict dialog.
        internalConnect(providerType, useConnectCustomUI(), new AuthV4.Helper.AuthV4HelperListener() {
            @Override
            public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo conflictPlayer) {
                connectResult(result, conflictPlayer);
            }
        });
    }

    public void showAchievements(final AuthV4.Helper.AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[showAchievements]");

        // Achievements and leaderboards share internalAchievements; the boolean picks which Google
        // games screen is shown at the end.
        internalAchievements(true, listener);
    }

    public void showLeaderboard(final AuthV4.Helper.AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[showLeaderboard]");
        internalAchievements(false, listener);
    }

    public void showConflict(final AuthV4.Helper.AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[showConflict]");

        // 충돌 데이터가 없으면, AuthV4InvalidConflictInfo 에러 반환
        if (hasConflict() == false) {
            // Reached also when a previous resolve, switch or single-view selection has already
            // cleared the stored conflict.
            listener.onAuthV4Helper(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, "Not conflicted."), null);
            return;
        }

        // The dialog is built for the stored provider type. A successful selection leads to
        // resolveConflict, and any other result leads to switchAccount onto the stored conflicting
        // player.
        AuthV4HelperConflictDialog conflict = new AuthV4HelperConflictDialog(conflictProviderType, new AuthV4.Helper.AuthV4HelperListener() {

            @Override
            public void onAuthV4Helper(ResultAPI selectedResult, AuthV4.PlayerInfo automaticallySelectedPlayer) {
                if(selectedResult.isSuccess() == true) {
                    resolveConflict(new AuthV4.Helper.AuthV4HelperListener() {
                        @Override
                        public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo conflictPlayer) {
                            // resolveConflict 결과를 그대로 전달
                            listener.onAuthV4Helper(result, conflictPlayer);
                        }
                    });
                } else {
                    switchAccount(new AuthV4.Helper.AuthV4HelperListener() {
                        @Override
                        public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo conflictPlayer) {
                            // switchAccount 결과를 그대로 전달
                            listener.onAuthV4Helper(result, conflictPlayer);
                        }
                    });
                }
            }

        });

        // Posting to the main looper puts the dialog on the Android UI thread, since this method
        // can be reached from network and sign-in callbacks running on other threads.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                conflict.show();
            }
        });
    }

    public void showConflict(AuthV4.Helper.ConflictSingleViewInfo conflictData, final AuthV4.Helper.AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[showConflict] ConflictSingleViewInfo : " + (conflictData != null ? conflictData.toString() : "conflictData is null"));

        // 충돌 데이터가 없으면, AuthV4InvalidConflictInfo 에러 반환
        if (hasConflict() == false) {
            listener.onAuthV4Helper(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, "Not conflicted."), null);
            return;
        }

        // Player_id에 대한 부가 작업
        if("".equals(conflictData.getPlayerData().get("player_id")) == false) {
            // 충돌정보 중 player_id 교체
            conflictData.getPlayerData().put("player_id", conflictPlayerInfo.playerId);
        }

        // 충돌 화면 없이 싱글 뷰로 로그인
        AuthV4Impl.getInstance().showConflictSelection(null, conflictData.getPlayerData(), new AuthV4.AuthV4SignInListener() {
            @Override
            public void onAuthV4SignIn(ResultAPI result, AuthV4.PlayerInfo conflictPlayer) {
                // 충돌 정보 삭제
                cleanUpConflictInfo();

                // The conflict was cleared just above, before this branch, so it is gone even when
                // the selection failed; success is relabelled as -15 with AuthV4PlayerChange.
                if(result.isSuccess()) {
                    //플레이어 변경으로 로그인 성공시, 별도의 Text 전달
                    ResultAPI changedPlayerResult = new ResultAPI(-15, ResultAPI.Code.AuthV4PlayerChange);
                    listener.onAuthV4Helper(changedPlayerResult, conflictPlayer);
                } else {
                    listener.onAuthV4Helper(result, conflictPlayer);
                }

            }
        });
    }

    /**
     * 충돌 정보가 있으면 충돌 해결 과정을 수행한다.
     * @param listener 충돌 해결을 완료했을 때 처리할 명령
     */
    public void resolveConflict(final AuthV4.Helper.AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[resolveConflict]");

        // The guard lets internalResolveConflict assume a stored conflict exists.
        if(hasConflict() == false) {
            listener.onAuthV4Helper(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, "Not conflicted."), null);
            return;
        }

        internalResolveConflict(listener);
    }


    /**
     * 충돌계정으로 로그인한다.
     *
     * @param listener 로그인 결과 처리를 담당한다.
     */
    public void switchAccount(final AuthV4.Helper.AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[switchAccount]");

        // internalSwitchAccount reads conflictPlayerInfo.playerId directly, so this guard is what
        // keeps that field non-null when it runs.
        if (hasConflict() == false) {
            listener.onAuthV4Helper(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, "Not conflicted."), null);
            return;
        }

        internalSwitchAccount(listener);
    }

    public ArrayList<AuthV4.ProviderType> getIDPList() {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[getIDPList]");

        // Returns whatever list AuthV4Impl holds; this helper does not copy or filter it.
        return AuthV4Impl.getInstance().getIDPList();
    }

    // Calls the showSignIn UI unless a custom sign-in UI is used.
    private void explicitLogin() {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[explicitLogin]");

        // Properties are loaded lazily from the application context before the flag is read or
        // written.
        if (Property.getInstance().isLoaded() == false) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }

        // The flag is set before any sign-in screen appears, so every later signIn that reaches
        // implifiedLogin goes straight back to explicitLogin instead of trying Google again.
        Property.getInstance().setValue("authv4.implified_signed_in_ever", "true");
        // Written to storage only when autosave is off; when it is on, the write is left to
        // Property.
        if(Property.getInstance().isAutosave() == false){
            Property.getInstance().writeProperties(Configuration.getContext());
        }

        // useSignInCustomUI returns true, so the caller receives -9 with
        // AuthV4HelperImplifiedLoginFail telling it that an explicit login is needed, and the
        // built-in screen is not shown.
        if(useSignInCustomUI()) {
            signInResult(new ResultAPI(-9, ResultAPI.Code.AuthV4HelperImplifiedLoginFail, "Need explicit login."), null);
        } else {
            // The result of the built-in sign-in screen, whether success, cancel or error, is
            // delivered unchanged through signInResult.
            AuthV4Impl.getInstance().showSignIn(new AuthV4.AuthV4SignInListener() {
                @Override
                public void onAuthV4SignIn(ResultAPI result, AuthV4.PlayerInfo playerInfo) {

                    signInResult(result, playerInfo);
                }
            });
        }
    }

    private void implifiedLogin() {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[implifiedLogin]");

        if (Property.getInstance().isLoaded() == false) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }

        // Boolean.valueOf is true only for "true", ignoring case, so an absent value, which
        // defaults to "false", or any other text counts as never signed in.
        Boolean isSigendInEver = Boolean.valueOf(Property.getInstance().getValue("authv4.implified_signed_in_ever", "false"));
        // Example: Google is among the providers and the flag reads false, so this is the first
        // attempt and internalImplifiedLogin runs; with no Google provider or with the flag
        // already true, explicitLogin runs instead.
        if (!AuthV4Impl.getInstance().hasGoogleProvider() || isSigendInEver) {
            explicitLogin();
        } else {// First signIn.
            internalImplifiedLogin();
        }
    }

    private void checkProvider(final AuthV4.ProviderType providerType, final AuthV4.ProviderInfo currentProviderInfo,
                               final AuthV4.PlayerInfo currentPlayer, final AuthV4.Helper.AuthV4HelperListener listener) {
        // The full provider and player objects go to the i log, while the iR log carries only the
        // player id.
        LoggerImpl.i(AuthV4.Helper.TAG, "[checkProvider] ProviderType : " + providerType + "\nProviderInfo : " + currentProviderInfo
                + "\nPlayerInfo : " + currentPlayer);
        LoggerImpl.iR(AuthV4.Helper.TAG, "[checkProvider] ProviderType : " + providerType + "\nProviderInfo : " + currentProviderInfo
                + "\nPlayerInfo : " + (currentPlayer != null ? currentPlayer.playerId : ""));

        AuthV4Impl.getInstance().checkProvider(providerType, new AuthV4.AuthV4CheckProviderListener() {
            @Override
            public void onDeviceProviderInfo(ResultAPI result, AuthV4.ProviderInfo deviceProviderInfo) {
                // Only error code 0 goes on to compare accounts; every other code, -6 included,
                // ends with the result and a null player.
                switch (result.errorCode) {
                    case 0: // success
                        // Without a provider user id linked to the current player there is nothing
                        // to compare, so the check counts as passed and returns the current
                        // player.
                        if(currentProviderInfo != null && currentProviderInfo.providerUserId != null) {
                            // A conflict is possible only when the device reports an account whose
                            // user id differs from the linked one; a null device account or a
                            // matching id counts as no conflict.
                            if(deviceProviderInfo != null && currentProviderInfo.providerUserId.equals(deviceProviderInfo.providerUserId) == false) {
                                final ResultAPI conflictPlayerResult = new ResultAPI(-11, ResultAPI.Code.AuthV4ConflictPlayer);
                                // Asks the server which player owns the device account's provider
                                // uid; the -11 conflict result is built in advance for the
                                // callback.
                                AuthV4Network.getInstance().playerGetIdpUid(providerType, deviceProviderInfo.providerUserId, new HttpClient.HttpRequestListener() {
                                    @Override
                                    public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {

                                        if (result.isSuccess() == true) {
                                            AuthV4Network.ResponseProviderFriendsList res = new AuthV4Network.ResponseProviderFriendsList(response);
                                            // The response maps provider uids to player ids, so a
                                            // null lookup means that the uid is linked to no
                                            // player.
                                            Long conflictPlayerId = res.mapIdpFromProviderUid.get(deviceProviderInfo.providerUserId);
                                            // A device account that no player owns is no conflict.
                                            if (conflictPlayerId == null) {
                                                listener.onAuthV4Helper(new ResultAPI(), currentPlayer);
                                                return;
                                            }
                                            // The conflict is stored here before the listener
                                            // fires, which is what lets showConflict,
                                            // switchAccount or resolveConflict proceed from the
                                            // listener.
                                            conflictProviderType = providerType;
                                            // The conflicting player holds only the id returned by
                                            // the server and the device's provider info.
                                            conflictPlayerInfo =createPlayer(conflictPlayerId, deviceProviderInfo);

                                            // AuthV4Impl also receives the conflicting player as
                                            // its recent conflict.
                                            AuthV4Impl.getInstance().setRecentConflictPlayerInfo(conflictPlayerInfo);

                                            listener.onAuthV4Helper(conflictPlayerResult, conflictPlayerInfo);
                                        } else {
                                            // A failed lookup passes the network error on with no
                                            // player.
                                            listener.onAuthV4Helper(result, null);
                                        }
                                    }
                                });
                            } else {
                                listener.onAuthV4Helper(result, currentPlayer);
                            }
                        } else {
                            listener.onAuthV4Helper(result, currentPlayer);
                        }
                        break;

                    case -6:
                        listener.onAuthV4Helper(result, null);
                        break;
                    default:
                        listener.onAuthV4Helper(result, null);
                        break;
                }
            }
        });
    }

    /**
     * Wraps AuthV4Impl.connect: a conflict is stored and either handed back or shown in the
     * dialog, success returns the current player, and any other outcome except a Google cancel
     * returns null.
     */
    private void internalConnect(final AuthV4.ProviderType providerType, final boolean useCustomUI, final AuthV4.Helper.AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[internalConnect] ProviderType : " + providerType + "\nuseCustomUI : " + useCustomUI);
        final AuthV4Impl authV4Impl = AuthV4Impl.getInstance();
        // Read before the connect call, so the success and Google-cancel branches report the
        // player as it was when connect started.
        final AuthV4.PlayerInfo currentPlayer = authV4Impl.getPlayerInfo();
        authV4Impl.connect(providerType, new AuthV4.AuthV4ConnectListener() {
            @Override
            public void onAuthV4Connect(ResultAPI result, AuthV4.PlayerInfo playerInfo) {
                LoggerImpl.iB(AuthV4.Helper.TAG, "internalConnect result: " + result);
                LoggerImpl.i(AuthV4.Helper.TAG, "internalConnect playerInfo: " + playerInfo);
                LoggerImpl.iR(AuthV4.Helper.TAG, "internalConnect playerInfo: " + (playerInfo != null ? playerInfo.playerId : ""));
                switch (result.code) {
                    // The connect callback's player is the account that already owns the provider,
                    // and it becomes the stored conflict.
                    case AuthV4ConflictPlayer:
                        conflictProviderType = providerType;
                        conflictPlayerInfo = playerInfo;

                        if (useCustomUI) {
                            listener.onAuthV4Helper(result, conflictPlayerInfo);
                        } else {
                            // SELECT mode opens the conflict dialog through showConflict; this
                            // branch runs only when useCustomUI is false.
                            handleHiveConflict(conflictPlayerInfo, AuthV4HelperResolveMode.SELECT, result, listener);
                        }

                        break;
                    case Success:
                        listener.onAuthV4Helper(result, currentPlayer);
                        break;
                    // A Google cancel is the only failure reported together with the current
                    // player; other failures send null.
                    case AuthV4GoogleLoginCancel:
                        // Google login canceled
                        listener.onAuthV4Helper(result, currentPlayer);
                        break;
                    default:
                        listener.onAuthV4Helper(result, null);
                        break;
                }
            }
        });
    }

    private void syncAccount(final AuthV4.ProviderType providerType, final boolean useCustomUI, final AuthV4HelperResolveMode resolveMode, final AuthV4.Helper.AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[syncAccount] ProviderType : " + providerType + "\nuseCustomUI : " + useCustomUI + "\nResolveMode : " + resolveMode);

        // Requires AuthV4 to be set up and a serialized player to be stored; otherwise the status
        // error is returned with no player.
        ResultAPI result = syncAccountStatus(providerType);
        if (result.isSuccess() == false) {
            listener.onAuthV4Helper(result, null);
            return;
        }

        AuthV4.PlayerInfo playerInfo = currentPlayer();
        // AUTO is checked as GOOGLE, which is how the sign-in flow's AUTO sync ends up comparing
        // the Google account on the device.
        AuthV4.ProviderType checkProviderType = providerType == AuthV4.ProviderType.AUTO ? AuthV4.ProviderType.GOOGLE : providerType;

        // Connected provider
        AuthV4.ProviderInfo providerInfo = getProviderInfo(playerInfo, checkProviderType);
        // Only a provider already linked to the current player can be compared; without one the
        // listener gets NOT_SUPPORTED together with the current player.
        if(providerInfo != null) {
            checkProvider(checkProviderType, providerInfo, playerInfo, new AuthV4.Helper.AuthV4HelperListener() {
                @Override
                public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo conflictPlayer) {
                    switch (result.code) {
                        case AuthV4ConflictPlayer:
                            // With a custom UI, which every caller in this class requests because
                            // the use*CustomUI methods return true, the conflict goes back to the
                            // caller and resolveMode is not used.
                            if (useCustomUI) {
                                listener.onAuthV4Helper(result, conflictPlayer);
                            } else {
                                handleHiveConflict(conflictPlayer, resolveMode, result, listener);
                            }
                            break;
                        default:
                            listener.onAuthV4Helper(result, conflictPlayer);
                            break;
                    }
                }
            });
        } else {
            listener.onAuthV4Helper(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "Connected provider not found"), playerInfo);
        }
    }

    /**
     * Callers pass a conflict that is already stored in the fields, which SELECT and SWITCH depend
     * on through their hasConflict checks.
     */
    private void handleHiveConflict(AuthV4.PlayerInfo conflictPlayer, AuthV4HelperResolveMode mode, ResultAPI result, final AuthV4.Helper.AuthV4HelperListener listener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[handleHiveConflict] PlayerInfo : " + (conflictPlayer != null ? conflictPlayer.toString() : "conflictPlayer is null")
                + "\nResolveMode : " + mode + "\nResultAPI : " + (result != null ? result.toString() : "result is null"));
        LoggerImpl.iR(AuthV4.Helper.TAG, "[handleHiveConflict] PlayerInfo : " + (conflictPlayer != null ? conflictPlayer.playerId : "conflictPlayer is null")
                + "\nResolveMode : " + mode + "\nResultAPI : " + (result != null ? result.toString() : "result is null"));

        switch (mode) {
            case NONE:
                // NONE leaves the conflict stored and hands the conflict result and player to the
                // listener.
                listener.onAuthV4Helper(result, conflictPlayer);
                break;
            case SELECT:
                // SELECT shows the conflict dialog, and the result of the resolve or switch that
                // follows is forwarded.
                showConflict(new AuthV4.Helper.AuthV4HelperListener() {
                    @Override
                    public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo conflictPlayer) {
                        listener.onAuthV4Helper(result, conflictPlayer);
                    }
                });
                break;
            case SWITCH:
                // SWITCH signs in to the conflicting player at once, with no UI.
                switchAccount(new AuthV4.Helper.AuthV4HelperListener() {
                    @Override
                    public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo conflictPlayer) {
                        listener.onAuthV4Helper(result, conflictPlayer);
                    }
                });
                break;
        }
    }

    private void internalSignOut(final AuthV4.Helper.AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[internalSignOut]");

        getProviderInfo(currentPlayer(), AuthV4.ProviderType.GUEST);
        final AuthV4Impl authV4Impl = AuthV4Impl.getInstance();

        // Delegates to AuthV4Impl and reports its result with a null player.
        authV4Impl.signOut(new AuthV4.AuthV4SignOutListener() {
            @Override
            public void onAuthV4SignOut(ResultAPI result) {
                listener.onAuthV4Helper(result, null);
            }
        });
    }

    private void internalResolveConflict(final AuthV4.Helper.AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[internalResolveConflict]");

        // On success the conflict is cleared and the caller gets the ResultAPI.CANCELED error code
        // with AuthV4PlayerResolved, together with the player that is current after the relogin.
        AuthV4Impl.getInstance().resolveConflict(new AuthV4.AuthV4ResolveConflictListener() {
            @Override
            public void onAuthV4ResolveConflict(ResultAPI result) {
                if(result.isSuccess() == true) {
                    ResultAPI conflictResult = new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4PlayerResolved);

                    // 충돌 정보 삭제
                    cleanUpConflictInfo();

                    // 충돌 해결 했으므로,  Relogin 한 유저의 정보를 전달
                    listener.onAuthV4Helper(conflictResult, currentPlayer());
                } else {
                    // On failure the conflict stays stored, so the caller can try again or switch
                    // instead.
                    listener.onAuthV4Helper(result, null);
                }
            }
        });
    }

    private void internalSwitchAccount(final AuthV4.Helper.AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[internalSwitchAccount]");

        // Signs in to the stored conflicting player's id; on success the conflict is cleared and
        // the result is relabelled -15 with AuthV4PlayerChange, together with the newly signed-in
        // player.
        AuthV4Impl.getInstance().selectConflict(conflictPlayerInfo.playerId, new AuthV4.AuthV4SignInListener() {
            @Override
            public void onAuthV4SignIn(ResultAPI result, AuthV4.PlayerInfo playerInfo) {
                if(result.isSuccess() == true) {
                    // 충돌 정보 삭제
                    cleanUpConflictInfo();

                    //플레이어 변경으로 로그인 성공시, 별도의 Text 전달
                    ResultAPI changedPlayerResult = new ResultAPI(-15, ResultAPI.Code.AuthV4PlayerChange);
                    listener.onAuthV4Helper(changedPlayerResult, playerInfo);
                } else {
                    // On failure the conflict stays stored and the original error is passed on
                    // with no player.
                    listener.onAuthV4Helper(result, null);
                }
            }
        });
    }

    private void internalImplifiedLogin() {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[internalImplifiedLogin]");

        // One attempt at Google sign-in. A failure falls through to explicitLogin, which sets the
        // flag itself, and a success sets the flag here so later sign-ins skip this attempt.
        AuthV4Impl.getInstance().signIn(AuthV4.ProviderType.GOOGLE, new AuthV4.AuthV4SignInListener() {
            @Override
            public void onAuthV4SignIn(ResultAPI result, AuthV4.PlayerInfo playerInfo) {
                if (!result.isSuccess()) {
                    explicitLogin();
                } else {
                    if (Property.getInstance().isLoaded() == false) {
                        Property.getInstance().loadProperties(Configuration.getContext());
                    }
                    Property.getInstance().setValue("authv4.implified_signed_in_ever", "true");
                    if(Property.getInstance().isAutosave() == false){
                        Property.getInstance().writeProperties(Configuration.getContext());
                    }
                    // Only the successful path reports here; the failure path reports through
                    // explicitLogin.
                    signInResult(result, playerInfo);
                }
            }
        });
    }

    private void internalShowAchievement (final AuthV4.Helper.AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[internalShowAchievement]");

        ProviderGoogle.showAchievements(new ProviderGoogle.GoogleAchievementsListener() {
            @Override
            public void onAchievementsResult(ResultAPI result) {
                // A Google logout seen while the achievements screen is up also signs the player
                // out of AuthV4; the listener then gets the original Google result, not the
                // sign-out result.
                if (result.code == ResultAPI.Code.AuthV4GoogleLogout) {
                    internalSignOut(new AuthV4.Helper.AuthV4HelperListener() {
                        @Override
                        public void onAuthV4Helper(ResultAPI result_internalSignOut, AuthV4.PlayerInfo conflictPlayer) {
                            listener.onAuthV4Helper(result, null);
                        }
                    });
                } else {
                    listener.onAuthV4Helper(result, null);
                }
            }
        });
    }

    private void internalShowLeaderboard (final AuthV4.Helper.AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[internalShowLeaderboard]");

        ProviderGoogle.showLeaderboards(new ProviderGoogle.GoogleLeaderboardsListener() {
            @Override
            public void onLeaderboardsResult(ResultAPI result) {
                // Same logout handling as internalShowAchievement, applied to the leaderboards
                // screen.
                if (result.code == ResultAPI.Code.AuthV4GoogleLogout) {
                    internalSignOut(new AuthV4.Helper.AuthV4HelperListener() {
                        @Override
                        public void onAuthV4Helper(ResultAPI result_internalSignOut, AuthV4.PlayerInfo conflictPlayer) {
                            listener.onAuthV4Helper(result, null);
                        }
                    });
                } else {
                    listener.onAuthV4Helper(result, null);
                }
            }
        });
    }

    public void internalAchievements(final boolean isAchievement, final AuthV4.Helper.AuthV4HelperListener achievementListener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[internalAchievements] isAchievement : " + isAchievement);

        // Requires setup and a stored player; this check runs before the slot is taken, so a
        // failure here leaves any running achievement flow untouched.
        ResultAPI result = syncAccountStatus(AuthV4.ProviderType.GOOGLE);
        if (result.isSuccess() == false) {
            achievementListener.onAuthV4Helper(result, null);
            return;
        }

        // One achievement or leaderboard flow at a time; a second caller gets IN_PROGRESS while
        // the first listener stays parked.
        if (this.achievementListener == null) {
            this.achievementListener = achievementListener;
        } else {
            achievementListener.onAuthV4Helper(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgressSignIn), null);
            return;
        }

        // When Google games is not connected the flow ends as a plain success with no screen
        // shown, and it clears the slot.
        if (!ProviderGoogle.isConnected()) {
            achievementResult(new ResultAPI(), null);
            return;
        }

        if (AuthV4Impl.getInstance().hasGoogleProvider()) {
            AuthV4.PlayerInfo playerInfo = currentPlayer();
            AuthV4.ProviderInfo googleProviderInfo = getGoogleProviderInfo(playerInfo);
            // A linked Google account is first synced for conflicts in SELECT mode; without one,
            // Google is connected first. Both paths show the screen only after success and
            // otherwise end with the failure.
            if (googleProviderInfo != null) {
                syncAccount(AuthV4.ProviderType.GOOGLE, useAchievementCustomUI(), AuthV4HelperResolveMode.SELECT, new AuthV4.Helper.AuthV4HelperListener() {
                    @Override
                    public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo conflictPlayer) {

                        if (result.isSuccess()) {
                            if (isAchievement) {
                                internalShowAchievement(new AuthV4.Helper.AuthV4HelperListener() {
                                    @Override
                                    public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo conflictPlayer) {
                                        achievementResult(result, conflictPlayer);
                                    }
                                });
                            } else {
                                internalShowLeaderboard(new AuthV4.Helper.AuthV4HelperListener() {
                                    @Override
                                    public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo conflictPlayer) {
                                        achievementResult(result, conflictPlayer);
                                    }
                                });
                            }
                        } else {
                            achievementResult(result, conflictPlayer);
                        }
                    }
                });
            } else {
                internalConnect(AuthV4.ProviderType.GOOGLE, useAchievementCustomUI(), new AuthV4.Helper.AuthV4HelperListener() {
                    @Override
                    public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo conflictPlayer) {

                        if (result.isSuccess()) {
                            if (isAchievement) {
                                internalShowAchievement(new AuthV4.Helper.AuthV4HelperListener() {
                                    @Override
                                    public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo conflictPlayer) {
                                        achievementResult(result, conflictPlayer);
                                    }
                                });
                            } else {
                                internalShowLeaderboard(new AuthV4.Helper.AuthV4HelperListener() {
                                    @Override
                                    public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo conflictPlayer) {
                                        achievementResult(result, conflictPlayer);
                                    }
                                });
                            }
                        } else {
                            achievementResult(result, conflictPlayer);
                        }
                    }
                });
            }
        } else {
            // Reached when Google is not among the available providers; the flow ends with
            // NOT_SUPPORTED and AuthV4GoogleNotSupported.
            achievementResult(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4GoogleNotSupported), null);
        }
    }

    public void leaderboardsSubmitScore(String leaderboardId, long score) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[leaderboardsSubmitScore] leaderboardId : " + leaderboardId);

        // These forms without a listener quietly do nothing while Google games is not connected.
        if(!ProviderGoogle.isConnected()){
            return;
        }
        ProviderGoogle.leaderboardsSubmitScore(leaderboardId, score);
    }

    public void achievementsReveal(String achievementId) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[achievementsReveal] achievmentId : " + achievementId);

        // Same silent skip as leaderboardsSubmitScore when not connected.
        if(!ProviderGoogle.isConnected()){
            return;
        }
        ProviderGoogle.achievementsReveal(achievementId);
    }

    public void achievementsUnlock(String achievementId) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[achievementsUnlock] achievmentId : " + achievementId);

        // Same silent skip when not connected.
        if(!ProviderGoogle.isConnected()){
            return;
        }
        ProviderGoogle.achievementsUnlock(achievementId);
    }

    public void achievementsIncrement(String achievementId, int value) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[achievementsIncrement] leaderboardId : " + achievementId + ", value : " + value);

        // Same silent skip when not connected; the value is passed on as given.
        if(!ProviderGoogle.isConnected()){
            return;
        }
        ProviderGoogle.achievementsIncrement(achievementId, value);
    }

    /**
     * The forms with a listener answer once the request is handed to Google games (whose calls
     * report nothing back); while it is not connected they answer AuthV4GoogleNeedSignIn and send
     * nothing.
     */
    public void leaderboardsSubmitScore(String leaderboardId, long score, final AuthV4.Helper.AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[leaderboardsSubmitScore] leaderboardId : " + leaderboardId);

        if(!ProviderGoogle.isConnected()){
            listener.onAuthV4Helper(new ResultAPI(-9, ResultAPI.Code.AuthV4GoogleNeedSignIn, "Google games is not connected."), null);
            return;
        }
        ProviderGoogle.leaderboardsSubmitScore(leaderboardId, score);
        // The success is built right after the hand-off, so it does not carry Google's own
        // outcome.
        listener.onAuthV4Helper(new ResultAPI(), null);
    }

    public void achievementsReveal(String achievementId, final AuthV4.Helper.AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[achievementsReveal] achievmentId : " + achievementId);

        if(!ProviderGoogle.isConnected()){
            listener.onAuthV4Helper(new ResultAPI(-9, ResultAPI.Code.AuthV4GoogleNeedSignIn, "Google games is not connected."), null);
            return;
        }
        ProviderGoogle.achievementsReveal(achievementId);
        listener.onAuthV4Helper(new ResultAPI(), null);
    }

    public void achievementsUnlock(String achievementId, final AuthV4.Helper.AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[achievementsUnlock] achievmentId : " + achievementId);

        if(!ProviderGoogle.isConnected()){
            listener.onAuthV4Helper(new ResultAPI(-9, ResultAPI.Code.AuthV4GoogleNeedSignIn, "Google games is not connected."), null);
            return;
        }
        ProviderGoogle.achievementsUnlock(achievementId);
        listener.onAuthV4Helper(new ResultAPI(), null);
    }

    public void achievementsIncrement(String achievementId, int value, final AuthV4.Helper.AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[achievementsIncrement] achievementId : " + achievementId + ", value : " + value);

        if(!ProviderGoogle.isConnected()){
            listener.onAuthV4Helper(new ResultAPI(-9, ResultAPI.Code.AuthV4GoogleNeedSignIn, "Google games is not connected."), null);
            return;
        }
        ProviderGoogle.achievementsIncrement(achievementId, value);
        listener.onAuthV4Helper(new ResultAPI(), null);
    }

    private ResultAPI.Code cancelResultCodeBy(AuthV4.ProviderType providerType) {
        // Maps a provider to its own cancel code, for example FACEBOOK to
        // AuthV4FacebookUserCanceled; providers not listed, such as GUEST, get
        // AuthV4ProviderLoginCancel.
        switch (providerType) {
            case GOOGLE:
                return ResultAPI.Code.AuthV4GoogleLoginCancel;
            case QQ:
                return ResultAPI.Code.AuthV4QQCancelLogin;
            case VK:
                return ResultAPI.Code.AuthV4VKCancelLogin;
            case WECHAT:
                return ResultAPI.Code.AuthV4WechatLoginCancel;
            case FACEBOOK:
                return ResultAPI.Code.AuthV4FacebookUserCanceled;
            case HIVE:
                return ResultAPI.Code.AuthV4HIVEDialogCancel;
            default:
                return ResultAPI.Code.AuthV4ProviderLoginCancel;
        }
    }

    private AuthV4.ProviderInfo getGoogleProviderInfo(AuthV4.PlayerInfo playerInfo) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[getGoogleProviderInfo] PlayerInfo : " + (playerInfo != null ? playerInfo.toString() : "playerInfo is null"));
        LoggerImpl.iR(AuthV4.Helper.TAG, "[getGoogleProviderInfo] PlayerInfo : " + (playerInfo != null ? playerInfo.playerId : "playerInfo is null"));

        // Returns null when the player is null, has no provider map, or has no Google entry.
        return getProviderInfo(playerInfo, AuthV4.ProviderType.GOOGLE);
    }

    private void cleanUpConflictInfo() {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[cleanUpConflictInfo]");

        // 충돌 정보 삭제
        conflictPlayerInfo = null;
        // After this hasConflict is false, so showConflict, resolveConflict and switchAccount
        // answer AuthV4InvalidConflictInfo until a new conflict is stored.
        conflictProviderType = null;
    }

    private AuthV4.ProviderInfo getProviderInfo(AuthV4.PlayerInfo playerInfo, AuthV4.ProviderType providerType) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[getProviderInfo] PlayerInfo : " + playerInfo + "\nProviderType : " + providerType);
        LoggerImpl.iR(AuthV4.Helper.TAG, "[getProviderInfo] PlayerInfo : " + (playerInfo != null ? playerInfo.playerId : "") + "\nProviderType : " + providerType);


        AuthV4.ProviderInfo providerInfo = null;
        // A null player or a null provider map yields null, the same as a provider that is not
        // linked.
        if(playerInfo != null && playerInfo.providerInfoData != null) {
            for (AuthV4.ProviderType key : playerInfo.providerInfoData.keySet()) {
                // Enum constants are single instances, so == finds the entry whose key is
                // providerType, and the loop stops at that entry.
                if(providerType == key) {
                    providerInfo = playerInfo.providerInfoData.get(key);
                    break;
                }
            }
        }
        return providerInfo;
    }

    private AuthV4.PlayerInfo createPlayer(long playerId, AuthV4.ProviderInfo providerInfo) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[createPlayer] PlayerId : " + playerId + "\nProviderInfo : " + (providerInfo != null ? providerInfo.toString() : "providerInfo is null"));

        AuthV4.PlayerInfo player = new AuthV4.PlayerInfo();
        player.playerId = playerId;
        // providerInfo is dereferenced here, so it must be non-null; checkProvider calls this only
        // after checking that the device info is non-null.
        player.providerInfoData.put(providerInfo.providerType, providerInfo);

        return player;
    }

    private AuthV4.PlayerInfo currentPlayer() {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[currentPlayer]");

        // Reads the signed-in player held by AuthV4Impl; signInStatus treats a non-null value as
        // already signed in.
        return AuthV4Impl.getInstance().getPlayerInfo();
    }

    private void achievementResult(ResultAPI result, AuthV4.PlayerInfo conflictPlayer) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[achievementResult] ResultAPI : " + result + "\nPlayerInfo : " + conflictPlayer);
        LoggerImpl.iR(AuthV4.Helper.TAG, "[achievementResult] ResultAPI : " + result + "\nPlayerInfo : " + (conflictPlayer != null ? conflictPlayer.playerId : ""));
        
        // Fires at most once per flow, and a call with no parked listener is ignored.
        if (achievementListener != null) {
            achievementListener.onAuthV4Helper(result, conflictPlayer);
            achievementListener = null;
        }
    }

    private void connectResult(ResultAPI result, AuthV4.PlayerInfo conflictPlayer) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[connectResult] ResultAPI : " + result + "\nPlayerInfo : " + conflictPlayer);
        LoggerImpl.iR(AuthV4.Helper.TAG, "[connectResult] ResultAPI : " + result + "\nPlayerInfo : " + (conflictPlayer != null ? conflictPlayer.playerId : ""));
        

        // Fires the parked connect listener once and then frees the slot for the next connect.
        if (connectListener != null) {
            connectListener.onAuthV4Helper(result, conflictPlayer);
            connectListener = null;
        }
    }

    private void signInResult(ResultAPI result, AuthV4.PlayerInfo conflictPlayer) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[signInResult] ResultAPI : " + result + "\nPlayerInfo : " + conflictPlayer);
        LoggerImpl.iR(AuthV4.Helper.TAG, "[signInResult] ResultAPI : " + result + "\nPlayerInfo : " + (conflictPlayer != null ? conflictPlayer.playerId : ""));
        

        // The listener runs before the field is cleared, so a new signIn started from inside that
        // callback is answered with the in-progress result.
        if (signInListener != null) {
            signInListener.onAuthV4Helper(result, conflictPlayer);
            signInListener = null;
        }
    }

    private ResultAPI syncAccountStatus(AuthV4.ProviderType providerType) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[syncAccountStatus] ProviderType : " + providerType);

        if (AuthV4Impl.getInstance().isSetup() == false) {
            LoggerImpl.wB(AuthV4.Helper.TAG, "Need AuthV4 setup first");
            return new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized);
        }

        Property property = Property.getInstance();
        // Being signed in is judged from the stored "authv4.player_info_json" property, not from
        // AuthV4Impl's in-memory player.
        String playerInfoJson = property.getValue("authv4.player_info_json");

        // A missing or unparsable value deserializes to null, which means not signed in and gives
        // -9 with AuthV4SigninFirst.
        boolean isAuthorized = (AuthV4.PlayerInfo.deserialize(playerInfoJson) != null);
        if (!isAuthorized) {    // 유저가 로그인이 되어 있지 않음
            LoggerImpl.wB(AuthV4.Helper.TAG, "User not authorized.");

            return new ResultAPI(-9, ResultAPI.Code.AuthV4SigninFirst);
        }

        return new ResultAPI();
    }

    private ResultAPI signInStatus() {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[signInStatus]");

        // Setup is checked before the signed-in check, so an uninitialised AuthV4 reports
        // NEED_INITIALIZE even when a player exists.
        if (AuthV4Impl.getInstance().isSetup() == false) {
            LoggerImpl.wB(AuthV4.Helper.TAG, "[SignIn] Need AuthV4 setup first");

            return new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "[SignIn] Need AuthV4 setup first");
        }

        // A player already in memory makes signIn fail with AuthV4AlreadyAuthorized, so signing in
        // again needs a sign-out first.
        if (currentPlayer() != null) {  // 유저가 로그인이 되어 있음.
            return new ResultAPI(-1, ResultAPI.Code.AuthV4AlreadyAuthorized);
        }

        return new ResultAPI();
    }

    private boolean hasConflict() {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[hasConflict]");

        // Only the player is tested; conflictProviderType is set and cleared along with it.
        return conflictPlayerInfo != null;
    }

    public boolean useAchievementCustomUI() {
            // Returns true, so achievement flows hand a conflict back to the caller instead of
            // opening the dialog.
            return true;
    }

    public boolean useConnectCustomUI() {
            // Returns true, so connect hands a conflict back to the caller.
            return true;
    }

    public boolean useSignInCustomUI() {
            // Returns true, so sign-in hands conflicts back and explicitLogin reports that an
            // explicit login is needed.
            return true;
    }

    public boolean useSyncAccountCustomUI() {
            // Returns true, so the public syncAccount hands a conflict back to the caller.
            return true;
    }
}
