/*
 * Every engine request enters through executeNative. It runs getLoginType, getAccount and
 * setEngagementReady on the calling thread, and posts every other method name to the UI thread of
 * HiveActivity's most recent activity. Each asynchronous wrapper passes a listener to the matching
 * com.galvivo.Auth call. That listener builds a response from HivePlugin.createResponse with the
 * original jsonParam, adds its own fields, and hands the serialized JSON to the shared callEngine
 * along with the caller's targetObject. JSON errors while adding fields are swallowed, so the
 * engine still receives the base response, just without the keys that failed.
 */
package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.PermissionView;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.LoggerImpl;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges engine calls to com.galvivo.Auth. Asynchronous methods return an empty string at once and
 * later deliver a JSON response to targetObject through callEngine. getLoginType, getAccount and
 * setEngagementReady return their JSON directly.
 */
public class Auth {

    /**
     * Receives every asynchronous response. It is set once in the constructor and shared by all
     * listeners.
     */
    private ICallEngine callEngine;

    public Auth(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * Registers two listeners in one call, and both answer the same targetObject. The init
     * listener adds authInitResult, while engagement events are tagged with method
     * setEngagementHandler so the engine can tell them apart from the init response.
     */
    public String initialize(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Auth.initialize(new com.galvivo.Auth.AuthInitializeListener() {
            @Override
            public void onAuthInitialize(ResultAPI resultAPI, com.galvivo.Auth.AuthInitResult result) {
                JSONObject resultJson = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    // A null result is replaced by a default AuthInitResult, so the response still
                    // carries an authInitResult object.
                    resultJson.put("authInitResult",
                            (result == null ? new com.galvivo.Auth.AuthInitResult() : result).toJSON());
                } catch (JSONException e) {
                }
                // Request engine.
                String jsonResult = resultJson.toString();
                callEngine.callEngine(targetObject, jsonResult);
            }
        }, new com.galvivo.Promotion.EngagementListener() {
            @Override
            public void onEngagement(ResultAPI resultAPI, com.galvivo.Promotion.EngagementEventType engagementEventType, com.galvivo.Promotion.EngagementEventState engagementEventState, JSONObject param) {
                JSONObject resultJson = HivePlugin.createResponse(resultAPI, jsonParam);

                try {
                    resultJson.put("method", "setEngagementHandler");
                    resultJson.put("engagementEventType", engagementEventType.name());
                    resultJson.put("engagementEventState", engagementEventState.name());
                    // A null param makes org.json drop the key rather than store a null.
                    resultJson.put("param", param);
                } catch (JSONException e) {
                }

                String jsonResult = resultJson.toString();
                callEngine.callEngine(targetObject, jsonResult);
            }
        });
        return "";
    }

    public String getLoginType(String targetObject, final JSONObject jsonParam) {
        // A synchronous getter has no SDK result, so the response is built with a null ResultAPI.
        JSONObject resultJson = HivePlugin.createResponse(null, jsonParam);
        try {
            resultJson.put("getLoginType", com.galvivo.Auth.getLoginType().name());
        } catch (Exception e) {
        }
        return resultJson.toString();
    }

