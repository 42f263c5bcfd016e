// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin), not the Google account service:
// holds the account the stand-in sign-in screen signed in, in memory, until sign-out.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public final class GoogleSignIn {
    private static volatile GoogleSignInAccount signedIn;

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }

    static void setSignedIn(GoogleSignInAccount account) {
        signedIn = account;
    }
}
