/*
 * Binds to a service, then runs a key-exchange handshake before handing the binder to the caller.
 * Once the service connects, onServiceConnected makes an RSA key pair, starts a 10-second timeout
 * and sends the app id, the encoded public key and the API config through requestHandShake. The
 * HandShakeCallback cancels the timeout and then either reports refusal and releases the binding,
 * or stores the service's public key and passes the binder and crypto tool to the BindResult.
 * Subclasses supply the binding itself and the isAllowed check. bindAsync must run first, because
 * resultRef is set there.
 */
package com.valralio.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.valralio.client.exception.ServiceNotFoundException;
import com.valralio.client.iap.BindResult;
import com.valralio.crypto.AsymmetryCryptoInterface;
import com.valralio.crypto.AsymmetryCryptoKey;
import com.valralio.crypto.AsymmetryCryptoTool;
import com.valralio.crypto.RSACrypto;
import com.valralio.ipc.common.ApiConfigData;
import com.valralio.ipc.common.ResultHandShake;
import com.valralio.ipc.iap.RequestBinder;

import java.lang.ref.WeakReference;
import java.security.KeyPair;

public abstract class BindManager {
	/**
	 * Held weakly, so once the context is collected both bindAsync and unbind return without doing
	 * anything.
	 */
	private WeakReference<Context> contextRef = null;
	private String appId = null;
	private ApiConfigData apiConfig = null;
	private ServiceConnection connection = null;
	private ResultHandShake handShake = null;
	private TimeoutHandler timeoutHandler = null;
	/**
	 * Held weakly, and each notification checks for null, so a listener that has been collected
	 * simply gets no further callbacks.
	 */
	private WeakReference<BindResult> resultRef = null;

	private RequestBinder requestBinder = null;
	private AsymmetryCryptoTool cryptoTool = null;
	private boolean bound = false;

	protected BindManager(Context context, String appId, ApiConfigData apiConfig) {
		this.contextRef = new WeakReference<Context>(context);
		this.appId = appId;
		this.apiConfig = apiConfig;

		connection = new ServiceConnector();
		handShake = new HandShakeCallback();
		timeoutHandler = new TimeoutHandler(context);
	}

	public void bindAsync(BindResult result) throws ServiceNotFoundException {
		Context context = contextRef.get();
		if (context == null)
			return;

		resultRef = new WeakReference<BindResult>(result);
		bindService(context, connection);
		// This is set only after bindService returns, so if bindService throws, bound stays false
		// and unbind will not call unbindService.
		bound = true;
	}

	protected abstract void bindService(Context context, ServiceConnection connection) throws ServiceNotFoundException;

	public abstract boolean hasComponent(Context context);

	protected abstract boolean isAllowed();

	public void unbind() {
		Context context = contextRef.get();
		// Does nothing before a bind or after an unbind, so repeated calls are harmless.
		if (context == null || !bound) {
			return;
		}

		bound = false;
		context.unbindService(connection);
		resetBinding();
	}

	private void resetBinding() {
		this.requestBinder = null;
		this.cryptoTool = null;
	}

	/**
	 * unbind returns early when the context is gone or nothing is bound, so the state is cleared here as
	 * well.
	 */
	private void releaseBinding() {
		unbind();
		resetBinding();
	}

	/**
	 * Runs on the main looper. A message with what 0 stands for a pending timeout; if it is still
	 * queued when it fires, onTryBindTimeout is reported.
	 */
	private class TimeoutHandler extends Handler {
		protected TimeoutHandler(Context context) {
			super(context.getMainLooper());
		}

		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 0) {
				BindResult result = resultRef.get();
				if (result != null) {
					result.onTryBindTimeout();
				}
			}
		}

		public void startTimeout(int timeoutSec) {
			// The delay is given in milliseconds, so 10 becomes 10000 ms; zero or a negative value
			// schedules nothing.
			if (timeoutSec > 0) {
				this.sendEmptyMessageDelayed(0, timeoutSec * 1000);
			}
		}

		public void cancelTimeout() {
			// Removes the pending what-0 message so that a handshake answer received before the
			// deadline does not also produce a timeout report.
			this.removeMessages(0);
		}
	}

	private class ServiceConnector implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			requestBinder = RequestBinder.Stub.asInterface(service);
			// A null interface means no handshake request and no timeout, so the caller hears
			// nothing until disconnect.
			if (requestBinder == null) {
				return;
			}

			AsymmetryCryptoInterface crypto = RSACrypto.make();
			KeyPair kp = crypto.generateKeyPair();
			// Only the local private key is stored at this point; the service's public key is
			// added in onCompleted.
			AsymmetryCryptoKey key = new AsymmetryCryptoKey(null, kp.getPrivate());

			cryptoTool = new AsymmetryCryptoTool(key, crypto);
			try {
				// Started before the request, so a service that never calls back produces
				// onTryBindTimeout after 10 s.
				timeoutHandler.startTimeout(10);
				requestBinder.requestHandShake(appId, handShake, crypto.getEncodedKey(kp.getPublic()), apiConfig);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			BindResult result = resultRef.get();
			if (result != null) {
				result.onDisconnected();
			}
			// Clears the binder and tool but leaves bound set, so a later unbind still calls
			// unbindService.
			resetBinding();
		}
	}

	private class HandShakeCallback extends ResultHandShake.Stub {

		@Override
		public void onNotAllowed() throws RemoteException {
			timeoutHandler.cancelTimeout();

			notifyNotAllowed();
			releaseBinding();
		}

		private void notifyNotAllowed() {
			BindResult result = resultRef.get();
			if (result != null) {
				result.onNotAllowed();
			}

		}

		@Override
		public void onNotPermissionGranted() throws RemoteException {
			timeoutHandler.cancelTimeout();

			BindResult result = resultRef.get();
			if (result != null) {
				result.onPermissionRequired();
			}
			releaseBinding();
		}

		@Override
		public void onCompleted(String key) throws RemoteException {
			timeoutHandler.cancelTimeout();

			// Checked only after the service completes the handshake; a false result takes the
			// same path as onNotAllowed.
			if (isAllowed()) {
				// Parses the key string sent by the service and sets it as the encrypt key of the
				// tool, whose private key came from onServiceConnected.
				cryptoTool.getkey().setEncryptKey(cryptoTool.getCrypto().getPublicKey(key));
				BindResult result = resultRef.get();
				if (result != null) {
					result.onConnected(requestBinder, cryptoTool);
				}
			} else {
				notifyNotAllowed();
				releaseBinding();
			}
		}
	}
}
