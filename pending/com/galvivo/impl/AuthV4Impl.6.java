package com.galvivo.impl;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import com.galvivo.Auth;
import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.auth.AdultConfirmDialog;
import com.galvivo.impl.auth.TermsDialog;
import com.galvivo.impl.authv4.AuthV4Network;
import com.galvivo.impl.authv4.AuthV4WebViewDialog;
import com.galvivo.impl.authv4.MembershipNetwork;
import com.galvivo.impl.social.HiveGraph;
import com.galvivo.impl.social.SocialDialog;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONObject;

/**
 * <pre>
 * AuthV4 class
 * </pre>
 *
 */
public class AuthV4Impl {
	/**
	 * Every public entry point checks this first. While false it reports -7 AuthV4NotInitialized
	 * and does nothing else.
	 */
	private boolean isSetup = false;
	/**
	 * While true, showAdultConfirm refuses with -3 AuthV4InProgress instead of opening its dialog.
	 */
	private boolean isInProgressSign = false;

	/**
	 * Null means no player is signed in. showAdultConfirm then refuses with -9 AuthV4NeedSignIn,
	 * and the cafe and inquiry pages skip the session refresh.
	 */
	private AuthV4.PlayerInfo currentPlayer = null;

	/**
	 * Listener callbacks are posted through this handler, including early failures. They run on
	 * the main thread in a later message, not inside the public call itself.
	 */
	private final Handler mainLooperHandler = new Handler(Looper.getMainLooper());

