/*
 * Exposes social-profile operations (own profile, friends, profiles by vid, messages, web dialogs,
 * badge counts) through one shared instance, turning HiveGraph and LoginCenter responses into
 * ResultAPI values plus optional profile lists for caller listeners. Every operation except
 * getBadgeInfo first checks AuthImpl initialization and reports SocialHIVENotInitialized without
 * any network call. Some operations pass an HttpRequestListener and finish in its callback; others
 * start their own thread and call LoginCenter.getUid, HiveGraph.users or messageWrite with a null
 * listener, reading the returned response directly. HiveUserCache is shared across methods:
 * fetched profiles are added to it, and vid lookups check it before asking the server to map vids
 * to uids. ActivityRequestManager keeps pending activity and permission requests and hands each
 * forwarded result to the requests whose request code matches.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.galvivo.Configuration;
import com.galvivo.HiveInternalNonClearActivity;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.auth.LoginCenter;
import com.galvivo.impl.social.HiveGraph;
import com.galvivo.impl.social.HiveUserCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton facade; all state lives in the static instance, the single dialog-listener slot and
 * the static task list of ActivityRequestManager.
 */
public class SocialHiveImpl {
    /**
     * Created eagerly at class load, so getInstance never returns null and needs no locking.
     */
    private static final SocialHiveImpl socialImpl = new SocialHiveImpl();
    /**
     * Holds the listener of the most recent showHiveDialog call, written on the main thread just
     * before the dialog activity is started; a later call overwrites it, so only one dialog
     * listener is held at a time.
     */
    public SocialHive.ShowHiveDialogListener showHiveDialogListener = null;

    /**
     * Private so that getInstance is the only way to reach the object.
     */
    private SocialHiveImpl() {
    }

    public static SocialHiveImpl getInstance() {
        return socialImpl;
    }

