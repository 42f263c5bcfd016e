/*
 * Binds Facebook to the generic provider model by delegating to the SocialFacebookImpl singleton.
 * Login fetches the user's own profile, caches it and takes its uid as providerUserId. getProfile
 * later copies the cached name and image into the base fields. Logout disconnects the Facebook
 * session and clears the uid and the login flag, while isLogIn and getUserToken read the live
 * session instead of cached state. Results from the Facebook callbacks reach listeners on the main
 * thread.
 */
package com.galvivo.impl.Provider;

import android.text.TextUtils;

import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.SocialFacebook;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.ProviderImpl;
import com.galvivo.impl.SocialFacebookImpl;

import java.util.ArrayList;
import java.util.List;

public class ProviderFacebookImpl extends ProviderImpl {

    private static volatile ProviderFacebookImpl providerFacebookImpl;

    /**
     * Set by a login whose response holds exactly one profile and null until then; while it is
     * null, getProfile leaves userName and userProfileImage untouched.
     */
    private SocialFacebook.ProfileFacebook localProfile = null;

    private ProviderFacebookImpl() {
        super(AuthV4.ProviderType.FACEBOOK);
    }

    public static ProviderFacebookImpl getInstance() {
        if (providerFacebookImpl == null) {
            synchronized (ProviderFacebookImpl.class) {
                if (providerFacebookImpl == null) {
                    providerFacebookImpl = new ProviderFacebookImpl();
                }
            }
        }

        return providerFacebookImpl;
    }

    @Override
    protected void login(final ProviderLoginListener loginListener) {
        LoggerImpl.dB(AuthV4.TAG, "[Provider Facebook] Login");

        SocialFacebookImpl.getInstance().getMyProfile(new SocialFacebook.ProfileListener() {
            @Override
            public void onProfile(ResultAPI resultAPI, List<SocialFacebook.ProfileFacebook> profile) {

                LoggerImpl.dB(AuthV4.TAG, "[Provider Facebook] Login" + resultAPI.toString());
                if (resultAPI.isSuccess()) {
                    if (profile != null) {
                        // Only a response with exactly one profile is accepted; for an empty or
                        // longer list nothing is cached and isLogIn is not set here.
                        if(!profile.isEmpty() && profile.size() == 1) {
                            localProfile = profile.get(0);
                            providerInfo.providerUserId = localProfile.uid;
                            isLogIn = true;
                        }
                        // Checks the uid now held in providerInfo, so a single profile with a
                        // blank uid turns the success into RESPONSE_FAIL with
                        // AuthV4FacebookInvalidResponseData. When the list did not have one entry,
                        // this check sees whatever uid an earlier login left.
                        if(TextUtils.isEmpty(providerInfo.providerUserId)) {
                            resultAPI = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4FacebookInvalidResponseData, "facebook profile uid is empty.");
                        }
                    }
                } else {
                    // The two Facebook profile failure codes are renamed to their AuthV4 login
                    // counterparts; any other code passes through unchanged.
                    switch (resultAPI.code) {
                        case SocialFacebookCancelGetProfile:
                            resultAPI.code = ResultAPI.Code.AuthV4FacebookCancel;
                            break;
                        case SocialFacebookResponseFailGetProfile:
                            resultAPI.code = ResultAPI.Code.AuthV4FacebookResponseError;
                            break;
                    }
                }
                LoggerImpl.dB(AuthV4.TAG, "[Provider Facebook] providerInfo: " + providerInfo);
                toMainThread(resultAPI, loginListener);
            }
        });
    }

    @Override
    protected void logout(final ProviderLogoutListener logoutListener) {
        LoggerImpl.dB(AuthV4.TAG, "[Provider Facebook] Logout");

        SocialFacebookImpl.getInstance().disconnect();

        providerInfo.providerUserId = null; //# 초기화

        isLogIn = false;

        toMainThread(new ResultAPI(), logoutListener);
    }

    @Override
    protected void logout(ProviderLogoutListener logoutListener, final boolean isUnlink) {
        // On unlink only the Facebook session is disconnected; providerUserId, isLogIn and the
        // listener are left as they are.
        if (isUnlink) {
            SocialFacebookImpl.getInstance().disconnect();
        } else {
            logout(logoutListener);
        }
    }

    @Override
    protected void getProfile() {
        getProfile(null);
    }

    @Override
    protected void getProfile(ProviderGetProfileListener getProfileListener) {
        LoggerImpl.iB(AuthV4.TAG, "[Provider Facebook] getProfile");
        if (localProfile != null) {
            userProfileImage = localProfile.profileImageUrl;
            userName = localProfile.username;
        }
        // The base implementation runs after userName and userProfileImage have been filled from
        // the cached profile.
        super.getProfile(getProfileListener);
    }

    @Override
    public boolean isLogIn() {
        // Refreshes the inherited flag from the live Facebook session on each call, overriding
        // whatever login or logout last stored.
        isLogIn = SocialFacebookImpl.getInstance().isConnected();
        return isLogIn;
    }

    @Override
    public String getUserToken() {
        return SocialFacebookImpl.getInstance().getAccessToken();
    }

    @Override
    public void getFriends(final ProviderFriendsListener friendsListener) {
        LoggerImpl.dB(AuthV4.TAG, "[Provider Facebook] getFriends");

        SocialFacebookImpl.getInstance().getFriends(new SocialFacebook.ProfileListener() {
            @Override
            public void onProfile(ResultAPI resultAPI, List<SocialFacebook.ProfileFacebook> results) {
                final ResultAPI result;
                final List<String> uids;

                if (resultAPI.isSuccess()) {
                    uids = new ArrayList<>();
                    // A successful call with no friends still reports SUCCESS, with an explanatory
                    // message and an empty, non-null uid list; a failure passes a null list
                    // instead.
                    if (results.size() > 0) {
                        result = new ResultAPI();
                        for (int i = 0; i < results.size(); i++) {
                            uids.add(results.get(i).uid);
                        }
                    } else {
                        result = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[Provider Facebook] getFriends Friend : 0.");
                        LoggerImpl.wB(AuthV4.TAG, "[Provider Facebook] getFriends Friend : 0.");
                    }
                } else {
                    LoggerImpl.wB(AuthV4.TAG, "[Provider Facebook] getFriends Fail.");

                    result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4FacebookResponseFailGetFriends, "[Provider Facebook] getFriends Fail.");
                    uids = null;
                }

                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        friendsListener.onProviderFriendsListener(result, uids);
                    }
                });
            }
        });
    }
}
