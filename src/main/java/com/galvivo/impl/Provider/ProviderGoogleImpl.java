/*
 * Google sign-in provider for the auth layer, built on one GoogleApiClient that carries the Games
 * API and the Google sign-in API, kept as a lazily created singleton. login and logout wrap the
 * caller's listener in a GoogleSignInListener and pass it to connect or disconnect, which park it
 * in mListener. connect starts the sign-in screen with a random request code; onResult,
 * onConnected and onConnectionFailed turn the outcome into notifyListener, which on the main
 * thread reads and stores the player ids before signInSucceeded or signInFailed hands the result
 * to the parked listeners and clears them. After the first connect or disconnect, onStart and
 * onStop reconnect and disconnect the client, and the achievement and leaderboard calls log in
 * first when the client is not connected.
 */
package com.galvivo.impl.Provider;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.ProviderGoogle;
import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.ProviderImpl;
import com.galvivo.impl.authv4.ProfileNetwork;

import java.security.SecureRandom;

/**
 * The constructor registers this object as both the connection callback and the failure listener
 * of its own client, so onConnected, onConnectionSuspended and onConnectionFailed all arrive here.
 */
public class ProviderGoogleImpl extends ProviderImpl
		implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
	 */
	private static volatile ProviderGoogleImpl	providerGoogleImpl;

	/**
	 * True while a resolution screen or error dialog from onConnectionFailed is open, so further
	 * failures are ignored until onResult or onDialogDismissed clears it; it is saved and restored
	 * across activity recreation.
	 */
	private boolean								mResolvingConnectionFailure	= false;
	/**
	 * Set by the first connect or disconnect and cleared only in onDestroy; onStart and onStop do
	 * nothing while it is false.
	 */
	private boolean								mSignInClicked				= false;
	private GoogleApiClient						mGoogleApiClient;
	/**
	 * Set only from a successful sign-in result in onResult; getUserToken, uploadProfile and
	 * saveGooglePlayrId all read from it.
	 */
	private GoogleSignInAccount					mGoogleSignInAccount;

	private static final String					DIALOG_ERROR				= "dialog_error";
	private static final String					STATE_RESOLVING_ERROR		= "resolving_error";
	/**
	 * Static so the static ErrorDialogFragment can write the resolution code. The negative
	 * starting values can never equal a generated code (0 to 65499), so onResult matches no branch
	 * for a screen that has not been launched yet.
	 */
	private static int							mRequestCodeSignIn			= -1;
	private static int							mRequestCodeAchievement		= -2;
	private static int							mRequestCodeLeaderboards	= -3;
	private static int							mRequestCodeVideoRecording	= -4;
	private static int							mRequestCodeErrorResoving	= -5;

	/**
	 * Callback contract between connect or disconnect and notifyListener; signInSucceeded and
	 * signInFailed clear the stored fields before calling, so one result is not delivered twice
	 * through them.
	 */
	interface GoogleSignInListener {
		void onSignInSucceeded(String userId, String userName);

		void onSignInFailed();
	}

	/**
	 * Listener of the pending connect or disconnect call; a second call made before the first
	 * result arrives replaces it.
	 */
	private GoogleSignInListener				mListener;
	/**
	 * Created in onStart to spot a changed account on the device; notified before mListener.
	 */
	private GoogleSignInListener				mInternalListener;

	/**
	 * Private so only getInstance builds it, and it needs a recent activity because the client
	 * anchors its popups to that activity's content view.
	 */
	private ProviderGoogleImpl() {
		super(AuthV4.ProviderType.GOOGLE);

		LoggerImpl.iB(null, "GoogleSignIn : Create the Google Api Client with access to Games");

		// The resource value wins; the configuration value is used only when the resource is null
		// or empty.
		String GoogleServerClientID = Resource.getString(Configuration.getContext(), "google_server_client_id");
		if (GoogleServerClientID == null || GoogleServerClientID.isEmpty())
			GoogleServerClientID = ConfigurationImpl.getInstance().getGoogleServerClientID();

		// The same client id is used for both the id token read by getUserToken and the server
		// auth code stored by saveGooglePlayrId.
		GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
				.requestEmail().requestId().requestProfile().requestIdToken(GoogleServerClientID)
				.requestServerAuthCode(GoogleServerClientID).build();

		mGoogleApiClient = new GoogleApiClient.Builder(Configuration.getContext()).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(Games.API).addScope(Games.SCOPE_GAMES)
				.addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
				.setViewForPopups(HiveActivity.getRecentActivity().findViewById(android.R.id.content)).build();
	}


	/**
	 * Double-checked locking: the unsynchronized check keeps later calls cheap, and the second
	 * check inside the lock stops two threads that both saw null from building two clients.
	 */
	public static ProviderGoogleImpl getInstance() {
		if (providerGoogleImpl == null) {
			synchronized (ProviderGoogleImpl.class) {
				if (providerGoogleImpl == null) {
					providerGoogleImpl = new ProviderGoogleImpl();
				}
			}
		}

		return providerGoogleImpl;
	}

	@Override
	protected void login(final ProviderImpl.ProviderLoginListener listener) {
		LoggerImpl.dB(AuthV4.TAG, "[Provider Google] Login");
		GoogleSignInListener googleSignInListener = new GoogleSignInListener() {
			@Override
			public void onSignInSucceeded(String playerId, String playerName) {
				String log = "[Provider Google] Connect succeeded" + "\n" + "playerId: " + playerId + "\n" + "playerName: " + playerName;
				LoggerImpl.dB(AuthV4.TAG, log);

				providerInfo.providerUserId = playerId;
				isLogIn = true;

				toMainThread(new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, log), listener);
			}

			@Override
			public void onSignInFailed() {
				LoggerImpl.wB(AuthV4.TAG, "[Provider Google] Connect Failed");
				providerInfo.providerUserId = null;
				isLogIn = false;

				toMainThread(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailLogin, "[Provider Google] Connect Failed"), listener);
			}
		};

		connect(googleSignInListener);
	}

	@Override
	protected void logout(final ProviderImpl.ProviderLogoutListener listener) {
		LoggerImpl.dB(AuthV4.TAG, "[Provider Google] logout");
		GoogleSignInListener googleSignInListener = new GoogleSignInListener() {
			@Override
			public void onSignInSucceeded(String playerId, String playerName) {
				String log = "[Provider Google] Disconnect succeeded" + "\n" + "playerId: " + playerId + "\n" + "playerName: " + playerName;
				LoggerImpl.dB(AuthV4.TAG, log);
				providerInfo.providerUserId = null;
				isLogIn = false;

				toMainThread(new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, log), listener);
			}

			@Override
			public void onSignInFailed() {
				LoggerImpl.wB(AuthV4.TAG, "[Provider Google] Disconnect Failed");
				providerInfo.providerUserId = null;
				isLogIn = false;

				toMainThread(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailLogout, "[Provider Google] Disconnect Failed"), listener);
			}
		};

		disconnect(googleSignInListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mResolvingConnectionFailure = savedInstanceState != null ? savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false) : false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingConnectionFailure);
	}

	@Override
	protected void onStart() {
		LoggerImpl.iB(null, "GoogleSignIn : onActivityStart");
		super.onStart();
		if (mSignInClicked) {
			mInternalListener = new GoogleSignInListener() {
				@Override
				public void onSignInSucceeded(String userId, String userName) {
					LoggerImpl.i("GoogleSignIn : notifyChangedProviderInfo" + " - \n" + "currentUserId : " + getUserId() + "\n" + " deviceUserId : " + userId + "\n");
					// This release-log line records only the lengths of the two ids, not the ids
					// themselves.
					LoggerImpl.iR(null, "GoogleSignIn : notifyChangedProviderInfo" + " - \n" + "currentUserId : " + (getUserId() != null ? getUserId().length() : 0) + "\n" + " deviceUserId : " + (userId != null ? userId.length() : 0) + "\n");
					// The update happens only when an id is already stored and differs from the
					// new one: stored "A" with device "B" becomes "B" and notifies, while an empty
					// stored id leaves everything unchanged.
					if (!TextUtils.isEmpty(getUserId()) && !TextUtils.equals(getUserId(), userId)) {
						providerInfo.providerUserId = userId;
						notifyChangedProviderInfo();
					}
				}

				@Override
				public void onSignInFailed() {}
			};

			boolean isConnect = false;
			AuthV4.PlayerInfo providerData = AuthV4Impl.getInstance().getPlayerInfo();
			if (providerData != null && providerData.providerInfoData != null) {
				AuthV4.ProviderInfo googleProvider = providerData.providerInfoData.get(AuthV4.ProviderType.GOOGLE);
				if (googleProvider != null && !TextUtils.isEmpty(googleProvider.providerUserId))
					isConnect = true;
			}

			if (isSetCheckProviderListener() && isLogIn && isConnect) {
				LoggerImpl.iB(null, "GoogleSignIn : onActivityStart internal connect SIGN_IN_MODE_REQUIRE");
				connect(mInternalListener);
			} else {
				LoggerImpl.iB(null, "GoogleSignIn : onActivityStart internal connect SIGN_IN_MODE_OPTIONAL");
				// mInternalListener was set above in this branch too, so if the silent connect
				// reaches onConnected, notifyListener(true) still delivers to it.
				mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
			}
		}
	}

	@Override
	protected void onStop() {
		LoggerImpl.iB(null, "GoogleSignIn : onActivityStop");
		super.onStop();
		if (mSignInClicked)
			mGoogleApiClient.disconnect();
	}

	@Override
	protected void onDestroy() {
		LoggerImpl.iB(null, "GoogleSignIn : onDestroy");
		super.onDestroy();
		mSignInClicked = false;
	}

	@Override
	protected void onResult(int requestCode, int responseCode, Intent intent) {
		super.onResult(requestCode, responseCode, intent);
		// On a successful sign-in the account is kept; if the client is already connected success
		// is reported now, otherwise the silent connect reports it later through onConnected or
		// onConnectionFailed.
		if (requestCode == mRequestCodeSignIn) {
			LoggerImpl.iB(null, "GoogleSignIn : onActivityResult responseCode= " + responseCode + ", intent=" + intent);
			mResolvingConnectionFailure = false;
			try {
				GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
				if (result.isSuccess()) {
					mGoogleSignInAccount = result.getSignInAccount();

					if (mGoogleApiClient.isConnected()) {
						notifyListener(true);
					} else {
						mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
					}
				} else {
					LoggerImpl.iB(null, "GoogleSignIn : onActivityResult Failed - " + result.getStatus());
					notifyListener(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
				notifyListener(false);
			}

		} else if (requestCode == mRequestCodeErrorResoving) {
			// After a resolution screen, a connect is retried only when the user accepted and the
			// client is neither connecting nor connected; every other case is reported as a
			// failure.
			mResolvingConnectionFailure = false;
			if (responseCode == Activity.RESULT_OK) {
				if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
					mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
				} else {
					notifyListener(false);
				}
			} else {
				notifyListener(false);
			}
		} else if (requestCode == mRequestCodeAchievement) {
			// A response code of 10001 becomes an AuthV4GoogleLogout result; any other code gives
			// a default ResultAPI. The listener is optional.
			ResultAPI result = null;
			if (responseCode == 10001) {
				result = new ResultAPI(ResultAPI.Code.AuthV4GoogleLogout, "");
			} else {
				result = new ResultAPI();
			}

			if (googleAchievementsListener != null) {
				googleAchievementsListener.onAchievementsResult(result);
			}
		} else if (requestCode == mRequestCodeLeaderboards) {
			ResultAPI result = null;
			// Same mapping as the achievements branch, delivered to the leaderboards listener.
			if (responseCode == 10001) {
				result = new ResultAPI(ResultAPI.Code.AuthV4GoogleLogout, "");
			} else {
				result = new ResultAPI();
			}

			if (googleLeaderboardsListener != null) {
				googleLeaderboardsListener.onLeaderboardsResult(result);
			}
		} else if (requestCode == mRequestCodeVideoRecording) {

		}
	}

	@Override
	protected void uploadProfile() {
		uploadProfile(null);
	}

	@Override
	protected void uploadProfile(final ProviderUploadProfileListener listener) {
		// Requires both a login and a signed-in account; otherwise a result with -9 is posted to
		// the main thread, and only if a listener exists.
		if (!isLogIn() || mGoogleSignInAccount == null) {
			LoggerImpl.wB(null, "[Provider Google] uploadProfile ignored.");
			mainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onProviderUploadProfileListener(new ResultAPI(-9, ResultAPI.Code.AuthV4GoogleResponseFailUploadProfile, "[Provider Google] uploadProfile ignored."));
					}
				}
			});
			return;
		}

		String pictureURL = null, nickname = null;
		GoogleSignInAccount user = mGoogleSignInAccount;

		if (user != null) {
			// A missing photo gives a null picture URL, which is passed to the upload unchanged.
			pictureURL = user.getPhotoUrl() != null ? user.getPhotoUrl().toString() : null;
			nickname = user.getDisplayName();
		}

		ProfileNetwork.getInstance().upload(AuthV4.ProviderType.GOOGLE, pictureURL, nickname, new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				// A network failure is replaced by a -98 result with its own code; a success is
				// forwarded to the listener as the network returned it.
				if (result.isFailure()) {
					ResultAPI failureProfile = new ResultAPI(-98, ResultAPI.Code.AuthV4GoogleNetworkErrorUploadProfile, "");
					LoggerImpl.dB(null, "[Provider Facebook] uploadProfile: " + failureProfile);

					if (listener != null) {
						listener.onProviderUploadProfileListener(failureProfile);
					}
				} else {
					LoggerImpl.dB(null, "[Provider Google] uploadProfile: " + result);

					if (listener != null) {
						listener.onProviderUploadProfileListener(result);
					}
				}
			}
		});
	}

	@Override
	public String getUserToken() {
		// Returns the id token only while logged in with an account held; in every other case it
		// returns null.
		return isLogIn() && mGoogleSignInAccount != null ? mGoogleSignInAccount.getIdToken() : null;
	}

	/**
	 * Always launches the sign-in screen, even when already connected, under a fresh request code
	 * that onResult matches. It also switches on the lifecycle hooks and replaces any pending
	 * listener.
	 */
	protected void connect(GoogleSignInListener listener) {
		LoggerImpl.iB(null, "GoogleSignIn : call connect()");
		mSignInClicked = true;
		mListener = listener;
		mRequestCodeSignIn = generatorRequestCode();
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
		HiveActivity.getRecentActivity().startActivityForResult(signInIntent, mRequestCodeSignIn);
	}

	/**
	 * Signs out of Games only when connected, then disconnects and inspects the connection state
	 * right away. If the client is down, success with a null id and name is posted; otherwise
	 * failure goes through notifyListener.
	 */
	protected void disconnect(GoogleSignInListener listener) {
		LoggerImpl.iB(null, "GoogleSignIn : call disconnect()");
		mSignInClicked = true;
		mListener = listener;

		if (isConnected()) {
			try {
				Games.signOut(mGoogleApiClient);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		mGoogleApiClient.disconnect();

		if (!isConnected()) {
			final GoogleSignInListener disconnectListener = listener;
			mainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					// Clears mListener only if it still holds this call's listener, so a connect
					// started in the meantime keeps its own.
					if (mListener == disconnectListener)
						mListener = null;
					if (disconnectListener != null)
						disconnectListener.onSignInSucceeded(null, null);
				}
			});
			// The toast is shown only when logging is enabled.
			if (Configuration.getUseLog())
				Toast.makeText(Configuration.getContext(), "Google Sign-In Disconnected.", Toast.LENGTH_SHORT).show();
		} else {
			notifyListener(false);
			if (Configuration.getUseLog())
				Toast.makeText(Configuration.getContext(), "Google Sign-In Disconnect failed.", Toast.LENGTH_SHORT).show();
		}
	}

	public boolean isConnected() {
		// Both checks must hold: the client is connected and the Games API is among its connected
		// APIs.
		return mGoogleApiClient.isConnected() && mGoogleApiClient.hasConnectedApi(Games.API);
	}

	/**
	 * An empty id is logged and ignored. When not connected it logs in first and reveals on
	 * success; a failed login is dropped silently. Any exception from the Games call disconnects
	 * the client.
	 */
	public void achievementsReveal(final String achievmentId) {
		if (TextUtils.isEmpty(achievmentId)) {
			LoggerImpl.eB(null, "[ProviderGoogle] achievementsReveal - achievmentId is empty");
			return;
		}

		if (isConnected()) {
			try {
				Games.Achievements.reveal(mGoogleApiClient, achievmentId);
			} catch (Exception e) {
				e.printStackTrace();
				mGoogleApiClient.disconnect();
			}
		} else {
			login(new ProviderImpl.ProviderLoginListener() {
				@Override
				public void onProviderLoginListener(ResultAPI result) {
					if (result.isSuccess()) {
						try {
							Games.Achievements.reveal(mGoogleApiClient, achievmentId);
						} catch (Exception e) {
							e.printStackTrace();
							mGoogleApiClient.disconnect();
						}
					}
				}
			});
		}
	}


	/**
	 * Same flow as achievementsReveal, with an unlock in place of the reveal.
	 */
	public void achievementsUnlock(final String achievmentId) {
		if (TextUtils.isEmpty(achievmentId)) {
			LoggerImpl.eB(null, "[ProviderGoogle] achievementsUnlock - achievmentId is empty");
			return;
		}

		if (isConnected()) {
			try {
				Games.Achievements.unlock(mGoogleApiClient, achievmentId);
			} catch (Exception e) {
				e.printStackTrace();
				mGoogleApiClient.disconnect();
			}
		} else {
			login(new ProviderImpl.ProviderLoginListener() {
				@Override
				public void onProviderLoginListener(ResultAPI result) {
					if (result.isSuccess()) {
						try {
							Games.Achievements.unlock(mGoogleApiClient, achievmentId);
						} catch (Exception e) {
							e.printStackTrace();
							mGoogleApiClient.disconnect();
						}
					}
				}
			});
		}
	}

	/**
	 * Same flow as achievementsReveal; value is passed to the increment unchanged.
	 */
	public void achievementsIncrement(final String incrementalAchievmentId, final int value) {
		if (TextUtils.isEmpty(incrementalAchievmentId)) {
			LoggerImpl.eB(null, "[ProviderGoogle] achievementsIncrement - incrementalAchievmentId is empty");
			return;
		}

		if (isConnected()) {
			try {
				Games.Achievements.increment(mGoogleApiClient, incrementalAchievmentId, value);
			} catch (Exception e) {
				e.printStackTrace();
				mGoogleApiClient.disconnect();
			}
		} else {
			login(new ProviderImpl.ProviderLoginListener() {
				@Override
				public void onProviderLoginListener(ResultAPI result) {
					if (result.isSuccess()) {
						try {
							Games.Achievements.increment(mGoogleApiClient, incrementalAchievmentId, value);
						} catch (Exception e) {
							e.printStackTrace();
							mGoogleApiClient.disconnect();
						}
					}
				}
			});
		}
	}

	/**
	 * Kept across the screen launch so onResult and the failure paths can answer the last caller
	 * of showAchievements.
	 */
	private ProviderGoogle.GoogleAchievementsListener googleAchievementsListener;

	/**
	 * When connected, it opens the achievements screen for a result; otherwise it logs in first. A
	 * launch exception disconnects the client and posts a ShowAchievements failure, and a failed
	 * login forwards the login result itself, all on the main thread.
	 */
	public void showAchievements(ProviderGoogle.GoogleAchievementsListener listener) {
		googleAchievementsListener = listener;

		if (isConnected()) {
			try {
				// A fresh code is taken before each launch so onResult can match this screen.
				mRequestCodeAchievement = generatorRequestCode();
				HiveActivity.getRecentActivity().startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), mRequestCodeAchievement);
			} catch (final Exception e) {
				e.printStackTrace();
				mGoogleApiClient.disconnect();
				mainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						if (googleAchievementsListener != null) {
							googleAchievementsListener.onAchievementsResult(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailShowAchievements, e.toString()));
						}
					}
				});
			}
		} else {
			login(new ProviderImpl.ProviderLoginListener() {
				@Override
				public void onProviderLoginListener(final ResultAPI result) {
					if (result.isSuccess()) {
						try {
							mRequestCodeAchievement = generatorRequestCode();
							HiveActivity.getRecentActivity().startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), mRequestCodeAchievement);
						} catch (final Exception e) {
							e.printStackTrace();
							mGoogleApiClient.disconnect();
							mainThreadHandler.post(new Runnable() {
								@Override
								public void run() {
									if (googleAchievementsListener != null) {
										googleAchievementsListener.onAchievementsResult(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailShowAchievements, e.toString()));
									}
								}
							});
						}
					} else {
						mainThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								if (googleAchievementsListener != null) {
									googleAchievementsListener.onAchievementsResult(result);
								}
							}
						});
					}

				}
			});
		}
	}

	/**
	 * An empty leaderboard id is ignored; otherwise it submits now if connected, or after a
	 * successful login, and disconnects the client on any exception.
	 */
	public void leaderboardsSubmitScore(final String leaderboardId, final long score) {
		if (TextUtils.isEmpty(leaderboardId)) {
			LoggerImpl.eB(null, "[ProviderGoogle] leaderboardsSubmitScore - leaderboardId is empty");
			return;
		}

		if (isConnected()) {
			try {
				Games.Leaderboards.submitScore(mGoogleApiClient, leaderboardId, score);
			} catch (Exception e) {
				e.printStackTrace();
				mGoogleApiClient.disconnect();
			}
		} else {
			login(new ProviderImpl.ProviderLoginListener() {
				@Override
				public void onProviderLoginListener(ResultAPI result) {
					if (result.isSuccess()) {
						try {
							Games.Leaderboards.submitScore(mGoogleApiClient, leaderboardId, score);
						} catch (Exception e) {
							e.printStackTrace();
							mGoogleApiClient.disconnect();
						}
					}
				}
			});
		}
	}

	/**
	 * Kept so onResult and the failure paths can answer the last caller of showLeaderboards.
	 */
	private ProviderGoogle.GoogleLeaderboardsListener googleLeaderboardsListener;

	/**
	 * Same flow as showAchievements, but it opens the list of all leaderboards and reports
	 * failures with the ShowLeaderboards code.
	 */
	public void showLeaderboards(ProviderGoogle.GoogleLeaderboardsListener listener) {
		this.googleLeaderboardsListener = listener;

		if (isConnected()) {
			try {
				mRequestCodeLeaderboards = generatorRequestCode();
				HiveActivity.getRecentActivity().startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient), mRequestCodeLeaderboards);
			} catch (final Exception e) {
				e.printStackTrace();
				mGoogleApiClient.disconnect();
				mainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						if (googleLeaderboardsListener != null) {
							googleLeaderboardsListener.onLeaderboardsResult(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailShowLeaderboards, e.toString()));

						}
					}
				});
			}
		} else {
			login(new ProviderImpl.ProviderLoginListener() {
				@Override
				public void onProviderLoginListener(final ResultAPI result) {
					if (result.isSuccess()) {
						try {
							mRequestCodeLeaderboards = generatorRequestCode();
							HiveActivity.getRecentActivity().startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient), mRequestCodeLeaderboards);
						} catch (final Exception e) {
							e.printStackTrace();
							mGoogleApiClient.disconnect();
							mainThreadHandler.post(new Runnable() {
								@Override
								public void run() {
									if (googleLeaderboardsListener != null) {
										googleLeaderboardsListener.onLeaderboardsResult(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailShowLeaderboards, e.toString()));
									}
								}
							});
						}
					} else {
						mainThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								if (googleLeaderboardsListener != null) {
									googleLeaderboardsListener.onLeaderboardsResult(result);
								}
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Unlike the other Games calls it never logs in; when not connected it only logs a warning,
	 * and onResult does nothing for its code.
	 */
	public void showVideoRecording() {
		if (!isConnected()) {
			LoggerImpl.wB(null, "[ProviderGoogle] showVideoRecording - not connected");
			return;
		}
		mRequestCodeVideoRecording = generatorRequestCode();
		HiveActivity.getRecentActivity().startActivityForResult(Games.Videos.getCaptureOverlayIntent(mGoogleApiClient), mRequestCodeVideoRecording);
	}

	@Override
	public void onConnected(@Nullable Bundle connectionHint) {
		LoggerImpl.iB(null, "GoogleSignIn : onConnected");
		if (Configuration.getUseLog())
			Toast.makeText(Configuration.getContext(), "Google Sign-In Connected.", Toast.LENGTH_SHORT).show();

		notifyListener(true);
	}

	@Override
	public void onConnectionSuspended(int i) {
		LoggerImpl.iB(null, "GoogleSignIn : onConnectionSuspended");
		mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult result) {
		LoggerImpl.iB(null, "GoogleSignIn : onConnectionFailed, result: " + result);

		if (mResolvingConnectionFailure) {
			return;
		}

		if (result.hasResolution()) {
			try {
				LoggerImpl.iB(null, "GoogleSignIn : startResolutionForResult");
				mRequestCodeErrorResoving = generatorRequestCode();
				result.startResolutionForResult(HiveActivity.getRecentActivity(), mRequestCodeErrorResoving);
				// Set only after the launch succeeded, so a launch that throws leaves the flag
				// false for the retry or failure path.
				mResolvingConnectionFailure = true;
			} catch (IntentSender.SendIntentException e) {
				// If the resolution intent cannot be sent, a silent reconnect is tried instead of
				// reporting failure.
				mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
			} catch (Exception exception) {
				LoggerImpl.wB(null, "GoogleSignIn : onConnectionFailed exception: " + exception.toString());
				mResolvingConnectionFailure = false;
				notifyListener(false);
			}

		} else {
			showErrorDialog(result.getErrorCode());
			mResolvingConnectionFailure = true;
		}
	}


	/**
	 * The error code travels in the fragment arguments so that it survives when the framework
	 * rebuilds the fragment.
	 */
	private void showErrorDialog(int errorCode) {
		LoggerImpl.iB(null, "GoogleSignIn : showErrorDialog");
		ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
		Bundle args = new Bundle();
		args.putInt(DIALOG_ERROR, errorCode);
		dialogFragment.setArguments(args);
		dialogFragment.show(HiveActivity.getRecentActivity().getFragmentManager(), "errordialog");
	}

	/* Called from ErrorDialogFragment when the dialog is dismissed. */
	private void onDialogDismissed() {
		mResolvingConnectionFailure = false;
	}

	/**
	 * Always posts to the main thread. Success still has to pass saveGooglePlayrId, and an empty
	 * id there turns it into signInFailed.
	 */
	private void notifyListener(final boolean isSuccess) {
		LoggerImpl.iB(null, "GoogleSignIn : notifyListener " + isSuccess);
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isSuccess) {
					saveGooglePlayrId(new GooglePlayerIdSaveListener() {
						@Override
						public void onGooglePlayerIdSavedComplete(String playerId, String playerName) {
							if (TextUtils.isEmpty(playerId))
								signInFailed();
							else
								signInSucceeded(playerId, playerName);
						}
					});
				} else
					signInFailed();
			}
		});
	}

	/**
	 * The internal listener from onStart is notified first, then mListener if it is a different
	 * listener. Both are cleared.
	 */
	private void signInSucceeded(String userId, String userName) {
		GoogleSignInListener internalListener = mInternalListener;
		GoogleSignInListener listener = mListener;
		mInternalListener = null;
		mListener = null;

		if (internalListener != null) {
			internalListener.onSignInSucceeded(userId, userName);
		}
		if (listener != null && listener != internalListener) {
			listener.onSignInSucceeded(userId, userName);
		}
	}

	/**
	 * Same order and clearing as signInSucceeded, calling onSignInFailed instead.
	 */
	private void signInFailed() {
		GoogleSignInListener internalListener = mInternalListener;
		GoogleSignInListener listener = mListener;
		mInternalListener = null;
		mListener = null;

		if (internalListener != null) {
			internalListener.onSignInFailed();
		}
		if (listener != null && listener != internalListener) {
			listener.onSignInFailed();
		}
	}

	/**
	 * nextInt(65500) yields 0 to 65499, so the result is never negative; for example, a draw of
	 * 4021 returns 4021.
	 */
	private static int generatorRequestCode() {
		SecureRandom rand = new SecureRandom();
		int rnd = rand.nextInt(65500);
		return rnd >= 0 ? rnd : (-rnd);
	}

	/* A helper fragment to display an error dialog */
	public static class ErrorDialogFragment extends DialogFragment {
		/**
		 * Public no-argument constructor so the framework can recreate the fragment.
		 */
		public ErrorDialogFragment() {
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// A new code is drawn for the dialog's own resolution request, which onResult handles
			// like a resolution screen.
			mRequestCodeErrorResoving = generatorRequestCode();
			int errorCode = this.getArguments().getInt(DIALOG_ERROR);
			return GoogleApiAvailability.getInstance().getErrorDialog(this.getActivity(), errorCode, mRequestCodeErrorResoving);
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			// Clears the resolving flag on the singleton, so the next connection failure is
			// handled again.
			ProviderGoogleImpl.getInstance().onDialogDismissed();
		}
	}

	@Override
	protected void getFriends(final ProviderImpl.ProviderFriendsListener listener) {
		LoggerImpl.wB(AuthV4.TAG, "[getFriends] Google is not supported provider.");
		if (listener != null) {
			mainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onProviderFriendsListener(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4ProviderNotSupportGetFriends, "[getFriends] Google is not supported provider."), null);
				}
			});
		}
	}

	/**
	 * Without an account id, saveListener gets a null id, which notifyListener reports as a failure.
	 */
	private void saveGooglePlayrId(final GooglePlayerIdSaveListener saveListener) {
		// Without an account id, saveListener gets a null id and name at once and nothing is
		// stored.
		final String GooglePlayerId = (mGoogleSignInAccount != null ? mGoogleSignInAccount.getId() : null);
		final String playerName = (mGoogleSignInAccount != null ? mGoogleSignInAccount.getDisplayName() : null);

		if (TextUtils.isEmpty(GooglePlayerId)) {
			saveListener.onGooglePlayerIdSavedComplete(null, null);
			return;
		}

		// When the player-id task succeeds, two entries are written to google_games.prop: account
		// id to player id, and player id to server auth code. With account "a1", player "p9" and
		// code "c", that gives a1=p9 and p9=c. The listener is called whether or not the task
		// succeeded, and it always receives the account id.
		Games.getPlayersClient(Configuration.getContext(), mGoogleSignInAccount)
				.getCurrentPlayerId()
				.addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(@NonNull Task<String> task) {
						if (task.isSuccessful()) {
							String playerId = task.getResult();
							String serverAuthCode = mGoogleSignInAccount.getServerAuthCode();

							Property prop = new Property("google_games.prop");
							prop.setValue(GooglePlayerId, playerId);
							prop.setValue(playerId, serverAuthCode);
							prop.writeProperties();
						}
						saveListener.onGooglePlayerIdSavedComplete(GooglePlayerId, playerName);
					}
				});
	}

	/**
	 * Reads back what saveGooglePlayrId stored, first the player id under the provider user id and
	 * then the auth code under that player id; missing entries give empty strings. The listener is
	 * called synchronously and must not be null.
	 */
	public void getGooglePlayerId(ProviderGoogle.GooglePlayerIdListener listener) {
		String GooglePlayerId = "";
		String GoogleServerAuthCode = "";

		if (!AuthV4Impl.getInstance().hasGoogleProvider()) {
			listener.onPlayerIdResult(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4GoogleNotSupported), "", "");
			return;
		}

		AuthV4.PlayerInfo playerInfo = AuthV4.getPlayerInfo();
		if (playerInfo != null && playerInfo.providerInfoData != null) {
			AuthV4.ProviderInfo googleProvider = playerInfo.providerInfoData.get(AuthV4.ProviderType.GOOGLE);
			if (googleProvider != null && !TextUtils.isEmpty(googleProvider.providerUserId)) {
				Property prop = new Property("google_games.prop");
				prop.loadProperties();

				GooglePlayerId = prop.getValue(googleProvider.providerUserId, "");
				GoogleServerAuthCode = prop.getValue(GooglePlayerId, "");
			}
		}

		listener.onPlayerIdResult(new ResultAPI(), GooglePlayerId, GoogleServerAuthCode);
	}

	@Override
	protected void logout(ProviderImpl.ProviderLogoutListener listener, boolean z) {}

	/**
	 * Receives the account id and display name from saveGooglePlayrId, or nulls when there is no
	 * account id.
	 */
	public interface GooglePlayerIdSaveListener {
		void onGooglePlayerIdSavedComplete(String playerId, String playerName);
	}
}
