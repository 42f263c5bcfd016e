package com.galvivo.impl;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.galvivo.Auth;
import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.DataModel;
import com.galvivo.base.HttpClient;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.impl.authv4.AuthV4Network;
import com.galvivo.impl.authv4.MembershipNetwork;
import com.galvivo.impl.social.HiveGraph;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

public class AuthV4Impl {

    /**
     * Set up elsewhere. When it is null, the setup results posted below are dropped without being
     * delivered.
     */
    private AuthV4.AuthV4SetupListener      internalAuthV4SetupListener = null;

    private boolean isAutoSignIn = false;
    private boolean isInProgressSign = false;

    private ArrayList<AuthV4.ProviderType> appProviderTypeList = new ArrayList<>();

    private AuthV4.PlayerInfo currentPlayer = null;
    private AuthV4.PlayerInfo recentConflictPlayerInfo = null;

    /**
     * Every listener callback in this class is posted to this main-thread handler, so callers
     * receive results on the UI thread whatever thread the network response arrived on.
     */
    private final Handler mainLooperHandler = new Handler(Looper.getMainLooper());

    //===========================================
    // Internal Methods
    //===========================================

    /**
     * Finishes setup: initializes Promotion / Push / Facebook and notifies the setup listener.
     */
    private void onSetupFinish(final ResultAPI resultAPI, final boolean isAutoSignIn, final String did, final ArrayList<AuthV4.ProviderType> providerTypeList) {
        LoggerImpl.iB(AuthV4.TAG, "[Setup 12. onSetupFinish] - " + "\n" +
                "isAutoSignIn: " + isAutoSignIn + "\n" +
                "did: " + did + "\n" +
                "providerList: " + ((providerTypeList != null) ? providerTypeList.toString() : null));

        // State and module initialization happen only on success. The listener below is still
        // notified on failure, with the unchanged arguments.
        if (resultAPI.isSuccess()) {
            this.isAutoSignIn = isAutoSignIn;

            PromotionImpl.getInstance().initialize();

            // Push is initialized only when the "deviceToken" age gate is off.
            if(!ConfigurationImpl.getInstance().getAgeGateU13("deviceToken")) {
                PushImpl.getInstance().initialize(null);
            }
            HiveGraph.restoreCookie();
            // Under-13 users get only the analytics age-gate flag. Everyone else has Facebook auto
            // app-event logging and advertiser-ID collection switched on, but only if they are
            // currently off.
            if (ConfigurationImpl.getInstance().getAgeGateU13()) {
                AnalyticsImpl.getInstance().setAgeGateU13();
            }else {
                if (!FacebookSdk.getAutoLogAppEventsEnabled()) {
                    FacebookSdk.setAutoLogAppEventsEnabled(true);
                }

                if (!FacebookSdk.getAdvertiserIDCollectionEnabled()) {
                    FacebookSdk.setAdvertiserIDCollectionEnabled(true);
                }
            }
        }

        // Posted after the initialize calls above have been made, so the listener is never invoked
        // before them on this path.
        mainLooperHandler.post(new Runnable() {
            @Override
            public void run() {

                if (internalAuthV4SetupListener != null) {
                    internalAuthV4SetupListener.onAuthV4Setup(resultAPI, isAutoSignIn, did, providerTypeList);
                }
            }
        });
    }

    /**
     * Notifies the setup listener of a failed setup.
     */
    private void onSetupFail(final ResultAPI resultApi) {
        // A failed or cancelled setup always reports isAutoSignIn false with a null did and
        // provider list.
        mainLooperHandler.post(new Runnable() {
            @Override
            public void run() {
                if (internalAuthV4SetupListener != null) {
                    internalAuthV4SetupListener.onAuthV4Setup(resultApi, false, null, null);
                }
            }
        });
    }

