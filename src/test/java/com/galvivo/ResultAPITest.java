/*
 * Checks how a result reports its kind. A failure built from a kind, a code and a message becomes
 * JSON with errorCode, code and errorMessage keys. A code given alone picks its own kind, and only
 * the shown transport-level code counts as a common error.
 */
package com.galvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultAPITest {

    @Test
    public void failureTravelsToTheEngineAsJson() throws Exception {
        ResultAPI result = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.CommonHTTPConnectionException, "timeout");
        assertTrue(result.isFailure());
        JSONObject json = result.toJson();
        assertEquals(ResultAPI.NETWORK, json.getInt("errorCode"));
        assertEquals(ResultAPI.Code.CommonHTTPConnectionException.getValue(), json.getInt("code"));
        assertEquals("timeout", json.getString("errorMessage"));

        // The no-argument result stands for success, so both numeric fields come out as 0 in its
        // JSON.
        JSONObject success = new ResultAPI().toJson();
        assertEquals(0, success.getInt("errorCode"));
        assertEquals(0, success.getInt("code"));
    }

    @Test
    public void codeAloneGivesItsKind() {
        // With no kind given, the constructor derives errorCode from the code alone. This action
        // code expects -17, the blacklist "done" code counts as success, and the network,
        // not-initialized and logout codes land on NETWORK, NEED_INITIALIZE and UNKNOWN.
        assertEquals(-17, new ResultAPI(ResultAPI.Code.AuthMaintenanceActionExit_DoExit, "").errorCode);
        assertTrue(new ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionDone, "").isSuccess());
        assertEquals(ResultAPI.NETWORK, new ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGetFriends, "").errorCode);
        assertEquals(ResultAPI.NEED_INITIALIZE, new ResultAPI(ResultAPI.Code.AuthV4VKNotInitialized, "").errorCode);
        assertEquals(ResultAPI.UNKNOWN, new ResultAPI(ResultAPI.Code.AuthV4GoogleLogout, "").errorCode);
    }

    @Test
    public void onlyTransportErrorsAreCommon() {
        // An HTTP response exception is common, while a feature's own network error and Success
        // are not.
        assertTrue(ResultAPI.isCommonError(ResultAPI.Code.CommonHTTPResponseException));
        assertFalse(ResultAPI.isCommonError(ResultAPI.Code.AuthV4NetworkError));
        assertFalse(ResultAPI.isCommonError(ResultAPI.Code.Success));
    }
}
