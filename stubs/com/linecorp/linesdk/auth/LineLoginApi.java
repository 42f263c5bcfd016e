// Stand-in for the LINE SDK (com.linecorp.linesdk.auth), not the LINE app or server. The sign-in
// intent carries the channel id; the screen's answer is the result intent, which getLoginResultFromIntent
// reads: with the channel id, a user id, name and token derived from it are signed in (the session the
// client's verifyToken and getProfile then see); without it, the user canceled.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LineLoginApi {
    /** The signed-in user of each channel: [user id, token]. */
    public static final Map<String, String[]> SESSIONS = new ConcurrentHashMap<>();

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        if (channelId == null || channelId.isEmpty()) {
            throw new IllegalArgumentException("channel id is empty");
        }
        return new Intent("jp.naver.line.android.intent.action.LINE_LOGIN").putExtra("channel_id", channelId);
    }

    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        String channelId = intent == null ? null : intent.getStringExtra("channel_id");
        if (channelId == null) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null, null);
        }
        String userId = "U" + UUID.nameUUIDFromBytes(("line|" + channelId).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        String token = UUID.nameUUIDFromBytes(("line-token|" + userId).getBytes(StandardCharsets.UTF_8)).toString();
        SESSIONS.put(channelId, new String[] { userId, token });
        return new LineLoginResult(LineApiResponseCode.SUCCESS, profile(userId), new LineCredential(new LineAccessToken(token)));
    }

    public static LineProfile profile(String userId) {
        return new LineProfile(userId, "LINE " + userId.substring(1, 7), Uri.parse("https://profile.line-scdn.net/" + userId));
    }
}
