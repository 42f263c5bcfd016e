// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin): the outcome of the sign-in screen.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

/**
 * Does not implement the Result interface, as the library's class does.
 */
public class GoogleSignInResult {
    private final Status status;
    private final GoogleSignInAccount account;

    GoogleSignInResult(Status status, GoogleSignInAccount account) {
        this.status = status;
        this.account = account;
    }

    public boolean isSuccess() {
        return status.isSuccess();
    }

    public Status getStatus() {
        return status;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
