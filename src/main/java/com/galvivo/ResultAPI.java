/*
 * A value object for an API call's outcome. It carries a numeric kind (errorCode), a Code naming
 * its source with a number shared with the engine and server, and a message. Callers either give
 * errorCode explicitly or pass only a Code and let errorCodeOf derive the kind from the constant's
 * name. isSuccess judges by errorCode alone, and toJson flattens the three parts into the shape
 * the engine bridge reads.
 */
package com.galvivo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result of an API call, handed to listeners and to the engine bridge.<br>
 * errorCode is the kind of result (0 = success, negative = failure; see the constants below),
 * code names the place it comes from, message tells the detail.
 */
public class ResultAPI {
    /** Result kinds (errorCode) */
    public static final int SUCCESS = 0;
    /**
     * errorCodeOf returns -9 and -17 as literals, and ProviderFuntap passes -1; none of these has
     * a constant here.
     */
    public static final int NOT_SUPPORTED = -2;
    public static final int IN_PROGRESS = -3;
    public static final int NETWORK = -5;
    /**
     * errorCodeOf never returns this kind, so it appears only when a caller passes it explicitly.
     */
    public static final int CANCELED = -6;
    public static final int NEED_INITIALIZE = -7;
    public static final int RESPONSE_FAIL = -8;
    /**
     * Fallback kind from errorCodeOf when a name matches none of its tests.
     */
    public static final int UNKNOWN = -99;

    /**
     * Where a result comes from. value is the number the engine and the server use for it
     * (Success is 0, as the server's error_code); key names the string resource of its message.
     */
    public enum Code {
        /**
         * Success is 0, the same number as errorCode SUCCESS, but the two fields are independent,
         * and isSuccess reads only errorCode.
         */
        Success(0),

        /**
         * Common codes, 101 to 107, which isCommonError picks out by name prefix rather than by
         * number. Through errorCodeOf, CommonHTTPContentEncodingNotSupported gives -2 and the
         * other six give UNKNOWN (-99).
         */
        CommonHTTPConnectionException(101),
        CommonHTTPConnectionOpenException(102),
        CommonHTTPContentEncodingNotSupported(103),
        CommonHTTPDecryptionFailed(104),
        CommonHTTPResponseException(105),
        CommonLibraryMissing(106),
        CommonUnknown(107),

