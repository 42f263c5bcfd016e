/*
 * Connects a Google sign-in client and reads the signed-in account's profile through one shared
 * instance. getMyProfile checks the connection and, when it is not connected, runs connect.
 * connect first asks updateServerFlag for a retry limit and compares it with the stored failure
 * count. Only then does it start a background thread that builds or reuses the static
 * GoogleApiClient and launches sign-in through SocialHiveImpl.ActivityRequestManager. Activity
 * results and client callbacks finish the flow by connecting the client or by reporting cancel or
 * error through StatusCallback. The "social.pgs.retry_count" property counts resolutions that
 * ended with result code 0, is reset on connect and disconnect, and blocks connect once it reaches
 * the limit.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.SocialGoogle;
import com.galvivo.SocialHive;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;

import java.util.ArrayList;

public class SocialGoogleImpl {
	static final String TAG = SocialGoogleImpl.class.getSimpleName();
	/**
	 * allow passes the retry limit that connect compares with the stored failure count, and
	 * disallow passes an error that connect forwards unchanged.
	 */
	interface ServerAllowCallback {
		void allow(int maxRetry);
		void disallow(ResultAPI error);
	}
	
	/**
	 * Reports how a connect attempt ended; getMyProfile retries itself on onSuccess and turns the
	 * other two outcomes into profile results.
	 */
	interface StatusCallback {
		void onSuccess();
		void onCancel();
		void onError(ResultAPI error);
	}

	/**
	 * Created once in the static initializer below and returned by getInstance.
	 */
	private static final SocialGoogleImpl socialGoogleImpl;
	/**
	 * Shared by every call and by the connect thread; disconnect and failed or cancelled profile
	 * requests set it to null so the next connect builds a new client.
	 */
	private static GoogleApiClient googleApiClient;
	/**
	 * Set from the sign-in activity result and cleared on sign-out; getMyProfile reads it to fill
	 * the profile.
	 */
	private static GoogleSignInAccount googleSignInAccount;
	
	public static SocialGoogleImpl getInstance() {
		return socialGoogleImpl;
	}
	
	static {
		socialGoogleImpl = new SocialGoogleImpl();
	}

	private SocialGoogleImpl() { }

	/**
	 * Returns null on every call; no player id is kept here.
	 */
	public String getPlayerId() {
		return null;
	}

	public String getPlayerName() {
		return null;
	}


	public void getMyProfile(SocialGoogle.SocialProfileGoogleListener listener) {
		// Without initialization the listener, if one is given, gets NEED_INITIALIZE and no
		// connection is tried; past this check the listener is called without a null check, so
		// callers must pass one.
		if (!AuthImpl.getInstance().getIsInitialize()) {
			if (listener != null) {
				listener.onProfile(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialGoogleNotInitialized, ""), null);
			}
			return;
		}

		// A connected client with no stored account is treated as a cancelled sign-in: it is
		// disconnected and reported as CANCELED.
		if (isConnected()) {
			ArrayList<SocialGoogle.ProfileGoogle> profileGoogles = new ArrayList<SocialGoogle.ProfileGoogle>();
			SocialGoogle.ProfileGoogle profile = new SocialGoogle.ProfileGoogle();
			if (googleSignInAccount != null)
			{
				profile.userId = googleSignInAccount.getId();
				profile.email = googleSignInAccount.getEmail();
				profile.displayName = googleSignInAccount.getDisplayName();
				// A missing photo URL becomes an empty string rather than null.
				profile.profileImageUrl = (googleSignInAccount.getPhotoUrl() == null) ? "" : googleSignInAccount.getPhotoUrl().toString();
				profileGoogles.add(profile);
				// Success carries a list that holds exactly one profile.
				listener.onProfile(new ResultAPI(), profileGoogles);
			}
			else {
				disconnect();
				listener.onProfile(new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialGoogleResponseFailGetProfile, "User Canceled"), null);
			}
		}
		else
		{
			// When not connected, connect runs first, and on success this method is called again
			// so it takes the connected branch above.
			connect(new StatusCallback() {
				@Override
				public void onSuccess() {
					getMyProfile(listener);
				}
				@Override
				public void onCancel() {
					listener.onProfile(new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialGoogleCancelGetProfile, ""), null);
					// Dropping the client makes the next connect build a new one instead of
					// reusing this one.
					googleApiClient = null;
				}
				@Override
				public void onError(ResultAPI error) {
					listener.onProfile(error, null);
					// A client that is still connecting belongs to an earlier request and is kept.
					if (googleApiClient != null && !googleApiClient.isConnecting()) {
						googleApiClient = null;
					}
				}
			});
		}
	}
	/**
	 * Google has no friends list to read, so every call is answered as not supported.
	 */
	public void getFriends(SocialHive.FriendType friendType, SocialGoogle.SocialProfileGoogleListener listener) {
		if (listener != null) {
			listener.onProfile(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.SocialGoogleResponseFailGetProfile, "getFriends is not supported by Google"), null);
		}
	}
	
	private void connect(final StatusCallback callback) {
		LoggerImpl.iB(TAG, "connect()");
        // Properties are loaded before the retry count is read in allow below.
        if (!Property.getInstance().isLoaded())
        {
            Property.getInstance().loadProperties(Configuration.getContext());
        }
        // The thread is only built here; it starts inside allow below, after the retry limit check
        // passes.
        final Thread connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Locking on the class keeps two connect threads from building or checking the
                // shared client at the same time.
                synchronized (SocialGoogleImpl.class) {
                if (googleApiClient == null)
                {
                    Context cont = Configuration.getContext();
	                // The sign-in options request the email so getMyProfile can fill
	                // profile.email.
	                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
			                .requestEmail()
			                .build();
                    googleApiClient = new GoogleApiClient.Builder(cont)
		                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                            .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                                @Override
                                public void onConnected(Bundle bundle) {
                                    LoggerImpl.iB(TAG, "onConnected( " + bundle + " )");
	                                // A successful connection clears the cancel counter so later
	                                // connects start counting from zero.
	                                Property.getInstance().setValue("social.pgs.retry_count", String.valueOf(0));
	                                // Properties are written explicitly only when autosave is off.
	                                if (!Property.getInstance().isAutosave())
                                    {
		                                Property.getInstance().writeProperties(Configuration.getContext());
                                    }
                                    callback.onSuccess();
                                }

                                @Override
                                public void onConnectionSuspended(int i) {
                                    LoggerImpl.iB(TAG, "onConnectionSuspended( " + i + " )");
                                    // After a suspension the client reconnects with the same mode
                                    // used by every other connect call in this class.
                                    googleApiClient.connect(2);
                                }
                            })
                            .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                                // Set while a resolution activity is pending so that a second
                                // failure callback does not launch another one.
                                private boolean isIntentInProgress;
                                @Override
                                public void onConnectionFailed(final ConnectionResult connectionResult) {
                                    LoggerImpl.iB(TAG, "onConnectionFailed : " + connectionResult.toString());
                                    if (isIntentInProgress)
                                    {
                                        LoggerImpl.iB(TAG, "onConnectionFailed : IntentInProgrssing");
                                        return;
                                    }

                                    if (!isIntentInProgress && connectionResult.hasResolution())
                                    {
                                        // The request manager calls Request to launch the
                                        // resolution and later routes the result with RC_SIGN_IN
                                        // to onActivityResult.
                                        SocialHiveImpl.ActivityRequestManager.sendRequest(new SocialHiveImpl.ActivityResult() {
                                            final int RC_SIGN_IN = 19000;

                                            @Override
                                            public boolean Request() {
                                                try {
                                                    isIntentInProgress = true;
                                                    // Launching needs the most recent activity; if it
                                                    // throws, the catch clears the flag and reports an
                                                    // error, and Request returns false.
                                                    connectionResult.startResolutionForResult(HiveActivity.getRecentActivity(), RC_SIGN_IN);
                                                    return true;
                                                } catch (Exception e) {
                                                    // If the resolution cannot be launched, the flag is
                                                    // cleared and the attempt ends with an error.
                                                    isIntentInProgress = false;
                                                    callback.onError(new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialGoogleResponseFailConnect, e.getMessage()));
                                                }
                                                return false;
                                            }

                                            @Override
                                            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                                                isIntentInProgress = false;
                                                // RESULT_OK means the user resolved the problem, so
                                                // the client connects again unless it is already
                                                // connected.
                                                if (resultCode == Activity.RESULT_OK)
                                                {
                                                    try {
                                                        if (googleApiClient == null) {
                                                            throw new NullPointerException("googleApiClient is null");
                                                        }
                                                        if (!googleApiClient.isConnected()) {
                                                            googleApiClient.connect(2);
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        callback.onError(new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialGoogleResponseFailConnect, e.getMessage()));
                                                    }
                                                }
                                                else if(resultCode == 0) {
                                                    // Result code 0 (Activity.RESULT_CANCELED) counts as
                                                    // one more cancelled attempt: for example a stored
                                                    // count of 2 becomes 3, and with a limit of 3 the
                                                    // next connect ends in the over-retry error.
                                                    int failedCount = Integer.parseInt(Property.getInstance().getValue("social.pgs.retry_count", "0"));
                                                    if (failedCount <= 0xFF) failedCount++;				//Stops counting at 256
                                                    Property.getInstance().setValue("social.pgs.retry_count", String.valueOf(failedCount));
                                                    if (!Property.getInstance().isAutosave()) {
                                                        Property.getInstance().writeProperties(Configuration.getContext());
                                                    }
                                                    callback.onCancel();
                                                }
                                                else {
                                                    // Any other result code is passed back inside the
                                                    // error message.
                                                    callback.onError(new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialGoogleResponseFailConnect,
                                                            "resultCode : " + String.valueOf(resultCode)));
                                                }
                                            }

                                            @Override
                                            public int RequestCode() {
                                                return RC_SIGN_IN;
                                            }
                                        });
                                    }
                                    else
                                    {
                                        // When there is no resolution, only the three error codes
                                        // checked here get the Play services error dialog.
                                        final int errorCode = connectionResult.getErrorCode();
                                        if (errorCode == 1 || errorCode == 2 || errorCode == 3) {
                                            SocialHiveImpl.ActivityRequestManager.sendRequest(new SocialHiveImpl.ActivityResult() {
                                                final int RC_ERROR_RESOLVE = 19001;
                                                // Keeps a reference to this request so the dialog's
                                                // cancel listener can remove it from the manager.
                                                SocialHiveImpl.ActivityResult request = this;

                                                public boolean Request() {
                                                    Dialog err = GooglePlayServicesUtil.getErrorDialog(errorCode, HiveActivity.getRecentActivity(),
                                                            RC_ERROR_RESOLVE, new DialogInterface.OnCancelListener() {
                                                                @Override
                                                                public void onCancel(DialogInterface dialogInterface) {
                                                                    // A cancelled dialog produces no activity result, so
                                                                    // the request is removed before the error is
                                                                    // reported.
                                                                    SocialHiveImpl.ActivityRequestManager.removeRequest(request);
                                                                    callback.onError(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.SocialGoogleCancelConnect, connectionResult.toString()));
                                                                }
                                                            });
                                                    err.show();
                                                    return true;
                                                }

                                                @Override
                                                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                                                    LoggerImpl.iB(TAG, "GooglePlayService - errorDialog recover result :" + resultCode + "Intent data" + data);
                                                    if (resultCode == Activity.RESULT_OK) {
                                                        try {
                                                            if (googleApiClient == null) {
                                                                throw new NullPointerException("googleApiClient is null");
                                                            }
                                                            if (!googleApiClient.isConnected()) {
                                                                googleApiClient.connect(2);
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            callback.onError(new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialGoogleResponseFailConnect, e.getMessage()));
                                                        }
                                                    } else {
                                                        // Any result other than OK from the dialog's
                                                        // activity ends the attempt with the connection
                                                        // result text.
                                                        callback.onError(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.SocialGoogleResponseFailConnect, connectionResult.toString()));
                                                    }
                                                }

                                                @Override
                                                public int RequestCode() {
                                                    return RC_ERROR_RESOLVE;
                                                }
                                            });
                                        }
                                        else {
                                            //Only error codes 1~3 are resolved through the error dialog
                                            callback.onError(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.SocialGoogleResponseFailConnect, connectionResult.toString()));
                                        }
                                    }
                                }
                            }).build();
                }
                else if (googleApiClient.isConnecting())
                {
                    // A client that is still connecting means another attempt is running, so this
                    // one fails with IN_PROGRESS and launches no sign-in.
                    callback.onError(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.SocialGoogleInProgressConnect, ""));
                    return;
                }

                // Reached with a newly built client or an existing one that is not connecting; the
                // sign-in screen opens on the most recent activity with request code RC_CONNECT.
                SocialHiveImpl.ActivityRequestManager.sendRequest(new SocialHiveImpl.ActivityResult() {
                    final int RC_CONNECT = 24535;

                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
						try {
							// The account is stored before connecting so getMyProfile can read it
							// once onConnected reports success; a missing result or a null client
							// lands in the catch and is reported as an error.
							googleSignInAccount = Auth.GoogleSignInApi.getSignInResultFromIntent(data).getSignInAccount();
							if (googleApiClient == null) {
								throw new NullPointerException("googleApiClient is null");
							}
							googleApiClient.connect(2);
						}
						catch (Exception e) {
							e.printStackTrace();
							callback.onError(new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialGoogleResponseFailConnect, e.getMessage()));
						}
                    }

                    @Override
                    public boolean Request() {
	                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
	                    HiveActivity.getRecentActivity().startActivityForResult(signInIntent, RC_CONNECT);
                        return true;
                    }

                    @Override
                    public int RequestCode() {
                        return RC_CONNECT;
                    }
                });
                }
            }
        },"connect");

		// updateServerFlag decides whether the thread runs: allow checks the stored count against
		// maxRetry, and disallow forwards its error.
		updateServerFlag(new ServerAllowCallback() {
			@Override
			public void allow(int maxRetry) {
				int failedCount = Integer.parseInt(Property.getInstance().getValue("social.pgs.retry_count", "0"));
				// Example: with maxRetry 3, counts 0 to 2 start the thread, while a count of 3
				// reports "Over retry 3time" and disconnects, which also resets the count to 0.
				if (failedCount >= maxRetry)
				{
					String error = "Over retry " + String.valueOf(maxRetry) + "time";
					callback.onError(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.SocialGoogleResponseFailConnect, error));
					disconnect();
				}
				else
				{
					LoggerImpl.iB(TAG, "PGS Login Try " + failedCount + " / " + maxRetry);
					connectThread.start();
				}
			}

			@Override
			public void disallow(ResultAPI error) {
				callback.onError(error);
			}
		});
	}
	
	/**
	 * Returns false when no client exists, so it can be called before any connect.
	 */
	public boolean isConnected() {
        if (googleApiClient == null)
        {
            return false;
        }
        return googleApiClient.isConnected();
	}
	
	public void disconnect() {
		// Sign-out runs only when the client is connected and has the sign-in API; an exception
		// there is printed and the disconnect still goes on.
		if (isConnected()) {
			try {
				if (googleApiClient.hasConnectedApi(Auth.GOOGLE_SIGN_IN_API)) {
					Auth.GoogleSignInApi.signOut(googleApiClient);
					googleSignInAccount = null;
				}
			}
			catch (Exception ex){
				ex.printStackTrace();
			}
			googleApiClient.disconnect();
		}
        // The client and the retry count are reset even when nothing was connected, so the next
        // connect builds a new client and counts from zero.
        googleApiClient = null;

		Property.getInstance().setValue("social.pgs.retry_count", String.valueOf(0));
        if (!Property.getInstance().isAutosave())
        {
            Property.getInstance().writeProperties(Configuration.getContext());
        }
	}
	
	/**
	 * Answers at once with a retry limit of 3, without making a server request.
	 */
	private void updateServerFlag(final ServerAllowCallback callback) {
		callback.allow(3);
	}
}
