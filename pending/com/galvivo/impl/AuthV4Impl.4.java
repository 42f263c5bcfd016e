package com.galvivo.impl;

import android.os.Handler;
import android.os.Looper;
import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.impl.authv4.AuthV4Network;
import com.galvivo.impl.authv4.ProfileNetwork;
import java.util.ArrayList;
import java.util.Set;

/**
 * Holds the AuthV4 sign-in state. isInProgressSign guards disconnect and both conflict paths
 * across their async steps, so every path that sets it must clear it before or while reporting.
 */
public class AuthV4Impl {

    private boolean isAutoSignIn = false;
    private boolean isSetup = false;
    private boolean isInProgressSign = false;
    private AuthV4.PlayerInfo currentPlayer = null;
    private AuthV4.PlayerInfo recentConflictPlayerInfo = null;
    private final Handler mainLooperHandler = new Handler(Looper.getMainLooper());

    /*
     * Disconnect Service for ProviderType
     */
    public synchronized void disconnect(final AuthV4.ProviderType providerType, final AuthV4.AuthV4DisconnectListener listener) {
		// Captured at entry so that later callbacks, which run from other call stacks, log under
		// the caller's API name.
		final String fApiName = LoggerImpl.getCallMethodName(2);
        // With no listener there is nothing to report to, so this only logs and leaves all state
        // untouched.
        if (listener == null) {
        	LoggerImpl.eB(AuthV4.TAG, "[disconnect] AuthV4DisconnectListener is null.");
			return;
		}

		if (!this.isSetup) {
			String errLog = "[disconnect] Need AuthV4 setup first.";
			LoggerImpl.wB(AuthV4.TAG, errLog);
			onDisconnectFinish(new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, errLog), fApiName, listener);
			return;
		}