        /**
         * AuthV4 codes, 2001 to 2108, numbered in listed order. Through errorCodeOf,
         * AuthV4AgreementFail_DoExit gives -17, AuthV4MaintenanceActionDone gives 0,
         * AuthV4NotInitialized gives -7 and AuthV4InvalidSession gives -9.
         */
        AuthV4AgreementFailWithWebviewError_DoExit(2001),
        AuthV4AgreementFail_DoExit(2002),
        AuthV4AlreadyAuthorized(2003),
        AuthV4CancelDialog(2004),
        AuthV4ConflictPlayer(2005),
        AuthV4ConflictPlayerHandlingFail(2006),
        AuthV4FacebookCancel(2007),
        AuthV4FacebookInvalidResponseData(2008),
        AuthV4FacebookResponseError(2009),
        AuthV4FacebookResponseFailGetFriends(2010),
        AuthV4FacebookResponseFailUploadProfile(2011),
        AuthV4FacebookUserCanceled(2012),
        AuthV4GoogleLoginCancel(2013),
        AuthV4GoogleLogout(2014),
        AuthV4GoogleNeedSignIn(2015),
        AuthV4GoogleNetworkErrorUploadProfile(2016),
        AuthV4GoogleNotSupported(2017),
        AuthV4GoogleResponseFailAchievementsIncrement(2018),
        AuthV4GoogleResponseFailAchievementsReveal(2019),
        AuthV4GoogleResponseFailAchievementsUnlock(2020),
        AuthV4GoogleResponseFailLeaderboardsSubmitScore(2021),
        AuthV4GoogleResponseFailLogin(2022),
        AuthV4GoogleResponseFailLogout(2023),
        AuthV4GoogleResponseFailPGSGetPlayerId(2024),
        AuthV4GoogleResponseFailShowAchievements(2025),
        AuthV4GoogleResponseFailShowLeaderboards(2026),
        AuthV4GoogleResponseFailUploadProfile(2027),
        AuthV4HIVECancel(2028),
        AuthV4HIVEDialogCancel(2029),
        AuthV4HIVEInvalidParam(2030),
        AuthV4HIVEResponseError(2031),
        AuthV4HelperImplifiedLoginFail(2032),
        AuthV4InProgress(2033),
        AuthV4InProgressSignIn(2034),
        AuthV4InvalidConfigurationXml(2035),
        AuthV4InvalidConflictInfo(2036),
        AuthV4InvalidParamDid(2037),
        AuthV4InvalidParamPlayerID(2038),
        AuthV4InvalidPlayeridList(2039),
        AuthV4InvalidProviderType(2040),
        AuthV4InvalidResponseData(2041),
        AuthV4InvalidSavedPlayerInfo(2042),
        AuthV4InvalidSession(2043),
        AuthV4InvalidSigninSelection(2044),
        AuthV4JsonException(2045),
        AuthV4LineCancel(2046),
        AuthV4LineInvalidParam(2047),
        AuthV4LineNetworkError(2048),
        AuthV4LineResponseError(2049),
        AuthV4MaintenanceActionDefault_DoExit(2050),
        AuthV4MaintenanceActionDone(2051),
        AuthV4MaintenanceActionExit_DoExit(2052),
        AuthV4MaintenanceActionOpenURL_DoExit(2053),
        AuthV4MaintenanceTimeover_DoExit(2054),
        AuthV4NeedSignIn(2055),
        AuthV4NetworkError(2056),
        AuthV4NotInitialized(2057),
        AuthV4NotSupportedProviderType(2058),
        AuthV4OnRunningV1(2059),
        AuthV4PlayerChange(2060),
        AuthV4PlayerResolved(2061),
        AuthV4ProviderAlreadyConnected(2062),
        AuthV4ProviderAlreadyDisconnected(2063),
        AuthV4ProviderLoginCancel(2064),
        AuthV4ProviderLoginError(2065),
        AuthV4ProviderMissingKey(2066),
        AuthV4ProviderNotSupportGetFriends(2067),
        AuthV4QQCancel(2068),
        AuthV4QQCancelLogin(2069),
        AuthV4QQCancelUploadProfile(2070),
        AuthV4QQInvalidResponseData(2071),
        AuthV4QQNetworkErrorUploadProfile(2072),
        AuthV4QQNotInitialized(2073),
        AuthV4QQResponseFailLogout(2074),
        AuthV4QQResponseFailUploadProfile(2075),
        AuthV4ResponseFailCheckProvider(2076),
        AuthV4ResponseFailGetFriendList(2077),
        AuthV4ResponseFailProviderUserID(2078),
        AuthV4ServerResponseError(2079),
        AuthV4SessionExist(2080),
        AuthV4SessionNotExist(2081),
        AuthV4SigninFirst(2082),
        AuthV4SkipPermissionView(2083),
        AuthV4TwitterInvalidParam(2084),
        AuthV4TwitterResponseError(2085),
        AuthV4UserInBlacklist(2086),
        AuthV4VKCancel(2087),
        AuthV4VKCancelLogin(2088),
        AuthV4VKInProgress(2089),
        AuthV4VKInvalidSession(2090),
        AuthV4VKNotInitialized(2091),
        AuthV4VKResponseError(2092),
        AuthV4VKResponseFailGetFriends(2093),
        AuthV4VKResponseFailLogin(2094),
        AuthV4VKResponseFailLogout(2095),
        AuthV4VKResponseFailUploadProfile(2096),
        AuthV4VKTokenResponseError(2097),
        AuthV4WebviewDialogError(2098),
        AuthV4WechatInProgress(2099),
        AuthV4WechatLoginCancel(2100),
        AuthV4WechatNetworkErrorLogin(2101),
        AuthV4WechatNetworkErrorUserInfo(2102),
        AuthV4WechatNotSupportedRequest(2103),
        AuthV4WechatResponseError(2104),
        AuthV4WechatResponseFailLogin(2105),
        AuthV4WechatResponseFailUserInfo(2106),
        AuthV4WeverseInProgressLoginLogout(2107),
        AuthV4WeverseNotSupported(2108),

