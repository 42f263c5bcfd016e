// Stand-in for Google Play services (com.google.android.gms.common.api), not Play services itself. A
// client connects at once: in SIGN_IN_MODE_OPTIONAL it is connected, with the APIs needing sign-in
// (Games) connected only while an account is signed in; otherwise it fails with SIGN_IN_REQUIRED,
// resolved by the sign-in screen. Callbacks run on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.SignInHub;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {
    public static final int SIGN_IN_MODE_REQUIRED = 1;
    public static final int SIGN_IN_MODE_OPTIONAL = 2;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final Map<Api<?>, Object> apis;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        apis = builder.apis;
        callbacks = builder.callbacks;
        failedListeners = builder.failedListeners;
    }

    public void connect() {
        connect(SIGN_IN_MODE_REQUIRED);
    }

    public void connect(int signInMode) {
        if (signInMode == SIGN_IN_MODE_REQUIRED && GoogleSignIn.getLastSignedInAccount(context) == null) {
            final ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signInIntent());
            handler.post(() -> {
                for (OnConnectionFailedListener listener : failedListeners) {
                    listener.onConnectionFailed(result);
                }
            });
            return;
        }
        connected = true;
        handler.post(() -> {
            for (ConnectionCallbacks callback : callbacks) {
                callback.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Always false in this stub, since connect decides at once, unlike Play services, which
     * reports true while a connection attempt is pending.
     */
    public boolean isConnecting() {
        return false;
    }

    public boolean hasConnectedApi(Api<?> api) {
        if (!connected || !apis.containsKey(api)) {
            return false;
        }
        return !api.getName().startsWith("Games") || GoogleSignIn.getLastSignedInAccount(context) != null;
    }

    /** The sign-in screen's intent for this client's sign-in options (used by Auth.GoogleSignInApi). */
    public Intent signInIntent() {
        Object options = null;
        for (Map.Entry<Api<?>, Object> entry : apis.entrySet()) {
            if (entry.getValue() instanceof GoogleSignInOptions) {
                options = entry.getValue();
            }
        }
        return SignInHub.intentFor(context.getPackageName(), (GoogleSignInOptions) options);
    }

    public static final class Builder {
        private final Context context;
        private final Map<Api<?>, Object> apis = new HashMap<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api<?> api) {
            apis.put(api, null);
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apis.put(api, options);
            return this;
        }

        /**
         * The scope is ignored here, unlike Play services, which adds it to the connection's
         * sign-in request.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * The view is ignored in this stub; Play Games uses it to place its pop-ups.
         */
        public Builder setViewForPopups(View view) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
