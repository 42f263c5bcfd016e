// Stand-in for Play Games (com.google.android.gms.games): the current player of a signed-in account.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

/**
 * Without the current signed-in account the task here fails with IllegalStateException, where Play
 * Games uses ApiException.
 */
public class PlayersClient {
    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<String> getCurrentPlayerId() {
        if (account == null || account != GoogleSignIn.getLastSignedInAccount(null)) {
            return new Task<>(null, new IllegalStateException("SIGN_IN_REQUIRED"));
        }
        return new Task<>(Games.playerIdOf(account), null);
    }
}
