/*
 * Builds one shared provider object for the Weibo provider type whose login, one-argument logout,
 * profile and friend calls each log a warning and answer with a NOT_SUPPORTED result carrying
 * AuthV4NotSupportedProviderType. Login and logout hand that result to the base class's
 * toMainThread. The profile and friend calls post it through mainThreadHandler themselves and skip
 * the post when the listener is null.
 */
package com.galvivo.impl.Provider;

import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.ProviderImpl;

/**
 * Weibo 제공자 구현 클래스 입니다.
 */
public class ProviderWeiboImpl extends ProviderImpl {
	/**
	 * Volatile so the unlocked null test in getInstance sees a fully built object written by
	 * another thread.
	 */
	private static volatile ProviderWeiboImpl providerWeiboImpl;

	public static ProviderWeiboImpl getInstance() {
		if(providerWeiboImpl == null) {
			synchronized (ProviderWeiboImpl.class) {
				// The second check under the class lock keeps two racing first callers from each
				// creating an instance.
				if(providerWeiboImpl == null) { providerWeiboImpl = new ProviderWeiboImpl(); }
			}
		}
		return providerWeiboImpl;
	}

	private ProviderWeiboImpl() {
		super(AuthV4.ProviderType.WEIBO);
	}

	@Override
	protected void login(final ProviderLoginListener listener)	{
		LoggerImpl.wB(AuthV4.TAG, "[Login] Weibo is not supported provider.");
		toMainThread(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Login] Weibo is not supported provider."), listener);
	}

	@Override
	protected void logout(final ProviderLogoutListener listener)	{
		LoggerImpl.wB(AuthV4.TAG, "[Logout] Weibo is not supported provider.");
		toMainThread(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Logout] Weibo is not supported provider."), listener);
	}

	@Override
	protected void logout(ProviderLogoutListener listener, boolean revoke) {}

	@Override
	protected void getProfile()		{
		// Passing null means only the warning is logged, since the null check below skips the
		// callback.
		getProfile(null);
	}

	@Override
	protected void getProfile(final ProviderGetProfileListener listener)	{
		LoggerImpl.wB(AuthV4.TAG, "[getProfile] Weibo is not supported provider.");
		if(listener != null) {
			mainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onProviderGetProfileListener(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getProfile] Weibo is not supported provider."));
				}
			});
		}
	}

	@Override
	protected void getFriends(final ProviderFriendsListener listener)	{
		LoggerImpl.wB(AuthV4.TAG, "[getFriends] Weibo is not supported provider.");
		if(listener != null) {
			mainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					// The friend list argument is null because no friends are fetched.
					listener.onProviderFriendsListener(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getFriends] Weibo is not supported provider."), null);
				}
			});
		}
	}
}