    /**
     * 내 프로파일을 조회한다.
     *
     * @param listener
     */
    public void getMyProfile(final SocialHive.ProfileListener listener) {
        // Unlike getProfiles, the listener is used here without a null check, so callers must pass
        // one.
        if (!AuthImpl.getInstance().getIsInitialize()) {
            listener.onProfile(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null);
            return;
        }
        // userMe reports through the callback; the listener is invoked from that callback rather
        // than from this method.
        HiveGraph.getInstance().userMe(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                if (resultApi.isSuccess()) {
                    // A response that parses but carries no profile is reported as a response
                    // failure, which is kept apart from the transport failure below.
                    HiveGraph.ResponseUserMe profile = new HiveGraph.ResponseUserMe(response.content);
                    if (profile.profile != null) {
                        // The single profile is wrapped in a one-element list to fit
                        // ProfileListener and is also put into HiveUserCache so later vid lookups
                        // can skip the server.
                        List<SocialHive.ProfileHive> profileList = Arrays.asList(profile.profile);
                        HiveUserCache.getInstance().addProfile(profile.profile);
                        listener.onProfile(profile.resultApi, profileList);
                    } else {
                        ResultAPI result = new ResultAPI(ResultAPI.Code.SocialHIVEResponseFailGetMyProfile, "");
                        listener.onProfile(result, null);
                    }
                } else {
                    // Transport failure: the resultApi from HttpClient is replaced by a
                    // SocialHIVE-specific network error code, and no profiles are given.
                    ResultAPI result = new ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGetMyProfile, "");
                    listener.onProfile(result, null);
                }
            }
        });
    }

    /**
     * 내 소개글을 설정한다.
     *
     * @param comment
     * @param listener
     */
    public void setMyProfile(String comment, final SocialHive.ProfileListener listener) {
        if (!AuthImpl.getInstance().getIsInitialize()) {
            listener.onProfile(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null);
            return;
        } else if (comment == null || comment.isEmpty()) {
            listener.onProfile(new ResultAPI(-1, ResultAPI.Code.SocialHIVEResponseFailSetMyProfile, ""), null);
            return;
        }
        JSONObjectCI params = new JSONObjectCI();
        // Adds the JSONObjectCI.KEY values to the request; a failure here is only printed and the
        // request still goes ahead, while a failure adding the comment below aborts with an
        // invalid-parameter result.
        JSONObjectCI.KEY[] numbers = {JSONObjectCI.KEY.VID_SOCIAL};
        try {
            params.put(numbers);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            params.putOpt("comment", comment);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onProfile(new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialHIVEInvalidParamSetMyProfile, ""), null);
            return;
        }
        HiveGraph.getInstance().userModify(params, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                if (resultApi.isSuccess()) {
                    try {
                        JSONObject responseJsonObject = new JSONObject(response.content);
                        // Transport success is not enough: the body must hold error_code 0, and a
                        // missing key throws JSONException, which is reported as a response
                        // failure.
                        int errorCode = responseJsonObject.getInt("error_code");
                        if (errorCode == 0) {
                            // On success and on failure alike the listener gets a null profile
                            // list, since this call only updates the comment.
                            listener.onProfile(new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, ""), null);
                        } else {
                            listener.onProfile(new ResultAPI(-1, ResultAPI.Code.SocialHIVEResponseFailSetMyProfile, ""), null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onProfile(new ResultAPI(-1, ResultAPI.Code.SocialHIVEResponseFailSetMyProfile, ""), null);
                    }
                } else {
                    ResultAPI result = new ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorSetMyProfile, "");
                    listener.onProfile(result, null);
                }
            }
        });
    }

    /**
     * 친구관계 조회
     * 유저 아이디(uid)를 VID로 변환하기 위해 추가 Networking이 발생하니 주의한다.
     *
     * @param type     : 친구 관계의 type
     * @param listener : 친구 목록 조회 결과 수신자
     */
    public void getFriends(final SocialHive.FriendType type, final SocialHive.ProfileListener listener) {
        if (!AuthImpl.getInstance().getIsInitialize()) {
            listener.onProfile(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null);
            return;
        }
        // Two network stages: first the friend list (profiles with uids), then a LoginCenter call
        // that converts those uids to vids before the listener hears anything.
        HiveGraph.getInstance().getFriends(type, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpResponse) {
                if (resultApi.isSuccess()) {
                    try {
                        JSONObject responseJsonObject = new JSONObject(httpResponse.content);
                        int errorCode = responseJsonObject.getInt("error_code");
                        if (errorCode != 0) {
                            // A nonzero error_code passes the server's error_msg through as the
                            // result message, and no profiles are returned.
                            String errorMessage = responseJsonObject.optString("error_msg");
                            listener.onProfile(new ResultAPI(-1, ResultAPI.Code.SocialHIVEResponseFailGetFriends, errorMessage), null);
                        } else {
                            JSONArray friendList = responseJsonObject.optJSONArray("friend_list");

                            final List<SocialHive.ProfileHive> profileList = new Vector<>();
                            final List<String> vidList = new Vector<>();

                            // Used only as the fallback when an entry has no gameFriend field, so
                            // an IN_GAME request marks entries game friends unless the server says
                            // otherwise.
                            boolean gameFriend = type.equals(SocialHive.FriendType.IN_GAME) ? true : false;
                            if (friendList != null && friendList.length() > 0) {
                                for (int i = 0; i < friendList.length(); i++) {
                                    // A non-object entry makes optJSONObject return null; the
                                    // exception that follows is caught by the outer Throwable
                                    // handler and reported as UNKNOWN with no profiles.
                                    JSONObject userObject = friendList.optJSONObject(i);
                                    SocialHive.ProfileHive profile = new SocialHive.ProfileHive();
                                    profile.uid = userObject.optString("uid");
                                    profile.identifier = userObject.optString("id");
                                    // userName and comment fall back to null when absent, while
                                    // the other string fields fall back to the empty string that
                                    // optString returns.
                                    profile.userName = userObject.optString("name", null);
                                    profile.profileImageUrl = userObject.optString("picture");
                                    profile.country = userObject.optString("country");
                                    profile.comment = userObject.optString("comment", null);
                                    // is_test_account is read as an int, so any nonzero value
                                    // marks a test account.
                                    profile.testAccount = userObject.optInt("is_test_account") != 0;
                                    profile.cached = userObject.optBoolean("cached");
                                    profile.assnet = userObject.optString("assnet");
                                    profile.gameFriend = userObject.optBoolean("gameFriend", gameFriend);
                                    boolean isHive = userObject.optBoolean("is_hive");
                                    boolean isFacebook = userObject.optBoolean("is_facebook");
                                    boolean isGame = userObject.optBoolean("is_game");
                                    boolean isContact = userObject.optBoolean("is_contact");

                                    // Flags are checked in a fixed order, so an entry with both
                                    // is_hive and is_facebook true becomes HIVE; DEFAULT is used
                                    // only when all four flags are false or missing.
                                    if (isHive) {
                                        profile.relationRoute = SocialHive.HiveRelationRoute.HIVE;
                                    } else if (isFacebook) {
                                        profile.relationRoute = SocialHive.HiveRelationRoute.FACEBOOK;
                                    } else if (isGame) {
                                        profile.relationRoute = SocialHive.HiveRelationRoute.GAME;
                                    } else if (isContact) {
                                        profile.relationRoute = SocialHive.HiveRelationRoute.CONTACT;
                                    } else {
                                        profile.relationRoute = SocialHive.HiveRelationRoute.DEFAULT;
                                    }

                                    //List<ProfileHive> insert
                                    profileList.add(profile);
                                    //List<String> insert, hive server uid convert vid
                                    vidList.add(profile.uid);
                                }
                            }
                            //UIDList convert VID
                            LoginCenter.getInstance().getVid(vidList, new HttpClient.HttpRequestListener() {
                                @Override
                                public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpResponse) {
                                    if (resultApi.isSuccess()) {
                                        try {
                                            JSONObject responseJsonObject = new JSONObject(httpResponse.content);
                                            // The conversion response reports status under errno,
                                            // not error_code as the friend list does.
                                            Integer errorCode = responseJsonObject.getInt("errno");

                                            if (errorCode == 0) {
                                                JSONArray vidlist = responseJsonObject.getJSONArray("vid_list");
                                                int uidListLength = vidList.size();
                                                int vidListLength = vidlist.length();
                                                // Vids are assigned by position only when the counts
                                                // match; for example 3 uids and 2 vids assigns none,
                                                // yet the profiles are still cached and the result
                                                // stays as passed in.
                                                if (uidListLength == vidListLength) {
                                                    for (int i = 0; i < vidListLength; i++) {
                                                        String vid = vidlist.getString(i);
                                                        profileList.get(i).vid = vid;
                                                    }
                                                }

                                                // Profiles are cached only when errno is 0, whether
                                                // or not vids were assigned.
                                                HiveUserCache.getInstance().addProfiles(profileList);
                                            } else {
                                                resultApi = new ResultAPI(-1, ResultAPI.Code.SocialHIVEResponseFailGetFriends, "");
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            resultApi = new ResultAPI(-1, ResultAPI.Code.SocialHIVEResponseFailGetFriends, "");
                                        } finally {
                                            // The finally block means the listener always gets
                                            // profileList on this path, even after a failed errno
                                            // or a parse exception, with resultApi replaced by the
                                            // failure code in those cases.
                                            listener.onProfile(resultApi, profileList);
                                        }
                                    } else {
                                        resultApi = new ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGetFriends, "");
                                        // If the uid-to-vid request itself fails, the
                                        // already-parsed friend profiles are dropped and null is
                                        // sent.
                                        listener.onProfile(resultApi, null);
                                    }
                                }
                            });
                        }
                    } catch (Throwable e) {
                        // Catches Throwable so parse errors and null entries from the first
                        // response still reach the listener instead of escaping the callback.
                        e.printStackTrace();
                        listener.onProfile(new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetFriends, ""), null);
                    }
                } else {
                    ResultAPI result = new ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGetFriends, "");
                    listener.onProfile(result, null);
                }
            }
        });
    }

    /**
     * Resolves vids to full profiles: vids found in HiveUserCache supply their uid directly,
     * others are converted by LoginCenter.getUid, and all resolved uids are then fetched through
     * HiveGraph.users. Vids that cannot be resolved come back as placeholder profiles carrying
     * only the vid. The listener is optional here and is called on the worker thread started
     * below.
     */
    public void getProfiles(final String[] vidLists, final SocialHive.ProfileListener listener) {
        if (!AuthImpl.getInstance().getIsInitialize()) {
            if (listener != null) {
                listener.onProfile(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null);
            }
            return;
        } else if (vidLists == null || vidLists.length == 0) {
            if (listener != null) {
                listener.onProfile(new ResultAPI(-1, ResultAPI.Code.SocialHIVEInvalidParamGetProfiles, "Request vidLists is null or empty"), null);
            }
            return;
        }

        // The LoginCenter and HiveGraph calls below are given a null listener and their returned
        // responses are read right away, so this work is done on a separate thread and the
        // listener is called from it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                /**
                 * 0. vidLists 복사, uidMaps key = uid value = vid로 설정
                 */
                List<String> requestList = new ArrayList<>(Arrays.asList(vidLists));
                // Maps uid to vid, so each profile returned by uid can be given back the vid the
                // caller asked for.
                Map<String, String> uidMaps = new ArrayMap<>();

                /**
                 * 1. UserCache에서 vidLists에 해당하는 Profile 분리, 분리대상의 항목은 requestList에서 삭제.
                 */
                for (String vid : vidLists) {
                    // Cache hits are taken out of the server lookup but their uids stay in
                    // uidMaps, so cached profiles are still fetched again in step 3.
                    SocialHive.ProfileHive profile = HiveUserCache.getInstance().getProfileByVID(vid);
                    if (profile != null) {
                        requestList.remove(vid);
                        uidMaps.put(profile.uid, vid);
                    }
                }

                /**
                 * 2. Cache에 없는 vid의 uid를 서버에서 조회한다.
                 */
                if (!requestList.isEmpty()) {
                    HttpClient.HttpClientResponse response = LoginCenter.getInstance().getUid(requestList, null);
                    LoginCenter.ResponseGetUid responseGetUid = new LoginCenter.ResponseGetUid(response.content);
                    if (responseGetUid.errno != 0) {
                        if (listener != null) {
                            listener.onProfile(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, responseGetUid.error), null);
                        }
                        return;
                    }

                    // A count mismatch means index pairing is impossible, so the whole call fails
                    // as an invalid parameter rather than guessing.
                    if (requestList.size() != responseGetUid.uidList.size()) {
                        if (listener != null) {
                            listener.onProfile(new ResultAPI(-1, ResultAPI.Code.SocialHIVEInvalidParamGetProfiles, "Request vidLists has not vaild vid"), null);
                        }
                        return;
                    }

                    String[] responseUids = responseGetUid.uidList.toArray(new String[responseGetUid.uidList.size()]);
                    String[] requestVids = requestList.toArray(new String[requestList.size()]);

                    //request order == response order
                    for (int i = 0; i < responseUids.length; i++) {
                        String uid = responseUids[i];
                        String vid = requestVids[i];
                        if (!"0".equals(uid)) {
                            uidMaps.put(uid, vid);
                        }
                    }
                }

                /**
                 * 3. uidMaps에 있는 uid의 profile을 서버에서 조회한다.
                 */
                HttpClient.HttpClientResponse response = HiveGraph.getInstance().users(uidMaps.keySet(), null);
                HiveGraph.ResponseUsers responseUsers = new HiveGraph.ResponseUsers(response.content);
                if (responseUsers.errorCode != 0) {
                    if (listener != null) {
                        listener.onProfile(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, responseUsers.errorMessage), null);
                    }
                    return;
                }

                // Each mapped uid must yield exactly one profile; otherwise the call fails rather
                // than return a partial list.
                if (responseUsers.profileList.size() != uidMaps.size()) {
                    if (listener != null) {
                        listener.onProfile(new ResultAPI(-1, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, "Response profile does not match vid count"), null);
                    }
                    return;
                }

                /**
                 * vid key를 보유한 profile List를 설정하고 requestList에서 서버 요청에 성공한 vid를 삭제한다.
                 */
                List<SocialHive.ProfileHive> profiles = new ArrayList<>();
                for (SocialHive.ProfileHive profile : responseUsers.profileList) {
                    // Restores the caller's vid from the uid, then removes that vid from
                    // requestList so only unresolved vids remain.
                    profile.vid = uidMaps.get(profile.uid);
                    profiles.add(profile);
                    requestList.remove(profile.vid);
                }

                /**
                 * 4. 조회에 성공한 profile을 Cache에 남김
                 */
                HiveUserCache.getInstance().addProfiles(profiles);

                /**
                 * requestList에 남아있는 목록은 uid를 NULL로 채움.
                 */
                if (!requestList.isEmpty()) {
                    // Placeholders are appended after the fetched profiles, so the result follows
                    // neither the input order nor cache order, and callers should match entries by
                    // vid.
                    for (String vid : requestList) {
                        SocialHive.ProfileHive profile = new SocialHive.ProfileHive();
                        profile.vid = vid;
                        profile.uid = null;
                        profiles.add(profile);
                    }
                }


                if (listener != null) {
                    // Built with the no-argument ResultAPI constructor, and the list may mix real
                    // profiles with vid-only placeholders.
                    listener.onProfile(new ResultAPI(), profiles);
                }
            }
        }).start();
    }

    /**
     * 사용자 간 메시지 전송.
     *
     * @param messageContent
     * @param listener
     */
    public void sendMessage(final SocialHive.MessageContent messageContent, final SocialHive.SendMessageListener listener) {
        // Uses if/else rather than return, so the thread is started only when initialized.
        if (!AuthImpl.getInstance().getIsInitialize()) {
            listener.onSendMessage(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""));
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A caller-supplied uid wins; vid is converted only when uid is empty, and the
                    // call fails if both are empty.
                    if (TextUtils.isEmpty(messageContent.uid)) {
                        if (TextUtils.isEmpty(messageContent.vid)) {
                            listener.onSendMessage(new ResultAPI(-1, ResultAPI.Code.SocialHIVEInvalidParamSendMessage, "uid or vid must input."));
                            return;
                        }

                        // vid is a comma-separated list; only the whole string is trimmed, so
                        // "v1,v2" splits into v1 and v2 while "v1, v2" keeps the leading space on
                        // the second entry.
                        List<String> vidList = new ArrayList<>(Arrays.asList(TextUtils.split(messageContent.vid.trim(), ",")));
                        List<String> uidList = new ArrayList<>();

                        // Loops over an array copy because matched vids are removed from vidList
                        // inside the loop.
                        for (String vid : vidList.toArray(new String[vidList.size()])) {
                            SocialHive.ProfileHive profile = HiveUserCache.getInstance().getProfileByVID(vid);
                            if (profile != null) {
                                // Cached uids are added first and server uids after, so uidList
                                // need not keep the caller's vid order.
                                vidList.remove(vid);
                                uidList.add(profile.uid);
                            }
                        }

                        if (!vidList.isEmpty()) {
                            HttpClient.HttpClientResponse response = LoginCenter.getInstance().getUid(vidList, null);
                            LoginCenter.ResponseGetUid responseGetUid = new LoginCenter.ResponseGetUid(response.content);

                            if (responseGetUid.errno != 0) {
                                ResultAPI result = new ResultAPI(ResultAPI.Code.SocialHIVEResponseFailSendMessage, "");
                                listener.onSendMessage(result);
                                return;
                            }

                            // Server uids are added only when their count equals the number of
                            // uncached vids; otherwise they are dropped and the message goes only
                            // to cached recipients, or fails below if there are none.
                            if (vidList.size() == responseGetUid.uidList.size()) {
                                for (String uid : responseGetUid.uidList) {
                                    uidList.add(uid);
                                }
                            }
                        }

                        // Writes the resolved uids back into the caller's messageContent as one
                        // comma-joined string.
                        messageContent.uid = TextUtils.join(",", uidList);
                    }

                    // Reached with an empty uid only when vid conversion found nothing, since a
                    // caller-supplied uid skips the conversion.
                    if (TextUtils.isEmpty(messageContent.uid)) {
                        listener.onSendMessage(new ResultAPI(-1, ResultAPI.Code.SocialHIVEInvalidParamSendMessage, "uid can not found in cache or at server. you may correct value"));
                    } else {
                        // The false flag marks a plain message; sendInvitationMessage calls the
                        // same endpoint with true.
                        HttpClient.HttpClientResponse response = HiveGraph.getInstance().messageWrite(messageContent, false, null);
                        // response.resultApi is the transport outcome; the parsed message's own
                        // resultApi is what the listener gets on success.
                        if (response.resultApi.isSuccess()) {
                            HiveGraph.ResponseMessageWrite message = new HiveGraph.ResponseMessageWrite(response.content);
                            listener.onSendMessage(message.resultApi);
                        } else {
                            ResultAPI resultApi = new ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorSendMessage, "");
                            listener.onSendMessage(resultApi);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * 사용자에게 초대 메시지를 전송한다.
     *
     * @param messageContent
     * @param listener
     */
    public void sendInvitationMessage(final SocialHive.MessageContent messageContent, final SocialHive.SendMessageListener listener) {
        if (!AuthImpl.getInstance().getIsInitialize()) {
            listener.onSendMessage(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""));
        } else if (TextUtils.isEmpty(messageContent.uid)) {
            listener.onSendMessage(new ResultAPI(-1, ResultAPI.Code.SocialHIVEInvalidParamSendInvitationMessage, "You must input uid value."));
        } else {
            // Uses the asynchronous form of messageWrite, so no extra thread is started here.
            HiveGraph.getInstance().messageWrite(messageContent, true, new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                    if (resultApi.isSuccess()) {
                        HiveGraph.ResponseMessageWrite responseMessageWrite = new HiveGraph.ResponseMessageWrite(response.content);
                        listener.onSendMessage(responseMessageWrite.resultApi);
                    } else {
                        ResultAPI result = new ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorSendInvitationMessage, "");
                        listener.onSendMessage(result);
                    }
                }
            });
        }
    }

    /**
     * Builds a web URL from the dialog type and, for USER and MESSAGE, the target's uid, then
     * opens HiveInternalNonClearActivity with that URL on the main thread. The vid lookup can hit
     * the network, which is why the URL is built on a separate thread.
     */
    public void showHiveDialog(final SocialHive.HiveDialogType hiveDialogType, final String vid, final SocialHive.ShowHiveDialogListener listener) {
        if (!AuthImpl.getInstance().getIsInitialize()) {
            listener.onShowHiveDialog(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""));
        } else {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    String baseUrl;
                    // Chooses the host: INQUIRY uses the customer-center URL and every other type
                    // uses the social web URL.
                    switch (hiveDialogType) {
                        case USER:
                            baseUrl = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_WEB_CN);
                            break;
                        case INQUIRY:
                            baseUrl = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.CUSTOMER_CENTER);
                            break;
                        default:
                            baseUrl = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_WEB_CN);
                            break;
                    }

                    // Appends the path for the type; MESSAGE replaces the host with the friend web
                    // URL, and INQUIRY leaves the customer-center URL unchanged.
                    switch (hiveDialogType) {
                        case HOME:
                            baseUrl = baseUrl + "/home";
                            break;
                        case CAFE:
                            baseUrl = baseUrl + "/cafe";
                            break;
                        case GAME:
                            baseUrl = baseUrl + "/game";
                            break;
                        case USER:
                            baseUrl = baseUrl + "/profile";
                            // With no vid, or a vid whose uid cannot be found, the plain profile
                            // page is opened.
                            if (!TextUtils.isEmpty(vid)) {
                                String uid = "";
                                SocialHive.ProfileHive profile = HiveUserCache.getInstance().getProfileByVID(vid);
                                if (profile == null) {
                                    List<String> vids = Arrays.asList(vid);
                                    HttpClient.HttpClientResponse response = LoginCenter.getInstance().getUid(vids, null);
                                    LoginCenter.ResponseGetUid responseGetUid = new LoginCenter.ResponseGetUid(response.content);
                                    // Accepts the server answer only when errno is 0 and exactly
                                    // one uid came back for the one vid.
                                    if (responseGetUid.errno == 0 && responseGetUid.uidList.size() == 1) {
                                        uid = responseGetUid.uidList.get(0);
                                    }
                                } else {
                                    uid = profile.uid;
                                }
                                if (!TextUtils.isEmpty(uid)) {
                                    // For example uid "123" gives baseUrl + "/profile/123".
                                    baseUrl = baseUrl + "/" + uid;
                                }
                            }
                            break;

                        case MESSAGE:
                            baseUrl = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_FRIEND_WEB) + "/message";
                            if (!TextUtils.isEmpty(vid)) {
                                String uid = "";
                                SocialHive.ProfileHive profile = HiveUserCache.getInstance().getProfileByVID(vid);
                                if (profile == null) {
                                    List<String> vids = Arrays.asList(vid);
                                    HttpClient.HttpClientResponse response = LoginCenter.getInstance().getUid(vids, null);
                                    LoginCenter.ResponseGetUid responseGetUid = new LoginCenter.ResponseGetUid(response.content);
                                    if (responseGetUid.errno == 0 && responseGetUid.uidList.size() == 1) {
                                        uid = responseGetUid.uidList.get(0);
                                    }
                                } else {
                                    uid = profile.uid;
                                }
                                if (!TextUtils.isEmpty(uid)) {
                                    // For example uid "123" gives the friend web URL +
                                    // "/message/view/123"; without a uid the message list page is
                                    // opened.
                                    baseUrl = baseUrl + "/view/" + uid;
                                }

                                LoggerImpl.iB("SOCIAL_URL_TEST", baseUrl);
                            }
                            break;
                        case INQUIRY:
                            break;
                        default:
                            break;
                    }

                    // A final copy is needed because baseUrl is reassigned above and the Runnable
                    // below can only capture final locals.
                    final String url = new String(baseUrl);

                    LoggerImpl.iB("SOCIAL_URL_TEST", baseUrl);

                    // The activity launch and the listener assignment are posted to the main
                    // thread.
                    Android.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Set before startActivity so the listener is already in place by the
                            // time the dialog activity starts.
                            showHiveDialogListener = listener;
                            Intent intent = new Intent(Configuration.getContext(), HiveInternalNonClearActivity.class);
                            intent.setAction("ShowHiveDialog");
                            // The activity is started with the action "ShowHiveDialog" and the URL
                            // and shouldShow extras; these names must match what the activity
                            // reads.
                            intent.putExtra("url", url);
                            intent.putExtra("shouldShow", true);
                            Configuration.getContext().startActivity(intent);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Unlike the other operations, no initialization check is made before the request.
     */
    public void getBadgeInfo(final SocialHive.SocialBadgeListener listener) {
        HiveGraph.getInstance().messageNotiCount(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                if (resultApi.isSuccess()) {
                    HiveGraph.ResponseMessageNotiCount responseMessageNotiCount = new HiveGraph.ResponseMessageNotiCount(response.content);
                    // A parsed response without a badge is reported as a response failure, kept
                    // apart from the network error below.
                    if (responseMessageNotiCount.badge != null) {
                        listener.onSocialBadge(responseMessageNotiCount.resultApi, responseMessageNotiCount.badge);
                    } else {
                        listener.onSocialBadge(new ResultAPI(ResultAPI.Code.SocialHIVEResponseFailGetBadgeInfo, ""), null);
                    }
                } else {
                    ResultAPI result = new ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGetBadgeInfo, "");
                    listener.onSocialBadge(result, null);
                }
            }
        });
    }


    /**
     * Forwards only the codes and data; the activity argument is not passed on.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, android.content.Intent data) {
        ActivityRequestManager.onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        ActivityRequestManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Registry of pending requests waiting for an activity or permission result; entries are
     * one-shot and removed once their result is delivered.
     */
    public static class ActivityRequestManager {
        static List<ActivityRequest> tasks = new ArrayList<>();

        public static void sendRequest(ActivityRequest request) {
            // Request() is called first and the request is kept only if it returns true, so a
            // request that returns false never receives a result.
            if (request.Request())
                tasks.add(request);
        }

        /**
         * Lets a caller drop a pending request, for example one whose result will never arrive;
         * null is ignored.
         */
        public static void removeRequest(ActivityRequest request) {
            if (request != null)
                tasks.remove(request);
        }

        public static void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
            // Loops over an array snapshot so tasks can be removed, or added by a callback, during
            // the loop without ConcurrentModificationException.
            for (Object obj : tasks.toArray()) {
                if (ActivityResult.class.isInstance(obj)) {
                    ActivityResult task = (ActivityResult) obj;
                    // Every ActivityResult task with a matching request code gets the result, not
                    // only the first one.
                    if (requestCode == task.RequestCode()) {
                        LoggerImpl.iB(null, "<" + task.getClass().getName() + ">");
                        task.onActivityResult(requestCode, resultCode, data);
                        // Removed after delivery so a later result with the same code does not
                        // reach it again.
                        tasks.remove(task);
                    }
                }
            }
        }

        public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Same snapshot-and-match flow as onActivityResult, but for PermissionsResult tasks
            // only.
            for (Object obj : tasks.toArray()) {
                if (PermissionsResult.class.isInstance(obj)) {
                    PermissionsResult task = (PermissionsResult) obj;
                    if (requestCode == task.RequestCode()) {
                        task.onRequestPermissionsResult(requestCode, permissions, grantResults);
                        tasks.remove(task);
                    }
                }
            }
        }
    }

    /**
     * Contract for a pending request: Request() decides whether it is registered, and
     * RequestCode() is the key that forwarded results are matched against.
     */
    public interface ActivityRequest {
        boolean Request();

        int RequestCode();
    }

    /**
     * Tasks of this type receive forwarded onActivityResult calls with a matching request code.
     */
    public interface ActivityResult extends ActivityRequest {
        void onActivityResult(int requestCode, int resultCode, android.content.Intent data);
    }

    /**
     * Tasks of this type receive forwarded permission results with a matching request code.
     */
    public interface PermissionsResult extends ActivityRequest {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
