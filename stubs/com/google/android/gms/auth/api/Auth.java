// Stand-in for Google Sign-In (com.google.android.gms.auth.api), not the Google account service. The
// sign-in intent carries the app package and the options' server client id; the screen's answer is the
// result intent: with those extras, an account whose id, name, e-mail, id token and server auth code are
// derived from them is signed in; without them (no data), the user canceled (status 12501).
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return client.signInIntent();
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            return com.google.android.gms.auth.api.signin.SignInHub.resultOf(data);
        }

        @Override
        public void signOut(GoogleApiClient client) {
            com.google.android.gms.auth.api.signin.SignInHub.signOut();
        }
    };

    private Auth() {
    }
}