        /**
         * Auth codes, 1001 to 1041, are listed after the AuthV4 block but numbered below it, so
         * ordinal() does not follow value; store or compare getValue(), not the ordinal.
         * AuthInvalidAccountSession does not contain "InvalidSession" and maps to UNKNOWN.
         */
        AuthAgreementFail_DoExit(1001),
        AuthCanceled(1002),
        AuthHIVESocialLoginCancelled(1003),
        AuthInProgressInitialize(1004),
        AuthInProgressLoginLogout(1005),
        AuthInProgressRequestPermissionViewData(1006),
        AuthInvalidAccountSession(1007),
        AuthInvalidConfigurationXml(1008),
        AuthInvalidGuestSession(1009),
        AuthInvalidParamLoginType(1010),
        AuthInvalidParamSessionKey(1011),
        AuthInvalidParamVID(1012),
        AuthInvalidSelectedAccountURL(1013),
        AuthInvalidSelectedVID(1014),
        AuthInvalidServerResponse(1015),
        AuthInvalidUser(1016),
        AuthJsonException(1017),
        AuthMaintenanceActionDefault_DoExit(1018),
        AuthMaintenanceActionDone(1019),
        AuthMaintenanceActionExit_DoExit(1020),
        AuthMaintenanceActionOpenURL_DoExit(1021),
        AuthMaintenanceTimeover_DoExit(1022),
        AuthNetworkErrorCheckMaintenance(1023),
        AuthNetworkErrorGuestLogin(1024),
        AuthNetworkErrorLoginCenterLogin(1025),
        AuthNetworkErrorProcessLoginType(1026),
        AuthNetworkErrorRequestAdultConfirm(1027),
        AuthNetworkErrorRequestUpdate(1028),
        AuthNetworkErrorShowLoginSelection(1029),
        AuthNotInitialized(1030),
        AuthOnRunningV4(1031),
        AuthResponseFailCheckMaintenance(1032),
        AuthServerResponseNotSuccessful(1033),
        AuthSkipPermissionView(1034),
        AuthUserCanceled(1035),
        AuthUserInBlacklist(1036),
        AuthUserInBlacklistActionDefault_DoExit(1037),
        AuthUserInBlacklistActionDone(1038),
        AuthUserInBlacklistActionExit_DoExit(1039),
        AuthUserInBlacklistActionOpenURL_DoExit(1040),
        AuthUserInBlacklistTimeover_DoExit(1041),

        /**
         * IAPV4 codes, 4001 to 4057. Through errorCodeOf, IAPV4NotInitialize gives -7,
         * IAPV4LebiInitializeNetworkError gives -5 and IAPV4PlayStorePending, which matches no
         * test, gives -99.
         */
        IAPV4CancelMarketSelect(4001),
        IAPV4CancelPayment(4002),
        IAPV4EmptyMarketList(4003),
        IAPV4EmptyMarketURL(4004),
        IAPV4EmptyParamMarketPID(4005),
        IAPV4EmptyProductList(4006),
        IAPV4FailMarketConnect(4007),
        IAPV4FailPayment(4008),
        IAPV4FailToRestore(4009),
        IAPV4FinishMarketPidEmpty(4010),
        IAPV4InProgressMarketConnect(4011),
        IAPV4InProgressMarketSelect(4012),
        IAPV4InProgressPurchasing(4013),
        IAPV4InProgressRestoring(4014),
        IAPV4LebiBalanceNetworkError(4015),
        IAPV4LebiBalanceParamJsonException(4016),
        IAPV4LebiCancel(4017),
        IAPV4LebiFinishFail(4018),
        IAPV4LebiInitializeJsonException(4019),
        IAPV4LebiInitializeNetworkError(4020),
        IAPV4LebiInternalRequestException(4021),
        IAPV4LebiPostException(4022),
        IAPV4LebiPurchaseJsonException(4023),
        IAPV4LebiPurchaseNetworkError(4024),
        IAPV4LebiRestoreNetworkError(4025),
        IAPV4LebiVerifyOrderJsonException(4026),
        IAPV4LebiVerifyOrderNetworkError(4027),
        IAPV4MarketNotSupportedAPI(4028),
        IAPV4NeedMarketConnect(4029),
        IAPV4NeedRestore(4030),
        IAPV4NeedSignIn(4031),
        IAPV4NetworkError(4032),
        IAPV4NotInitialize(4033),
        IAPV4NotSupportedMarket(4034),
        IAPV4NothingToRestore(4035),
        IAPV4OneStoreCancelPayment(4036),
        IAPV4OneStoreError(4037),
        IAPV4OneStoreFailPayment(4038),
        IAPV4OneStoreNeedRestore(4039),
        IAPV4OneStoreNeedSignIn(4040),
        IAPV4OneStoreNothingToRestore(4041),
        IAPV4OneStoreV5NeedUpdateException(4042),
        IAPV4OneStoreV5RemoteException(4043),
        IAPV4OneStoreV5SecurityException(4044),
        IAPV4PlayStoreFinishFail(4045),
        IAPV4PlayStoreLaunchPurchaseFlowException(4046),
        IAPV4PlayStorePending(4047),
        IAPV4PlayStoreQueryInventoryFail(4048),
        IAPV4PlayStoreSetupFail(4049),
        IAPV4ProductInfoJsonException(4050),
        IAPV4ProductNotExist(4051),
        IAPV4PromoteMarketPidEmpty(4052),
        IAPV4PurchaseParamJsonException(4053),
        IAPV4RequestMarketJsonException(4054),
        IAPV4RequestProductJsonException(4055),
        IAPV4ResponseError(4056),
        IAPV4ServerResponseError(4057),