    /**
     * Called when member authorization sign in.
     */
    private void onSignInFinish(final ResultAPI result, final AuthV4.PlayerInfo playerInfo, final String fApiName, final AuthV4.AuthV4SignInListener listener) {
        LoggerImpl.i(AuthV4.TAG, "onSignInFinish - " + "\n" + "result: " + result + "\n" + "playerInfo: " + playerInfo);
        LoggerImpl.iR(AuthV4.TAG, "onSignInFinish - "+ "\n" + "result: " + result
                + "\n" + "playerInfo: " + ((playerInfo != null) ? playerInfo.playerId : ""));

        // Cleared before branching so a new sign-in can begin whatever the outcome.
        isInProgressSign = false;

        if (result.isSuccess()) {
            isAutoSignIn = true;
            
            // 성공 시 약관 동의 List 전송
            AuthV4Network.getInstance().provisionSet(true, new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse response) {
                    if(resultAPI.isSuccess()) {
                        AuthV4Network.ResponseProvisionSet resProvision = new AuthV4Network.ResponseProvisionSet(response);
                        if(resProvision.isSuccess()) {
                            // 전송 성공 시 Property에 Player ID 저장

                            JSONObject obj;
                            // The sent-player list is a JSON object used as a set: player IDs are
                            // keys and values are empty strings. Signing in the same player again
                            // rewrites the same key.
                            String previous = Property.getInstance().getValue("authv4.agreement_sent_player_list");

                            try {
                                if(TextUtils.isEmpty(previous)) {
                                    obj = new JSONObject();
                                } else {
                                    obj = new JSONObject(previous);
                                }
                                obj.put(String.valueOf(playerInfo.playerId), "");
                            } catch(Exception e) {
                                obj = new JSONObject();
                            }

                            // The sent flag is set to "true" whenever the request succeeds,
                            // including when the list was reset above.
                            Property.getInstance().setValue("authv4.agreement_is_sent", "true");
                            Property.getInstance().setValue("authv4.agreement_sent_player_list", obj.toString());
                            Property.getInstance().writeProperties();
                        }
                    }
                }
            });

            // currentPlayer must already be set when sign-in succeeds, since it is dereferenced
            // here and in the profile callback.
            final AuthV4.ProviderInfo providerInfo = currentPlayer.providerInfoData.get(AuthV4.ProviderType.HIVE);
            final String hiveSession = Property.getInstance().getValue("authv4.hive_session");

