/*
 * Converts engine requests into calls on com.galvivo.AuthV4 and com.galvivo.AuthV4.Helper. The
 * engine names a method and supplies a JSON parameter object. AuthV4.executeNative and
 * Helper.executeNative pick the method by name. A few read-only queries answer at once with a JSON
 * string. Every other call is posted to the recent activity's UI thread, returns "" at once, and
 * answers later from the SDK listener through callEngine. Both classes share the private
 * converters at the end of the outer class, which catch their own exceptions, so a bad field
 * shortens a reply instead of aborting it.
 */
package com.galvivo.plugin;

import android.text.TextUtils;

import com.galvivo.HiveActivity;
import com.galvivo.Permission;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridges engine calls, given as a method name plus JSON parameters, to com.galvivo.AuthV4.
 * Asynchronous results go back as JSON strings through callEngine to the targetObject named in the
 * request.
 */
public class AuthV4 {

    /**
     * The one receiver for every deferred reply; each listener passes it the request's target name
     * and the serialized response. The constructor hands the same instance to helper, so both
     * dispatch tables report through the same object.
     */
    private ICallEngine callEngine;
    /**
     * Public so the plugin layer can reach the Helper dispatch table. Helper is an inner class, so
     * its listeners can call this instance's converters such as playerInfoToJson.
     */
    public Helper helper;

    public AuthV4(ICallEngine callEngine) {
        helper = new Helper(callEngine);
        this.callEngine = callEngine;
    }