	/**
	 * Opens the profile web page for playerId, sending the device, app and session fields below as
	 * the POST body. The listener receives exactly one result: JSON failure, web view error, or
	 * Success when the page finishes.
	 */
	private void internalShowProfile(final String fApiName, long playerId, final boolean isMe, final AuthV4.AuthV4ShowProfileListener listener) {
		mainLooperHandler.post(new Runnable() {
			@Override
			public void run() {
				String did = Property.getInstance().getValue("authv4.did");
				AuthV4.ProviderInfo pi = currentPlayer.providerInfoData.get(AuthV4.ProviderType.HIVE);
				String userId = null;
				if(pi != null)
					userId = pi.providerUserId;
				String sessionKey = Property.getInstance().getValue("authv4.hive_session");
				JSONObject postData = new JSONObjectCI();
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
					postData.put("player_id", currentPlayer.playerId);
					postData.put("authorization", AuthV4Network.checkNull(currentPlayer.playerToken));
					postData.put("user_id", AuthV4Network.checkNull(userId));
					postData.put("session_key", AuthV4Network.checkNull(sessionKey));
					postData.put("is_ingame", "Y");
				} catch (Exception e) {
					String message = "[showProfile] invalid post data. " + e.toString();
					LoggerImpl.wB(AuthV4.TAG, message);
					final ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4JsonException, message);
					mainLooperHandler.post(new Runnable() {
						@Override
						public void run() {
							LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
							listener.onAuthV4ShowProfile(result);
						}
					});
					return;
				}
				String post = postData.toString();
				// The page address is the PROFILE_WEB base plus the path and the player id. For
				// playerId 12345 it ends in "/v4/view/profile/information/12345".
				AuthV4WebViewDialog dialog = new AuthV4WebViewDialog(HiveActivity.getRecentActivity(), UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROFILE_WEB) + "/v4/view/profile/information/" + playerId, post, "", "", AuthV4WebViewDialog.CloseButtonType.TYPE_CIRCLE, new AuthV4WebViewDialog.AuthV4WebViewDialogListener() {
					@Override
					public void onWebViewFinish(String message) {
						String apilog = "[showProfile] webView finish: " + message;
						LoggerImpl.dB(AuthV4.TAG, apilog);
						// Only when viewing one's own profile does a getProfile call run before
						// reporting. Its result is only logged, and the listener always gets
						// Success with the finish message.
						if(isMe) {
							ArrayList<Long> playerIds = new ArrayList<Long>();
							playerIds.add(playerId);
							getProfile(playerIds, new AuthV4.AuthV4GetProfileListener() {
								@Override
								public void onAuthV4GetProfile(ResultAPI result, ArrayList<AuthV4.ProfileInfo> profileInfoData) {
									LoggerImpl.dB(AuthV4.TAG, "[showProfile] getProfile me: " + result.toString());
									final ResultAPI finalResult = new ResultAPI(0, ResultAPI.Code.Success, apilog);
									mainLooperHandler.post(new Runnable() {
										@Override
										public void run() {
											LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, finalResult.toString());
											listener.onAuthV4ShowProfile(finalResult);
										}
									});
								}
							});
						} else {
							final ResultAPI finalResult = new ResultAPI(0, ResultAPI.Code.Success, apilog);
							mainLooperHandler.post(new Runnable() {
								@Override
								public void run() {
									LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, finalResult.toString());
									listener.onAuthV4ShowProfile(finalResult);
								}
							});
						}
					}

					@Override
					public void onReceivedError(int errorCode, String description, String url) {
						String apilog = "[showProfile] webView Error : errorCode : "+errorCode+" decsription : "+description+" failingURL : "+url;
						LoggerImpl.d(AuthV4.TAG, apilog);
						// This second log line carries the length of the failing URL instead of
						// the URL itself.
						LoggerImpl.dR(AuthV4.TAG, "[showProfile] webView Error : errorCode : "+errorCode+" decsription : "+description+" failingURL : "+url.length());
						final ResultAPI result = new ResultAPI(-5, ResultAPI.Code.AuthV4WebviewDialogError, apilog);
						mainLooperHandler.post(new Runnable() {
							@Override
							public void run() {
								LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
								listener.onAuthV4ShowProfile(result);
							}
						});
					}
				});
				dialog.show();
			}
		});
	}

	/**
	 * <pre>
	 * cafe page open. 
	 * </pre>
	 * 
	 * @param listener AuthV4ShowCafeListener. 
	 */
	public void showCafe(AuthV4.AuthV4ShowCafeListener listener) {
		// Captured at entry so every callback log names the public API that was called.
		final String fApiName = LoggerImpl.getCallMethodName(2);
		// A null listener ends the call with only an error log. No result is delivered anywhere.
		if (listener == null) {
			LoggerImpl.eB(AuthV4.TAG, "[showCafe] AuthV4ShowCafeListener is null");
			return;
		}
		if (isSetup == false) {
			LoggerImpl.wB(AuthV4.TAG, "[showCafe] Need AuthV4 setup first.");
			final ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[showCafe] Need AuthV4 setup first.");
			final AuthV4.AuthV4ShowCafeListener finalListener = listener;
			mainLooperHandler.post(new Runnable() {
				@Override
				public void run() {
					LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
					finalListener.onAuthV4ShowCafe(result);
				}
			});
			return;
		}

		AuthV4.ProviderInfo pi = null;
		if(currentPlayer != null)
			pi = currentPlayer.providerInfoData.get(AuthV4.ProviderType.HIVE);
		String session = Property.getInstance().getValue("authv4.hive_member_session");
		// The member session is fetched first only for a player holding a HIVE provider entry
		// whose member session is still empty. In every other case the page opens at once with
		// whatever is stored.
		if(pi != null && TextUtils.isEmpty(session)) {
			final AuthV4.AuthV4ShowCafeListener finalListener = listener;
			MembershipNetwork.getInstance().getSession(new HttpClient.HttpRequestListener() {
				@Override
				public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
					// On a failed request the page is not opened. The listener gets -5
					// AuthV4NetworkError with an empty message.
					if(result.isFailure()) {
						mainLooperHandler.post(new Runnable() {
							@Override
							public void run() {
								ResultAPI failResult = new ResultAPI(-5, ResultAPI.Code.AuthV4NetworkError, "");
								LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, failResult.toString());
								listener.onAuthV4ShowCafe(failResult);
							}
						});
						return;
					}

					MembershipNetwork.ResponseGetSession sessionData = new MembershipNetwork.ResponseGetSession(response);
					// Both session values are stored and persisted only on a successful response
					// with a non-empty hive session. Otherwise the page still opens, using the
					// previously stored values.
					if(sessionData.isSuccess() && !TextUtils.isEmpty(sessionData.hiveSession)) {
						Property.getInstance().setValue("authv4.hive_session", sessionData.hiveSession);
						Property.getInstance().setValue("authv4.hive_member_session", sessionData.member);
						Property.getInstance().writeProperties();
					}
					internalShowCafe(fApiName, finalListener);
				}
			});
		} else {
			internalShowCafe(fApiName, listener);
		}
	}

	private void internalShowCafe(final String fApiName, final AuthV4.AuthV4ShowCafeListener listener) {
		// Get support url information. 
		String urlString = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_WEB_CN);
		final String url = urlString + "/cafe";
		final String session = Property.getInstance().getValue("authv4.hive_member_session");
		HashMap<String, String> header = new HashMap<String, String>();
		// The member session goes into the header only when one is stored. "vid_type" is always
		// set.
		if(!TextUtils.isEmpty(session)) {
			header.put("peppermint", session);
		}
		header.put("vid_type", "v4");
		HiveGraph.restoreCookie(header);
		Android.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				final SocialDialog webView = new SocialDialog(url, true, new SocialHive.ShowHiveDialogListener() {
					@Override
					public void onShowHiveDialog(ResultAPI result) {
						ResultAPI apiResult = new ResultAPI();
						LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, apiResult.toString());
						listener.onAuthV4ShowCafe(apiResult);
					}
				});
				webView.show();
			}
		});
	}

	/**
	 * <pre>
	 * inquiry page open. 
	 * </pre>
	 * 
	 * @param listener AuthV4ShowInquiryListener. 
	 */
	public void showInquiry(AuthV4.AuthV4ShowInquiryListener listener) {
		final String fApiName = LoggerImpl.getCallMethodName(2);
		if (listener == null) {
			LoggerImpl.eB(AuthV4.TAG, "[showInquiry] AuthV4ShowInquiryListener is null");
			return;
		}
		if (isSetup == false) {
			LoggerImpl.wB(AuthV4.TAG, "[showInquiry] Need AuthV4 setup first.");
			final ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[showInquiry] Need AuthV4 setup first.");
			final AuthV4.AuthV4ShowInquiryListener finalListener = listener;
			mainLooperHandler.post(new Runnable() {
				@Override
				public void run() {
					LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
					finalListener.onAuthV4ShowInquiry(result);
				}
			});
			return;
		}

		AuthV4.ProviderInfo pi = null;
		if(currentPlayer != null)
			pi = currentPlayer.providerInfoData.get(AuthV4.ProviderType.HIVE);
		String session = Property.getInstance().getValue("authv4.hive_member_session");
		// Same session refresh rule as showCafe. Only a HIVE-linked player with an empty member
		// session triggers the request.
		if(pi != null && TextUtils.isEmpty(session)) {
			final AuthV4.AuthV4ShowInquiryListener finalListener = listener;
			MembershipNetwork.getInstance().getSession(new HttpClient.HttpRequestListener() {
				@Override
				public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
					// A failed session request reports -5 AuthV4NetworkError and leaves the
					// inquiry page unopened.
					if(result.isFailure()) {
						mainLooperHandler.post(new Runnable() {
							@Override
							public void run() {
								ResultAPI failResult = new ResultAPI(-5, ResultAPI.Code.AuthV4NetworkError, "");
								LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, failResult.toString());
								listener.onAuthV4ShowInquiry(failResult);
							}
						});
						return;
					}

					MembershipNetwork.ResponseGetSession sessionData = new MembershipNetwork.ResponseGetSession(response);
					if(sessionData.isSuccess() && !TextUtils.isEmpty(sessionData.hiveSession)) {
						Property.getInstance().setValue("authv4.hive_session", sessionData.hiveSession);
						Property.getInstance().setValue("authv4.hive_member_session", sessionData.member);
						Property.getInstance().writeProperties();
					}
					internalShowInquiry(fApiName, finalListener);
				}
			});
		} else {
			internalShowInquiry(fApiName, listener);
		}
	}

	/**
	 * Opens the CUSTOMER_CENTER address as given, with no path added. The listener always receives
	 * a default ResultAPI, whatever the dialog reports.
	 */
	private void internalShowInquiry(final String fApiName, final AuthV4.AuthV4ShowInquiryListener listener) {
		// Get support url information.
		final String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.CUSTOMER_CENTER);
		final String session = Property.getInstance().getValue("authv4.hive_member_session");
		HashMap<String, String> header = new HashMap<String, String>();
		if(!TextUtils.isEmpty(session)) {
			header.put("peppermint", session);
		}
		header.put("vid_type", "v4");
		HiveGraph.restoreCookie(header);
		Android.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				final SocialDialog webView = new SocialDialog(url, true, new SocialHive.ShowHiveDialogListener() {
					@Override
					public void onShowHiveDialog(ResultAPI result) {
						ResultAPI apiResult = new ResultAPI();
						LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, apiResult.toString());
						listener.onAuthV4ShowInquiry(apiResult);
					}
				});
				webView.show();
			}
		});
	}

	/**
	 * <pre>
	 * show terms dialog
	 * </pre>
	 * 
	 * @param listener AuthV4ShowTermsListener. 
	 */
	public void showTerms(AuthV4.AuthV4ShowTermsListener listener) {
		final String fApiName = LoggerImpl.getCallMethodName(2);
		if (listener == null) {
			LoggerImpl.eB(AuthV4.TAG, "[showTerms] AuthV4ShowTermsListener is null");
			return;
		}
		if (isSetup == false) {
			LoggerImpl.wB(AuthV4.TAG, "[showTerms] Need AuthV4 setup first.");
			final ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[showTerms] Need AuthV4 setup first.");
			final AuthV4.AuthV4ShowTermsListener finalListener = listener;
			mainLooperHandler.post(new Runnable() {
				@Override
				public void run() {
					LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
					finalListener.onAuthV4ShowTerms(result);
				}
			});
			return;
		}

		String reviewUrl = Property.getInstance().getValue("authv4.agreement_review_url");
		LoggerImpl.dB(AuthV4.TAG, "[showTerms] reviewUrl: " + reviewUrl);
		final TermsDialog termsDialog = new TermsDialog(HiveActivity.getRecentActivity());
		// A missing or empty review URL is passed as "", so setUrl never receives null.
		termsDialog.setUrl(TextUtils.isEmpty(reviewUrl) ? "" : reviewUrl);
		final AuthV4.AuthV4ShowTermsListener finalListener = listener;
		// The result is reported on dismissal, however the dialog is closed. It is always a
		// default ResultAPI.
		termsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mainLooperHandler.post(new Runnable() {
					@Override
					public void run() {
						ResultAPI result = new ResultAPI();
						LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
						finalListener.onAuthV4ShowTerms(result);
					}
				});
			}
		});
		// The dismiss listener is attached before show is posted, so no dismissal can happen
		// without it.
		mainLooperHandler.post(new Runnable() {
			@Override
			public void run() {
				termsDialog.show();
			}
		});
	}
	
	/**
	 * <pre>
	 * show adult confirm dialog. 
	 * </pre>
	 * 
	 * @param listener AuthV4AdultConfirmListener. 
	 */
	public void showAdultConfirm(AuthV4.AuthV4AdultConfirmListener listener) {
		final String fApiName = LoggerImpl.getCallMethodName(2);
		if (listener == null) {
			LoggerImpl.eB(AuthV4.TAG, "[showAdultConfirm] AuthV4AdultConfirmListener is null");
			return;
		}

		// check initialize. 
		if (isSetup == false) {
			LoggerImpl.wB(AuthV4.TAG, "[showAdultConfirm] need setup first");
			final ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[showAdultConfirm] need setup first");
			final AuthV4.AuthV4AdultConfirmListener finalListener = listener;
			mainLooperHandler.post(new Runnable() {
				@Override
				public void run() {
					LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
					finalListener.onAuthV4AdultConfirm(result);
				}
			});
			return;
		}

		// check "in progress sign in". 
		if (isInProgressSign == true) {
			LoggerImpl.wB(AuthV4.TAG, "[selectConflict] Sign is already in progress.");
			final ResultAPI result = new ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[selectConflict] Sign is already in progress.");
			final AuthV4.AuthV4AdultConfirmListener finalListener = listener;
			mainLooperHandler.post(new Runnable() {
				@Override
				public void run() {
					LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
					finalListener.onAuthV4AdultConfirm(result);
				}
			});
			return;
		}

		// need sign in first
		if (currentPlayer == null) {
			LoggerImpl.wB(AuthV4.TAG, "[selectConflict] Need sign in first.");
			final ResultAPI result = new ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[selectConflict] Need sign in first.");
			final AuthV4.AuthV4AdultConfirmListener finalListener = listener;
			mainLooperHandler.post(new Runnable() {
				@Override
				public void run() {
					LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
					finalListener.onAuthV4AdultConfirm(result);
				}
			});
			return;
		}
		
		// The dialog receives the current player as it is at this moment, before it is shown.
		AdultConfirmDialog adultConfirmDialog = new AdultConfirmDialog(Configuration.getContext(), currentPlayer, new Auth.AuthAdultConfirmListener() {
			@Override
			public void onAuthAdultConfirm(ResultAPI result) {
				LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
				final ResultAPI finalResult = result;
				final AuthV4.AuthV4AdultConfirmListener finalListener = listener;
				// Unlike the early failures, this result is passed straight from the dialog
				// callback, not posted through the handler.
				finalListener.onAuthV4AdultConfirm(finalResult);
			}
		});
		final AdultConfirmDialog finalDialog = adultConfirmDialog;
		mainLooperHandler.post(new Runnable() {
			@Override
			public void run() {
				finalDialog.show();
			}
		});
	}
	
	/**
	 * <pre>
	 * Check whether the player is logged in to the specific provider. 
	 * </pre>
	 * 
	 * @param type provider type
	 * @param listener AuthV4CheckProviderListener. 
	 */
	public void checkProvider(AuthV4.ProviderType type, AuthV4.AuthV4CheckProviderListener listener) {
		final String fApiName = LoggerImpl.getCallMethodName(2);
		if (listener == null) {
			LoggerImpl.eB(AuthV4.TAG, "[checkProvider] AuthV4CheckProviderListener is null.");
			return;
		}

		// check initialize. 
		if (isSetup == false) {
			LoggerImpl.wB(AuthV4.TAG, "[checkProvider] Need AuthV4 setup first.");
			// A null provider info accompanies every failure that occurs before a provider is
			// resolved.
			onCheckProviderFinish(new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[checkProvider] Need AuthV4 setup first."), null, fApiName, listener);
			return;
		}
		
		// check input parameter
		if (type == null) {
			LoggerImpl.wB(AuthV4.TAG, "[checkProvider] ProviderType is null.");
			onCheckProviderFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, "[checkProvider] ProviderType is null."), null, fApiName, listener);
			return;
		}

		// check valid provider type. 
		final ProviderImpl provider = ProviderImpl.getInstance(type);
		if (provider == null) {
			String message = "[checkProvider] this provider type is invalid. : " + type;
			LoggerImpl.wB(AuthV4.TAG, message);
			onCheckProviderFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4NotSupportedProviderType, message), null, fApiName, listener);
			return;
		}
		
		// login to provider.
		provider.login(new ProviderImpl.ProviderLoginListener() {
			@Override
			public void onProviderLoginListener(ResultAPI result) {
				// A login failure is reported as AuthV4ResponseFailCheckProvider, keeping the
				// provider's message. The provider info is still passed in both branches.
				if(result.isFailure()) {
					onCheckProviderFinish(new ResultAPI(ResultAPI.Code.AuthV4ResponseFailCheckProvider, result.getMessage()), provider.getMyProviderInfo(), fApiName, listener);
				} else {
					onCheckProviderFinish(result, provider.getMyProviderInfo(), fApiName, listener);
				}
			}
	    });
	}

}
