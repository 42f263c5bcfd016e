// Stand-in for Play Games (com.google.android.gms.games), not the Play Games service: achievements and
// leaderboard scores of the signed-in player are kept in memory; the player id is derived from the
// account id. Calls need a client with the Games API connected, as the real ones do.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Games {
    public static final Api<Void> API = new Api<>("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Videos Videos = new Videos();

    private Games() {
    }

    public static PlayersClient getPlayersClient(Context context, GoogleSignInAccount account) {
        return new PlayersClient(account);
    }

    public static void signOut(GoogleApiClient client) {
        currentPlayer(client);
        com.google.android.gms.auth.api.signin.SignInHub.signOut();
    }

    static String playerIdOf(GoogleSignInAccount account) {
        return "g" + account.getId();
    }

    static String currentPlayer(GoogleApiClient client) {
        if (!client.hasConnectedApi(API)) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return playerIdOf(GoogleSignIn.getLastSignedInAccount(null));
    }

    public static final class Achievements {
        /** Per player: achievement id -> "revealed", "unlocked" or the steps done. */
        public final Map<String, Map<String, String>> state = new ConcurrentHashMap<>();

        private Map<String, String> of(GoogleApiClient client) {
            return state.computeIfAbsent(currentPlayer(client), k -> new ConcurrentHashMap<>());
        }

        public void reveal(GoogleApiClient client, String id) {
            of(client).putIfAbsent(id, "revealed");
        }

        public void unlock(GoogleApiClient client, String id) {
            of(client).put(id, "unlocked");
        }

        /**
         * Steps only add up here, since no total is known, so increment never unlocks an
         * achievement, unlike Play Games, which unlocks it once the total steps are reached.
         */
        public void increment(GoogleApiClient client, String id, int numSteps) {
            of(client).merge(id, String.valueOf(numSteps), (old, add) -> "unlocked".equals(old) ? old
                    : String.valueOf((old.matches("\\d+") ? Integer.parseInt(old) : 0) + Integer.parseInt(add)));
        }

        public Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS").putExtra("player", currentPlayer(client));
        }
    }

    public static final class Leaderboards {
        /** Per player: leaderboard id -> best score submitted. */
        public final Map<String, Map<String, Long>> scores = new ConcurrentHashMap<>();

        /**
         * Keeps the highest score, unlike Play Games, which keeps the best by the leaderboard's
         * sort order, so lower can be better.
         */
        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            scores.computeIfAbsent(currentPlayer(client), k -> new ConcurrentHashMap<>()).merge(leaderboardId, score, Math::max);
        }

        public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS").putExtra("player", currentPlayer(client));
        }
    }

    public static final class Videos {
        public Intent getCaptureOverlayIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.SHOW_CAPTURE_OVERLAY").putExtra("player", currentPlayer(client));
        }
    }
}
