// Stand-in for the LINE SDK (com.linecorp.linesdk.api), not the LINE server: a client of one channel
// that answers from the stand-in session LineLoginApi keeps.
package com.linecorp.linesdk.api;

import android.content.Context;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.auth.LineLoginApi;

/**
 * No call reaches a LINE server: each call reads or removes this channel's entry in
 * LineLoginApi.SESSIONS, and a missing entry gives SERVER_ERROR with null data.
 */
public class LineApiClientBuilder {
    private final String channelId;

    public LineApiClientBuilder(Context context, String channelId) {
        if (channelId == null || channelId.isEmpty()) {
            throw new IllegalArgumentException("channel id is empty");
        }
        this.channelId = channelId;
    }

    public LineApiClient build() {
        return new LineApiClient() {
            @Override
            public LineApiResponse<LineCredential> verifyToken() {
                String[] session = LineLoginApi.SESSIONS.get(channelId);
                return session == null ? new LineApiResponse<>(LineApiResponseCode.SERVER_ERROR, null)
                        : new LineApiResponse<>(LineApiResponseCode.SUCCESS, new LineCredential(new LineAccessToken(session[1])));
            }

            @Override
            public LineApiResponse<LineProfile> getProfile() {
                String[] session = LineLoginApi.SESSIONS.get(channelId);
                return session == null ? new LineApiResponse<>(LineApiResponseCode.SERVER_ERROR, null)
                        : new LineApiResponse<>(LineApiResponseCode.SUCCESS, LineLoginApi.profile(session[0]));
            }

            @Override
            public LineApiResponse<?> logout() {
                return new LineApiResponse<>(LineLoginApi.SESSIONS.remove(channelId) == null
                        ? LineApiResponseCode.SERVER_ERROR : LineApiResponseCode.SUCCESS, null);
            }
        };
    }
}
