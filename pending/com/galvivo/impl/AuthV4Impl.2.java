package com.galvivo.impl;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import com.galvivo.Auth;
import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.impl.auth.MaintenanceDialog;
import com.galvivo.impl.authv4.AuthV4AgreementDialog;
import com.galvivo.impl.authv4.AuthV4Network;
import com.galvivo.impl.authv4.AuthV4Verifier;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthV4Impl {
    /**
     * These two flags gate processSignInType. Each is set by its own network callback, and
     * processSignInType clears both once it runs.
     */
    private boolean isExecutedGetIDPList = false;
    private boolean isExecutedAgreement = false;
    private ArrayList<AuthV4.ProviderType> appProviderTypeList = new ArrayList<>();
    private final Handler mainLooperHandler = new Handler(Looper.getMainLooper()); // network thread 안에서 MaintenanceDialog 호출을 위한 용도
    private boolean hasGoogleProvider = false;
    /**
     * Privacy consent per device identifier. It is written by the dialog result and again by the
     * stored terms scheme, and a key missing from the source becomes false.
     */
    public final HashMap<String, Boolean> hwIds = new HashMap<>();

    /**
     * Entry point for the agreement step. Every branch ends in onAgreementFinish,
     * onAgreementResult or onAgreementFail, so setup always continues or fails from here.
     */
    private void processAgreement(AuthV4Network.ResponseProvisionGetAgreement response) {
        LoggerImpl.iB(AuthV4.TAG, "[Setup 6. process Agreement]");
        // 약관 동의 창 호출
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.NOTICE_POPUP);
        // The stored agreement keys below are read from Property, so it must be loaded first.
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties();
        }
        // 이미 약관 동의 했다면 PushToken 등록
        String agreedData = Property.getInstance().getValue("authv4.agreement_agreed_data");
        String agreedd = Property.getInstance().getValue("authv4.agreement_agreed_ever");
        // The non-short-circuit | evaluates both sides. The user counts as agreed if any agreed
        // data is stored or the ever flag reads "true"; a missing flag gives false.
        Boolean isAgreed = !TextUtils.isEmpty(agreedData) | Boolean.valueOf(agreedd);
        PushImpl.getInstance().verifyFullyRegisteredTokenEver(isAgreed);
        if (response.isSuccess() == false) {
            // 약관 동의 창 호출 실패 시
            onAgreementFinish();
        } else if (response.agreementList == null || response.agreementList.size() <= 0) {
            // 동의가 필요한 아이템이 없어 약관 처리가 필요 없을 시
            onAgreementFinish();
        } else {
            final ArrayList<Agreement> agreementArrayList = new ArrayList<>();
            for (Agreement a : response.agreementList) {
                // Keep items that are shown and have a URL, and any item that has a scheme,
                // whether shown or not.
                if ((a.show && !TextUtils.isEmpty(a.url)) || !TextUtils.isEmpty(a.scheme)) {
                    agreementArrayList.add(a);
                }
            }
            // Only a list with no item passing the filter skips the dialog. The dialog is posted
            // to the main looper because this runs on a network callback.
            if (agreementArrayList.size() > 0) {
                // 약관 동의 창 호출
                mainLooperHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AuthV4AgreementDialog dialog = new AuthV4AgreementDialog(agreementArrayList, new AuthV4AgreementDialog.AuthV4AgreementDialogListener() {
                            @Override
                            public void onAgreementFinish(ArrayList<Agreement> agreementList, String jsonValues) {
                                try {
                                    if (!TextUtils.isEmpty(jsonValues)) {
                                        JSONObject jsonObject = new JSONObject(jsonValues);
                                        LoggerImpl.iB(AuthV4.TAG, "[Setup 5-1. JS Interface] : " + "\n" + jsonObject.toString(4));
                                        // A missing or non-1 age_gate_u13 reads as 0, so trackers
                                        // are initialized. A value of 1 marks the user as under 13
                                        // and leaves trackers uninitialized here.
                                        if (jsonObject.optInt("age_gate_u13") == 1) {
                                            ConfigurationImpl.getInstance().setAgeGateU13(true);
                                        } else {
                                            AnalyticsImpl.getInstance().initializeTrackers();
                                        }
                                        hwIds.put("androidId", jsonObject.optBoolean("androidId", false));
                                        hwIds.put("imei", jsonObject.optBoolean("imei", false));
                                        hwIds.put("advertisingId", jsonObject.optBoolean("advertisingId", false));
                                        hwIds.put("isLimitAdTracking", jsonObject.optBoolean("isLimitAdTracking", false));
                                        hwIds.put("vendorId", jsonObject.optBoolean("vendorId", false));
                                        hwIds.put("deviceToken", jsonObject.optBoolean("deviceToken", false));
                                        hwIds.put("deviceModel", jsonObject.optBoolean("deviceModel", false));
                                        hwIds.put("mdn", jsonObject.optBoolean("mdn", false));
                                        hwIds.put("mcc", jsonObject.optBoolean("mcc", false));
                                        hwIds.put("mnc", jsonObject.optBoolean("mnc", false));
                                    }
                                } catch (Exception e) {
                                    LoggerImpl.wB(AuthV4.TAG, "[Setup 5-1. JS Interface Exception] : " + e.toString());
                                }
                                // Runs even when jsonValues is empty or fails to parse, so the
                                // chosen agreements are still stored.
                                onAgreementResult(agreementList);
                            }

                            @Override
                            public void onAgreementDeny(ResultAPI resultAPI) {
                                onAgreementFail(resultAPI);
                            }
                        });
                        dialog.show();
                    }
                });
            } else {
                // 동의가 필요한 아이템이 없어 show가 true인 item이 없으면 약관 처리가 필요 없을 시
                onAgreementFinish();
            }
        }
    }

    /**
     * Merges the newly agreed items into the stored agreement array, persists it, and passes the
     * merged array on. The array is passed on even when nothing was written.
     */
    private void onAgreementResult(ArrayList<Agreement> updatedAgreementList) {
        LoggerImpl.dB(AuthV4.TAG, "[Setup 7. on agreement result & finish}");
        String previousResultArray = Property.getInstance().getValue("authv4.agreement_agreed_data");

        JSONArray previousJsonArray;
        // Missing or malformed stored data starts an empty array rather than aborting the merge.
        if (TextUtils.isEmpty(previousResultArray)) {
            previousJsonArray = new JSONArray();
        } else {
            try {
                previousJsonArray = new JSONArray(previousResultArray);
            }catch (Exception e){
                previousJsonArray = new JSONArray();
            }
        }

        try {
            if (updatedAgreementList != null) {
                Boolean isUpdated = false;
                for (Agreement newAgreement : updatedAgreementList) {

                    LoggerImpl.dB(AuthV4.TAG, "[onAgreementResult] " + newAgreement);
                    // An item with neither type nor scheme cannot be matched or stored, so it is
                    // skipped.
                    if (TextUtils.isEmpty(newAgreement.type) && TextUtils.isEmpty(newAgreement.scheme)) {
                        continue;
                    }
                    JSONObject newAgreedInfoJson = new JSONObject();
                    newAgreedInfoJson.put("type", AuthV4Network.checkNull(newAgreement.type));
                    newAgreedInfoJson.put("scheme", AuthV4Network.checkNull(newAgreement.scheme));
                    newAgreedInfoJson.put("app_version", AuthV4Network.checkNull(Android.getAppVersion(Configuration.getContext())));
                    newAgreedInfoJson.put("mcc", AuthV4Network.checkNull(Android.getMobileCountryCode(Configuration.getContext())));
                    newAgreedInfoJson.put("mdn", AuthV4Network.checkNull(Android.getMobileDeviceNumber(Configuration.getContext())));
                    newAgreedInfoJson.put("country", AuthV4Network.checkNull(newAgreement.country));
                    newAgreedInfoJson.put("language", AuthV4Network.checkNull(Android.getLanguage()));
                    newAgreedInfoJson.put("game_language", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getHiveLanguage()));

                    Boolean isUpdatedPreviousAgreement = false;
                    // Only the first stored entry with the same type is examined.
                    for (int i = 0; i < previousJsonArray.length(); i++) {
                        JSONObject previousAgreedInfoJson = previousJsonArray.optJSONObject(i);
                        if (previousAgreedInfoJson != null && TextUtils.equals(previousAgreedInfoJson.optString("type"), newAgreement.type)) {
                            // Terms are kept per country. A matching country replaces that entry;
                            // another country appends, so one entry per country accumulates. Other
                            // types are replaced in place.
                            if (TextUtils.equals("terms", newAgreement.type)) {
                                if (TextUtils.equals(previousAgreedInfoJson.optString("country"), newAgreement.country)) {
                                    previousJsonArray.put(i, newAgreedInfoJson);
                                } else {
                                    previousJsonArray.put(newAgreedInfoJson);
                                }
                            } else {
                                previousJsonArray.put(i, newAgreedInfoJson);
                            }
                            isUpdatedPreviousAgreement = true;
                            break;
                        }
                    }
                    // add new json agreed info to previousJsonArray
                    if (!isUpdatedPreviousAgreement) {
                        previousJsonArray.put(newAgreedInfoJson);
                    }

                    isUpdated = true;
                }
                // Nothing is written unless at least one item was merged.
                if (previousJsonArray.length() > 0 && isUpdated) {
                    Property.getInstance().setValue("authv4.agreement_agreed_data", previousJsonArray.toString());

                    // reset agreement sent status
                    Property.getInstance().setValue("authv4.agreement_sent_player_list", "");
                    Property.getInstance().setValue("authv4.agreement_is_sent", "false");
                    Property.getInstance().setValue("authv4.agreement_is_sent_before_login", "false");

                    Property.getInstance().writeProperties();
                    LoggerImpl.iB(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST added.");
                } else {
                    LoggerImpl.wB(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST in onAgreementResult, agreement JsonArray length is ZERO");
                }
            }
        } catch (Exception e) {
            LoggerImpl.wB(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST exception in onAgreementResult: " + e.toString());
        }

        // Set even when the list was null or the merge threw, so later runs treat the user as
        // having agreed.
        Property.getInstance().setValue("authv4.agreement_agreed_ever", "true");
        // With autosave on, Property is assumed to persist the change itself; otherwise it is
        // written here.
        if (Property.getInstance().isAutosave() == false) {
            Property.getInstance().writeProperties();
        }

        onAgreementFinish(previousJsonArray);
    }

    /**
     * Used when no new agreement was made. It replays the stored agreements, treating missing or
     * malformed data as an empty array.
     */
    private void onAgreementFinish() {
        String agreedData = Property.getInstance().getValue("authv4.agreement_agreed_data");
        JSONArray jsonArray = null;
        if (TextUtils.isEmpty(agreedData)) {
            jsonArray = new JSONArray();
        } else {
            try {
                jsonArray = new JSONArray(agreedData);
            } catch (Exception e) {
                jsonArray = new JSONArray();
            }
        }
        onAgreementFinish(jsonArray);
    }

    /**
     * Applies the terms entry for the current country, then always moves on to the integration
     * request, even if that entry is absent or broken.
     */
    private void onAgreementFinish(JSONArray privacySchemeArray) {
        LoggerImpl.iB(AuthV4.TAG, "[Setup 8. save privacy list (age_gate_u13) & initialize 3rd party tracker]");
        // save privacy list and Initialize 3rd party trackers
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.AGREEMENT_POPUP);

        String countryCode = ConfigurationImpl.getInstance().getHiveCountry();

        JSONObject termJson = null;
        String targetScheme = null;
        // Only the first terms entry whose country equals the current hive country is used.
        // Without one, no push status, age gate, tracker or privacy flags are applied here.
        for (int i = 0; i < privacySchemeArray.length(); i++) {
            JSONObject json = privacySchemeArray.optJSONObject(i);
            if (json != null && TextUtils.equals(json.optString("type"), "terms")
                    && TextUtils.equals(json.optString("country"), countryCode)) {
                termJson = json;
                targetScheme = termJson.optString("scheme");
                break;
            }
        }

        try {
            if (!TextUtils.isEmpty(targetScheme)) {
                Uri uri = Uri.parse(targetScheme);
                // The scheme carries Base64 JSON in its agreement query parameter. A missing
                // parameter, missing item or missing privacy_list throws into the catch below,
                // leaving any earlier steps applied.
                String agreement = new String(Base64.decode(uri.getQueryParameter("agreement").getBytes(), Base64.CRLF));
                JSONObject agreementJson = new JSONObject(agreement);

                LoggerImpl.iB(AuthV4.TAG, "[Setup 8-1. Agreement Scheme (" + countryCode + ") ] : " + "\n" + agreementJson.toString(4) + "\n");

                JSONObject item = agreementJson.optJSONObject("item");
                PushImpl.getInstance().handlePushAgreedStatusFromUserAgreementItem(item);

                if (item.optInt("age_gate_u13") == 1) {
                    ConfigurationImpl.getInstance().setAgeGateU13(true);
                } else {
                    AnalyticsImpl.getInstance().initializeTrackers();
                }

                JSONObject agreementList = item.optJSONObject("privacy_list");
                hwIds.put("androidId", agreementList.optBoolean("androidId", false));
                hwIds.put("imei", agreementList.optBoolean("imei", false));
                hwIds.put("advertisingId", agreementList.optBoolean("advertisingId", false));
                hwIds.put("isLimitAdTracking", agreementList.optBoolean("isLimitAdTracking", false));
                hwIds.put("vendorId", agreementList.optBoolean("vendorId", false));
                hwIds.put("deviceToken", agreementList.optBoolean("deviceToken", false));
                hwIds.put("deviceModel", agreementList.optBoolean("deviceModel", false));
                hwIds.put("mdn", agreementList.optBoolean("mdn", false));
                hwIds.put("mcc", agreementList.optBoolean("mcc", false));
                hwIds.put("mnc", agreementList.optBoolean("mnc", false));
                LoggerImpl.d(AuthV4.TAG, "Setup 8-2. save privacy list : " + "\n" + hwIds.toString());
                LoggerImpl.dR(AuthV4.TAG, "Setup 8-2. save privacy list : " + "\n" + String.valueOf(hwIds.toString().length()));
            }
        } catch (Exception e) {
            LoggerImpl.wB(AuthV4.TAG, "[Setup 8. onAgreementFinish exception]" + "\n" + "    " + "Target Scheme : " + targetScheme + "\n" + "    " + e.toString() + "\n");
        }

        // The recent activity or its window may be gone during setup, so the UI call is skipped
        // then.
        if (HiveActivity.getRecentActivity() != null && HiveActivity.getRecentActivity().getWindow() != null && HiveActivity.getRecentActivity().getWindow().getDecorView() != null) {
            Android.setSystemUiVisibility(HiveActivity.getRecentActivity().getWindow().getDecorView());
        } else {
            LoggerImpl.iB(AuthV4.TAG, "setSystemUiVisibility is not call.");
        }
        requestProvisionIntegration(); // network request
    }

    private void requestProvisionIntegration() {
        LoggerImpl.iB(AuthV4.TAG, "[Setup 9. request Provision Integration]");
        AuthV4Network.getInstance().provisionIntegration(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse response) {
                // A transport failure skips the maintenance check and goes straight to the IDP
                // list. A server-level failure still passes through
                // processProvisionIntegrationMaintenance, which then requests the list.
                if (resultAPI.isSuccess()) {
                    AuthV4Network.ResponseProvisionIntegration responseObject = new AuthV4Network.ResponseProvisionIntegration(response);
                    if (responseObject.isSuccess()) {
                        LoggerImpl.i(AuthV4.TAG, "[Response ProvisionIntegration] " + responseObject.toString());
                        LoggerImpl.iR(AuthV4.TAG, "[Response ProvisionIntegration] " + String.valueOf(responseObject.toString().length()));
                        // Each value is stored only when present, so an earlier did, domain,
                        // country or timezone is kept otherwise.
                        if (!TextUtils.isEmpty(responseObject.did)) {
                            Property.getInstance().setValue("authv4.did", responseObject.did);
                        }

                        if (responseObject.mirrorDomain != null) {
                            Property.getInstance().setValue("authv4.mirror_server_domain", responseObject.mirrorDomain.toString());
                        }

                        if (!TextUtils.isEmpty(responseObject.hiveCountry)) {
                            ConfigurationImpl.getInstance().setHiveCountry(responseObject.hiveCountry);
                        }

                        if (responseObject.timezone != null) {
                            ConfigurationImpl.getInstance().setHiveTimeZone(responseObject.timezone);
                        }

                        AuthV4Verifier.saveCheckDownloadResult(false);
                        Property.getInstance().setValue("authv4.agreement_is_sent_before_login", "true");

                        Property.getInstance().writeProperties();
                    }

                    processProvisionIntegrationMaintenance(responseObject);
                } else {
                    requestGetIDPList();
                }
                // Marks the agreement branch done for the gate in processSignInType.
                isExecutedAgreement = true;
            }
        });
    }

    private void processProvisionIntegrationMaintenance(AuthV4Network.ResponseProvisionIntegration response) {
        LoggerImpl.iB(AuthV4.TAG, "[Setup 10. Provision Integration Maintenance]");

        // Maintenance dialogs are shown only for a successful response with at least one entry.
        if (response.isSuccess() == false || response.maintenanceInfoList == null || response.maintenanceInfoList.size() <= 0) {
            requestGetIDPList(); // network request
        } else {
            mainLooperHandler.post(createMaintenanceRunnable(0, response.maintenanceInfoList, new MaintenanceDialog.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    requestGetIDPList(); // network request
                }

                @Override
                public void onDismissWithButtonAction(DialogInterface dialog, Auth.AuthMaintenanceActionType actionType) {
                    onMaintenanceFail(actionType);
                }
            }));
        }
    }

    private void onAgreementFail(ResultAPI result) {
        LoggerImpl.iB(AuthV4.TAG, "[Setup 7. Agreement Fail, Skip all processes remained]");
        onSetupFail(result);
    }

    private void onMaintenanceFail(Auth.AuthMaintenanceActionType actionType) {
        LoggerImpl.iB(AuthV4.TAG, "[Setup 5 or 10. Maintenance Fail, Skip all processes remained]");
        ResultAPI resultAPI = null;
        // Every action, including DONE, ends setup through onSetupFail. Only the result code
        // differs.
        switch (actionType) {
            case TIMEOVER:
                resultAPI = new ResultAPI(ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit, "");
                break;
            case OPEN_URL:
                resultAPI = new ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionOpenURL_DoExit, "");
                break;
            case EXIT:
                resultAPI = new ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit, "");
                break;
            case DONE:
                resultAPI = new ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionDone, "");
                break;
            default:
                resultAPI = new ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionDefault_DoExit, "");
                break;
        }
        onSetupFail(resultAPI);
    }

    private boolean requestGetIDPList() {
        LoggerImpl.iB(AuthV4.TAG, "[Setup 11. request Get IDP List]");
        AuthV4Network.getInstance().idp(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse response) {
                // Reset on every response and set again only in processSignInType.
                hasGoogleProvider = false;
                ResultAPI result = new ResultAPI();
                if (resultAPI.isSuccess()) {
                    AuthV4Network.ResponseIDP responseObject = new AuthV4Network.ResponseIDP(response);
                    if (responseObject.isSuccess()) {
                        // On a server-level failure the previous provider list is kept.
                        appProviderTypeList = responseObject.providerTypeList;
                    } else {
                        result = responseObject.result;
                    }
                } else {
                    result = new ResultAPI(-5, ResultAPI.Code.AuthV4NetworkError, "");
                }

                isExecutedGetIDPList = true;
                processSignInType(result);
            }
        });
        // Always true. The outcome arrives later through processSignInType.
        return true;
    }

    /**
     * Synchronized because both network callbacks can reach it. It proceeds only after both the
     * IDP list and the agreement flow have completed, and returns early otherwise.
     */
    private synchronized void processSignInType(ResultAPI result) {
        LoggerImpl.iB(AuthV4.TAG, "[Setup 12. processSignInType]");
        if (isExecutedGetIDPList == false || isExecutedAgreement == false) {
            LoggerImpl.wB(AuthV4.TAG, "processSignInType - In Progress thread" + "\n" + "isExecutedGetIDPList: " + isExecutedGetIDPList + "\n" + "isExecutedAgreement: " + isExecutedAgreement);
            return;
        }

        isExecutedGetIDPList = false;
        isExecutedAgreement = false;

        ResultAPI resultAPI = new ResultAPI();
        String did = Property.getInstance().getValue("authv4.did");
        // An empty did yields an error, but it replaces the result only when the IDP step
        // succeeded.
        if (TextUtils.isEmpty(did)) {
            resultAPI = new ResultAPI(-5, ResultAPI.Code.AuthV4InvalidParamDid, "did is null");
        }

        // a failed IDP result is kept; otherwise the did check decides
        if (result.isSuccess()) {
            if (appProviderTypeList == null) {
                result = new ResultAPI(-5, ResultAPI.Code.AuthV4InvalidResponseData, "provider type list is null");
            } else {
                result = resultAPI;
            }
        }

        AuthV4.PlayerInfo playerInfo = AuthV4.PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json"));
        // A stored player that deserializes means auto sign-in. Otherwise the stored value is
        // cleared and written, so stale data is not read again.
        Boolean isAutoSignIn = playerInfo != null;
        if (isAutoSignIn == false) {
            Property.getInstance().setValue("authv4.player_info_json", "");
            Property.getInstance().writeProperties();
        }

        if (appProviderTypeList != null && appProviderTypeList.contains(AuthV4.ProviderType.GOOGLE)) {
            hasGoogleProvider = true;
        }

        onSetupFinish(result, isAutoSignIn, did, appProviderTypeList);
    }
}
