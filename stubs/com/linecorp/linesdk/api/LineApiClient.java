// Stand-in for the LINE SDK (com.linecorp.linesdk.api): the calls on the signed-in session.
package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

public interface LineApiClient {
    LineApiResponse<LineCredential> verifyToken();

    LineApiResponse<LineProfile> getProfile();

    LineApiResponse<?> logout();
}