        /**
         * IAP codes, 3001 to 3050. IAPNetworkError gives -5, but IAPOneStoreNetworkInvalidError
         * lacks the exact run "NetworkError" and gives -99.
         */
        IAPAppleReceiptNotConnected(3001),
        IAPBadgeParamJsonException(3002),
        IAPBlockedUser(3003),
        IAPCancelPayment(3004),
        IAPEmptyProduct(3005),
        IAPFailMarketInitialize(3006),
        IAPFailPayment(3007),
        IAPFailRestore(3008),
        IAPInProgressPurchasing(3009),
        IAPInitializeMarketListIsEmpty(3010),
        IAPInvalidParamEmptyMarketPID(3011),
        IAPInvalidParamLocationCode(3012),
        IAPLebiBalanceNetworkError(3013),
        IAPLebiBalanceParamJsonException(3014),
        IAPLebiInitializeJsonException(3015),
        IAPLebiInitializeNetworkError(3016),
        IAPLebiInternalRequestException(3017),
        IAPLebiPostException(3018),
        IAPLebiPurchaseJsonException(3019),
        IAPLebiPurchaseNetworkError(3020),
        IAPLebiRestoreNetworkError(3021),
        IAPLebiVerifyOrderJsonException(3022),
        IAPLebiVerifyOrderNetworkError(3023),
        IAPMarketNotSupportedAPI(3024),
        IAPNeedLogin(3025),
        IAPNeedRestore(3026),
        IAPNeedShopInitialize(3027),
        IAPNetworkError(3028),
        IAPNetworkJsonException(3029),
        IAPNotInitialize(3030),
        IAPNotSelectedMarket(3031),
        IAPNotSupportedMarket(3032),
        IAPNothingToRestore(3033),
        IAPOneStoreInvalidRequestID(3034),
        IAPOneStoreNetworkInvalidError(3035),
        IAPOneStoreNetworkNullError(3036),
        IAPOneStoreProductInfoError(3037),
        IAPOneStoreProductListEmpty(3038),
        IAPOneStoreProductNetworkError(3039),
        IAPOneStorePurchaseError(3040),
        IAPPlayStoreLaunchPurchaseFlowException(3041),
        IAPPlayStoreQueryInventoryFail(3042),
        IAPPlayStoreSetupFail(3043),
        IAPPromoCodeAlreadyUsed(3044),
        IAPPromoCodeMatchMultiMarketPID(3045),
        IAPPromoCodeNotMatchMarketPID(3046),
        IAPPurchaseParamJsonException(3047),
        IAPResponseError(3048),
        IAPServerDefaultError(3049),
        IAPShopInfoParamJsonException(3050),

        /**
         * Promotion codes, 5001 to 5007. Only PromotionNetworkError gets a specific kind (-5); the
         * others, including PromotionInvalidResponseData, give -99.
         */
        PromotionAlreadyShowing(5001),
        PromotionInvalidResponseData(5002),
        PromotionNetworkError(5003),
        PromotionServerResponseError(5004),
        PromotionShareFailed(5005),
        PromotionStartPlayback(5006),
        PromotionCancelPlayback(5007),

        /**
         * UserEngagementResponseFail gives RESPONSE_FAIL (-8); UserEngagementListenerNotSet gives
         * -99.
         */
        UserEngagementResponseFail(5501),
        UserEngagementListenerNotSet(5502),