            // A session is fetched only for a player with a HIVE provider and no stored session.
            if(providerInfo != null && TextUtils.isEmpty(hiveSession)) {
                MembershipNetwork.getInstance().getSession(new HttpClient.HttpRequestListener() {
                    @Override
                    public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse response) {
                        if(resultAPI.isFailure()) {
                            mainLooperHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A session fetch failure is reported to the caller as -5 /
                                    // AuthV4NetworkError with no player.
                                    ResultAPI resultAPI = new ResultAPI(-5, ResultAPI.Code.AuthV4NetworkError,"");
                                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultAPI.toString());
                                    listener.onAuthV4SignIn(resultAPI, null);
                                }
                            });
                            return;
                        }

                        MembershipNetwork.ResponseGetSession session = new MembershipNetwork.ResponseGetSession(response);
                        // The session is stored only when the response succeeds and carries a
                        // non-empty session. Otherwise nothing is persisted.
                        if(session.isSuccess() && !TextUtils.isEmpty(session.hiveSession)) {
                            Property.getInstance().setValue("authv4.hive_session", session.hiveSession);
                            Property.getInstance().setValue("authv4.hive_member_session", session.member);
                            Property.getInstance().writeProperties();
                        }
                    }
                });
            }

            // Update Player Information
            ArrayList<Long> playerIDs = new ArrayList<Long>();
            playerIDs.add(playerInfo.playerId);
            // The profile lookup only refreshes the name and image. Sign-in is still reported with
            // the original result if the lookup fails.
            getProfile(playerIDs, new AuthV4.AuthV4GetProfileListener() {
                @Override
                public void onAuthV4GetProfile(ResultAPI profileResult, ArrayList<AuthV4.ProfileInfo> profiles) {
                    if (profileResult.isSuccess() && profiles != null) {
                        // Only the first profile is used, and only when its playerId matches
                        // currentPlayer.
                        AuthV4.ProfileInfo profile = profiles.get(0);
                        if(profile != null && currentPlayer.playerId == profile.playerId) {
                            currentPlayer.playerName = profile.playerName;
                            currentPlayer.playerImageUrl = profile.playerImageUrl;

                            String json = currentPlayer.serialize();
                            Property.getInstance().setValue("authv4.player_info_json", json);
                            Property.getInstance().writeProperties();
                        }
                    }

                    // These run whether or not the profile refresh succeeded.
                    PushImpl.getInstance().registerToken();

                    PromotionImpl.getInstance().setLoggedIn(true);

                    AnalyticsImpl.getInstance().setCustomUserID(String.valueOf(currentPlayer.playerId)); //custom user id

                    AuthV4.ProviderInfo providerInfo = currentPlayer.providerInfoData.get(AuthV4.ProviderType.HIVE);

                    // Without a HIVE provider user ID, the result is delivered at once. Otherwise
                    // delivery waits until the GDPR agreement step closes.
                    if(providerInfo == null || providerInfo.providerUserId == null) {
                        mainLooperHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                                listener.onAuthV4SignIn(result, playerInfo);                            }
                        });
                    } else {
                        // Checked GDPR Agreement - Start
                        checkGDPRAgreement(new SimpleCallback() {
                            @Override
                            public void onClose() {
                                mainLooperHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                                        listener.onAuthV4SignIn(result, playerInfo);
                                    }
                                });
                            }
                        });
                        // Checked GDPR Agreement - End
                    }

                    // Sent as soon as the callback is scheduled, so it can precede the GDPR step
                    // closing.
                    AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.LOGIN);
                }
            });
        } else if (result.code == ResultAPI.Code.AuthV4NeedSignIn) {
            // The player is signed out first. The caller then receives the original
            // AuthV4NeedSignIn result, not the sign-out result.
            signOut(new AuthV4.AuthV4SignOutListener() {
                @Override
                public void onAuthV4SignOut(ResultAPI resultAPI) {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4SignIn(result, playerInfo);
                }
            });
        } else {
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4SignIn(result, playerInfo);
                }
            });
        }
    }

    /**
     * Called when sign-out finishes.
     */
    private void onSignOutFinish(final ResultAPI result, final String fApiName, final AuthV4.AuthV4SignOutListener listener) {
        LoggerImpl.iB(AuthV4.TAG, "onSignOutFinish - " + "\n" + "result: " + result);

        if (result.isSuccess()) {
            // Sign-out clears auto sign-in and resets push, promotion and analytics identity. The
            // listener is notified whatever the result.
            isAutoSignIn = false;
            PushImpl.getInstance().registerToken();
            PromotionImpl.getInstance().setLoggedIn(false);
            AnalyticsImpl.getInstance().setCustomUserID(null); //custom user id
        }

        mainLooperHandler.post(new Runnable() {
            @Override
            public void run() {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                listener.onAuthV4SignOut(result);
            }
        });
    }

    /**
     * Callback method of interworking result.
     */
    private void onConnectFinish(final ResultAPI result, final AuthV4.PlayerInfo conflictPlayer, final String fApiName, final AuthV4.AuthV4ConnectListener listener) {
        LoggerImpl.i(AuthV4.TAG, "onConnectFinish - " + "\n" + "result: " + result + "\n" + "conflictPlayer: " + conflictPlayer);
        LoggerImpl.iR(AuthV4.TAG, "onConnectFinish - "+ "\n" + "result: " + result
                + "\n" + "conflictPlayer: " + ((conflictPlayer != null) ? conflictPlayer.playerId : ""));

        // On success the caller is notified only after the profile refresh. On failure it is
        // notified immediately with the conflict player.
        if (result.isSuccess()) {
            // Update Player Information
            ArrayList<Long> playerIDs = new ArrayList<Long>();
            // The profile is refreshed for currentPlayer, which a successful connect leaves as the
            // signed-in player.
            playerIDs.add(currentPlayer.playerId);
            getProfile(playerIDs, new AuthV4.AuthV4GetProfileListener() {
                @Override
                public void onAuthV4GetProfile(ResultAPI profileResult, ArrayList<AuthV4.ProfileInfo> profiles) {
                    if (profileResult.isSuccess() && profiles != null) {
                        AuthV4.ProfileInfo profile = profiles.get(0);
                        if(profile != null && currentPlayer.playerId == profile.playerId) {
                            currentPlayer.playerName = profile.playerName;
                            currentPlayer.playerImageUrl = profile.playerImageUrl;

                            String json = currentPlayer.serialize();
                            Property.getInstance().setValue("authv4.player_info_json", json);
                            Property.getInstance().writeProperties();
                        }
                    }

                    mainLooperHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                            listener.onAuthV4Connect(result, conflictPlayer);
                        }
                    });
                }
            });
        } else {
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4Connect(result, conflictPlayer);
                }
            });
        }
    }

    /**
     * Callback method of interworking result.
     */
    private void onDisconnectFinish(final ResultAPI result, final String fApiName, final AuthV4.AuthV4DisconnectListener listener) {
        LoggerImpl.iB(AuthV4.TAG, "onDisconnectFinish - " + "\n" + "result: " + result);
        mainLooperHandler.post(new Runnable() {
            @Override
            public void run() {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                listener.onAuthV4Disconnect(result);
            }
        });

    }

    /**
     * Callback method of interworking result.
     */
    private void onCheckProviderFinish(final ResultAPI result, final AuthV4.ProviderInfo providerInfo, final String fApiName, final AuthV4.AuthV4CheckProviderListener listener) {
        LoggerImpl.iB(AuthV4.TAG, "onConnectFinish - " + "\n" + "result: " + result + "\n" + "providerInfo: " + providerInfo);
        mainLooperHandler.post(new Runnable() {
            @Override
            public void run() {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                listener.onDeviceProviderInfo(result, providerInfo);
            }
        });
    }

    //===========================================
    // API
    //===========================================

    /**
     * Returns the ID Provider list of the app.
     * @return ID Provider List
     */
    public ArrayList<AuthV4.ProviderType> getIDPList() {
        // This returns the field itself rather than a copy, so changes made by the caller affect
        // the stored list.
        return appProviderTypeList;
    }

    /**
     * Stores the most recent conflicting player information.
     * @param playerInfo ConflictPlayerInfo
     */
    public void setRecentConflictPlayerInfo(AuthV4.PlayerInfo playerInfo) {
        recentConflictPlayerInfo = playerInfo;
    }

    /**
     * 페이스북 로그인 시 추가로 권한을 설정할 수 있습니다.
     * @param permissions 권한 리스트
     */
    public void setFacebookPermission(List<String> permissions) {
        // A null list is ignored and the previously set permissions are kept.
        if (permissions != null) {
            SocialFacebookImpl.getInstance().setPermissions(permissions);
        }
    }
    
    /**
     * Called when setup is canceled; reports a cancel result to the setup listener.
     */
    public void onSetupCanceled() {
        // Reported as -6 / AuthV4CancelDialog through the same path as a failed setup.
        onSetupFail(new ResultAPI(-6, ResultAPI.Code.AuthV4CancelDialog, ""));
    }

    /**
     * Lifecycle hooks with no work to do here.
     */
    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    /**
     * Callback invoked on close.
     */
    interface SimpleCallback {
        void onClose();
    }

    //===========================================
    // 모델 (Models)
    //===========================================

    /**
     * V4 Account Model.
     */
    public static class AccountV4 extends Auth.Account {
        /** V4 회원 형태 */
        public String vidType = null;

        /**
         * V4 세션 정보.
         */
        public String uidSession = null;
    }

    /**
     * GDPR 약관 동의 정보를 가져갈 Model.
     */
    public static class Agreement extends DataModel implements Parcelable {

        /**
         * Maps the wire strings "require" and "option" to constants.
         */
        public enum ViewMode {
            REQUIRE ("require"),
            OPTION  ("option"),
            ;

            private String value;

            ViewMode(String value) {
                this.value = value;
            }
            public String getValue() {
                return value;
            }

            /**
             * Reverse lookup table filled once when the enum class loads.
             */
            private static HashMap<String, ViewMode> map = new HashMap<>();
            static {
                for (ViewMode mode : ViewMode.values()) {
                    map.put(mode.getValue(), mode);
                }
            }
            /**
             * Returns null for a null or unknown string, so callers must handle a missing mode.
             */
            public static ViewMode getViewMode(String value) {
                return map.get(value);
            }
        }

        @Deprecated
        public String did;

        public String country;

        public boolean show;

        /**
         * 필수 약관 동의("require")와 선택 약관 동의("option") 여부
         */
        public ViewMode VIEWMODE;

        public String type;

        public String url;

        public String groupCode;

        public int version;

        public String reviewUrl;

        public String scheme;

        //=======================================
    	// [Essential Methods] which is implemented parcelable interface
    	//=======================================
        public static final Creator CREATOR = new Creator() {

			@Override
			public Agreement createFromParcel(Parcel parcel) {
				return new Agreement(parcel);
			}

			@Override
			public Agreement[] newArray(int size) {
				return new Agreement[size];
			}
        };

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Write order must match readFromParcel field for field. Changing either one alone shifts
		 * every later value.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(did);
			dest.writeString(country);
			// The boolean is stored as 1 or 0 because it is written with writeInt.
			dest.writeInt(show ? 1 : 0);
			// Stored as its wire string, or null when unset, and restored through getViewMode.
			dest.writeString(VIEWMODE != null ? VIEWMODE.getValue() : null);
			dest.writeString(type);
			dest.writeString(url);
			dest.writeString(groupCode);
			dest.writeInt(version);
			dest.writeString(reviewUrl);
			dest.writeString(scheme);
		}

		public Agreement(Parcel src) {
			readFromParcel(src);
		}

		private void readFromParcel(Parcel src) {
			did 		= src.readString();
			country 	= src.readString();
			// Any value other than 1 reads back as false.
			show 		= src.readInt() == 1;
			// An unknown or null string leaves VIEWMODE null.
			VIEWMODE    = ViewMode.getViewMode(src.readString());
			type 		= src.readString();
			url 		= src.readString();
			groupCode 	= src.readString();
			version 	= src.readInt();
			reviewUrl   = src.readString();
			scheme      = src.readString();
		}

		/**
		 * Leaves strings null, show false and version 0.
		 */
		public Agreement() {}

        public Agreement(String did, String country, boolean show, ViewMode VIEWMODE, String type, String url, String groupCode, int version, String reviewUrl, String scheme) {
            this.did = did;
            this.country = country;
            this.show = show;
            this.VIEWMODE = VIEWMODE;
            this.type = type;
            this.url = url;
            this.groupCode = groupCode;
            this.version = version;
            this.reviewUrl = reviewUrl;
            this.scheme = scheme;
        }

        /**
		 * Overriding to string.
		 */
		@Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Agreement : \n")
                    .append("  did: ").append(did).append("\n")
                    .append("  country: ").append(country).append("\n")
                    .append("  show: ").append(show).append("\n")
                    .append("  VIEWMODE: ").append(VIEWMODE).append("\n")
                    .append("  type: ").append(type).append("\n")
                    .append("  url: ").append(url).append("\n")
                    .append("  groupCode: ").append(groupCode).append("\n")
                    .append("  version: ").append(version).append("\n")
                    .append("  reviewUrl: ").append(reviewUrl).append("\n")
                    .append("  scheme: ").append(scheme).append("\n");

            return builder.toString();
        }
	}

}
