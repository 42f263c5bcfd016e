// Stand-in for the Facebook SDK (com.facebook, graph): Graph requests answered from the signed-in
// token: "/me" gives its user, "/me/friends" its friends; a missing or expired token is an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "/me/friends", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                JSONObject json = response.getJSONObject();
                callback.onCompleted(json != null ? json.optJSONArray("data") : null, response);
            }
        });
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    public Callback getCallback() {
        return callback;
    }

    /**
     * Answers from the token's data without any network call; the real SDK sends an HTTP request
     * to the Graph API.
     */
    public GraphResponse executeAndWait() {
        if (accessToken == null || accessToken.isExpired()) {
            return new GraphResponse(this, null, "{\"error\":{\"message\":\"invalid access token\"}}", new FacebookRequestError("invalid access token"));
        }
        try {
            JSONObject json = new JSONObject();
            // The Bundle parameters, such as fields, are ignored here, unlike the Graph API.
            if ("/me".equals(graphPath)) {
                String id = accessToken.getUserId();
                json.put("id", id);
                json.put("name", "User " + id);
                json.put("email", id + "@facebook.invalid");
                json.put("picture", new JSONObject().put("data", new JSONObject().put("url", "https://graph.facebook.invalid/" + id + "/picture")));
            } else if ("/me/friends".equals(graphPath)) {
                JSONArray data = new JSONArray();
                for (String friendId : accessToken.getFriendIds()) {
                    data.put(new JSONObject().put("id", friendId));
                }
                json.put("data", data);
            } else {
                // Paths other than these two fail here, and the HTTP method is ignored.
                return new GraphResponse(this, null, "{}", new FacebookRequestError("unknown path " + graphPath));
            }
            return new GraphResponse(this, json, json.toString(), null);
        } catch (JSONException e) {
            return new GraphResponse(this, null, "", new FacebookRequestError(e.getMessage()));
        }
    }

    /** Runs the request on the SDK executor and calls back on the main thread. */
    public void executeAsync() {
        final Handler main = new Handler(Looper.getMainLooper());
        FacebookSdk.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final GraphResponse response = executeAndWait();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onCompleted(response);
                        }
                    }
                });
            }
        });
    }
}