    /**
     * AuthV4 모듈 초기화
     * @param targetObject
     * @param jsonParam
     * @return
     */
    public String setup(final String targetObject, final JSONObject jsonParam) {
        // The SDK reports back only through onAuthV4Setup. The engine therefore gets nothing until
        // that listener fires. The reply is then the createResponse part plus isAutoSignIn, did
        // and the provider list.
        com.galvivo.AuthV4.setup(new com.galvivo.AuthV4.AuthV4SetupListener() {
            @Override
            public void onAuthV4Setup(ResultAPI resultApi, boolean isAutoSignIn, String did, ArrayList<com.galvivo.AuthV4.ProviderType> providerTypeList) {
                JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                try {
                    jsonObject.put("isAutoSignIn", isAutoSignIn);
                    jsonObject.put("did", did);
                    // The list is filled with the enum constants themselves, not with getIndex()
                    // as providerInfoToJson uses for a single provider. A null providerTypeList
                    // throws in the loop after isAutoSignIn and did are already set. The catch
                    // then sends those two fields without providerTypeList.
                    JSONArray jsonArray = new JSONArray();
                    for (com.galvivo.AuthV4.ProviderType i : providerTypeList) {
                        JSONObject jsonObject1 = new JSONObject();
                        jsonArray.put(i);
                    }
                    jsonObject.put("providerTypeList", jsonArray);
                } catch (Exception e) {
                }
                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });
        // The return value is ignored when executeNative calls this on the UI thread; only the
        // callEngine reply carries data.
        return "";
    }
    /**
     * AuthV4 로그인
     * @param targetObject
     * @param jsonParam
     * @return
     */
    public String signIn(final String targetObject, final JSONObject jsonParam) {
        // optString gives "" for a missing key. A request without providerType therefore skips the
        // SDK call, and no reply is ever sent for it.
        String providerType = jsonParam.optString("providerType");
        if (!"".equals(providerType) && providerType != null) {
            // Uppercasing with Locale.US turns input such as "abc" into "ABC" the same way on
            // every device locale, so valueOf receives a constant-style name. A name with no
            // matching constant makes valueOf throw IllegalArgumentException before any listener
            // exists.
            providerType = providerType.toUpperCase(Locale.US);
            if (!"".equals(providerType) && providerType != null) {
                com.galvivo.AuthV4.signIn(com.galvivo.AuthV4.ProviderType.valueOf(providerType), new com.galvivo.AuthV4.AuthV4SignInListener() {
                    @Override
                    public void onAuthV4SignIn(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                        // createResponse builds the shared result part from resultApi and the
                        // original request. The player is then added under playerInfo.
                        JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                        // playerInfoToJson turns a null player into an empty object. playerInfo is
                        // therefore present, possibly as {}, even when the SDK passes no player.
                        JSONObject player = playerInfoToJson(playerInfo);
                        try {
                            jsonObject.put("playerInfo", player);
                        } catch (Exception e) {
                        }
                        String response = jsonObject.toString();
                        callEngine.callEngine(targetObject, response);
                    }
                });
            }
        }
        return "";
    }
    /**
     * AuthV4 authKey로 로그인
     * @param targetObject
     * @param jsonParam
     * @return
     */
    public String signInWithAuthKey(final String targetObject, final JSONObject jsonParam) {
        // An absent or empty authKey skips the SDK call, so the engine receives no reply for this
        // request.
        String authKey = jsonParam.optString("authKey");
        if (!"".equals(authKey) && authKey != null) {
            com.galvivo.AuthV4.signInWithAuthKey(authKey, new com.galvivo.AuthV4.AuthV4SignInListener() {
                @Override
                public void onAuthV4SignIn(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                    JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                    JSONObject jsonPlayer = playerInfoToJson(playerInfo);
                    try {
                        jsonObject.put("playerInfo", jsonPlayer);
                    } catch (Exception e) {
                    }
                    String response = jsonObject.toString();
                    callEngine.callEngine(targetObject, response);
                }
            });
        }
        return "";
    }
    /**
     * AuthV4 로그아웃
     * @param targetObject
     * @param jsonParam
     * @return
     */
    public String signOut(final String targetObject, final JSONObject jsonParam) {
        // AuthV4SignOutListener carries only a ResultAPI. The reply holds nothing beyond the
        // createResponse part.
        com.galvivo.AuthV4.signOut(new com.galvivo.AuthV4.AuthV4SignOutListener() {
            @Override
            public void onAuthV4SignOut(ResultAPI resultApi) {
                JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                String signOutResponse = jsonObject.toString();
                callEngine.callEngine(targetObject, signOutResponse);
            }
        });
        return "";
    }
    /**
     * AuthV4 플레이어 삭제
     * @param targetObject
     * @param jsonParam
     * @return
     */
    public String playerDelete(final String targetObject, final JSONObject jsonParam) {
        // Reuses AuthV4SignOutListener, so the reply has the same shape as signOut's: only the
        // createResponse part and no player.
        com.galvivo.AuthV4.playerDelete(new com.galvivo.AuthV4.AuthV4SignOutListener() {
            @Override
            public void onAuthV4SignOut(ResultAPI resultApi) {
                JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                String signOutResponse = jsonObject.toString();
                callEngine.callEngine(targetObject, signOutResponse);
            }
        });
        return "";
    }

    /**
     * Provider 연동 API
     * @param targetObject
     * @param jsonParam
     * @return
     */
    public String connect(final String targetObject, final JSONObject jsonParam) {
        // Same providerType rules as signIn: missing or empty means no call and no reply, and an
        // unknown name throws in valueOf.
        String providerType = jsonParam.optString("providerType");
        if (!"".equals(providerType) && providerType != null) {
            providerType = providerType.toUpperCase(Locale.US);

            if (!"".equals(providerType) && providerType != null) {
                // The player from this listener is written under conflictPlayer, not playerInfo as
                // in signIn. Code reading a connect reply has to look for that key.
                com.galvivo.AuthV4.connect(com.galvivo.AuthV4.ProviderType.valueOf(providerType), new com.galvivo.AuthV4.AuthV4ConnectListener() {
                    @Override
                    public void onAuthV4Connect(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                        JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                        JSONObject jsonPlayerInfo = playerInfoToJson(playerInfo);
                        try {
                            jsonObject.put("conflictPlayer", jsonPlayerInfo);
                        } catch (Exception e) {
                        }
                        String response = jsonObject.toString();
                        callEngine.callEngine(targetObject, response);
                    }
                });
            }
        }
        return "";
    }
    /**
     * AuthV4 Provider 연동 API
     * @param targetObject
     * @param jsonParam
     * @return
     */
    public String connectWithAuthKey(final String targetObject, final JSONObject jsonParam) {
        String authKey = jsonParam.optString("authKey");
        if (!"".equals(authKey) && authKey != null) {
            // Same reply key as connect: the listener's player goes to conflictPlayer, and a null
            // player is sent as {}.
            com.galvivo.AuthV4.connectWithAuthKey(authKey, new com.galvivo.AuthV4.AuthV4ConnectListener() {
                @Override
                public void onAuthV4Connect(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                    JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                    JSONObject jsonPlayerInfo = playerInfoToJson(playerInfo);
                    try {
                        jsonObject.put("conflictPlayer", jsonPlayerInfo);
                    } catch (Exception e) {
                    }
                    String response = jsonObject.toString();
                    callEngine.callEngine(targetObject, response);
                }
            });
        }
        return "";
    }
    /**
     * Provider 연동 해제 API
     * @param targetObject
     * @param jsonParam
     * @return
     */
    public String disconnect(final String targetObject, final JSONObject jsonParam) {
        String providerType = jsonParam.optString("providerType");
        if (!"".equals(providerType) && providerType != null) {
            providerType = providerType.toUpperCase(Locale.US);
            if (!"".equals(providerType) && providerType != null) {
                // Only the outcome is reported; AuthV4DisconnectListener gives no player, so no
                // player data is attached.
                com.galvivo.AuthV4.disconnect(com.galvivo.AuthV4.ProviderType.valueOf(providerType),
                        new com.galvivo.AuthV4.AuthV4DisconnectListener() {
                            @Override
                            public void onAuthV4Disconnect(ResultAPI resultApi) {
                                JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                                String response = jsonObject.toString();
                                callEngine.callEngine(targetObject, response);
                            }
                        });
            }

        }
        return "";
    }
    /**
     * AuthV4 Social 이름으로 Provider 연동 해제 API
     * @param targetObject
     * @param jsonParam
     * @return
     */
    public String disconnectWithName(final String targetObject, final JSONObject jsonParam) {
        // The raw providerName is passed without uppercasing or enum lookup, so an unrecognized
        // name cannot throw here. An empty or absent name skips the call and sends no reply.
        String providerName = jsonParam.optString("providerName");
        if (!"".equals(providerName) && providerName != null) {
            com.galvivo.AuthV4.disconnectWithName(providerName,
                    new com.galvivo.AuthV4.AuthV4DisconnectListener() {
                        @Override
                        public void onAuthV4Disconnect(ResultAPI resultApi) {
                            JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                            String response = jsonObject.toString();
                            callEngine.callEngine(targetObject, response);
                        }
                    });
        }
        return "";
    }
    /**
     * Conflict 팝업의 선택 결과를 괸련서버로 보내는 api
     * @param targetObject
     * @param jsonParam
     * @return
     */
    public String selectConflict(final String targetObject, final JSONObject jsonParam) {
        // optLong gives 0 for a missing or non-numeric selectedPlayerId, and that 0 is passed to
        // the SDK unchanged. The chosen player comes back under playerInfo.
        long selectedPlayerId = jsonParam.optLong("selectedPlayerId");
        com.galvivo.AuthV4.selectConflict(selectedPlayerId, new com.galvivo.AuthV4.AuthV4SignInListener() {
            @Override
            public void onAuthV4SignIn(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                JSONObject player = playerInfoToJson(playerInfo);
                try {
                    jsonObject.put("playerInfo", player);
                } catch (Exception e) {
                }
                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });

        return "";
    }
    /**
     * AuthV4 자동로그인 여부 확인
     * @param targetObject
     * @param jsonParam
     * @return
     */
    public String isAutoSignIn(final String targetObject, final JSONObject jsonParam) {
        // Answered synchronously: executeNative returns this string directly, and callEngine is
        // never used. createResponse gets null instead of a ResultAPI because this SDK call
        // produces no result object.
        boolean isAutoSignIn = com.galvivo.AuthV4.isAutoSignIn();

        JSONObject jsonObject = HivePlugin.createResponse(null, jsonParam);
        try {
            jsonObject.put("isAutoSignIn", isAutoSignIn);
        } catch (Exception e) {
        }
        return jsonObject.toString();
    }
    /**
     * AuthV4 AgeU13 여부 확인
     * @param targetObject
     * @param jsonParam
     * @return
     */
    public String getAgeGateU13(final String targetObject, final JSONObject jsonParam) {
        // Read through INSTANCE rather than a static call. Helper.executeNative also routes
        // getAgeGateU13 here, so both dispatch tables return the same synchronous reply.
        boolean ageGateU13 = com.galvivo.AuthV4.INSTANCE.getAgeGateU13();

        JSONObject jsonObject = HivePlugin.createResponse(null, jsonParam);
        try {
            jsonObject.put("ageGateU13", ageGateU13);
        } catch (Exception e) {
        }
        return jsonObject.toString();
    }
    /**
     * AuthV4 플레이어 정보 확인
     * @param targetObject
     * @param jsonParam
     * @return
     */
    public String getPlayerInfo(final String targetObject, final JSONObject jsonParam) {
        // The player goes under the key getPlayerInfo, not playerInfo as in the asynchronous
        // calls. A null player from the SDK is written as {}.
        com.galvivo.AuthV4.PlayerInfo sAuthV4PlayerInfo = com.galvivo.AuthV4.getPlayerInfo();

        JSONObject jsonObject = HivePlugin.createResponse(null, jsonParam);
        JSONObject playerInfoJson = playerInfoToJson(sAuthV4PlayerInfo);
        try {
            jsonObject.put("getPlayerInfo", playerInfoJson);
        } catch (Exception e) {
        }
        return jsonObject.toString();
    }
    /**
     * AuthV4 플레이어 프로필 조회
     * @param targetObject
     * @param jsonParam
     * @return
     */
    public String getProfile(final String targetObject, final JSONObject jsonParam) {
        // optJSONArray returns null when playerIdList is absent or is not an array.
        JSONArray jsonList = jsonParam.optJSONArray("playerIdList");
        // The double cast only satisfies the compiler. Each element must hold a decimal number as
        // a string, for example "1234" becomes 1234L. A string that is not a number makes
        // parseLong throw NumberFormatException before the SDK call. executeNative's catch logs
        // it, and no reply is sent.
        List<String> playerIdStringList = (List<String>) (List) Android.INSTANCE.jsonToList(jsonList);
        ArrayList<Long> playerIdList = new ArrayList<>();
        for (String idStr : playerIdStringList) {
            playerIdList.add(Long.parseLong(idStr));
        }
        com.galvivo.AuthV4.getProfile(playerIdList, new com.galvivo.AuthV4.AuthV4GetProfileListener() {
            @Override
            public void onAuthV4GetProfile(ResultAPI resultAPI, ArrayList<com.galvivo.AuthV4.ProfileInfo> profileInfoList) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                JSONArray jsonArray = new JSONArray();
                try {
                    // A null profileInfoList throws in the loop. The catch then sends the reply
                    // without profileInfoList; otherwise each entry is a three-field object from
                    // profileInfoToJson.
                    for (com.galvivo.AuthV4.ProfileInfo i : profileInfoList) {
                        jsonArray.put(profileInfoToJson(i));
                    }
                    jsonObject.put("profileInfoList", jsonArray);
                } catch (Exception e) {
                }
                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });
        return "";
    }
    /**
     * AuthV4 로그인 팝업 호출
     * @param targetObject
     * @param jsonParam
     * @return
     */
    public String showSignIn(final String targetObject, final JSONObject jsonParam) {
        // Only a listener is passed. The resulting player is reported under playerInfo, as in
        // signIn.
        com.galvivo.AuthV4.showSignIn(new com.galvivo.AuthV4.AuthV4SignInListener() {
            @Override
            public void onAuthV4SignIn(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                JSONObject player = playerInfoToJson(playerInfo);
                try {
                    jsonObject.put("playerInfo", player);
                } catch (Exception e) {
                }
                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });
        return "";
    }
    /**
     * Both player data objects are optional. An absent or empty object is passed as null rather
     * than as an empty map. For example, {"currentPlayerData":{}} sends null for the current side
     * and converts only the conflict side.
     */
    public String showConflictSelection(final String targetObject, final JSONObject jsonParam) {
        JSONObject currentPlayerData = jsonParam.optJSONObject("currentPlayerData");
        JSONObject conflictPlayerData = jsonParam.optJSONObject("conflictPlayerData");
        com.galvivo.AuthV4.showConflictSelection(
            currentPlayerData != null && currentPlayerData.length() > 0 ? Android.INSTANCE.jsonToMap(currentPlayerData) : null,
            conflictPlayerData != null && conflictPlayerData.length() > 0 ? Android.INSTANCE.jsonToMap(conflictPlayerData) : null,
            new com.galvivo.AuthV4.AuthV4SignInListener() {
            @Override
            public void onAuthV4SignIn(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                JSONObject player = playerInfoToJson(playerInfo);
                try {
                    jsonObject.put("playerInfo", player);
                } catch (Exception e) {
                }
                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });
        return "";
    }
    /**
     * AuthV4 프로필 팝업 호출
     * @param targetObject
     * @param jsonParam
     * @return
     */
    public String showProfile(final String targetObject, final JSONObject jsonParam) {
        // playerId falls back to 0 when the request omits it.
        long playerId = jsonParam.optLong("playerId");
        com.galvivo.AuthV4.showProfile(playerId, new com.galvivo.AuthV4.AuthV4ShowProfileListener() {
            @Override
            public void onAuthV4ShowProfile(ResultAPI resultApi) {
                JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });
        return "";
    }
    /**
     * AuthV4 문의팝업 호출
     * @param targetObject
     * @param jsonParam
     * @return
     */
    public String showInquiry(final String targetObject, final JSONObject jsonParam) {
        // Result-only listener: the reply carries just the createResponse part.
        com.galvivo.AuthV4.showInquiry(new com.galvivo.AuthV4.AuthV4ShowInquiryListener() {
            @Override
            public void onAuthV4ShowInquiry(ResultAPI resultApi) {
                JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });
        return "";
    }
    /**
     * 나의 문의팝업 호출
     * @param targetObject
     * @param jsonParam
     * @return
     */
    public String showMyInquiry(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.AuthV4.showMyInquiry(new com.galvivo.AuthV4.AuthV4ShowMyInquiryListener() {
            @Override
            public void onAuthV4ShowMyInquiry(ResultAPI resultApi) {
                JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });
        return "";
    }
    /**
     * Show chatbot inquiry
     * @param targetObject
     * @param jsonParam
     * @return
     */
    public String showChatbotInquiry(final String targetObject, final JSONObject jsonParam) {
        // optString gives "" for an absent additionalInfo, so the SDK receives an empty string
        // rather than null.
        String additionalInfo = jsonParam.optString("additionalInfo");
        com.galvivo.AuthV4.showChatbotInquiry(additionalInfo, new com.galvivo.AuthV4.AuthV4ShowChatbotInquiryListener() {
            @Override
            public void onAuthV4ShowChatbotInquiry(ResultAPI resultApi) {
                JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });
        return "";
    }
    /**
     * 서비스 이용약관을 노출합니다.
     * @param targetObject
     * @param jsonParam
     * @return
     */
    public String showTerms(final String targetObject, final JSONObject jsonParam) {
        // Result-only listener, as with showInquiry; no data is attached.
        com.galvivo.AuthV4.showTerms(new com.galvivo.AuthV4.AuthV4ShowTermsListener() {
            @Override
            public void onAuthV4ShowTerms(ResultAPI resultApi) {
                JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });
        return "";
    }
    /**
     * 성인 인증 팝업을 호출합니다.
     * @param targetObject
     * @param jsonParam
     * @return
     */
    public String showAdultConfirm(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.AuthV4.showAdultConfirm(new com.galvivo.AuthV4.AuthV4AdultConfirmListener() {
            @Override
            public void onAuthV4AdultConfirm(ResultAPI resultApi) {
                JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });
        return "";
    }
    public String showIdentityVerification(final String targetObject, final JSONObject jsonParam) {
        // The listener also receives an identity object next to the result.
        com.galvivo.AuthV4.showIdentityVerification(new com.galvivo.AuthV4.AuthV4ShowIdentityVerificationListener() {
            @Override
            public void onAuthV4ShowIdentityVerification(ResultAPI resultApi, com.galvivo.AuthV4.Identity idenity) {
                JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                try {
                    // A null identity is sent as an empty object, so identity is present even when
                    // the SDK has none. Otherwise the SDK's own toJSON form is nested as is.
                    jsonObject.put("identity", idenity != null ? idenity.toJSON() : new JSONObject());
                } catch (Exception e) {
                }
                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });
        return "";
    }
    /**
     * Provider 연동 기기의 소셜 제공자 정보를 반환한다
     * @param targetObject
     * @param jsonParam
     * @return
     */
    public String checkProvider(final String targetObject, final JSONObject jsonParam) {
        String providerType = jsonParam.optString("providerType");
        if (!"".equals(providerType) && providerType != null) {
            providerType = providerType.toUpperCase(Locale.US);
            if (!"".equals(providerType) && providerType != null) {
                // The device provider info goes through providerInfoToJson. Its providerType
                // therefore appears as getIndex(), and a null info becomes {} under providerInfo.
                com.galvivo.AuthV4.checkProvider(com.galvivo.AuthV4.ProviderType.valueOf(providerType), new com.galvivo.AuthV4.AuthV4CheckProviderListener() {
                    @Override
                    public void onDeviceProviderInfo(ResultAPI resultApi, com.galvivo.AuthV4.ProviderInfo providerInfo) {
                        JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                        JSONObject jsonPlayerInfo = providerInfoToJson(providerInfo);
                        try {
                            jsonObject.put("providerInfo", jsonPlayerInfo);
                        } catch (Exception e) {
                        }
                        String response = jsonObject.toString();
                        callEngine.callEngine(targetObject, response);
                    }
                });
            }
        }
        return "";
    }

    public String checkMaintenance(final String targetObject, final JSONObject jsonParam) {
        // isShow falls back to false when absent. The listener receives the list of maintenance
        // entries to convert.
        com.galvivo.AuthV4.checkMaintenance(jsonParam.optBoolean("isShow"), new com.galvivo.AuthV4.AuthV4MaintenanceListener() {
            @Override
            public void onAuthV4Maintenance(ResultAPI resultApi, ArrayList<com.galvivo.AuthV4.AuthV4MaintenanceInfo> infoList) {
                JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);

                try {
                    JSONArray infoJsonArray = new JSONArray();
                    // A null infoList becomes an empty array, so a reply normally carries
                    // AuthV4MaintenanceInfoList even when there are no entries.
                    if (infoList != null) {
                        for (com.galvivo.AuthV4.AuthV4MaintenanceInfo maintenanceInfo : infoList) {
                            infoJsonArray.put(maintenanceInfoToJson(maintenanceInfo));
                        }
                    }
                    jsonObject.put("AuthV4MaintenanceInfoList", infoJsonArray);
                } catch (Exception e) {
                }

                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });

        return "";
    }

    public String checkBlacklist(final String targetObject, final JSONObject jsonParam) {
        // Uses the same listener type, converter and reply key as checkMaintenance. The engine
        // reads blacklist entries from AuthV4MaintenanceInfoList as well.
        com.galvivo.AuthV4.checkBlacklist(jsonParam.optBoolean("isShow"), new com.galvivo.AuthV4.AuthV4MaintenanceListener() {
            @Override
            public void onAuthV4Maintenance(ResultAPI resultApi, ArrayList<com.galvivo.AuthV4.AuthV4MaintenanceInfo> infoList) {
                JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);

                try {
                    JSONArray infoJsonArray = new JSONArray();
                    if (infoList != null) {
                        for (com.galvivo.AuthV4.AuthV4MaintenanceInfo blacklistInfo : infoList) {
                            infoJsonArray.put(maintenanceInfoToJson(blacklistInfo));
                        }
                    }
                    jsonObject.put("AuthV4MaintenanceInfoList", infoJsonArray);
                } catch (Exception e) {
                }

                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });

        return "";
    }

    /**
     * Provider Changed 이벤트를 감지한다.
     * @param targetObject
     * @param jsonParam
     * @return
     */
    public String setProviderChangedListener(final String targetObject, final JSONObject jsonParam) {
        // Registers the listener and returns. Each time the SDK invokes it, a reply goes to the
        // targetObject of this registering request and reuses this request's jsonParam in
        // createResponse.
        com.galvivo.AuthV4.setProviderChangedListener(new com.galvivo.AuthV4.AuthV4CheckProviderListener() {
            @Override
            public void onDeviceProviderInfo(ResultAPI resultApi, com.galvivo.AuthV4.ProviderInfo providerInfo) {
                JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                try {
                    jsonObject.put("providerInfo", providerInfoToJson(providerInfo));
                } catch (Exception e) {
                }

                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });

        return "";
    }
    /**
     * AuthV4 약관리셋 / 설정정보 리셋 API
     * @param targetObject
     * @param jsonParam
     * @return
     */
    public String resetAgreement(final String targetObject, final JSONObject jsonParam) {
        // No listener exists for this call, so the engine receives no reply at all; the "" return
        // is the only answer.
        com.galvivo.AuthV4.resetAgreement();
        return "";
    }
    /**
     * 각 ProviderType별 유저 친구 목록을 가져오는 API.
     * 친구 목록은 Map<String, Long>(friendProviderName, friendProviderUserId)으로 받는다.
     * @param targetObject
     * @param jsonParam
     * @return
     */
    public String getProviderFriendsList(final String targetObject, final JSONObject jsonParam) {
        String providerType = jsonParam.optString("providerType");
        if (!"".equals(providerType) && providerType != null) {
            providerType = providerType.toUpperCase(Locale.US);
            if (!"".equals(providerType) && providerType != null) {
                // The callback's providerType parameter is the enum and shadows the local string.
                // Its name() is written back in the reply.
                com.galvivo.AuthV4.getProviderFriendsList(com.galvivo.AuthV4.ProviderType.valueOf(providerType), new com.galvivo.AuthV4.AuthV4ProviderFriendsListener() {
                    @Override
                    public void onGetProviderFriendsList(ResultAPI resultApi, com.galvivo.AuthV4.ProviderType providerType, Map<String, Long> friendList) {
                        JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                        JSONObject providerFriendList = new JSONObject();
                        try {
                            jsonObject.put("providerType", providerType.name());
                            // Each map entry becomes one key/value pair in providerUserIdList; for
                            // example, a map {"a"=12} gives {"a":12}. A null friendList throws
                            // here after providerType has been put. The reply then has
                            // providerType but no providerUserIdList.
                            Set<String> keySet = friendList.keySet();
                            for (String key : keySet) {
                                providerFriendList.put(key, friendList.get(key));
                            }
                            jsonObject.put("providerUserIdList", providerFriendList);
                        } catch (Exception e) {
                        }
                        String response = jsonObject.toString();
                        callEngine.callEngine(targetObject, response);
                    }
                });
            }
        }
        return "";
    }
    /**
     * [연동 충돌 처리] 연동 충돌을 해결하는 API
     * @param targetObject
     * @param jsonParam
     * @return
     */
    public String resolveConflict(final String targetObject, final JSONObject jsonParam){

        // Result-only. Unlike Helper.helperResolveConflict, this reply attaches no player.
        com.galvivo.AuthV4.resolveConflict(new com.galvivo.AuthV4.AuthV4ResolveConflictListener() {
            @Override
            public void onAuthV4ResolveConflict(ResultAPI resultApi) {
                JSONObject jsonObject = HivePlugin.createResponse(resultApi,jsonParam);
                String response =jsonObject.toString();
                callEngine.callEngine(targetObject,response);
            }
        });


        return "";
    }
    /**
     * AuthV4 디바이스 계정 연동 관리 화면
     */
    public String showDeviceManagement(final String targetObject, final JSONObject jsonParam) {
        // Result-only listener, with no data beyond the createResponse part.
        com.galvivo.AuthV4.showDeviceManagement(new com.galvivo.AuthV4.AuthV4ShowDeviceManagementListener() {
            @Override
            public void onAuthV4ShowDeviceManagement(ResultAPI resultApi) {
                JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });
        return "";
    }

    public String requestPermissionViewData(final String targetObject, final JSONObject jsonParam) {
        // Called through INSTANCE, like getAgeGateU13. The reply nests contents, permissions and
        // commons under data.
        com.galvivo.AuthV4.INSTANCE.requestPermissionViewData(new Permission.PermissionViewDataListener() {
            @Override
            public void onPermissionViewData(ResultAPI resultApi, Permission.PermissionViewData permissionViewData) {
                JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                JSONObject m = new JSONObject();
                // With no view data, data is left out and only the createResponse part is sent.
                if (permissionViewData != null) {
                    try {
                        m.put("contents",permissionViewData.getContents());
                        JSONArray permissions = new JSONArray();
                        for (Permission.PermissionViewUnitData data: permissionViewData.getPermissions()) {
                            JSONObject o = new JSONObject();
                            o.put("contents",data.getContents());
                            o.put("nativePermissionName",data.getNativePermissionName());
                            // The category is sent as its getId() value, not its name. A null
                            // category throws here and stops the conversion.
                            o.put("permissionCategory",data.getPermissionCategory().getId());
                            o.put("title",data.getTitle());
                            permissions.put(o);
                        }
                        m.put("permissions",permissions);
                        // commons uses exactly the same per-unit shape as permissions.
                        JSONArray commons = new JSONArray();
                        for (Permission.PermissionViewUnitData data: permissionViewData.getCommons()) {
                            JSONObject o = new JSONObject();
                            o.put("contents",data.getContents());
                            o.put("nativePermissionName",data.getNativePermissionName());
                            o.put("permissionCategory",data.getPermissionCategory().getId());
                            o.put("title",data.getTitle());
                            commons.put(o);
                        }
                        m.put("commons",commons);
                        // data is put last. If any unit fails to convert, the whole data object is
                        // dropped rather than sent half-built.
                        jsonObject.put("data", m);
                    } catch (Exception e) {
                    }
                }
                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });
        return "";
    }

    public String refreshAccessToken(final String targetObject, final JSONObject jsonParam) {
        // The token string goes under accessToken. A null token leaves the key out, because
        // JSONObject.put removes the mapping for a null value.
        com.galvivo.AuthV4.refreshAccessToken((resultApi, s) -> {
            JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
            try {
                jsonObject.put("accessToken", s);
            } catch (Exception e) { }

            String response = jsonObject.toString();
            callEngine.callEngine(targetObject, response);
        });
        return "";
    }

    public String signInWithStoredPlayerId(final String targetObject, final JSONObject jsonParam) {
        // playerId falls back to 0 and useAutoSignIn to false when the request omits them. The
        // signed-in player is reported under playerInfo.
        com.galvivo.AuthV4.signInWithStoredPlayerId(
                jsonParam.optLong("playerId"),
                jsonParam.optBoolean("useAutoSignIn"),
                new com.galvivo.AuthV4.AuthV4SignInListener() {
                    @Override
                    public void onAuthV4SignIn(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                        JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                        JSONObject player = playerInfoToJson(playerInfo);
                        try {
                            jsonObject.put("playerInfo", player);
                        } catch (Exception e) {}
                        String response = jsonObject.toString();
                        callEngine.callEngine(targetObject, response);
                    }
                });
        return "";
    }
    public String getStoredPlayerIdList(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.AuthV4.getStoredPlayerIdList(new com.galvivo.AuthV4.AuthV4PlayerIdListListener() {
            @Override
            public void onAuthV4GetPlayerIdList(ResultAPI resultApi, ArrayList<Long> playerIdList) {
                JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                JSONArray jsonArray = new JSONArray();
                try {
                    // Ids are written as numbers in the order the SDK lists them. A null list
                    // throws in the loop, and the catch drops playerIdList from the reply.
                    for(Long playerId : playerIdList) {
                        jsonArray.put(playerId);
                    }
                    jsonObject.put("playerIdList", jsonArray);
                } catch (Exception e) { }
                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });
        return "";
    }

    public String storeCurrentPlayerId(final String targetObject, final JSONObject jsonParam) {
        // Result-only listener; nothing is read from jsonParam except inside createResponse.
        com.galvivo.AuthV4.storeCurrentPlayerId(new com.galvivo.AuthV4.AuthV4StorePlayerIdListener() {
            @Override
            public void onAuthV4StorePlayerId(ResultAPI resultApi) {
                JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });
        return "";
    }

    public String deleteStoredPlayerId(final String targetObject, final JSONObject jsonParam) {
        // playerId falls back to 0 when absent.
        com.galvivo.AuthV4.deleteStoredPlayerId(
                jsonParam.optLong("playerId"),
                new com.galvivo.AuthV4.AuthV4DeletePlayerIdListener() {
                    @Override
                    public void onAuthV4DeletePlayerId(ResultAPI resultApi) {
                        JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                        String response = jsonObject.toString();
                        callEngine.callEngine(targetObject, response);
                    }
                });
        return "";
    }

    public String getHashedDi(final String targetObject, final JSONObject jsonParam) {
        // Same pattern as refreshAccessToken: the string goes under hashedDi, and a null value
        // omits the key.
        com.galvivo.AuthV4.getHashedDi((resultApi, s) -> {
            JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
            try {
                jsonObject.put("hashedDi", s);
            } catch (Exception e) { }

            String response = jsonObject.toString();
            callEngine.callEngine(targetObject, response);
        });
        return "";
    }

    public String checkAgeGate(final String targetObject, final JSONObject jsonParam) {
        // useCloseButton falls back to false. dateOfBirth is copied as the SDK supplies it, and a
        // null value leaves the key out.
        com.galvivo.AuthV4.checkAgeGate(
                jsonParam.optBoolean("useCloseButton"),
                (apiResult, dateOfBirth) -> {
                    JSONObject response = HivePlugin.createResponse(apiResult, jsonParam);
                    try {
                        response.put("dateOfBirth", dateOfBirth);
                    } catch (Exception e) { }
                    callEngine.callEngine(targetObject, response.toString());
                });
        return "";
    }

    public String setAutoLoginEnabled(final String targetObject, final JSONObject jsonParam) {
        // The requested flag comes from enabled and falls back to false. The reply carries the
        // isEnabled value the listener receives, not the requested one.
        com.galvivo.AuthV4.setAutoLoginEnabled(
                jsonParam.optBoolean("enabled"),
                (apiResult, isEnabled) -> {
                    JSONObject response = HivePlugin.createResponse(apiResult, jsonParam);
                    try {
                        response.put("enabled", isEnabled);
                    } catch (Exception e) { }
                    callEngine.callEngine(targetObject, response.toString());
                });
        return "";
    }

    public String getAgeRange(final String targetObject, final JSONObject jsonParam) {
        // A null age range is sent as an empty object, so ageRange is present either way.
        com.galvivo.AuthV4.getAgeRange((apiResult, ageRange) -> {
            JSONObject response = HivePlugin.createResponse(apiResult, jsonParam);
            try {
                response.put("ageRange", ageRange == null ? new JSONObject() : ageRange.toJSON());
            } catch (Exception e) { }
            callEngine.callEngine(targetObject, response.toString());
        });
        return "";
    }

    public String showAgeRangeUpdatePermission(final String targetObject, final JSONObject jsonParam) {
        // description falls back to "" when absent. The reply has the same ageRange shape as
        // getAgeRange.
        com.galvivo.AuthV4.showAgeRangeUpdatePermission(
                jsonParam.optString("description"),
                (apiResult, ageRange) -> {
                    JSONObject response = HivePlugin.createResponse(apiResult, jsonParam);
                    try {
                        response.put("ageRange", ageRange == null ? new JSONObject() : ageRange.toJSON());
                    } catch (Exception e) { }
                    callEngine.callEngine(targetObject, response.toString());
                });
        return "";
    }

    /**
     * Maps the action enum to fixed integers: OPEN_URL gives 1, EXIT 2 and DONE 3. Any other
     * constant, or null, gives 0. Both maintenanceInfoToJson and exButtonsToJSONArray rely on this
     * table, so changing a number changes both outputs.
     */
    private int getAuthV4MaintenanceActionTypeInt(com.galvivo.AuthV4.AuthV4MaintenanceActionType action) {
        if(action == com.galvivo.AuthV4.AuthV4MaintenanceActionType.OPEN_URL) return 1;
        else if(action == com.galvivo.AuthV4.AuthV4MaintenanceActionType.EXIT) return 2;
        else if(action == com.galvivo.AuthV4.AuthV4MaintenanceActionType.DONE) return 3;
        else return 0;
    }

    /**
     * A null providerInfo throws on the first getter, and the catch returns an empty object. When
     * a later field fails, the fields already put stay and the rest are missing.
     */
    private JSONObject providerInfoToJson(com.galvivo.AuthV4.ProviderInfo providerInfo) {
        JSONObject jsonObject = new JSONObject();
        try {
            com.galvivo.AuthV4.ProviderType providerType = providerInfo.getProviderType();
            jsonObject.put("providerName", providerInfo.getProviderName());
            // The type is sent as getIndex(), not as its name. A custom provider
            // (customProviderInfoData) has no type, and its entry has no "providerType".
            if (providerType != null) {
                jsonObject.put("providerType", providerType.getIndex());
            }
            jsonObject.put("providerUserId", providerInfo.getProviderUserId());
            jsonObject.put("providerAppId", providerInfo.getProviderAppId());
            jsonObject.put("providerEmail", providerInfo.getProviderEmail());
        } catch (Exception e) {
        }
        return jsonObject;
    }
    /**
     * maintenanceInfo인터페이스를 json형태로 변환한다.
     * @param maintenanceInfo
     * @return
     */
    private JSONObject maintenanceInfoToJson(com.galvivo.AuthV4.AuthV4MaintenanceInfo maintenanceInfo) {
        // Each maintenance entry becomes a flat object. exButtons is left out when the SDK list is
        // null, because the converter returns null and put removes a null value.
        JSONObject maintenanceJson = new JSONObject();
        try {
            maintenanceJson.put("title", maintenanceInfo.getTitle());
            maintenanceJson.put("message", maintenanceInfo.getMessage());
            maintenanceJson.put("button", maintenanceInfo.getButton());
            maintenanceJson.put("action", getAuthV4MaintenanceActionTypeInt(maintenanceInfo.getAction()));
            maintenanceJson.put("url", maintenanceInfo.getUrl());
            // remainingTime, startDate and endDate are copied as the getters return them, with no
            // unit or format conversion.
            maintenanceJson.put("remainingTime", maintenanceInfo.getRemainingTime());
            maintenanceJson.put("startDate", maintenanceInfo.getStartDate());
            maintenanceJson.put("endDate", maintenanceInfo.getEndDate());
            maintenanceJson.put("customerButton", maintenanceInfo.getCustomerButton());
            maintenanceJson.put("customerLink", maintenanceInfo.getCustomerLink());
            maintenanceJson.put("exButtons", exButtonsToJSONArray(maintenanceInfo.getExButtons()));
        } catch (Exception e) {
        }
        return maintenanceJson;
    }

    /**
     * AuthV4.PlayerInfo to JSON
     *
     * @param playerInfo
     * @return
     */
    private JSONObject playerInfoToJson(com.galvivo.AuthV4.PlayerInfo playerInfo) {
        // A null playerInfo throws on the first getter, so the caller receives {}. The listeners
        // above rely on this to put an empty playerInfo instead of failing.
        JSONObject resultJson = new JSONObject();

        try {
            resultJson.put("playerId", playerInfo.getPlayerId());
            resultJson.put("playerName", playerInfo.getPlayerName());
            resultJson.put("playerImageUrl", playerInfo.getPlayerImageUrl());
            resultJson.put("playerToken", playerInfo.getPlayerToken());
            resultJson.put("did", playerInfo.getDid());
            resultJson.put("accessToken", playerInfo.getAccessToken());

            {
                JSONObject pInfoDataJson = new JSONObject();
                // Entries are keyed by each enum's toString(), while each value's own providerType
                // field uses getIndex(). If getProviderInfoData returns null, the exception ends
                // the try. The six scalar fields above are kept, but both provider maps are left
                // out.
                Map<com.galvivo.AuthV4.ProviderType, com.galvivo.AuthV4.ProviderInfo> pInfoData = playerInfo.getProviderInfoData();
                for (com.galvivo.AuthV4.ProviderType key : pInfoData.keySet()) {
                    JSONObject playerProviderInfoJson = providerInfoToJson(pInfoData.get(key));
                    pInfoDataJson.put(key.toString(), playerProviderInfoJson);
                }
                resultJson.put("providerInfoData", pInfoDataJson);
            }

            {
                JSONObject cpInfoDataJson = new JSONObject();
                // Custom entries are keyed by the map's own string keys, unchanged.
                Map<String, com.galvivo.AuthV4.ProviderInfo> cpInfoData = playerInfo.getCustomProviderInfoData();
                for (String key : cpInfoData.keySet()) {
                    JSONObject playerCustomProviderInfoJson = providerInfoToJson(cpInfoData.get(key));
                    cpInfoDataJson.put(key, playerCustomProviderInfoJson);
                }
                resultJson.put("customProviderInfoData", cpInfoDataJson);
            }

        } catch (Exception e) {
        }

        return resultJson;
    }
    /**
     * ProfileInfo to JSON
     * @param profileInfo
     * @return
     */
    private JSONObject profileInfoToJson(com.galvivo.AuthV4.ProfileInfo profileInfo) {
        // Only playerId, playerName and playerImageUrl are sent. A null profile yields {}.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("playerId",profileInfo.getPlayerId());
            jsonObject.put("playerName",profileInfo.getPlayerName());
            jsonObject.put("playerImageUrl",profileInfo.getPlayerImageUrl());
        } catch (Exception e) {
        }
        return  jsonObject;
    }

    /**
     * IDP List to JSONArray
     *
     * @param idpList
     * @return
     */
    private JSONArray idpListToJSONArray(ArrayList<com.galvivo.AuthV4.ProviderType> idpList) {
        // The enum constants are written as given. A null list throws in the loop and null is
        // returned, which leaves idpList out of getIDPList's reply.
        try {
            JSONArray jsonArray = new JSONArray();
            for (com.galvivo.AuthV4.ProviderType i : idpList) {
                jsonArray.put(i);
            }
            return jsonArray;
        } catch(Exception e) {
            return null;
        }
    }
    /**
     * buttonList to JSONArray
     * @param maintenanceExtraButtonList
     * @return
     */
    private JSONArray exButtonsToJSONArray(List<com.galvivo.AuthV4.AuthV4MaintenanceExtraButton> maintenanceExtraButtonList) {
        // A null list returns null, so maintenanceInfoToJson omits exButtons.
        if (maintenanceExtraButtonList == null) {
            return null;
        }
        try {
            JSONArray jsonArray = new JSONArray();
            for (com.galvivo.AuthV4.AuthV4MaintenanceExtraButton i : maintenanceExtraButtonList) {
                JSONObject jsonObject = new JSONObject();
                // Each button has its own try, so a failing button still adds an object with the
                // fields set before the failure. Empty or null url and button become "". For
                // example, action EXIT, url null and button "OK" give
                // {"action":2,"url":"","button":"OK"}.
                try {
                    jsonObject.put("action", getAuthV4MaintenanceActionTypeInt(i.getAction()));
                    jsonObject.put("url", TextUtils.isEmpty(i.getUrl()) ? "" : i.getUrl());
                    jsonObject.put("button", TextUtils.isEmpty(i.getButton()) ? "" : i.getButton());
                } catch (Exception e) {
                }
                jsonArray.put(jsonObject);
            }
            return jsonArray;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Entry point for the non-Helper methods. The three synchronous queries are checked before the
     * activity check, so they answer even when no activity is ready, and their JSON is the return
     * value. All other names are handled later and get "" here. A name that matches no branch
     * calls nothing and is never answered.
     */
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        if ("isAutoSignIn".equals(method)) {
            return isAutoSignIn(targetObject, jsonParam);
        } else if ("getAgeGateU13".equals(method)) {
            return getAgeGateU13(targetObject, jsonParam);
        } else if ("getPlayerInfo".equals(method)) {
            return getPlayerInfo(targetObject, jsonParam);
        }

        // With no initialized activity the request is only logged, and the engine never gets a
        // reply for it.
        if (HiveActivity.INSTANCE.isActivityInitialized()) {
            // runOnUiThread runs the SDK calls on the main thread. If executeNative is already on
            // that thread, Android runs the Runnable immediately instead of queuing it.
            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The run is outside HivePlugin's try, so a bad request (an unknown providerType
                    // throws in valueOf) is caught and logged here instead of reaching the UI thread.
                    try {
                        if ("setup".equals(method)) {
                            setup(targetObject, jsonParam);
                        } else if ("signIn".equals(method)) {
                            signIn(targetObject, jsonParam);
                        } else if ("signInWithAuthKey".equals(method)) {
                            signInWithAuthKey(targetObject, jsonParam);
                        } else if ("signOut".equals(method)) {
                            signOut(targetObject, jsonParam);
                        } else if ("playerDelete".equals(method)) {
                            playerDelete(targetObject, jsonParam);
                        } else if ("connect".equals(method)) {
                            connect(targetObject, jsonParam);
                        } else if ("connectWithAuthKey".equals(method)) {
                            connectWithAuthKey(targetObject, jsonParam);
                        } else if ("disconnect".equals(method)) {
                            disconnect(targetObject, jsonParam);
                        } else if ("disconnectWithName".equals(method)) {
                            disconnectWithName(targetObject, jsonParam);
                        } else if ("selectConflict".equals(method)) {
                            selectConflict(targetObject, jsonParam);
                        } else if ("getProfile".equals(method)) {
                            getProfile(targetObject, jsonParam);
                        }  else if ("showSignIn".equals(method)) {
                            showSignIn(targetObject, jsonParam);
                        } else if ("showConflictSelection".equals(method)) {
                            showConflictSelection(targetObject, jsonParam);
                        } else if ("showProfile".equals(method)) {
                            showProfile(targetObject, jsonParam);
                        } else if ("showInquiry".equals(method)) {
                            showInquiry(targetObject, jsonParam);
                        } else if ("showMyInquiry".equals(method)) {
                            showMyInquiry(targetObject, jsonParam);
                        } else if ("showChatbotInquiry".equals(method)) {
                            showChatbotInquiry(targetObject, jsonParam);
                        } else if ("showTerms".equals(method)) {
                            showTerms(targetObject, jsonParam);
                        } else if ("showAdultConfirm".equals(method)) {
                            showAdultConfirm(targetObject, jsonParam);
                        } else if ("showIdentityVerification".equals(method)) {
                            showIdentityVerification(targetObject, jsonParam);
                        } else if ("checkProvider".equals(method)) {
                            checkProvider(targetObject, jsonParam);
                        } else if ("checkMaintenance".equals(method)) {
                            checkMaintenance(targetObject, jsonParam);
                        } else if ("checkBlacklist".equals(method)) {
                            checkBlacklist(targetObject, jsonParam);
                        } else if ("setProviderChangedListener".equals(method)) {
                            setProviderChangedListener(targetObject, jsonParam);
                        } else if ("resetAgreement".equals(method)) {
                            resetAgreement(targetObject, jsonParam);
                        } else if ("getProviderFriendsList".equals(method)) {
                            getProviderFriendsList(targetObject, jsonParam);
                        } else if ("resolveConflict".equals(method)) {
                            resolveConflict(targetObject, jsonParam);
                        } else if ("showDeviceManagement".equals(method)) {
                            showDeviceManagement(targetObject, jsonParam);
                        } else if ("requestPermissionViewData".equals(method)) {
                            requestPermissionViewData(targetObject, jsonParam);
                        } else if ("refreshAccessToken".equals(method)) {
                            refreshAccessToken(targetObject, jsonParam);
                        } else if ("signInWithStoredPlayerId".equals(method)) {
                            signInWithStoredPlayerId(targetObject, jsonParam);
                        } else if ("getStoredPlayerIdList".equals(method)) {
                            getStoredPlayerIdList(targetObject, jsonParam);
                        } else if ("storeCurrentPlayerId".equals(method)) {
                            storeCurrentPlayerId(targetObject, jsonParam);
                        } else if ("deleteStoredPlayerId".equals(method)) {
                            deleteStoredPlayerId(targetObject, jsonParam);
                        } else if ("getHashedDi".equals(method)) {
                            getHashedDi(targetObject, jsonParam);
                        } else if ("checkAgeGate".equals(method)) {
                            checkAgeGate(targetObject, jsonParam);
                        } else if ("setAutoLoginEnabled".equals(method)) {
                            setAutoLoginEnabled(targetObject, jsonParam);
                        } else if ("getAgeRange".equals(method)) {
                            getAgeRange(targetObject, jsonParam);
                        } else if ("showAgeRangeUpdatePermission".equals(method)) {
                            showAgeRangeUpdatePermission(targetObject, jsonParam);
                        }
                    } catch (Exception e) {
                        com.galvivo.Logger.e("Plugin", "AuthV4 " + method + ": " + e.toString());
                    }
                }
            });
        } else {
            com.galvivo.Logger.e("Plugin", "HiveActivity.getRecentActivity() == null");
        }

        return "";
    }

    /**
     * Inner class, so its listeners use the enclosing AuthV4's converters. Its callEngine field
     * holds the same object the outer constructor received.
     */
    public class Helper {

        private ICallEngine callEngine;

        public Helper(ICallEngine callEngine) {
            this.callEngine = callEngine;
        }

        /**
         * AuthV4 계정 연동 (서버 싱크) API
         * @param targetObject
         * @param jsonParam
         * @return
         */
        public String syncAccount(final String targetObject, final JSONObject jsonParam) {
            // Same providerType handling as AuthV4.signIn: missing means no call and no reply, and
            // an unknown name throws in valueOf before the listener exists.
            String providerType = jsonParam.optString("providerType");
            if (!"".equals(providerType) && providerType != null) {
                providerType = providerType.toUpperCase(Locale.US);
                if (!"".equals(providerType) && providerType != null) {
                    com.galvivo.AuthV4.ProviderType provider = com.galvivo.AuthV4.ProviderType.valueOf(providerType);
                    com.galvivo.AuthV4.Helper.syncAccount(provider, new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                        @Override
                        public void onAuthV4Helper(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                            JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                            JSONObject player = playerInfoToJson(playerInfo);
                            try {
                                jsonObject.put("playerInfo", player);
                            } catch (Exception e) {
                            }
                            String response = jsonObject.toString();
                            callEngine.callEngine(targetObject, response);
                        }
                    });
                }
            }
            return "";
        }
        /**
         * AuthV4 Helper API (로그인)
         * @param targetObject
         * @param jsonParam
         * @return
         */
        public String signIn(final String targetObject, final JSONObject jsonParam) {
            // Every Helper call uses AuthV4HelperListener. Each reply, sign-out and player delete
            // included, therefore carries playerInfo, which is {} when the SDK passes null.
            com.galvivo.AuthV4.Helper.signIn(new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                @Override
                public void onAuthV4Helper(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                    JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                    JSONObject player = playerInfoToJson(playerInfo);
                    try {
                        jsonObject.put("playerInfo", player);
                    } catch (Exception e) {
                    }
                    String response = jsonObject.toString();
                    callEngine.callEngine(targetObject, response);
                }
            });
            return "";
        }
        /**
         * AuthV4 Helper API (로그아웃)
         * @param targetObject
         * @param jsonParam
         * @return
         */
        public String signOut(final String targetObject, final JSONObject jsonParam) {
            // Unlike AuthV4.signOut, this variant also reports a player under playerInfo.
            com.galvivo.AuthV4.Helper.signOut(new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                @Override
                public void onAuthV4Helper(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                    JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                    JSONObject player = playerInfoToJson(playerInfo);
                    try {
                        jsonObject.put("playerInfo", player);
                    } catch (Exception e) {
                    }
                    String response = jsonObject.toString();
                    callEngine.callEngine(targetObject, response);
                }
            });
            return "";
        }
        /**
         * AuthV4 Helper API (플레이어 삭제)
         * @param targetObject
         * @param jsonParam
         * @return
         */
        public String playerDelete(final String targetObject, final JSONObject jsonParam) {
            // Like Helper.signOut, the reply includes playerInfo, unlike AuthV4.playerDelete.
            com.galvivo.AuthV4.Helper.playerDelete(new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                @Override
                public void onAuthV4Helper(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                    JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                    JSONObject player = playerInfoToJson(playerInfo);
                    try {
                        jsonObject.put("playerInfo", player);
                    } catch (Exception e) {
                    }
                    String response = jsonObject.toString();
                    callEngine.callEngine(targetObject, response);
                }
            });
            return "";
        }
        /**
         * AuthV4 Helper API (Provider 연동)
         * @param targetObject
         * @param jsonParam
         * @return
         */
        public String connect(final String targetObject, final JSONObject jsonParam) {
            // Same providerType checks as syncAccount; the listener's player goes under playerInfo
            // rather than conflictPlayer as in AuthV4.connect.
            String providerType = jsonParam.optString("providerType");
            if (!"".equals(providerType) && providerType != null) {
                providerType = providerType.toUpperCase(Locale.US);
                if (!"".equals(providerType) && providerType != null) {
                    com.galvivo.AuthV4.ProviderType provider = com.galvivo.AuthV4.ProviderType.valueOf(providerType);
                    com.galvivo.AuthV4.Helper.connect(provider, new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                        @Override
                        public void onAuthV4Helper(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                            JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                            JSONObject player = playerInfoToJson(playerInfo);
                            try {
                                jsonObject.put("playerInfo", player);
                            } catch (Exception e) {
                            }
                            String response = jsonObject.toString();
                            callEngine.callEngine(targetObject, response);
                        }
                    });
                }
            }
            return "";
        }
        /**
         * AuthV4 Helper API (Provider 연동해제)
         * @param targetObject
         * @param jsonParam
         * @return
         */
        public String disconnect(final String targetObject, final JSONObject jsonParam) {
            // Unlike AuthV4.disconnect, the Helper variant also reports a player under playerInfo.
            String providerType = jsonParam.optString("providerType");
            if (!"".equals(providerType) && providerType != null) {
                providerType = providerType.toUpperCase(Locale.US);
                if (!"".equals(providerType) && providerType != null) {
                    com.galvivo.AuthV4.ProviderType provider = com.galvivo.AuthV4.ProviderType.valueOf(providerType);
                    com.galvivo.AuthV4.Helper.disconnect(provider, new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                        @Override
                        public void onAuthV4Helper(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                            JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                            JSONObject player = playerInfoToJson(playerInfo);
                            try {
                                jsonObject.put("playerInfo", player);
                            } catch (Exception e) {
                            }
                            String response = jsonObject.toString();
                            callEngine.callEngine(targetObject, response);
                        }
                    });
                }
            }
            return "";
        }
        /**
         * AuthV4 Helper API (리더보드 점수 제출)
         * @param targetObject
         * @param jsonParam
         * @return
         */
        public String leaderboardsSubmitScore(final String targetObject, final JSONObject jsonParam) {
            // score falls back to 0 when absent or not numeric.
            final String leaderboardId = jsonParam.optString("leaderboardId");
            final long score = jsonParam.optLong("score");

            // An empty leaderboardId returns before any SDK call, so nothing is submitted and no
            // reply is sent.
            if (TextUtils.isEmpty(leaderboardId)) {
                return "";
            }

            // The handler key only selects the overload. When it is missing or empty, the score is
            // submitted without a listener and the engine hears nothing. For example,
            // {"leaderboardId":"L1","score":100} submits 100 silently; adding "handler":"x" also
            // sends a reply to targetObject.
            if (TextUtils.isEmpty(jsonParam.optString("handler"))) {
                com.galvivo.AuthV4.Helper.leaderboardsSubmitScore(leaderboardId, score);
            } else {
                com.galvivo.AuthV4.Helper.leaderboardsSubmitScore(leaderboardId, score, new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                    @Override
                    public void onAuthV4Helper(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                        JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                        JSONObject jsonObject_playerInfo = playerInfoToJson(playerInfo);
                        try {
                            jsonObject.put("playerInfo", jsonObject_playerInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String response = jsonObject.toString();
                        callEngine.callEngine(targetObject, response);
                    }
                });
            }

            return "";
        }
        /**
         * AuthV4 Helper API (업적 공개)
         * @param targetObject
         * @param jsonParam
         * @return
         */
        public String achievementsReveal(final String targetObject, final JSONObject jsonParam) {
            // Same guard and handler rule as leaderboardsSubmitScore: an empty achievementId does
            // nothing, and the handler key decides whether a reply is sent.
            final String achievementId = jsonParam.optString("achievementId");

            if (TextUtils.isEmpty(achievementId)) {
                return "";
            }

            if (TextUtils.isEmpty(jsonParam.optString("handler"))) {
                com.galvivo.AuthV4.Helper.achievementsReveal(achievementId);
            } else {
                com.galvivo.AuthV4.Helper.achievementsReveal(achievementId, new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                    @Override
                    public void onAuthV4Helper(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                        JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                        JSONObject jsonObject_playerInfo = playerInfoToJson(playerInfo);
                        try {
                            jsonObject.put("playerInfo", jsonObject_playerInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String response = jsonObject.toString();
                        callEngine.callEngine(targetObject, response);
                    }
                });
            }

            return "";
        }
        /**
         * AuthV4 Helper API (업적 잠금 해제)
         * @param targetObject
         * @param jsonParam
         * @return
         */
        public String achievementsUnlock(final String targetObject, final JSONObject jsonParam) {
            // Same guard and handler rule as achievementsReveal.
            final String achievementId = jsonParam.optString("achievementId");

            if (TextUtils.isEmpty(achievementId)) {
                return "";
            }

            if (TextUtils.isEmpty(jsonParam.optString("handler"))) {
                com.galvivo.AuthV4.Helper.achievementsUnlock(achievementId);
            } else {
                com.galvivo.AuthV4.Helper.achievementsUnlock(achievementId, new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                    @Override
                    public void onAuthV4Helper(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                        JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                        JSONObject jsonObject_playerInfo = playerInfoToJson(playerInfo);
                        try {
                            jsonObject.put("playerInfo", jsonObject_playerInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String response = jsonObject.toString();
                        callEngine.callEngine(targetObject, response);
                    }
                });
            }

            return "";
        }
        /**
         * AuthV4 Helper API (업적 증가)
         * @param targetObject
         * @param jsonParam
         * @return
         */
        public String achievementsIncrement(final String targetObject, final JSONObject jsonParam) {
            final String achievementId = jsonParam.optString("achievementId");
            // value falls back to 0 when the request omits it. The empty-id guard and the handler
            // rule match the other achievement calls.
            final int value = jsonParam.optInt("value");

            if (TextUtils.isEmpty(achievementId)) {
                return "";
            }

            if (TextUtils.isEmpty(jsonParam.optString("handler"))) {
                com.galvivo.AuthV4.Helper.achievementsIncrement(achievementId, value);
            } else {
                com.galvivo.AuthV4.Helper.achievementsIncrement(achievementId, value, new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                    @Override
                    public void onAuthV4Helper(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                        JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                        JSONObject jsonObject_playerInfo = playerInfoToJson(playerInfo);
                        try {
                            jsonObject.put("playerInfo", jsonObject_playerInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String response = jsonObject.toString();
                        callEngine.callEngine(targetObject, response);
                    }
                });
            }

            return "";
        }
        /**
         * AuthV4 Helper API (리더보드 표시)
         * @param targetObject
         * @param jsonParam
         * @return
         */
        public String showLeaderboard(final String targetObject, final JSONObject jsonParam) {
            // Takes no parameters from the request; the reply carries the createResponse part and
            // playerInfo.
            com.galvivo.AuthV4.Helper.showLeaderboard(new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                @Override
                public void onAuthV4Helper(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                    JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                    JSONObject jsonObject_playerInfo = playerInfoToJson(playerInfo);
                    try {
                        jsonObject.put("playerInfo", jsonObject_playerInfo);
                    } catch (Exception e) {
                    }
                    String response = jsonObject.toString();
                    callEngine.callEngine(targetObject, response);
                }
            });
            return "";
        }
        /**
         * AuthV4 Helper API (업적 창 열기)
         * @param targetObject
         * @param jsonParam
         * @return
         */
        public String showAchievements(final String targetObject, final JSONObject jsonParam) {
            com.galvivo.AuthV4.Helper.showAchievements(new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                @Override
                public void onAuthV4Helper(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                    JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                    JSONObject jsonObject_playerInfo = playerInfoToJson(playerInfo);
                    try {
                        jsonObject.put("playerInfo", jsonObject_playerInfo);
                    } catch (Exception e) {
                    }
                    String response = jsonObject.toString();
                    callEngine.callEngine(targetObject, response);
                }
            });
            return "";
        }
        /**
         * AuthV4 Helper API (충돌 화면 표시)
         * @param targetObject
         * @param jsonParam
         * @return
         */
        public String showConflict(final String targetObject, final JSONObject jsonParam) {
            // Built once before the branch because both showConflict overloads below share it.
            com.galvivo.AuthV4.Helper.AuthV4HelperListener listener = new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                @Override
                public void onAuthV4Helper(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                    JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                    JSONObject jsonObject_playerInfo = playerInfoToJson(playerInfo);
                    try {
                        jsonObject.put("playerInfo", jsonObject_playerInfo);
                    } catch (Exception e) {
                    }
                    String response = jsonObject.toString();
                    callEngine.callEngine(targetObject, response);
                }
            };
            JSONObject playerData = jsonParam.optJSONObject("playerData");
            // An absent or empty playerData selects the overload that takes only the listener.
            if(playerData == null || playerData.length() == 0) {
                com.galvivo.AuthV4.Helper.showConflict(listener);
            } else {
                Map<String, Object> m = Android.INSTANCE.jsonToMap(playerData);
                // player_id must be present and numeric. A missing value gives
                // NullPointerException and a non-number gives ClassCastException;
                // Helper.executeNative catches and logs both, and no reply is sent. For example,
                // {"player_id":42} yields 42L.
                long player_id = ((Number) m.get("player_id")).longValue();
                com.galvivo.AuthV4.Helper.ConflictSingleViewInfo singleViewInfo = new com.galvivo.AuthV4.Helper.ConflictSingleViewInfo(player_id);
                // game_data is optional. When present, it is converted to a map and attached to
                // the single-view info.
                JSONObject game_data = playerData.optJSONObject("game_data");
                if(game_data != null) {
                    singleViewInfo.setGameData(Android.INSTANCE.jsonToMap(game_data));
                }
                com.galvivo.AuthV4.Helper.showConflict(singleViewInfo, listener);
            }

            return "";
        }
        /**
         * AuthV4 Helper API (계정 전환)
         * @param targetObject
         * @param jsonParam
         * @return
         */
        public String switchAccount(final String targetObject, final JSONObject jsonParam) {
            com.galvivo.AuthV4.Helper.switchAccount(new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                @Override
                public void onAuthV4Helper(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                    JSONObject jsonObject = HivePlugin.createResponse(resultApi, jsonParam);
                    JSONObject jsonObject_playerInfo = playerInfoToJson(playerInfo);
                    try {
                        jsonObject.put("playerInfo", jsonObject_playerInfo);
                    } catch (Exception e) {
                    }
                    String response = jsonObject.toString();
                    callEngine.callEngine(targetObject, response);
                }
            });
            return "";
        }
        /**
         * [연동 충돌 처리] 연동 충돌을 해결하는 Helper API
         * @param targetObject
         * @param jsonParam
         * @return
         */
        public String helperResolveConflict(final String targetObject, final JSONObject jsonParam) {

            // Helper counterpart of resolveConflict; this one also reports playerInfo.
            com.galvivo.AuthV4.Helper.resolveConflict(new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                @Override
                public void onAuthV4Helper(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                    JSONObject jsonObject = HivePlugin.createResponse(resultApi,jsonParam);
                    JSONObject jsonObjectPlayerinfo =playerInfoToJson(playerInfo);
                    try {
                        jsonObject.put("playerInfo",jsonObjectPlayerinfo);
                    }catch (Exception e) {
                    }
                    String response = jsonObject.toString();
                    callEngine.callEngine(targetObject,response);
                }
            });


            return "";
        }
        /**
         * IDP List를 가져온다.
         * @param targetObject
         * @param jsonParam
         * @return
         */
        public String getIDPList(final String targetObject, final JSONObject jsonParam) {

            // Answered synchronously. Helper.executeNative returns this string directly, and
            // callEngine is not used.
            ArrayList<com.galvivo.AuthV4.ProviderType> idpList = com.galvivo.AuthV4.Helper.getIdpList();

            JSONObject jsonObject = HivePlugin.createResponse(null, jsonParam);
            JSONArray jsonArray = idpListToJSONArray(idpList);
            try {
                jsonObject.put("idpList", jsonArray);
            } catch (Exception e) {
            }
            String response = jsonObject.toString();

            return response;
        }

        /**
         * Dispatch table for Helper calls. Inside the Runnable, names such as signIn, connect and
         * disconnect resolve to this Helper's own methods, not the outer ones with the same names.
         * The engine name "resolveConflict" maps to helperResolveConflict. Every posted call
         * returns "" here and answers later through callEngine.
         */
        public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
            // getIDPList and getAgeGateU13 are the Helper calls answered synchronously. Their JSON
            // string is returned directly instead of being sent through callEngine.
            if ("getIDPList".equals(method)) {
                return getIDPList(targetObject, jsonParam);
            } else if ("getAgeGateU13".equals(method)) {
                // Delegates to the enclosing instance's method through AuthV4.this.
                return AuthV4.this.getAgeGateU13(targetObject, jsonParam);
            }

            // Without an initialized activity nothing runs; only a log line is written, and no
            // reply is sent.
            if (HiveActivity.INSTANCE.isActivityInitialized()) {
                HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The run is outside HivePlugin's try, so a bad request (an unknown providerType
                        // throws in valueOf) is caught and logged here instead of reaching the UI thread.
                        try {
                            if ("syncAccount".equals(method)) {
                                syncAccount(targetObject, jsonParam);
                            } else if ("signIn".equals(method)) {
                                signIn(targetObject, jsonParam);
                            } else if ("signOut".equals(method)) {
                                signOut(targetObject, jsonParam);
                            } else if ("playerDelete".equals(method)) {
                                playerDelete(targetObject, jsonParam);
                            } else if ("connect".equals(method)) {
                                connect(targetObject, jsonParam);
                            } else if ("disconnect".equals(method)) {
                                disconnect(targetObject, jsonParam);
                            } else if ("leaderboardsSubmitScore".equals(method)) {
                                leaderboardsSubmitScore(targetObject, jsonParam);
                            } else if ("showLeaderboard".equals(method)) {
                                showLeaderboard(targetObject, jsonParam);
                            } else if ("achievementsReveal".equals(method)) {
                                achievementsReveal(targetObject, jsonParam);
                            } else if ("achievementsUnlock".equals(method)) {
                                achievementsUnlock(targetObject, jsonParam);
                            } else if ("achievementsIncrement".equals(method)) {
                                achievementsIncrement(targetObject, jsonParam);
                            } else if ("showAchievements".equals(method)) {
                                showAchievements(targetObject, jsonParam);
                            } else if ("showConflict".equals(method)) {
                                showConflict(targetObject, jsonParam);
                            } else if ("switchAccount".equals(method)) {
                                switchAccount(targetObject, jsonParam);
                            } else if( "resolveConflict".equals(method)){
                               helperResolveConflict(targetObject, jsonParam);
                            }
                        } catch (Exception e) {
                            com.galvivo.Logger.e("Plugin", "AuthV4 " + method + ": " + e.toString());
                        }
                    }
                });
            } else {
                com.galvivo.Logger.e("Plugin", "HiveActivity.getRecentActivity() == null");
            }

            return "";
        }
    }
}