        /**
         * Push codes, 6001 to 6004. PushNotInitialized gives NEED_INITIALIZE (-7); the other three
         * give -99.
         */
        PushAgeGateUnder13(6001),
        PushInvalidParamLocalPush(6002),
        PushInvalidParamRemotePush(6003),
        PushNotInitialized(6004),

        /**
         * Social codes, 7001 to 7046. For example, SocialGoogleNotInitialized gives -7,
         * SocialHIVEInvalidSession gives -9, SocialFacebookResponseFailPost gives -8 and
         * SocialHIVENetworkErrorSendMessage gives -5.
         */
        SocialFacebookCancelGetFriends(7001),
        SocialFacebookCancelGetProfile(7002),
        SocialFacebookCancelPost(7003),
        SocialFacebookCancelSendMessage(7004),
        SocialFacebookCancelShowInvitation(7005),
        SocialFacebookException(7006),
        SocialFacebookInvalidParamPost(7007),
        SocialFacebookOperationException(7008),
        SocialFacebookResponseFailGetFriends(7009),
        SocialFacebookResponseFailGetProfile(7010),
        SocialFacebookResponseFailPost(7011),
        SocialFacebookResponseFailSendMessage(7012),
        SocialFacebookResponseFailShowInvitation(7013),
        SocialFacebookServiceException(7014),
        SocialGoogleCancelConnect(7015),
        SocialGoogleCancelGetProfile(7016),
        SocialGoogleInProgressConnect(7017),
        SocialGoogleNetworkErrorUpdateServerFlag(7018),
        SocialGoogleNotInitialized(7019),
        SocialGoogleResponseFailConnect(7020),
        SocialGoogleResponseFailGetProfile(7021),
        SocialGoogleResponseFailUpdateServerFlag(7022),
        SocialHIVEInvalidParamGetProfiles(7023),
        SocialHIVEInvalidParamSendInvitationMessage(7024),
        SocialHIVEInvalidParamSendMessage(7025),
        SocialHIVEInvalidParamSetMyProfile(7026),
        SocialHIVEInvalidSession(7027),
        SocialHIVENetworkErrorGetBadgeInfo(7028),
        SocialHIVENetworkErrorGetFriends(7029),
        SocialHIVENetworkErrorGetMyProfile(7030),
        SocialHIVENetworkErrorGuestAuth(7031),
        SocialHIVENetworkErrorSendInvitationMessage(7032),
        SocialHIVENetworkErrorSendMessage(7033),
        SocialHIVENetworkErrorSetMyProfile(7034),
        SocialHIVENotInitialized(7035),
        SocialHIVEResponseFail(7036),
        SocialHIVEResponseFailGetBadgeInfo(7037),
        SocialHIVEResponseFailGetFriends(7038),
        SocialHIVEResponseFailGetMyProfile(7039),
        SocialHIVEResponseFailGetPictureFromCamera(7040),
        SocialHIVEResponseFailGetPictureFromGallery(7041),
        SocialHIVEResponseFailGetProfiles(7042),
        SocialHIVEResponseFailSendMessage(7043),
        SocialHIVEResponseFailSetMyProfile(7044),
        SocialHIVESocialDialogClosed(7045),
        SocialResponseFailDismissDialog(7046),

        /**
         * errorCodeOf never returns CANCELED, so this code maps to UNKNOWN (-99) despite its name.
         */
        AnalyticsConsentModeCanceled(8001),

        /**
         * Contains "NotSupported", so it maps to NOT_SUPPORTED (-2).
         */
        PlatformHelperOSVersionNotSupported(9001),

        /**
         * Chat codes, 9501 to 9504. ChatNetworkError gives -5; the other three give -99.
         */
        ChatInvalidParam(9501),
        ChatNetworkError(9502),
        ChatNotConnected(9503),
        ChatResponseError(9504),

        /**
         * Codes 10001 to 10003; none matches a test in errorCodeOf, so all three map to UNKNOWN.
         */
        ParameterIsEmpty(10001),
        RealNameVerification(10002),
        RefundUser(10003);
        /**
         * Set once per constant, and the numbering ranges don't overlap, so getValue() identifies
         * a constant. No method here maps a number back to a Code.
         */
        private final int value;

