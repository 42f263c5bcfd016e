// Stand-in for Twitter Kit (com.twitter.sdk.android.core.identity), not the Twitter app or server: a
// click starts the authorization for result (request 140) with the consumer key; onActivityResult reads
// the answer: RESULT_OK signs in a user id, name, token and secret derived from the key and makes it the
// active session, anything else fails as canceled.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class TwitterLoginButton extends Button {
    private final Activity activity;
    private Callback<TwitterSession> callback;
    private String consumerKey;

    public TwitterLoginButton(Activity activity) {
        super(activity);
        this.activity = activity;
        setOnClickListener(v -> authorize());
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    private void authorize() {
        consumerKey = Twitter.consumerKey();
        activity.startActivityForResult(new Intent("com.twitter.android.action.AUTHORIZE")
                .putExtra("ck", consumerKey), TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE || callback == null) {
            return;
        }
        String key = data == null ? null : data.getStringExtra("ck");
        if (resultCode != Activity.RESULT_OK || key == null || !key.equals(consumerKey)) {
            callback.failure(new TwitterException("Authorization failed, request was canceled."));
            return;
        }
        long userId = UUID.nameUUIDFromBytes(("twitter|" + key).getBytes(StandardCharsets.UTF_8)).getMostSignificantBits() & 0xffffffffL;
        String token = userId + "-" + UUID.nameUUIDFromBytes(("token|" + userId).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        String secret = UUID.nameUUIDFromBytes(("secret|" + token).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        TwitterSession session = new TwitterSession(new TwitterAuthToken(token, secret), userId, "tw" + userId);
        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
        callback.success(new Result<>(session, null));
    }
}
