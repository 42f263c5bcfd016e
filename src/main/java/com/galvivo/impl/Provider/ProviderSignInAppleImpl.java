/*
 * Stands in as the provider for the SIGNIN_APPLE type without doing any sign-in. Login and the
 * one-argument logout answer NOT_SUPPORTED through toMainThread. getProfile and getFriends post
 * the same answer to mainThreadHandler, and only when a listener is given. The two-argument logout
 * has an empty body and sends no result. One instance is shared, built on first use.
 */
package com.galvivo.impl.Provider;

import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.ProviderImpl;

public class ProviderSignInAppleImpl extends ProviderImpl {
    private static volatile ProviderSignInAppleImpl providerSignInAppleImpl = null;

    /**
     * Double-checked locking on the volatile field ensures only one instance is built, even when
     * several threads call this at once.
     */
    public static ProviderSignInAppleImpl getInstance() {
        if (providerSignInAppleImpl == null) {
            synchronized (ProviderSignInAppleImpl.class) {
                if (providerSignInAppleImpl == null) {
                    providerSignInAppleImpl = new ProviderSignInAppleImpl();
                }
            }
        }

        return providerSignInAppleImpl;
    }

    private ProviderSignInAppleImpl() {
        super(AuthV4.ProviderType.SIGNIN_APPLE);
    }

    /**
     * Logs a warning, then reports NOT_SUPPORTED with the not-supported-provider code.
     */
    @Override
    protected void login(final ProviderLoginListener listener) {
        LoggerImpl.wB(AuthV4.TAG, "[Login] SignIn_Apple is not supported provider.");
        toMainThread(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Login] SignIn_Apple is not supported provider."), listener);
    }

    @Override
    protected void logout(final ProviderLogoutListener listener) {
        LoggerImpl.wB(AuthV4.TAG, "[Logout] SignIn_Apple is not supported provider.");
        toMainThread(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Logout] SignIn_Apple is not supported provider."), listener);
    }

    @Override
    protected void logout(ProviderLogoutListener listener, boolean removePlayerId) {
    }

    @Override
    protected void getProfile() {
        getProfile(null);
    }

    /**
     * With a null listener this only logs; otherwise the NOT_SUPPORTED result is posted to the
     * main thread.
     */
    @Override
    protected void getProfile(final ProviderGetProfileListener listener) {
        LoggerImpl.wB( AuthV4.TAG, "[getProfile] SignIn_Apple is not supported provider." );
        if (listener != null)
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProviderGetProfileListener(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getProfile] SignIn_Apple is not supported provider."));
                }
            });
    }

    /**
     * Answers NOT_SUPPORTED with a null friends list, and only logs when the listener is null.
     */
    @Override
    protected void getFriends(final ProviderFriendsListener listener)
    {
        LoggerImpl.wB(AuthV4.TAG, "[getFriends] SignIn_Apple is not supported provider.");
        if (listener != null)
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProviderFriendsListener(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getFriends] SignIn_Apple is not supported provider."), null);
                }
            });
    }
}