    public String login(String targetObject, final JSONObject jsonParam) {
        // The engine's name is upper-cased with Locale.US, so "guest" becomes GUEST regardless of
        // the device locale. A missing loginType gives an empty string. Any name not in LoginType
        // makes valueOf throw before the login call, so no response is sent.
        com.galvivo.Auth.login(com.galvivo.Auth.LoginType.valueOf(jsonParam.optString("loginType").toUpperCase(Locale.US)), new com.galvivo.Auth.AuthLoginListener() {
            @Override
            public void onAuthLogin(ResultAPI resultAPI, com.galvivo.Auth.LoginType loginType, com.galvivo.Auth.Account account, com.galvivo.Auth.Account usedAccount) {
                JSONObject resultJson = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    resultJson.put("loginType", loginType.name());

                    // Accounts are added only when present, so the engine must treat an absent
                    // currentAccount or usedAccount as none.
                    if(account != null) {
                        resultJson.put("currentAccount", account.toJSON());
                    }

                    if(usedAccount != null) {
                        resultJson.put("usedAccount", usedAccount.toJSON());
                    }
                } catch (Exception e) {
                }
                // Request engine.
                String jsonResult = resultJson.toString();
                callEngine.callEngine(targetObject, jsonResult);
            }
        });
        return "";
    }

    public String showLoginSelection(String targetObject, final JSONObject jsonParam) {
        // optJSONObject yields null when the key is missing or its value is not an object.
        JSONObject currentData = jsonParam.optJSONObject("currentData");
        JSONObject selectData = jsonParam.optJSONObject("selectData");
        com.galvivo.Auth.showLoginSelection(Android.jsonToMap(currentData), Android.jsonToMap(selectData), new com.galvivo.Auth.AuthLoginListener() {
            @Override
            public void onAuthLogin(ResultAPI resultAPI, com.galvivo.Auth.LoginType loginType, com.galvivo.Auth.Account account, com.galvivo.Auth.Account usedAccount) {
                JSONObject resultJson = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    resultJson.put("loginType", loginType.name());

                    if(account != null) {
                        resultJson.put("currentAccount", account.toJSON());
                    }

                    if(usedAccount != null) {
                        resultJson.put("usedAccount", usedAccount.toJSON());
                    }
                } catch (Exception e) {
                }
                // Request engine.
                String jsonResult = resultJson.toString();
                callEngine.callEngine(targetObject, jsonResult);
            }
        });
        return "";
    }

    public String bindLogin(String targetObject, final JSONObject jsonParam) {
        // A missing selectedVid is passed to bindLogin as an empty string.
        com.galvivo.Auth.bindLogin(jsonParam.optString("selectedVid"), new com.galvivo.Auth.AuthLoginListener() {
            @Override
            public void onAuthLogin(ResultAPI resultAPI, com.galvivo.Auth.LoginType loginType, com.galvivo.Auth.Account account, com.galvivo.Auth.Account usedAccount) {
                JSONObject resultJson = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    resultJson.put("loginType", loginType.name());

                    if(account != null) {
                        resultJson.put("currentAccount", account.toJSON());
                    }

                    if(usedAccount != null) {
                        resultJson.put("usedAccount", usedAccount.toJSON());
                    }
                } catch (Exception e) {
                }
                // Request engine.
                String jsonResult = resultJson.toString();
                callEngine.callEngine(targetObject, jsonResult);
            }
        });
        return "";
    }

    public String logout(String targetObject, final JSONObject jsonParam) {
        com.galvivo.Auth.logout(new com.galvivo.Auth.AuthLogoutListener() {
            @Override
            public void onAuthLogout(ResultAPI resultAPI) {
                // Logout, terms and adult-confirm responses carry only the base fields built by
                // createResponse.
                JSONObject resultJson = HivePlugin.createResponse(resultAPI, jsonParam);
                // Request engine.
                String jsonResult = resultJson.toString();
                callEngine.callEngine(targetObject, jsonResult);
            }
        });
        return "";
    }

    public String getAccount(String targetObject, final JSONObject jsonParam) {
        com.galvivo.Auth.Account account = com.galvivo.Auth.getAccount();
        JSONObject resultJson = HivePlugin.createResponse(null, jsonParam);
        // With no signed-in account, the response has no getAccount key.
        if(account != null) {
            try {
                resultJson.put("getAccount", account.toJSON());
            } catch (Exception e) {
            }
        }
        return resultJson.toString();
    }

    public String setEngagementReady(String targetObject, final JSONObject jsonParam) {
        // optBoolean returns false when isReady is missing or cannot be read as a boolean, so an
        // absent flag requests not-ready.
        Boolean isReady = jsonParam.optBoolean("isReady");

        JSONObject resultJson = HivePlugin.createResponse(null, jsonParam);
        try {
            // The SDK's return value is sent back as isReadyResult inside the returned string, not
            // through callEngine.
            resultJson.put("isReadyResult", com.galvivo.Auth.setEngagementReady(isReady.booleanValue()));
        } catch (Exception e) {
        }
        return resultJson.toString();
    }

    public String showTerms(String targetObject, final JSONObject jsonParam) {
        com.galvivo.Auth.showTerms(new com.galvivo.Auth.AuthShowTermsListener() {
            @Override
            public void onAuthShowTerms(ResultAPI resultAPI) {
                JSONObject resultJson = HivePlugin.createResponse(resultAPI, jsonParam);
                // Request engine.
                String jsonResult = resultJson.toString();
                callEngine.callEngine(targetObject, jsonResult);
            }
        });
        return "";
    }

    public String showAdultConfirm(String targetObject, final JSONObject jsonParam) {
        com.galvivo.Auth.showAdultConfirm(new com.galvivo.Auth.AuthAdultConfirmListener() {
            @Override
            public void onAuthAdultConfirm(ResultAPI resultAPI) {
                JSONObject resultJson = HivePlugin.createResponse(resultAPI, jsonParam);
                // Request engine.
                String jsonResult = resultJson.toString();
                callEngine.callEngine(targetObject, jsonResult);
            }
        });
        return "";
    }

    public String checkMaintenance(String targetObject, final JSONObject jsonParam) {
        // isShow defaults to false when it is absent from jsonParam.
        com.galvivo.Auth.checkMaintenance(Boolean.valueOf(jsonParam.optBoolean("isShow")), new com.galvivo.Auth.AuthMaintenanceListener() {
            @Override
            public void onAuthMaintenance(ResultAPI resultAPI, com.galvivo.Auth.AuthMaintenanceInfo authMaintenanceInfo) {
                JSONObject resultJson = HivePlugin.createResponse(resultAPI, jsonParam);
                // authMaintenanceInfo is attached only when the SDK supplies one.
                if(authMaintenanceInfo != null) {
                    try {
                        resultJson.put("authMaintenanceInfo", authMaintenanceInfo.toJSON());
                    } catch (JSONException e) {
                    }
                }
                // Request engine.
                String jsonResult = resultJson.toString();
                callEngine.callEngine(targetObject, jsonResult);
            }
        });
        return "";
    }

    /**
     * Resets synchronously with no listener, so nothing is ever sent to targetObject for this
     * method.
     */
    public String reset(String targetObject, final JSONObject jsonParam) {
        com.galvivo.Auth.reset();
        return "";
    }

    public String requestPermissionViewData(String targetObject, final JSONObject jsonParam) {
        com.galvivo.Auth.requestPermissionViewData(new PermissionView.PermissionViewDataListener() {
            @Override
            public void onPermissionViewData(ResultAPI resultAPI, PermissionView.PermissionViewData permissionViewData) {
                JSONObject resultJson = HivePlugin.createResponse(resultAPI, jsonParam);

                // data is attached only when permissionViewData is non-null. Because
                // resultJson.put is the last step in the try, any exception inside the loop leaves
                // data out entirely rather than sending a partial list. Each permission category
                // is sent by its id.
                JSONObject data = new JSONObject();
                if(permissionViewData != null) {
                    try {
                        data.put("contents", permissionViewData.contents);

                        JSONArray permissionsArray = new JSONArray();
                        for(PermissionView.PermissionViewUnitData permission : permissionViewData.permissions) {
                            JSONObject permissionObj = new JSONObject();
                            permissionObj.put("contents", permission.contents);
                            permissionObj.put("nativePermissionName", permission.nativePermissionName);
                            permissionObj.put("permissionCategory", permission.permissionCategory.id);
                            permissionObj.put("title", permission.title);
                            permissionsArray.put(permissionObj);
                        }
                        data.put("permissions", permissionsArray);
                        resultJson.put("data", data);
                    } catch(Exception e) {}
                }

                // Request engine.
                String jsonResult = resultJson.toString();
                callEngine.callEngine(targetObject, jsonResult);
            }
        });
        return "";
    }

    /**
     * An unknown method name passes the activity check and posts a runnable that matches none of
     * its branches and does nothing, while the caller still gets an empty string.
     */
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {

        if("getLoginType".equals(method)) {
            return getLoginType(targetObject, jsonParam);
        } else if("getAccount".equals(method)) {
            return getAccount(targetObject, jsonParam);
        } else if("setEngagementReady".equals(method)) {
            return setEngagementReady(targetObject, jsonParam);
        }

        // Without a recent activity the request is logged and dropped: the engine gets an empty
        // string, and no callback ever follows.
        if (HiveActivity.getRecentActivity() == null) {
            LoggerImpl.eB("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }

        // run on UI.
        HiveActivity.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if("initialize".equals(method)) {
                    initialize(targetObject, jsonParam);
                } else if("login".equals(method)) {
                    login(targetObject, jsonParam);
                } else if ("showLoginSelection".equals(method)) {
                    showLoginSelection(targetObject, jsonParam);
                } else if ("bindLogin".equals(method)) {
                    bindLogin(targetObject, jsonParam);
                } else if ("logout".equals(method)) {
                    logout(targetObject, jsonParam);
                } else if ("showTerms".equals(method)) {
                    showTerms(targetObject, jsonParam);
                } else if ("showAdultConfirm".equals(method)) {
                    showAdultConfirm(targetObject, jsonParam);
                } else if ("checkMaintenance".equals(method)) {
                    checkMaintenance(targetObject, jsonParam);
                } else if ("reset".equals(method)) {
                    reset(targetObject, jsonParam);
                } else if ("requestPermissionViewData".equals(method)) {
                    requestPermissionViewData(targetObject, jsonParam);
                }
            }
        });

        return "";
    }
}
