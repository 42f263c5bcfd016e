// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin): reads the sign-in screen's
// answer and signs the derived account in (see Auth).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.Status;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class SignInHub {
    public static final String ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private SignInHub() {
    }

    public static Intent intentFor(String packageName, GoogleSignInOptions options) {
        return new Intent(ACTION).putExtra("package", packageName)
                .putExtra("id_token_client", options == null ? null : options.idTokenClientId)
                .putExtra("auth_code_client", options == null ? null : options.serverAuthCodeClientId);
    }

    /**
     * Status 12501 matches Google Sign-In's cancel code; any answer with a package extra signs in
     * an account derived only from the package and client ids, with no real account behind it.
     */
    public static GoogleSignInResult resultOf(Intent data) {
        String packageName = data == null ? null : data.getStringExtra("package");
        if (packageName == null) {
            return new GoogleSignInResult(new Status(12501), null);
        }
        String id = String.valueOf(derive("google|" + packageName).getMostSignificantBits() & Long.MAX_VALUE);
        String idClient = data.getStringExtra("id_token_client");
        String codeClient = data.getStringExtra("auth_code_client");
        GoogleSignInAccount account = new GoogleSignInAccount(id, "user" + id.substring(0, 6) + "@gmail.com",
                "Google " + id.substring(0, 6), Uri.parse("https://lh3.googleusercontent.com/a/" + id),
                idClient == null ? null : "idtoken." + derive(idClient + "|" + id).toString().replace("-", ""),
                codeClient == null ? null : "4/" + derive(codeClient + "|" + id).toString().replace("-", ""));
        GoogleSignIn.setSignedIn(account);
        return new GoogleSignInResult(new Status(0), account);
    }

    public static void signOut() {
        GoogleSignIn.setSignedIn(null);
    }

    static UUID derive(String input) {
        return UUID.nameUUIDFromBytes(input.getBytes(StandardCharsets.UTF_8));
    }
}