        if (providerType == null) {
			String errLog = "[disconnect] ProviderType is null.";
			LoggerImpl.wB(AuthV4.TAG, errLog);
			onDisconnectFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, errLog), fApiName, listener);
			return;
        }

        if (this.isInProgressSign) {
        	String errLog = "[disconnect] Sign is already in progress.";
            LoggerImpl.wB(AuthV4.TAG, errLog);
            onDisconnectFinish(new ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, errLog), fApiName, listener);
            return;
        }

        if (this.currentPlayer == null) {
        	String errLog = "[disconnect] Need sign in first.";
			LoggerImpl.wB(AuthV4.TAG, errLog);
			onDisconnectFinish(new ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, errLog), fApiName, listener);
			return;
		}

        // A provider missing from the current player's map counts as already disconnected. A null
        // map counts the same way.
        if (this.currentPlayer.providerInfoData == null || this.currentPlayer.providerInfoData.get(providerType) == null) {
        	String errLog = "[disconnect] this provider type is already disconnected, connect first.";
			LoggerImpl.wB(AuthV4.TAG, errLog);
			onDisconnectFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4ProviderAlreadyDisconnected, errLog), fApiName, listener);
			return;
		}

        // Set only after every precondition passes, so an early rejection never leaves the flag
        // stuck.
        this.isInProgressSign = true;

        AuthV4Network.getInstance().authDisconnect(providerType, currentPlayer.providerInfoData.get(providerType).providerUserId, this.currentPlayer.providerInfoData.get(providerType).providerAppId, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse httpResult) {
                final AuthV4Network.ResponseAuthDisconnect response = new AuthV4Network.ResponseAuthDisconnect(httpResult);
                if (response.isSuccess()) {
                    // The local copy is changed and persisted only after the server confirms, so
                    // the stored player JSON matches the server.
                    currentPlayer.providerInfoData.remove(providerType);
                    Property.getInstance().setValue("authv4.player_info_json", currentPlayer.serialize());
                    Property.getInstance().writeProperties();

                    ProviderImpl providerImpl = ProviderImpl.getInstance(providerType);
                    // At this point the server disconnect and local removal have already happened.
                    // Only the provider logout is skipped.
                    if (providerImpl == null) {
                    	String errLog = "[disconnect] this provider type is invalid. : " + providerType;
						LoggerImpl.wB(AuthV4.TAG, errLog);
						isInProgressSign = false;
						ResultAPI result2 = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, errLog);
						onDisconnectFinish(result2, fApiName, listener);
						return;
					}

					providerImpl.logout(new ProviderImpl.ProviderLogoutListener() {
						@Override
						public void onProviderLogoutListener(ResultAPI result) {
							isInProgressSign = false;
							// The logout result is ignored. The caller gets the server's
							// disconnect result.
							onDisconnectFinish(response.result, fApiName, listener);
						}
					});
                } else {
                    // For -12 the listener is called only after the blacklist dialog finishes,
                    // with the dialog's result instead of the server's.
                    if (response.result.errorCode == -12) {
                        response.showBlacklistDialog(new AuthV4.AuthV4MaintenanceListener() {
                            @Override
                            public void onAuthV4Maintenance(ResultAPI result, ArrayList<AuthV4.AuthV4MaintenanceInfo> list) {
                            	isInProgressSign = false;
                            	onDisconnectFinish(result, fApiName, listener);
                            }
                        });
                    } else {
                    	isInProgressSign = false;
                    	onDisconnectFinish(response.result, fApiName, listener);
                    }
                }
            }
        });
	}

	/*
	 * Resolve Error Conflict
	 */
	public void selectConflict(final long selectedPlayerId, final AuthV4.AuthV4SignInListener listener) {
		String apiName = LoggerImpl.getCallMethodName(2);
        
        if (listener == null) {
        	String errLog = "[selectConflict] AuthV4SignInListener is null.";
            LoggerImpl.eB(AuthV4.TAG, errLog);
            return;
        }

		if (!this.isSetup) {
			String errLog = "[selectConflict] Need AuthV4 setup first.";
			LoggerImpl.wB(AuthV4.TAG, errLog);
			onSignInFinish(new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, errLog), null, apiName, listener);
			return;
		}

        if (this.isInProgressSign) {
        	String errLog = "[selectConflict] Sign is already in progress.";
            LoggerImpl.wB(AuthV4.TAG, errLog);
            onSignInFinish(new ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, errLog), null, apiName, listener);
            return;
        }

        if (this.currentPlayer == null) {
			String errLog = "[selectConflict] Need sign in first.";
            LoggerImpl.wB(AuthV4.TAG, errLog);
			onSignInFinish(new ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, errLog), null, apiName, listener);
            return;
		}

		// An empty conflict map is rejected here. A map holding only null values is caught below.
		if (this.recentConflictPlayerInfo == null || this.recentConflictPlayerInfo.providerInfoData.isEmpty()) {
			String errLog = "[selectConflict] Conflict PlayerInfo is null.";
			LoggerImpl.wB(AuthV4.TAG, errLog );
			onSignInFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, errLog), null, apiName, listener);
			return;
		}

		AuthV4.ProviderInfo selectProviderInfo = null;
		// Only the first non-null provider of the conflicting player is used. With several
		// entries, the map's iteration order decides which one.
		for(AuthV4.ProviderInfo providerInfo : recentConflictPlayerInfo.providerInfoData.values()) {
			if(providerInfo != null) {
				selectProviderInfo = providerInfo;
				break;
			}
		}

		if(selectProviderInfo == null) {
			String errLog = "[selectConflict] Conflict ProviderInfo is null. ";
			LoggerImpl.wB(AuthV4.TAG, errLog);
			onSignInFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, errLog), null, apiName, listener);
			return;
		}

		// Bind keeps the current player and attaches the conflicting provider to it. Switch drops
		// the current player and signs in with that provider instead.
		this.isInProgressSign = true;
		if(this.currentPlayer.playerId == selectedPlayerId) {
			// Bind
			internalSelectConflictBind(selectProviderInfo, apiName, listener);
		} else {
			// Switch
			internalSelectConflictSwitch(selectProviderInfo, apiName, listener);
		}
	}

	private void internalSelectConflictBind(final AuthV4.ProviderInfo conflictProviderInfo, final String apiName, final AuthV4.AuthV4SignInListener listener) {
    	LoggerImpl.iB(AuthV4.TAG, "internalSelectConflictBind");
		// The conflicting provider is sent with the conflicting player's id so the server can move
		// it to the current player.
		AuthV4Network.getInstance().authSelectIDP(
				conflictProviderInfo.providerType,
				conflictProviderInfo.providerUserId,
				this.recentConflictPlayerInfo.playerId,
				new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse httpResult) {
				if (result.isFailure()) {
					ResultAPI lastResult = new ResultAPI(-5, ResultAPI.Code.AuthV4NetworkError, "");
					onSignInFinish(lastResult, null, apiName, listener);
					return;
				}

				final AuthV4Network.ResponseAuthSelectIDP response = new AuthV4Network.ResponseAuthSelectIDP(httpResult);
				if (response.isSuccess()) {
					// On success the provider joins the current player. The player is persisted,
					// and the conflict info is discarded so it cannot be selected twice.
					currentPlayer.providerInfoData.put(conflictProviderInfo.providerType, conflictProviderInfo);
					Property.getInstance().setValue("authv4.player_info_json", currentPlayer.serialize());
					Property.getInstance().writeProperties();
					recentConflictPlayerInfo = null;

					ProviderImpl provider = ProviderImpl.getInstance(conflictProviderInfo.providerType);
					if (provider != null) {
						// The upload result is ignored. The caller always receives the select
						// response and the updated current player.
						provider.uploadProfile(new ProviderImpl.ProviderUploadProfileListener() {
							@Override
							public void onProviderUploadProfileListener(ResultAPI resultAPI) {
								onSignInFinish(response.result, currentPlayer, apiName, listener);
							}
						});
					} else {
						onSignInFinish(response.result, currentPlayer, apiName, listener);
					}
				} else {
					// black list
					if (response.result.errorCode == -12) {
						response.showBlacklistDialog(new AuthV4.AuthV4MaintenanceListener() {
							@Override
							public void onAuthV4Maintenance(ResultAPI result, ArrayList<AuthV4.AuthV4MaintenanceInfo> list) {
								onSignInFinish(result, null, apiName, listener);
							}
						});
					} else {
						// Failures other than blacklist still hand back the unchanged current
						// player, while the blacklist path above passes null.
						onSignInFinish(response.result, currentPlayer, apiName, listener);
					}
				}
			}
		});
	}

	private void internalSelectConflictSwitch(final AuthV4.ProviderInfo conflictProviderInfo, final String apiName, final AuthV4.AuthV4SignInListener listener) {
		LoggerImpl.iB(AuthV4.TAG, "internalSelectConflictSwitch");
		Set<AuthV4.ProviderType> keys = this.currentPlayer.providerInfoData.keySet();
		// Logs out every other provider of the current player, skipping the one being switched to.
		// Logouts are not awaited, and their results are discarded.
		for (AuthV4.ProviderType existProviderType : keys) {
			if (existProviderType == conflictProviderInfo.providerType) {
				continue;
			}

			ProviderImpl provider = ProviderImpl.getInstance(existProviderType);
			if (provider == null) {
				String errLog = "[internalSelectConflictSwitch] this provider type is invalid. : " + existProviderType;
				LoggerImpl.wB(AuthV4.TAG, errLog);
				return;
			}

			provider.logout(new ProviderImpl.ProviderLogoutListener() {
				@Override
				public void onProviderLogoutListener(ResultAPI resultAPI) {

				}
			});
		}

		// Local player state and its stored JSON are wiped before signIn, so the new sign-in
		// starts without a current player.
		this.currentPlayer = null;
		Property.getInstance().setValue("authv4.player_info_json", "");
		Property.getInstance().writeProperties();
		recentConflictPlayerInfo = null;
		// Cleared before signIn so this method does not leave the flag set on the path it hands
		// off.
		this.isInProgressSign = false;
		signIn(conflictProviderInfo.providerType, listener);
	}

	/*
	 * Resolve Error Conflict
	 */
	public void resolveConflict(final AuthV4.AuthV4ResolveConflictListener listener) {
		LoggerImpl.iB(AuthV4.TAG, "resolveConflict");
		// The name is fetched but not kept. This method's callbacks do not log an API name.
		LoggerImpl.getCallMethodName(2);
        
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[resolveConflict] AuthV4ResolveConflictListener is null.");
            return;
        }

		if (!this.isSetup) {
			String errLog = "[resolveConflict] Need AuthV4 setup first.";
			LoggerImpl.wB(AuthV4.TAG, errLog);
			final ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, errLog);
			// Every result of this method is delivered on the main thread, including the early
			// rejections.
			Android.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onAuthV4ResolveConflict(result);
				}
			});
			return;
		}

        if (this.isInProgressSign) {
			String errLog = "[resolveConflict] Sign is already in progress.";
            LoggerImpl.wB(AuthV4.TAG, errLog);
			final ResultAPI result = new ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, errLog);
			Android.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onAuthV4ResolveConflict(result);
				}
			});
            return;
        }

        if (this.currentPlayer == null) {
			String errLog = "[resolveConflict] Need sign in first.";
            LoggerImpl.wB(AuthV4.TAG, errLog);
			final ResultAPI result = new ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, errLog);
			Android.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onAuthV4ResolveConflict(result);
				}
			});
            return;
		}

		// Resolving keeps the current player and abandons the conflicting account, so it needs the
		// same conflict info as selectConflict.
		if (this.recentConflictPlayerInfo == null || this.recentConflictPlayerInfo.providerInfoData.isEmpty()) {
			String errLog = "[resolveConflict] Conflict PlayerInfo is null.";
			LoggerImpl.wB(AuthV4.TAG, errLog);
			final ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, errLog);
			Android.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onAuthV4ResolveConflict(result);
				}
			});
			return;
		}

		AuthV4.ProviderInfo conflictProviderInfo = null;
		for(AuthV4.ProviderInfo providerInfo : recentConflictPlayerInfo.providerInfoData.values()) {
			if(providerInfo != null) {
				conflictProviderInfo = providerInfo;
				break;
			}
		}

		if(conflictProviderInfo == null) {
			String errLog = "[resolveConflict] Conflict ProviderInfo is null. ";
			LoggerImpl.wB(AuthV4.TAG, errLog);
			final ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, errLog);
			Android.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onAuthV4ResolveConflict(result);
				}
			});
			return;
		}

		final AuthV4.ProviderType conflictProviderType = conflictProviderInfo.providerType;

		this.isInProgressSign = true;
		// The flag is set before the provider lookup, so the invalid-provider branch must clear it
		// again.
		ProviderImpl providerImpl = ProviderImpl.getInstance(conflictProviderType);
		if (providerImpl == null) {
			final String errLog = "[resolveConflict] this provider type is invalid. : " + conflictProviderType;
			LoggerImpl.wB(AuthV4.TAG, errLog);
			this.isInProgressSign = false;
			final ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, errLog);
			Android.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onAuthV4ResolveConflict(result);
				}
			});
			return;
		}

		// Only the conflicting provider is logged out. The current player and its stored data are
		// not touched.
		providerImpl.logout(new ProviderImpl.ProviderLogoutListener() {
			@Override
			public void onProviderLogoutListener(ResultAPI result) {
				// The logout result is only logged. Success is reported whatever the logout
				// returned.
				LoggerImpl.wB(AuthV4.TAG, "[resolveConflict] " + conflictProviderType + " logout: " + result);
				recentConflictPlayerInfo = null;
				isInProgressSign = false;

				final String log = "[resolveConflict] " + conflictProviderType + " Success";
				LoggerImpl.wB(AuthV4.TAG, log);
				final ResultAPI success = new ResultAPI(0, ResultAPI.Code.Success, log);
				Android.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						listener.onAuthV4ResolveConflict(success);
					}
				});
			}
		});
	}
	
	public boolean isAutoSignIn() { return this.isAutoSignIn; }

	public AuthV4.PlayerInfo getPlayerInfo() { return this.currentPlayer; }

	public boolean isSetup() { return this.isSetup; }

	/**
	 * Results are posted to the main looper, except the not-signed-in case below, which calls the
	 * listener directly on the calling thread.
	 */
	public void getProfile(final ArrayList<Long> playerIds, final AuthV4.AuthV4GetProfileListener listener) {
		final String fApiName = LoggerImpl.getCallMethodName(2);

        if (listener == null) {
			String errLog = "[getProfile] AuthV4GetProfileListener is null";
			LoggerImpl.eB(AuthV4.TAG, errLog);
            return;
        }

		if (!this.isSetup) {
			String errLog = "[getProfile] Need AuthV4 setup first";
			LoggerImpl.wB(AuthV4.TAG, errLog);
			final ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, errLog);
			mainLooperHandler.post(new Runnable() {
				@Override
				public void run() {
					LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
					listener.onAuthV4GetProfile(result, null);
				}
			});
			return;
		}

		if (this.currentPlayer == null) {
			String errLog = "[connect] Need sign in first.";
			LoggerImpl.wB(AuthV4.TAG, errLog);
			listener.onAuthV4GetProfile(new ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, errLog), null);
			return;
		}

        // A null list is rejected. An empty list is passed to the network call unchanged.
        if (playerIds == null) {
            String errLog = "[getProfile] player id list is null.";
			LoggerImpl.wB(AuthV4.TAG, errLog);
			final ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidPlayeridList, errLog);
			mainLooperHandler.post(new Runnable() {
				@Override
				public void run() {
					LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
					listener.onAuthV4GetProfile(result, null);
				}
			});
			return;
        }
		
		ProfileNetwork.getInstance().getPlayer(playerIds, new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse httpResult) {
				if (result.isFailure()) {
					mainLooperHandler.post(new Runnable() {
						@Override
						public void run() {
							ResultAPI lastResult = new ResultAPI(-5, ResultAPI.Code.AuthV4NetworkError, "");
							LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, lastResult.toString());
							listener.onAuthV4GetProfile(lastResult, null);
						}
					});
					return;
				}

				final ProfileNetwork.ResponseGetPlayer response = new ProfileNetwork.ResponseGetPlayer(httpResult);
				if (response.isSuccess() == false) {
					mainLooperHandler.post(new Runnable() {
						@Override
						public void run() {
							LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, response.result.toString());
							listener.onAuthV4GetProfile(response.result, null);
						}
					});
					return;
				}

				// currentPlayer is checked again because it can be cleared while the request is in
				// flight, for example by a conflict switch.
				if (AuthV4Impl.this.currentPlayer != null && response.isSuccess() && response.profileInfoList != null) {
					for (AuthV4.ProfileInfo profileInfo : response.profileInfoList) {
						// Only the signed-in player's own entry refreshes the cached name and
						// image, and the result is persisted. Other returned profiles are only
						// passed to the caller.
						if (AuthV4Impl.this.currentPlayer.playerId == profileInfo.playerId) {
							AuthV4Impl.this.currentPlayer.playerName = profileInfo.playerName;
							AuthV4Impl.this.currentPlayer.playerImageUrl = profileInfo.playerImageUrl;
							String userInfoJson = AuthV4Impl.this.currentPlayer.serialize();
							Property.getInstance().setValue("authv4.player_info_json", userInfoJson);
							Property.getInstance().writeProperties();
							break;
						}
					}
				}

				// The full profile list goes to the caller even when none of its entries matches
				// the current player.
				mainLooperHandler.post(new Runnable() {
					@Override
					public void run() {
						LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, response.result.toString());
						listener.onAuthV4GetProfile(response.result, response.profileInfoList);
					}
				});
			}
		});
	}

}
