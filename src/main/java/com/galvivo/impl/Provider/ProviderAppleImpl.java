/*
 * Stands in for Apple sign-in as a provider that supports nothing. Login, logout, profile and
 * friends requests each log a warning and answer with a NOT_SUPPORTED result carrying
 * AuthV4NotSupportedProviderType. One lazily created instance is shared. Each answer reaches its
 * listener on the main thread, either through the base class's toMainThread or by a post to
 * mainThreadHandler.
 */
package com.galvivo.impl.Provider;

import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.ProviderImpl;

public class ProviderAppleImpl extends ProviderImpl {

    private static volatile ProviderAppleImpl providerAppleImpl;

    /**
     * Double-checked locking: the field is volatile, so a thread that skips the lock never sees a
     * partly built instance.
     */
    public static ProviderAppleImpl getInstance() {
        if (providerAppleImpl == null) {
            synchronized (ProviderAppleImpl.class) {
                if (providerAppleImpl == null) {
                    providerAppleImpl = new ProviderAppleImpl();
                }
            }
        }

        return providerAppleImpl;
    }

    private ProviderAppleImpl() {
        // The constructor registers this provider as ProviderType.APPLE with the base class and is
        // private, so getInstance is the only way to obtain one.
        super(AuthV4.ProviderType.APPLE);
    }

    @Override
    protected void login(final ProviderLoginListener loginListener) {
        LoggerImpl.wB(AuthV4.TAG, "[Login] Apple is not supported provider.");

        toMainThread(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Login] Apple is not supported provider."), loginListener);
    }

    @Override
    protected void logout(final ProviderLogoutListener logoutListener) {
        LoggerImpl.wB(AuthV4.TAG, "[Logout] Apple is not supported provider.");

        toMainThread(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Logout] Apple is not supported provider."), logoutListener);
    }

    @Override
    protected void getProfile() {
        // Passes a null listener, so the call only logs the warning.
        getProfile(null);
    }

    @Override
    protected void getProfile(final ProviderGetProfileListener getProfileListener) {
        LoggerImpl.wB(AuthV4.TAG, "[getProfile] Apple is not supported provider.");

        // A null listener gets nothing posted, though the warning is still logged.
        if (getProfileListener != null) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    getProfileListener.onProviderGetProfileListener(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getProfile] Apple is not supported provider."));
                }
            });

        }
    }

    @Override
    protected void getFriends(final ProviderFriendsListener friendsListener) {
        LoggerImpl.wB(AuthV4.TAG, "[getFriends] Apple is not supported provider.");

        if (friendsListener != null) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The friend list argument is null because no friends are read.
                    friendsListener.onProviderFriendsListener(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getFriends] Apple is not supported provider."), null);
                }
            });
        }
    }

    @Override
    protected void logout(ProviderLogoutListener logoutListener, final boolean isUnlink) {
    }
}
