/*
 * Static facade over the ProviderGoogleImpl singleton. Each method logs its call and arguments,
 * forwards to getInstance() and logs a return entry, so results reach the caller only through the
 * three listener interfaces at the end. The reveal, unlock, increment and submit-score calls take
 * no listener and give no result.
 */
package com.galvivo;

import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.Provider.ProviderGoogleImpl;

/**
 * Google Play Games achievements, leaderboards and player id of the Google provider.
 */
public class ProviderGoogle {
    /**
     * Tag under which each call and return entry of this facade is logged.
     */
    public static final String TAG = "ProviderGoogle";

    public static boolean isConnected() {
        LoggerImpl.apiCalledLog(TAG, "");
        // Read synchronously from the singleton, and the returned flag is also written to the
        // return log.
        boolean isConnected = ProviderGoogleImpl.getInstance().isConnected();
        LoggerImpl.apiReturnLog(TAG, "isConnected = " + isConnected);
        return isConnected;
    }

    public static void achievementsReveal(String achievementId) {
        LoggerImpl.apiCalledLog(TAG, "achievementId = " + achievementId);
        ProviderGoogleImpl.getInstance().achievementsReveal(achievementId);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void achievementsUnlock(String achievementId) {
        LoggerImpl.apiCalledLog(TAG, "achievementId = " + achievementId);
        ProviderGoogleImpl.getInstance().achievementsUnlock(achievementId);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * value is passed on unchanged as the amount for the incremental achievement.
     */
    public static void achievementsIncrement(String incrementalAchievementId, int value) {
        LoggerImpl.apiCalledLog(TAG, "incrementalAchievementId = " + incrementalAchievementId + ", value = " + value);
        ProviderGoogleImpl.getInstance().achievementsIncrement(incrementalAchievementId, value);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void showAchievements(GoogleAchievementsListener listener) {
        // The listener is logged through its toString and then handed to the singleton, which
        // reports back through onAchievementsResult.
        LoggerImpl.apiCalledLog(TAG, "listener = " + listener);
        ProviderGoogleImpl.getInstance().showAchievements(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * score is a long and is passed on as is, together with the leaderboard id.
     */
    public static void leaderboardsSubmitScore(String leaderboardId, long score) {
        LoggerImpl.apiCalledLog(TAG, "leaderboardId = " + leaderboardId + ", score = " + score);
        ProviderGoogleImpl.getInstance().leaderboardsSubmitScore(leaderboardId, score);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void showLeaderboards(GoogleLeaderboardsListener listener) {
        // Same pattern as showAchievements, reporting through onLeaderboardsResult.
        LoggerImpl.apiCalledLog(TAG, "listener = " + listener);
        ProviderGoogleImpl.getInstance().showLeaderboards(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Answers at once with the Games player id and server auth code stored for the signed-in
     * player's Google account.
     */
    public static void getGooglePlayerId(GooglePlayerIdListener listener) {
        LoggerImpl.apiCalledLog(TAG, "listener = " + listener);
        ProviderGoogleImpl.getInstance().getGooglePlayerId(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Gets only a ResultAPI, with no achievement data.
     */
    public interface GoogleAchievementsListener {
        void onAchievementsResult(ResultAPI result);
    }

    public interface GoogleLeaderboardsListener {
        void onLeaderboardsResult(ResultAPI result);
    }

    /**
     * playerId and authCode arrive in the same call as result, so a caller reads all three
     * together.
     */
    public interface GooglePlayerIdListener {
        void onPlayerIdResult(ResultAPI result, String playerId, String authCode);
    }
}
