// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin): the sign-in screen's intent
// and the reading of its answer.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface GoogleSignInApi {
    Intent getSignInIntent(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);

    void signOut(GoogleApiClient client);
}
