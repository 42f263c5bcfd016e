/*
 * Thin static wrappers around FuntapSDK: each logs the call with its arguments, makes the SDK call
 * and then logs a return entry. The two asynchronous calls turn the SDK's boolean callback into a
 * ResultAPI for the caller's listener.
 */
package com.galvivo;

import com.funtap.sdk.FuntapSDK;
import com.galvivo.base.LoggerImpl;

/**
 * The Funtap publisher's services: the government-review flag, the user's info form and the
 * character report.
 */
public class ProviderFuntap {
    /**
     * Tag under which each call and return entry of this class is logged.
     */
    public static final String TAG = "ProviderFuntap";

    public static boolean isFunTapUnderGovernmentReview() {
        LoggerImpl.apiCalledLog(TAG, "");
        boolean isUnderReview = FuntapSDK.isUnderGovernmentReview(Configuration.getContext());
        LoggerImpl.apiReturnLog(TAG, "isFunTapUnderGovernmentReview = " + isUnderReview);
        return isUnderReview;
    }

    public static void checkUserInfoComplete(String userId, final CheckUserInfoCompleteListener listener) {
        LoggerImpl.apiCalledLog(TAG, "userId = " + userId);
        // The listener always gets a success ResultAPI; only isCompleted carries the SDK's answer.
        // The return entry is written when the SDK call returns, which may come before the
        // callback.
        FuntapSDK.checkUserInfo(userId, isCompleted -> listener.onResult(new ResultAPI(), isCompleted));
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Opens the publisher's form for the user's info; an empty user id is refused.
     */
    public static void showUpdateUserInfo(String userId, final ShowUpdateUserInfoListener listener) {
        LoggerImpl.apiCalledLog(TAG, "userId = " + userId);
        // A true isSubmitted gives a success result; false gives errorCode -1 with
        // Code.CommonUnknown and the fixed message. The form opens on
        // HiveActivity.getRecentActivity().
        FuntapSDK.showUpdateUserInfo(HiveActivity.getRecentActivity(), userId, isSubmitted -> listener.onResult(isSubmitted
                ? new ResultAPI() : new ResultAPI(-1, ResultAPI.Code.CommonUnknown, "[showUpdateUserInfo] userId is empty.")));
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void saveCharacter(String roleId, String areaId) {
        LoggerImpl.apiCalledLog(TAG, "roleId = " + roleId + ", areaId = " + areaId);
        // Nothing comes back: there is no listener and no return value.
        FuntapSDK.saveCharacter(roleId, areaId);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public interface CheckUserInfoCompleteListener {
        void onResult(ResultAPI resultApi, boolean isCompleted);
    }

    public interface ShowUpdateUserInfoListener {
        void onResult(ResultAPI resultApi);
    }
}
