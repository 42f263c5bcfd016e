/*
 * Lets the game engine drive Google Play Games achievements, leaderboards, connection checks and
 * player-id lookup by method name with a JSON parameter object. executeNative is the single entry
 * point: it handles isConnected on the caller's thread and hands every other name to a Runnable on
 * the recent activity's UI thread. Each deferred answer comes from a listener that captures that
 * call's targetObject and jsonParam, builds its JSON through HivePlugin.createResponse, and passes
 * it to the one callEngine set in the constructor.
 */
package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges engine calls to com.galvivo.ProviderGoogle (Google Play Games). isConnected answers
 * through the return value; reveal, unlock, increment and submitScore answer nothing; the show
 * methods and getGooglePlayerId answer later through callEngine with targetObject.
 */
public class ProviderGoogle {
    /**
     * Set once in the constructor and read by every listener when the SDK calls back, which may be
     * long after executeNative has returned.
     */
    private ICallEngine callEngine;

    public ProviderGoogle(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    public String isConnected(final String targetObject, final JSONObject jsonParam) {
        // A plain boolean query has no SDK result, so null is passed as the ResultAPI and only
        // jsonParam feeds the response.
        JSONObject json = HivePlugin.createResponse(null, jsonParam);
        try {
            // If put threw, the empty catch would still let the response go back, just without the
            // isConnected key.
            json.put("isConnected", com.galvivo.ProviderGoogle.isConnected());
        } catch (JSONException e) {
        }
        return json.toString();
    }

    public String achievementsReveal(final String targetObject, final JSONObject jsonParam) {
        // optString yields an empty string for a missing achievementId, so the SDK receives ""
        // rather than null; unlock reads the id the same way.
        com.galvivo.ProviderGoogle.achievementsReveal(jsonParam.optString("achievementId"));
        return "";
    }

    public String achievementsUnlock(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.ProviderGoogle.achievementsUnlock(jsonParam.optString("achievementId"));
        return "";
    }

    public String achievementsIncrement(final String targetObject, final JSONObject jsonParam) {
        // optInt turns a missing or non-numeric value into 0 and accepts numeric strings, so
        // {"value":"3"} increments by 3 and a request without value increments by 0.
        com.galvivo.ProviderGoogle.achievementsIncrement(jsonParam.optString("achievementId"), jsonParam.optInt("value"));
        return "";
    }

    public String showAchievements(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.ProviderGoogle.showAchievements(new com.galvivo.ProviderGoogle.GoogleAchievementsListener() {
            @Override
            public void onAchievementsResult(ResultAPI resultAPI) {
                // The listener captured this call's targetObject and jsonParam, so each show call
                // answers its own caller even if several are pending.
                callEngine.callEngine(targetObject, HivePlugin.createResponse(resultAPI, jsonParam).toString());
            }
        });
        return "";
    }

    public String leaderboardsSubmitScore(final String targetObject, final JSONObject jsonParam) {
        // A missing score becomes 0 through optLong.
        com.galvivo.ProviderGoogle.leaderboardsSubmitScore(jsonParam.optString("leaderboardId"), jsonParam.optLong("score"));
        return "";
    }

    public String showLeaderboards(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.ProviderGoogle.showLeaderboards(new com.galvivo.ProviderGoogle.GoogleLeaderboardsListener() {
            @Override
            public void onLeaderboardsResult(ResultAPI resultAPI) {
                callEngine.callEngine(targetObject, HivePlugin.createResponse(resultAPI, jsonParam).toString());
            }
        });
        return "";
    }

    public String getGooglePlayerId(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.ProviderGoogle.getGooglePlayerId(new com.galvivo.ProviderGoogle.GooglePlayerIdListener() {
            @Override
            public void onPlayerIdResult(ResultAPI resultAPI, String playerId, String authCode) {
                JSONObject json = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    // JSONObject.put with a null value removes the key, so a null playerId or
                    // authCode is simply absent from the answer.
                    json.put("playerId", playerId);
                    json.put("authCode", authCode);
                } catch (JSONException e) {
                }
                callEngine.callEngine(targetObject, json.toString());
            }
        });
        return "";
    }

    /**
     * isConnected answers at once; the others run on the UI thread of the most recent activity and
     * return "" at once, and nothing runs without one. An unknown method name does nothing.
     */
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        // Checked before the activity test so the connection state is returned on the caller's
        // thread even when no activity is recorded.
        if ("isConnected".equals(method)) {
            return isConnected(targetObject, jsonParam);
        }
        if (HiveActivity.getRecentActivity() == null) {
            LoggerImpl.eB("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }
        // runOnUiThread runs the Runnable at once when already on the UI thread and posts it
        // otherwise; either way the inner methods' return values are discarded and the engine gets
        // "".
        HiveActivity.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("achievementsReveal".equals(method)) {
                    achievementsReveal(targetObject, jsonParam);
                } else if ("achievementsUnlock".equals(method)) {
                    achievementsUnlock(targetObject, jsonParam);
                } else if ("achievementsIncrement".equals(method)) {
                    achievementsIncrement(targetObject, jsonParam);
                } else if ("showAchievements".equals(method)) {
                    showAchievements(targetObject, jsonParam);
                } else if ("leaderboardsSubmitScore".equals(method)) {
                    leaderboardsSubmitScore(targetObject, jsonParam);
                } else if ("showLeaderboards".equals(method)) {
                    showLeaderboards(targetObject, jsonParam);
                } else if ("getGooglePlayerId".equals(method)) {
                    getGooglePlayerId(targetObject, jsonParam);
                }
            }
        });
        return "";
    }
}