        Code(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns the constant's name, so renaming a constant changes its key and, through
         * errorCodeOf, possibly its derived errorCode.
         */
        public String getKey() {
            return name();
        }
    }

    /**
     * Public and writable; changing it flips isSuccess without touching code or message.
     */
    public int errorCode;
    /**
     * May be null: toJson then writes 0 and isCommonError returns false.
     */
    public Code code;
    /**
     * The two shorter constructors pass "", but the three-argument constructor and setMessage keep
     * whatever they get, null included; toJson writes a null message as "".
     */
    private String message;
    /** Time the request took, in milliseconds (HTTP results) */
    public long latencyMs;

    /** A successful result */
    public ResultAPI() {
        // Success with errorCode 0, Code.Success and an empty message. latencyMs stays 0 in every
        // constructor.
        this(SUCCESS, Code.Success, "");
    }

    /**
     * Keeps errorCode as given even when it disagrees with code; for example, new ResultAPI(0,
     * Code.CommonUnknown) counts as success.
     */
    public ResultAPI(int errorCode, Code code) {
        this(errorCode, code, "");
    }

    /**
     * Every constructor ends here, and no values are checked.
     */
    public ResultAPI(int errorCode, Code code, String message) {
        this.errorCode = errorCode;
        this.code = code;
        this.message = message;
    }

    /**
     * The result kind is derived from the code: Success and the *Done codes succeed, the *_DoExit
     * codes tell the game to close (-17), the others fail by their kind (not initialized, network,
     * not supported, invalid session, response) or as UNKNOWN.
     */
    public ResultAPI(Code code, String message) {
        // For example, new ResultAPI(Code.AuthV4NetworkError, "x") gets errorCode -5. code must
        // not be null, because errorCodeOf calls code.name().
        this(errorCodeOf(code), code, message);
    }

    /**
     * Tests run in order and the first match wins, so their order decides the kind when a name
     * matches more than one test.
     */
    private static int errorCodeOf(Code code) {
        String name = code.name();
        // The Done suffix is checked first, so a name ending in Done succeeds even if it also
        // contains a failure word.
        if (code == Code.Success || name.endsWith("Done")) return SUCCESS;
        // For example, AuthUserInBlacklistTimeover_DoExit gives -17.
        if (name.endsWith("_DoExit")) return -17;
        // A substring test, so it matches both IAPV4NotInitialize and AuthV4NotInitialized.
        if (name.contains("NotInitialize")) return NEED_INITIALIZE;
        // Matches only the exact run "NetworkError": AuthNetworkErrorGuestLogin gives -5, while
        // IAPOneStoreNetworkInvalidError falls through.
        if (name.contains("NetworkError")) return NETWORK;
        if (name.contains("NotSupported")) return NOT_SUPPORTED;
        // Words must be adjacent: SocialHIVEInvalidSession gives -9, but AuthInvalidAccountSession
        // falls through to UNKNOWN.
        if (name.contains("InvalidSession")) return -9;
        // Does not match "ResponseError" or "InvalidResponseData": AuthV4GoogleResponseFailLogin
        // gives -8, while AuthV4ServerResponseError gives -99.
        if (name.contains("ResponseFail")) return RESPONSE_FAIL;
        return UNKNOWN;
    }

    /**
     * Looks only at errorCode; code and message play no part.
     */
    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The transport errors of HttpClient and the other Common codes: a request that ends with
     * one of these never reached an answer from the server.
     */
    public static boolean isCommonError(Code code) {
        // A null code gives false. The prefix test matches exactly the seven codes numbered 101 to
        // 107.
        return code != null && code.name().startsWith("Common");
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("errorCode", errorCode);
            // Writes the number, not the name, so the engine sees, for example, 2056 for
            // AuthV4NetworkError. A null code is written as 0, the same as Success.
            json.put("code", code != null ? code.getValue() : Code.Success.getValue());
            // The key is errorMessage, not message.
            json.put("errorMessage", message != null ? message : "");
        } catch (JSONException e) {
        }
        // A JSONException is caught without logging, and the object comes back with the keys put
        // before it.
        return json;
    }

    @Override
    public String toString() {
        // Prints the constant's name rather than its number, unlike toJson, and prints message as
        // is, so a null message shows as "null".
        return "ResultAPI {errorCode = " + errorCode + ", code = " + code + ", message = " + message + "}";
    }
}
