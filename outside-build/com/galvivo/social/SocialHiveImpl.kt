/*
 * Routes social requests from the game to HiveGraph calls, most of them chosen by a string
 * sub-path in asyncRequest, after first checking AuthImpl.isInitialize and, if it is false,
 * answering the listener with NEED_INITIALIZE. Methods that return Int report only whether the
 * request was started (0), rejected (-9) or refused because a hub dialog is marked open (-8); the
 * actual result always reaches the listener later, through a callback that a per-request factory
 * wraps around it. Profile and message calls first turn vids into uids, using HiveUserCache and
 * then a blocking LoginCenter getUid request on a worker thread, and pair each vid with its uid by
 * list position. Dialog entry points launch HiveUiActivity from HiveActivity.recentActivity, and
 * the shared isAuthHubInProgress flag makes the hub methods refuse a new launch while it is true;
 * none of the methods here set it back to false.
 */
package com.galvivo.social

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import androidx.collection.ArrayMap
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.AuthNetwork
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.base.LoggerImpl
import com.galvivo.module.interfaces.HiveSocial
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.logincenter.GetUid
import com.galvivo.protocol.logincenter.GetVid
import com.galvivo.ui.HiveUiActivity
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A Kotlin object, so uidToVid, the guest-button flag and both hub flags are single process-wide
 * values shared by every caller and by every worker thread these methods start.
 */
object SocialHiveImpl : HiveSocial {

    /**
     * Default page length for getPagedUidList, so one page holds at most 300 uids unless the
     * caller passes another size.
     */
    private const val PROFILE_LIST_PAGE_SIZE = 300
    /**
     * Maps uid to vid for pairs learned in sendMessageWithParam. Those writes happen on worker
     * threads, so every read and write locks on this map. Entries are never removed here, and a
     * later pair for the same uid replaces the earlier vid.
     */
    private val uidToVid = HashMap<String, String>()
    /**
     * Only stored by setGuestLoginButton and read back by getGuestLoginButton.
     */
    private var isShowGuestLoginButton = false

    /**
     * authHub, logoutHub, guestAcquireUid and guestBind each set this to true before launching
     * their UI, and each returns -8 without launching while it is already true. It is internal, so
     * other code in the module can read or change it.
     */
    internal var isAuthHubInProgress: Boolean = false
    /**
     * Once true, authHub leaves the hive_ui_clear_background extra out of its intent; logoutHub
     * and the other dialog launchers ignore it.
     */
    internal var isClear: Boolean = false
    /**
     * Both overrides only call the HiveSocial interface defaults.
     */
    override fun getVersionInfo() = super.getVersionInfo()
    override fun getHiveModuleName() = super.getHiveModuleName()


    /**
     * Peppermint 초기화에 사용할 appId를 설정한다.
     */
    fun peppermintInitialize(appId: String, gameIndex: String?, serverType: Int) {
        // Each call replaces any appId stored by an earlier call.
        ConfigurationImpl.peppermintInitAppId = appId

    }

    /**
     * 동작하지 않는다.
     */
    @Deprecated("")
    fun peppermintUnInitialize() {
    }

    /**
     * authHub 호출 시 배경 설정 값을 전달하지 않도록 지정한다.
     */
    fun setAuthDialogClear() {
        isClear = true
    }

    /**
     * Lets callers see whether authHub will omit the background extra; no method here turns the
     * flag back off after setAuthDialogClear.
     */
    fun getAuthDialogClear(): Boolean {
        return isClear
    }

    fun setGuestLoginButton(isShow: Boolean) {
        isShowGuestLoginButton = isShow
    }

    fun getGuestLoginButton() = isShowGuestLoginButton

    /**
     * 내 프로필 정보를 조회한다.
     *
     * @param listener 비동기 응답을 콜백할 리스너
     */
    fun getMyProfile(listener: SocialHive.ProfileListener) {

        // Like most entry points here, the check runs on the caller's thread and answers the
        // listener right away with a null profile list instead of reaching HiveGraph.
        if (!AuthImpl.isInitialize) {
            listener.onProfile(ResultAPI(ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.SocialHIVENotInitialized,
                ""
            ), null)
            return
        }

        // The profile reaches the listener through the callback that getMyProfileCallback wraps
        // around it.
        HiveGraph.userMe(getMyProfileCallback(listener))
    }

    /**
     * 내 프로필 정보를 수정한다.
     *
     * @param displayName 설정하기 원하는 값
     * @param listener 비동기 응답을 콜백할 리스너
     */
    fun setMyProfile(displayName: String?, listener: SocialHive.ProfileListener) {

        // Initialization is checked before the name, so an uninitialized call with a blank name
        // reports NEED_INITIALIZE rather than the profile failure code.
        if (!AuthImpl.isInitialize) {
            listener.onProfile(ResultAPI(ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.SocialHIVENotInitialized,
                ""
            ), null)
            return
        }

        // Null, empty and whitespace-only names fail with error code -1 and
        // SocialHIVEResponseFailSetMyProfile before any request, e.g. "  " stops here.
        if (displayName.isNullOrBlank()) {
            listener.onProfile(ResultAPI(
                -1,
                ResultAPI.Code.SocialHIVEResponseFailSetMyProfile,
                ""
            ), null)
            return
        }

        // displayName is known to be non-null here because of the isNullOrBlank check above.
        HiveGraph.userModify(displayName, setMyProfileCallback(listener))
    }

    /**
     * Serves the user/modify_info route of asyncRequest with the same checks as setMyProfile. It
     * returns -9 only when not initialized, and 0 both when the request is sent and when a blank
     * comment is reported to the listener as a failure.
     */
    private fun setMyProfileEx(comment: String?, listener: SocialHive.ProfileListener): Int {

        if (!AuthImpl.isInitialize) {
            listener.onProfile(ResultAPI(ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.SocialHIVENotInitialized,
                ""
            ), null)
            return -9
        }

        // A blank comment is reported through the listener yet still returns 0, so asyncRequest
        // callers must watch the listener, not the return code.
        if (comment.isNullOrBlank()) {
            listener.onProfile(ResultAPI(
                -1,
                ResultAPI.Code.SocialHIVEResponseFailSetMyProfile,
                ""
            ), null)
            return 0
        }

        // Uses the same HiveGraph.userModify call as setMyProfile with the comment as its text,
        // but wraps the listener with setMyProfileExCallback.
        HiveGraph.userModify(comment, setMyProfileExCallback(listener))
        return 0
    }

    /**
     * 친구 리스트를 조회한다.
     *
     * @param friendType 친구 리스트의 조회 유형. IN_GAME, ALL_GAME
     * @param listener 비동기 응답을 콜백할 리스너
     */
    fun getFriends(friendType: SocialHive.FriendType, listener: SocialHive.ProfileListener) {
        // Passes no paging parameters, so HiveGraph.getFriends receives a null GetFriendsParam.
        getFriends(friendType, null, listener)
    }

    /**
     * Shared path for the public getFriends; it passes false as the first HiveGraph.getFriends
     * argument, where getFriendsEx passes true.
     */
    private fun getFriends(
        friendType: SocialHive.FriendType,
        getFriendsParam: SocialHive.GetFriendsParam?,
        listener: SocialHive.ProfileListener
    ) {

        // On failure the listener gets a null profile list and the request is not made.
        if (!AuthImpl.isInitialize) {
            listener.onProfile(ResultAPI(ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.SocialHIVENotInitialized,
                ""
            ), null)
            return
        }

        // Runs on the caller's thread, unlike getFriendsEx, which starts a worker thread first.
        HiveGraph.getFriends(false, friendType, getFriendsParam, getFriendsCallback(listener))
    }

    /**
     * Used by the friends, friends/game and friends/other routes of asyncRequest; the returned 0
     * only means a worker thread was started, not that the list was fetched.
     */
    fun getFriendsEx(friendType: SocialHive.FriendType, listener: SocialHive.ProfileListener): Int {
        return getFriendsEx(friendType, null, listener)
    }

    private fun getFriendsEx(
        friendsType: SocialHive.FriendType,
        getFriendsParam: SocialHive.GetFriendsParam?,
        listener: SocialHive.ProfileListener
    ): Int {
        LoggerImpl.i("getFriendsEx")

        // This check is the only synchronous failure; every other outcome arrives later through
        // the listener.
        if (!AuthImpl.isInitialize) {
            listener.onProfile(ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized,
                    ""
            ), null)
            return -9
        }

        // HiveGraph.getFriends is called from a new thread here, with true as its first argument
        // and getFriendsExCallback wrapping the listener.
        Thread(Runnable {
            HiveGraph.getFriends(true, friendsType, getFriendsParam, getFriendsExCallback(listener))
        }).start()

        return 0
    }
    /**
     * 초대 리스트를 조회한다.
     *
     * @param getFriendsParam 결과 리스트 paging을 위한 설정 정보
     * @param listener 비동기 응답을 콜백할 리스너
     */
    fun getInvitations(
        getFriendsParam: SocialHive.GetFriendsParam?,
        listener: SocialHive.AsyncRequestListener
    ): Int {

        // The listener receives NEED_INITIALIZE with null data and the method returns -9, which
        // asyncRequest passes back for the message/get_invitations route.
        if (!AuthImpl.isInitialize) {
            listener.onComplete(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized,
                    ""
                ), null
            )
            return -9
        }

        // getFriendsParam is handed over as given, including null, and 0 only says the call was
        // made.
        HiveGraph.getInvitations(getFriendsParam, getInvitationsCallback(listener))
        return 0
    }

    /**
     * vid 목록에 해당하는 프로필 정보 리스트를 조회한다.
     *
     * @param vidLists vid 목록
     * @param listener 비동기 응답을 콜백할 리스너
     */
    fun getProfiles(vidLists: Array<String>?, listener: SocialHive.ProfileListener?) {

        // listener is nullable here, so every report uses ?. and a call with no listener simply
        // ends without notice.
        if (!AuthImpl.isInitialize) {
            listener?.onProfile(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized,
                    ""
                ), null
            )
            return
        }

        // A null or empty array fails with -1 and a message before any worker thread is started.
        if (vidLists.isNullOrEmpty()) {
            listener?.onProfile(
                ResultAPI(
                    -1,
                    ResultAPI.Code.SocialHIVEInvalidParamGetProfiles,
                    "Request vidLists is null or empty"
                ), null
            )
            return
        }

        // Lookup runs off the caller's thread because the LoginCenter request below returns its
        // response directly from request(), waiting for the server.
        Thread(Runnable {

            // vidList starts as a copy of all requested vids and ends holding only the vids
            // HiveUserCache does not know, still in their original order; that order is what lines
            // them up with the server's uidList below.
            val vidList = ArrayList(vidLists.toMutableList())
            // Maps uid to the vid the caller asked for, so the callback can report each profile
            // under its vid. ArrayMap keys are unique, so two vids resolving to one uid keep only
            // the later vid.
            val profileMap = ArrayMap<String, String>()

            // Iterates the original array, not vidList, so removals from vidList inside the loop
            // do not disturb the iteration; a cached vid listed twice is removed once per pass,
            // leaving neither copy.
            for (vid in vidLists) {
                val convertProfileHive = HiveUserCache.getProfileByVID(vid)
                if (convertProfileHive != null) {
                    vidList.remove(vid)
                    profileMap[convertProfileHive.uid] = vid
                }
            }

            if (vidList.isNotEmpty()) {
                // Only the uncached vids go to the server, all in one batch.
                val getUidRequestAPI = AuthNetwork.LoginCenter.getUid(vidList)
                val response = getUidRequestAPI.request()
                // The response is cast to GetUid to reach its parsed body.
                val getUidResponse = (response as GetUid).response
                // A failed request is reported with RESPONSE_FAIL and the server's error text, and
                // nothing is fetched, not even the profiles already found in the cache.
                if (!getUidResponse.isSuccess) {
                    listener?.onProfile(
                        ResultAPI(ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.SocialHIVEResponseFailGetProfiles,
                            getUidResponse.error
                        ), null
                    )
                    return@Runnable
                } else {
                    // Results are matched to vids by index, so the server must return exactly one
                    // uid per vid sent; e.g. 3 uncached vids and 2 uids fail the whole call with
                    // -1 instead of guessing which vid was dropped.
                    if (vidList.size != getUidResponse.uidList.size) {
                        listener?.onProfile(
                            ResultAPI(
                                -1,
                                ResultAPI.Code.SocialHIVEInvalidParamGetProfiles,
                                "Request vidLists has not vaild vid"
                            ), null
                        )
                        return@Runnable
                    }

                    for (index in 0 until getUidResponse.uidList.size) {
                        val uid = getUidResponse.uidList[index]
                        val key = vidList[index]
                        // A blank uid or the value "0" is skipped, so that vid gets no entry and
                        // is not fetched; e.g. vids [v1, v2] with uids ["123", "0"] add only 123
                        // -> v1.
                        if (uid.isNotBlank() && uid != "0") {
                            profileMap[uid] = key
                        }
                    }
                }
            }
            // profileMap.keys is the set of uids to fetch, including the cached ones; the callback
            // also gets the map and vidList, which by now holds only the vids sent to the server.
            // If every uid was skipped, HiveGraph.users is still called with an empty key set.
            HiveGraph.users(profileMap.keys, getProfilesCallback(listener, profileMap, vidList))
        }).start()

    }

    /**
     * Resolves vids to uids exactly as getProfiles does but returns an Int and ends in
     * HiveGraph.usersInfo; a null or empty vidList notifies the listener and returns -9.
     */
    fun requestUsersInfoWithVidList(
        vidList: Array<String>?,
        listener: SocialHive.ProfileListener
    ): Int {
        LoggerImpl.i("requestUsersInfoWithVidList")

        if (!AuthImpl.isInitialize) {
            listener.onProfile(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized,
                    ""
                ), null
            )
            return -9
        }

        // Unlike getProfiles, this listener is non-null, so every failure here is always reported.
        if (vidList.isNullOrEmpty()) {
            listener.onProfile(
                ResultAPI(
                    -1,
                    ResultAPI.Code.SocialHIVEInvalidParamGetProfiles,
                    "VidList is null or empty"
                ), null
            )
            return -9
        }

        Thread(Runnable {

            // Holds the vids still to be resolved by the server, in input order, after cached ones
            // are removed below.
            val requestVidList = ArrayList(vidList.toMutableList())
            val profileMap = ArrayMap<String, String>()

            for (vid in vidList) {
                val convertProfileHive = HiveUserCache.getProfileByVID(vid)
                if (convertProfileHive != null) {
                    requestVidList.remove(vid)
                    profileMap[convertProfileHive.uid] = vid
                }
            }

            // The server is asked only when some vid was not cached; if every vid was cached, the
            // request goes straight to usersInfo.
            if (requestVidList.isNotEmpty()) {
                val getUidRequestAPI = AuthNetwork.LoginCenter.getUid(requestVidList)
                val response = getUidRequestAPI.request()
                val getUidResponse = (response as GetUid).response
                // A failed LoginCenter request ends the worker thread with RESPONSE_FAIL and the
                // server error text.
                if (!getUidResponse.isSuccess) {
                    listener.onProfile(
                        ResultAPI(ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.SocialHIVEResponseFailGetProfiles,
                            getUidResponse.error
                        ), null
                    )
                    return@Runnable
                } else {
                    // Lengths must match because uids are paired with requestVidList by index; a
                    // mismatch fails with -1 and "Invalid vidlist".
                    if (requestVidList.size != getUidResponse.uidList.size) {
                        listener.onProfile(
                            ResultAPI(
                                -1,
                                ResultAPI.Code.SocialHIVEInvalidParamGetProfiles,
                                "Invalid vidlist"
                            ), null
                        )
                        return@Runnable
                    }

                    // Same pairing rule as getProfiles: blank and "0" uids are left out of
                    // profileMap.
                    for (index in 0 until getUidResponse.uidList.size) {
                        val uid = getUidResponse.uidList[index]
                        val key = requestVidList[index]
                        if (uid.isNotBlank() && uid != "0") {
                            profileMap[uid] = key
                        }
                    }
                }
            }

            // requestVidList is passed to the callback along with the map, so it can tell which
            // vids went to the server.
            HiveGraph.usersInfo(
                profileMap.keys,
                requestUsersInfoWithVidListCallback(listener, profileMap, requestVidList)
            )
        }).start()

        return 0
    }

    /**
     * Used only by the users route of asyncRequest; uids need no resolution, so a null or empty
     * list returns -9 and anything else is sent as given.
     */
    private fun requestUsersInfoWithUidList(
        uidList: Array<String>?,
        listener: SocialHive.ProfileListener
    ): Int {
        LoggerImpl.i("requestUsersInfoWithUidList")

        if (!AuthImpl.isInitialize) {
            listener.onProfile(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized,
                    ""
                ), null
            )
            return -9
        }

        // The users route already built a non-null array, so an empty uid_list in the body is what
        // reaches this check.
        if (uidList.isNullOrEmpty()) {
            listener.onProfile(
                ResultAPI(
                    -1,
                    ResultAPI.Code.SocialHIVEInvalidParamGetProfiles,
                    "UidList is null or empty"
                ), null
            )
            return -9
        }

        Thread(Runnable {

            // ArrayMap keys are unique, so duplicate uids are requested once; e.g. ["5", "5", "7"]
            // sends two keys.
            val profileMap = ArrayMap<String, String>()

            for (uid in uidList) {
                // Every uid maps to an empty vid because the caller supplied uids, not vids.
                profileMap[uid] = ""
            }

            // Runs on a worker thread even though nothing is resolved first, so the caller gets 0
            // before the request is made.
            HiveGraph.usersInfo(
                profileMap.keys,
                requestUsersInfoWithUidListCallback(listener, profileMap)
            )
        }).start()

        return 0
    }
    /**
     * 내 프로필 정보의 추가 정보를 조회한다.
     *
     * @param listener 비동기 응답을 콜백할 리스너
     */
    fun getMyProfileEx(listener: SocialHive.ProfileListener): Int {
        LoggerImpl.i("getMyProfileEx")

        // Returns -9 after notifying the listener; asyncRequest returns that value for the user/me
        // route.
        if (!AuthImpl.isInitialize) {
            listener.onProfile(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized,
                    ""
                ), null
            )
            return -9
        }

        Thread(Runnable {
            // HiveGraph.userMeEx is called from a new thread, so the 0 returned below means only
            // that the thread was started.
            HiveGraph.userMeEx(getMyProfileExCallback(listener))

        }).start()

        return 0
    }

    /**
     * Handles sub-paths that isUserHubUidApi accepts, such as user/123, forwarding the whole
     * subPath and the optional JSON body to HiveGraph.userEx on a worker thread.
     */
    private fun requestUserProfile(
        subPath: String,
        jsonData: JSONObject?,
        listener: SocialHive.ProfileListener
    ): Int {
        LoggerImpl.i("requestUserProfile")

        if (!AuthImpl.isInitialize) {
            listener.onProfile(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized,
                    ""
                ), null
            )
            return -9
        }

        Thread(Runnable {
            // subPath goes to userEx unchanged, so any segments after the number reach HiveGraph
            // too.
            HiveGraph.userEx(subPath, jsonData, requestUserProfileCallback(listener))

        }).start()

        return 0
    }

    /**
     * Writes profile fields into jsonData and returns it. More than one profile, or type friend or
     * users, becomes an array under friend_list (type friend) or user_list (any other type); a
     * single profile of another type is written flat into jsonData. A null jsonData gets nothing
     * written and null comes back; a null profileList returns jsonData unchanged.
     */
    internal fun getJSONFromProfileHive(
        type: String?,
        jsonData: JSONObject?,
        profileList: ArrayList<SocialHive.ProfileHive>?
    ): JSONObject? {

        LoggerImpl.i("[SocialHiveImpl] getJSONFromProfileHive")

        if (profileList != null) {
            try {
                // e.g. type "users" with one profile still yields a one-element user_list array,
                // while type null with one profile fills top-level keys of jsonData.
                if (profileList.size > 1 || type == "friend" || type == "users") {
                    LoggerImpl.i("[SocialHiveImpl] getJSONFromProfileHive, profileList size : ${profileList.size}")

                    val jsonArr = JSONArray()

                    for (i in 0 until profileList.size) {

                        val jsonObj = JSONObject()

                        // friend entries carry game_friend and relation flags but none of the
                        // email, birthday, gender, cached or comment fields written for other
                        // types.
                        if (type == "friend") {
                            jsonObj.put("uid", profileList[i].uid)
                            jsonObj.put("id", profileList[i].identifier)
                            jsonObj.put("name", profileList[i].userName)
                            jsonObj.put("fbid", profileList[i].facebookId)
                            jsonObj.put("picture", profileList[i].profileImageUrl)
                            jsonObj.put("country", profileList[i].country)
                            jsonObj.put("game_friend", profileList[i].gameFriend)
                            jsonObj.put("is_test_account", profileList[i].testAccount)

                            // All four flags start false so that at most one turns true below; a
                            // route outside these four leaves all of them false.
                            jsonObj.put("is_facebook", false)
                            jsonObj.put("is_hive", false)
                            jsonObj.put("is_game", false)
                            jsonObj.put("is_contact", false)

                            when (profileList[i].relationRoute) {
                                SocialHive.HiveRelationRoute.HIVE -> {
                                    jsonObj.put("is_hive", true)
                                }
                                SocialHive.HiveRelationRoute.FACEBOOK -> {
                                    jsonObj.put("is_facebook", true)
                                }
                                SocialHive.HiveRelationRoute.GAME -> {
                                    jsonObj.put("is_game", true)
                                }
                                SocialHive.HiveRelationRoute.CONTACT -> {
                                    jsonObj.put("is_contact", true)
                                }
                                else -> {

                                }
                            }

                        } else {
                            // Entries of non-friend types use the same key set as the
                            // single-profile branch below, so a reader can parse both shapes
                            // alike.
                            jsonObj.put("uid", profileList[i].uid)
                            jsonObj.put("id", profileList[i].identifier)
                            jsonObj.put("name", profileList[i].userName)
                            jsonObj.put("fbid", profileList[i].facebookId)
                            jsonObj.put("googleplus_id", profileList[i].googleplusId)
                            // With org.json, putting null removes the key instead of storing JSON
                            // null, so sinaweibo_id never appears in the entry; any other field
                            // whose value is null is left out the same way.
                            jsonObj.put("sinaweibo_id", null)
                            jsonObj.put("email", profileList[i].email)
                            jsonObj.put("picture", profileList[i].profileImageUrl)
                            jsonObj.put("country", profileList[i].country)
                            jsonObj.put("birthday", profileList[i].birthday)
                            jsonObj.put("gender", profileList[i].gender)
                            jsonObj.put("cached", profileList[i].cached)
                            jsonObj.put("is_test_account", profileList[i].testAccount)
                            jsonObj.put("comment", profileList[i].comment)
                        }

                        jsonArr.put(jsonObj)
                    }

                    LoggerImpl.i("[SocialHiveImpl] getJSONFromProfileHive, jsonArr set")

                    // jsonData?.put does nothing when jsonData is null, so the built array is
                    // dropped in that case.
                    if (type == "friend") {
                        jsonData?.put("friend_list", jsonArr)
                    } else {
                        jsonData?.put("user_list", jsonArr)
                    }
                } else {
                    // Reached when the list has at most one entry and type is neither friend nor
                    // users; an empty list throws IndexOutOfBoundsException at profileList[0],
                    // which the catch below absorbs, leaving jsonData untouched.
                    LoggerImpl.i("[SocialHiveImpl] getJSONFromProfileHive, profileList size is 1")
                    jsonData?.put("uid", profileList[0].uid)
                    jsonData?.put("id", profileList[0].identifier)
                    jsonData?.put("name", profileList[0].userName)
                    jsonData?.put("fbid", profileList[0].facebookId)
                    jsonData?.put("googleplus_id", profileList[0].googleplusId)
                    // Putting null here also removes any sinaweibo_id key jsonData already had.
                    jsonData?.put("sinaweibo_id", null)
                    jsonData?.put("email", profileList[0].email)
                    jsonData?.put("picture", profileList[0].profileImageUrl)
                    jsonData?.put("country", profileList[0].country)
                    jsonData?.put("birthday", profileList[0].birthday)
                    jsonData?.put("gender", profileList[0].gender)
                    jsonData?.put("cached", profileList[0].cached)
                    jsonData?.put("is_test_account", profileList[0].testAccount)
                    jsonData?.put("comment", profileList[0].comment)
                    LoggerImpl.i("[SocialHiveImpl] getJSONFromProfileHive, jsonData set")
                }
            } catch (e: Exception) {
                // After an exception jsonData may be partly filled; it is still returned.
                e.printStackTrace()
            }
        }

        return jsonData
    }

    /**
     * Returns the uids of page pageNum, counted from zero, from index pageNum*pageSize through an
     * end index clipped to the last element; e.g. 650 uids with size 300 give 0..299 for page 0
     * and 600..649 for page 2.
     */
    internal fun getPagedUidList(
        fullUidList: Array<String>,
        pageNum: Int,
        pageSize: Int = PROFILE_LIST_PAGE_SIZE
    ): ArrayList<String> {
        LoggerImpl.i("[SocialHiveImpl] getPageUidList, fullUidList.size : ${fullUidList.size}")

        var startCnt = pageNum * pageSize
        var endCnt = (pageNum + 1) * pageSize - 1
        // Clipping makes the last page shorter instead of reading past the array.
        if (endCnt > fullUidList.size - 1) {
            endCnt = fullUidList.size - 1
        }

        val pagedUidList: ArrayList<String> = ArrayList()

        // When startCnt exceeds endCnt the range is empty and an empty list comes back, e.g. page
        // 3 of 650 uids gives 900..649.
        for (cnt in startCnt..endCnt) {
            pagedUidList.add(fullUidList[cnt])
            LoggerImpl.i("[SocialHiveImpl] getPageUidList, cnt : $cnt, uid : ${fullUidList[cnt]}")
        }

        LoggerImpl.i("[SocialHiveImpl] getPageUidList, pagedUidList.size : ${pagedUidList.size}")

        return pagedUidList
    }


    /**
     * The private request methods from here to requestUserMeNotification share one shape: check
     * initialization, hand the parameter and a wrapped listener to the matching HiveGraph call,
     * return 0. asyncRequest reaches each one after building the parameter object from the JSON
     * body.
     */
    private fun requestUploadSaveData(
        uploadSaveData: SocialHive.UploadSaveDataParam?,
        listener: SocialHive.AsyncRequestListener
    ): Int {

        // These failure results carry no message text, unlike the public entry points which pass
        // an empty string.
        if (!AuthImpl.isInitialize) {
            listener.onComplete(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized
                ), null
            )
            return -9
        }

        // uploadSaveData may be null; it is handed to HiveGraph as given.
        HiveGraph.uploadSaveData(uploadSaveData, requestUploadSaveDataCallback(listener))
        return 0
    }

    /**
     * Needs no parameter; the savedata/download route calls it whatever body it was given.
     */
    private fun requestDownloadSaveData(listener: SocialHive.AsyncRequestListener): Int {

        if (!AuthImpl.isInitialize) {
            listener.onComplete(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized
                ), null
            )
            return -9
        }

        HiveGraph.downloadSaveData(requestDownloadSaveDataCallback(listener))
        return 0
    }


    /**
     * Reached from the savedata/delete route, which likewise ignores the body.
     */
    private fun requestDeleteSaveData(listener: SocialHive.AsyncRequestListener): Int {

        if (!AuthImpl.isInitialize) {
            listener.onComplete(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized
                ), null
            )
            return -9
        }

        HiveGraph.deleteSaveData(requestDeleteSaveDataCallback(listener))
        return 0
    }


    /**
     * Parameter built from the upload/image_with_json body.
     */
    private fun requestUploadImage(
        uploadUploadParam: SocialHive.UploadImageParam?,
        listener: SocialHive.AsyncRequestListener
    ): Int {

        if (!AuthImpl.isInitialize) {
            listener.onComplete(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized
                ), null
            )
            return -9
        }

        HiveGraph.uploadImage(uploadUploadParam, requestUploadImageCallback(listener))
        return 0
    }


    /**
     * Parameter built from the wall/write body.
     */
    private fun requestWallWrite(
        wallWriteParam: SocialHive.WallWriteParam?,
        listener: SocialHive.AsyncRequestListener
    ): Int {

        if (!AuthImpl.isInitialize) {
            listener.onComplete(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized
                ), null
            )
            return -9
        }

        HiveGraph.wallWrite(wallWriteParam, requestWallWriteCallback(listener))
        return 0
    }

    /**
     * Same HiveGraph.messageNotiCount call as getBadgeInfo, but with an initialization check and
     * an AsyncRequestListener wrapper.
     */
    private fun requestMessageNotiCount(listener: SocialHive.AsyncRequestListener): Int {

        if (!AuthImpl.isInitialize) {
            listener.onComplete(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized
                ), null
            )
            return -9
        }

        HiveGraph.messageNotiCount(requestMessageNotiCountCallback(listener))
        return 0
    }

    /**
     * Parameter built from the friends/reject_request body; HiveGraph.rejectRequest does the work.
     */
    private fun requestFriendsReject(
        friendsRejectRequestParam: SocialHive.FriendsRejectRequestParam?,
        listener: SocialHive.AsyncRequestListener
    ): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized
                ), null
            )
            return -9
        }

        HiveGraph.rejectRequest(friendsRejectRequestParam, requestFriendsRejectCallback(listener))
        return 0
    }

    /**
     * Parameter built from the friends/request body.
     */
    private fun requestFriends(
        friendsRequestParam: SocialHive.FriendsRequestParam?,
        listener: SocialHive.AsyncRequestListener
    ): Int {

        if (!AuthImpl.isInitialize) {
            listener.onComplete(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized
                ), null
            )
            return -9
        }

        HiveGraph.friendsRequest(friendsRequestParam, requestFriendsCallback(listener))
        return 0
    }

    /**
     * Parameter built from the friends/facebook body.
     */
    private fun requestFriendsFacebook(
        friendsFacebookRequestParam: SocialHive.FriendsFacebookRequestParam?,
        listener: SocialHive.AsyncRequestListener
    ): Int {

        if (!AuthImpl.isInitialize) {
            listener.onComplete(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized
                ), null
            )
            return -9
        }

        HiveGraph.friendsFacebookRequest(
            friendsFacebookRequestParam,
            requestFriendsFacebookCallback(listener)
        )
        return 0
    }

    /**
     * Parameter built from the friends/receive_list body.
     */
    private fun requestFriendsReceiveList(
        friendsReceiveListParam: SocialHive.FriendsReceiveListParam?,
        listener: SocialHive.AsyncRequestListener
    ): Int {

        if (!AuthImpl.isInitialize) {
            listener.onComplete(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized
                ), null
            )
            return -9
        }

        HiveGraph.friendsReceiveList(
            friendsReceiveListParam,
            requestFriendsReceiveListCallback(listener)
        )
        return 0
    }

    /**
     * Parameter built from the guest/status_savedata body.
     */
    private fun requestGuestStatusSaveData(
        guestStatusSaveDataParam: SocialHive.GuestStatusSaveDataParam?,
        listener: SocialHive.AsyncRequestListener
    ): Int {

        if (!AuthImpl.isInitialize) {
            listener.onComplete(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized
                ), null
            )
            return -9
        }

        HiveGraph.guestStatusSaveData(
            guestStatusSaveDataParam,
            requestGuestStatusSaveDataCallback(listener)
        )
        return 0
    }

    /**
     * Reached from the user/me/notifications route with no body.
     */
    private fun requestUserMeNotification(listener: SocialHive.AsyncRequestListener): Int {

        if (!AuthImpl.isInitialize) {
            listener.onComplete(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized
                ), null
            )
            return -9
        }

        HiveGraph.userMeNotification(requestUserMeNotificationCallback(listener))
        return 0
    }

    /**
     * 유저간에 메시지를 전송한다.
     *
     * @param messageContent 메시지 전송하고자 하는 대상자, 메시지 첨부 이미지 등 설정
     * @param listener 비동기 응답을 콜백할 리스너
     * @see SocialHive.MessageContent
     */
    fun sendMessage(
        messageContent: SocialHive.MessageContent,
        listener: SocialHive.SendMessageListener
    ) {

        // Only initialization is checked on the caller's thread; the uid and vid checks happen
        // inside the worker thread below.
        if (!AuthImpl.isInitialize) {
            listener.onSendMessage(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized,
                    ""
                )
            )
            return
        }


        // Work runs on a worker thread because resolving vids may need the blocking getUid
        // request, so validation failures are reported from that thread too.
        Thread(Runnable {
            // A non-blank uid is used as given and skips resolution; vid is read only when uid is
            // blank.
            if (messageContent.uid.isBlank()) {
                if (messageContent.vid.isBlank()) {
                    listener.onSendMessage(
                        ResultAPI(
                            -1,
                            ResultAPI.Code.SocialHIVEInvalidParamSendMessage,
                            "uid or vid must input."
                        )
                    )
                    return@Runnable
                }

                // vid holds comma-separated vids, e.g. "v1,v2" becomes [v1, v2]; nothing is
                // trimmed, so "v1, v2" keeps the leading space on the second vid.
                val vidList = ArrayList(messageContent.vid.split(","))

                val uidList = ArrayList<String>()
                // 순회 중 vidList에서 제거하므로 복사본을 순회한다
                for (vid in ArrayList(vidList)) {
                    val convertProfileHive = HiveUserCache.getProfileByVID(vid)
                    if (convertProfileHive != null) {
                        vidList.remove(vid)
                        // uidList collects cached uids first and server uids after, so its order
                        // can differ from the vid order given; a null cached uid becomes an empty
                        // string.
                        uidList.add(
                            convertProfileHive.uid ?: ""
                        )
                    }
                }
                if (vidList.isNotEmpty()) {
                    val getUidRequestAPI = AuthNetwork.LoginCenter.getUid(vidList)
                    val response = getUidRequestAPI.request()
                    val getUidResponse = (response as GetUid).response
                    // A failed request ends the send with SocialHIVEResponseFailSendMessage and no
                    // message text.
                    if (!getUidResponse.isSuccess) {
                        listener.onSendMessage(
                            ResultAPI(
                                ResultAPI.Code.SocialHIVEResponseFailSendMessage,
                                ""
                            )
                        )
                        return@Runnable
                    } else {
                        // Server uids are appended only when their count equals the number of
                        // uncached vids; otherwise only the cached uids, if any, go on to the
                        // send.
                        if (vidList.size == getUidResponse.uidList.size) {
                            for (uid in getUidResponse.uidList) {
                                uidList.add(uid)
                            }
                        }
                    }
                }
                // The resolved uids overwrite messageContent.uid on the caller's object, e.g.
                // cached u1 plus server u2 give "u1,u2".
                messageContent.uid = TextUtils.join(",", uidList)
            }

            // Checked on both paths; blank here means no vid produced a uid, e.g. nothing was
            // cached and the server counts did not match.
            if (messageContent.uid.isBlank()) {
                listener.onSendMessage(
                    ResultAPI(
                        -1,
                        ResultAPI.Code.SocialHIVEInvalidParamSendMessage,
                        "uid can not found in cache or at server. you may correct value"
                    )
                )
                return@Runnable
            }

            // false is the second messageWrite argument here, whereas sendInvitationMessage passes
            // true and the Ex path passes messageContent.invite.
            HiveGraph.messageWrite(messageContent, false, sendMessageCallback(listener))

        }).start()

    }

    /**
     * Validates on the caller's thread and returns -9 when not initialized or when both uid and
     * vid are blank; otherwise resolution and sending move to sendMessageWithParam and 0 is
     * returned once its thread starts.
     */
    fun sendMessageEx(
        messageContent: SocialHive.MessageContent,
        listener: SocialHive.SendMessageListenerEx
    ): Int {

        if (!AuthImpl.isInitialize) {
            listener.onSendMessage(ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized,
                    ""
            ), null)
            return -9
        }

        // At least one of uid or vid is needed; sendMessageWithParam then prefers vid when both
        // are set.
        if (messageContent.uid.isBlank() && messageContent.vid.isBlank()) {
            listener.onSendMessage(
                ResultAPI(
                    -1,
                    ResultAPI.Code.SocialHIVEInvalidParamSendMessage,
                    "uid or vid must input."
                ), null
            )
            return -9
        }

        sendMessageWithParam(messageContent, listener)
        return 0
    }

    /**
     * Unlike sendMessage, a non-blank vid wins over uid here, and both paths ask the server rather
     * than HiveUserCache, storing usable uid to vid pairs in uidToVid for getVidFromUidWithMap.
     */
    private fun sendMessageWithParam(
        messageContent: SocialHive.MessageContent,
        listener: SocialHive.SendMessageListenerEx
    ) {
        Thread(Runnable {
            val uidList = ArrayList<String>()
            // With no vid, the uids themselves are sent to getVid to check them and learn their
            // vids.
            if (messageContent.vid.isBlank()) {
                if (messageContent.uid.isNotBlank()) {
                    val multiQueryUidList = ArrayList(messageContent.uid.split(","))
                    val getVidRequestAPI = AuthNetwork.LoginCenter.getVid(multiQueryUidList)
                    val response = getVidRequestAPI.request()
                    val getVidResponse = (response as GetVid).response

                    if (!getVidResponse.isSuccess) {
                        listener.onSendMessage(
                            ResultAPI(
                                ResultAPI.Code.SocialHIVEResponseFailSendMessage,
                                ""
                            ), null
                        )
                        return@Runnable
                    } else {
                        // A uid is kept only when its vid is non-empty and not "0", e.g. uids [a,
                        // b] with vids [v1, "0"] leave just a in uidList and store a -> v1.
                        if (getVidResponse.vidList.size > 0 && getVidResponse.vidList.size == multiQueryUidList.size) {
                            for (index in 0 until getVidResponse.vidList.size) {
                                if (!TextUtils.isEmpty(getVidResponse.vidList[index]) && getVidResponse.vidList[index] != "0") {
                                    synchronized(uidToVid) {
                                        uidToVid[multiQueryUidList[index]] = getVidResponse.vidList[index]
                                    }
                                    uidList.add(multiQueryUidList[index])
                                }

                            }
                        } else {
                            // If the vid list is empty or of another length, every uid is kept
                            // unchecked and nothing is stored in uidToVid.
                            for (uid in multiQueryUidList) {
                                uidList.add(uid)
                            }
                        }
                    }
                }
            } else {
                // The vid path always asks the server and ignores any uid already set; the split
                // vids keep their order for index pairing.
                val multiQueryVidList = ArrayList(messageContent.vid.split(","))
                val getUidRequestAPI = AuthNetwork.LoginCenter.getUid(multiQueryVidList)
                val response = getUidRequestAPI.request()
                val getUidResponse = (response as GetUid).response

                if (!getUidResponse.isSuccess) {
                    listener.onSendMessage(
                        ResultAPI(
                            ResultAPI.Code.SocialHIVEResponseFailSendMessage,
                            ""
                        ), null
                    )
                    return@Runnable
                }

                // When counts match every server uid is added, blank or "0" ones included, but
                // only usable ones are stored in uidToVid; when counts differ uidList stays empty
                // and the blank check below ends the send.
                if (getUidResponse.uidList.size > 0 && getUidResponse.uidList.size == multiQueryVidList.size) {
                    for (index in 0 until getUidResponse.uidList.size) {
                        uidList.add(getUidResponse.uidList[index])
                        if (!TextUtils.isEmpty(getUidResponse.uidList[index]) && getUidResponse.uidList[index] != "0") {
                            synchronized(uidToVid) {
                                uidToVid[getUidResponse.uidList[index]] = multiQueryVidList[index]
                            }
                        }
                    }
                }
            }

            try {
                // Any exception while joining is reported as a send failure with message "invalid
                // uid list".
                messageContent.uid = TextUtils.join(",", uidList)
            } catch (e: Exception) {
                e.printStackTrace()
                listener.onSendMessage(
                    ResultAPI(
                        ResultAPI.Code.SocialHIVEResponseFailSendMessage,
                        "invalid uid list"
                    ), null
                )
                return@Runnable
            }

            // A blank joined uid means no usable uid was found on either path, e.g. a vid reply of
            // another length.
            if (messageContent.uid.isBlank()) {
                listener.onSendMessage(
                    ResultAPI(
                        -1,
                        ResultAPI.Code.SocialHIVEInvalidParamSendMessage,
                        "uid can not found in cache or at server. you may correct value"
                    ), null
                )
                return@Runnable
            }

            // messageContent.invite selects the invitation flag for this single messageWrite call.
            HiveGraph.messageWrite(messageContent, messageContent.invite, sendMessageWithParamCallback(listener))

        }).start()
    }

    /**
     * Entry for the message/write route: a uid and message text are both required and no vid
     * resolution is done, so the uid string is sent as given.
     */
    private fun sendMessageExWithUid(
        messageContent: SocialHive.MessageContent,
        listener: SocialHive.SendMessageListenerEx
    ): Int {

        if (!AuthImpl.isInitialize) {
            listener.onSendMessage(ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized,
                    ""
            ), null)
            return -9
        }

        // Either a blank uid or a blank message fails with -1 and "uid and text must input."
        if (messageContent.uid.isBlank() || messageContent.message.isBlank()) {
            listener.onSendMessage(
                ResultAPI(
                    -1,
                    ResultAPI.Code.SocialHIVEInvalidParamSendMessage,
                    "uid and text must input."
                ), null
            )
            return -9
        }

        sendMessageWithUidParam(messageContent, listener)
        return 0
    }

    /**
     * Only moves the write onto a worker thread; all checks already happened in
     * sendMessageExWithUid.
     */
    private fun sendMessageWithUidParam(
        messageContent: SocialHive.MessageContent,
        listener: SocialHive.SendMessageListenerEx
    ) {
        Thread(Runnable {
            HiveGraph.messageWrite(messageContent, messageContent.invite, sendMessageWithUidParamCallback(listener))
        }).start()
    }

    /**
     * Sends uidList to the LoginCenter getVid request and gives the listener the returned list in
     * server order. No initialization check is made. A length mismatch fails with RESPONSE_FAIL
     * and "invalid vid included"; a failed request fails with -1.
     */
    fun getUidFromVid(uidList: ArrayList<String>, listener: SocialHive.GetVidListener) {
        Thread(Runnable {
            val resultUidList = ArrayList<String>()
            val getVidRequestAPI = AuthNetwork.LoginCenter.getVid(uidList)
            val response = getVidRequestAPI.request()
            val getVidResponse = (response as GetVid).response

            if (getVidResponse.isSuccess) {
                // Results are taken only when the reply has one entry per uid sent, so callers can
                // pair them by index.
                if (uidList.size == getVidResponse.vidList.size) {

                    for (vid in getVidResponse.vidList) {
                        resultUidList.add(vid)
                    }

                    listener.onComplete(
                        ResultAPI(ResultAPI.SUCCESS,
                            ResultAPI.Code.Success
                        ), resultUidList
                    )

                } else {
                    listener.onComplete(
                        ResultAPI(ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.SocialHIVEResponseFail,
                            "invalid vid included"
                        ), null
                    )
                }
            } else {
                listener.onComplete(
                    ResultAPI(
                        -1,
                        ResultAPI.Code.SocialHIVEResponseFail,
                        "getVid response fail"
                    ), null
                )
                return@Runnable
            }
        }).start()
    }

    /**
     * Reads only pairs stored by sendMessageWithParam and returns "0" for a uid with no entry; the
     * lock matches the one used by the worker-thread writes.
     */
    fun getVidFromUidWithMap(uid: String): String? {
        synchronized(uidToVid) {
            if (uidToVid.containsKey(uid)) {
                return uidToVid[uid]
            }
        }
        return "0"
    }

    /**
     * 유저간에 게임 초대 메시지를 전송한다.
     *
     * @param messageContent 메시지 전송하고자 하는 대상자, 메시지 첨부 이미지 등 설정
     * @param listener 비동기 응답을 콜백할 리스너
     * @see SocialHive.MessageContent
     */
    fun sendInvitationMessage(
        messageContent: SocialHive.MessageContent,
        listener: SocialHive.SendMessageListener
    ) {
        // Requires a uid and does no vid resolution; unlike sendMessage, it calls messageWrite on
        // the caller's thread, with the invitation flag set to true.
        if (!AuthImpl.isInitialize) {
            listener.onSendMessage(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized,
                    ""
                )
            )
            return
        }

        // A blank uid fails with -1 and SocialHIVEInvalidParamSendInvitationMessage before any
        // request.
        if (messageContent.uid.isBlank()) {
            listener.onSendMessage(
                ResultAPI(
                    -1,
                    ResultAPI.Code.SocialHIVEInvalidParamSendInvitationMessage,
                    "You must input uid value."
                )
            )
            return
        }
        HiveGraph.messageWrite(messageContent, true, sendInvitationMessageCallback(listener))
    }


    /**
     * 현재 기기의 hive 가입 상태 여부를 조회한다.
     *
     * @param listener 비동기 응답을 콜백할 리스너
     */
    private fun getDeviceRegistered(listener: SocialHive.AsyncRequestListener): Int {

        // No initialization check is made here; the request goes straight to HiveGraph.
        HiveGraph.requestDeviceRegistered(getDeviceRegisteredCallback(listener))
        return 0
    }

    /**
     * Guest 계정 생성을 위해 빈 guest uid로 guest key를 요청한다.
     *
     * @param listener 비동기 응답을 콜백할 리스너
     */
    private fun requestGuestCreate(listener: SocialHive.AsyncRequestListener): Int {

        // Checked here and again in requestGuestKey, so a failure is reported once, from this
        // first check.
        if (!AuthImpl.isInitialize) {
            listener.onComplete(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized,
                    ""
                ), null
            )
            return -9
        }

        // An empty guest uid is passed; requestGuestCreateRetCallback wraps the listener and
        // requestGuestKey wraps that again, so the result passes through both callbacks before
        // reaching the caller.
        return requestGuestKey("", requestGuestCreateRetCallback(listener))
    }

    /**
     * guest uid로 guest key 값을 요청한다.
     *
     * @param listener 비동기 응답을 콜백할 리스너
     */
    private fun requestGuestKey(guestUid: String?, listener: SocialHive.AsyncRequestListener): Int {

        // Returns -9 on failure, which requestGuestCreate and requestGuestAuth pass straight back.
        if (!AuthImpl.isInitialize) {
            listener.onComplete(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized,
                    ""
                ), null
            )
            return -9
        }

        HiveGraph.requestGuestKey(guestUid, requestGuestKeyCallback(listener))
        return 0
    }

    /**
     * Guest 계정 생성을 요청한다.
     *
     * @param listener 비동기 응답을 콜백할 리스너
     */
    internal fun requestGuestGenerate(
        guestGenerateParam: SocialHive.GuestGenerateParam?,
        listener: SocialHive.AsyncRequestListener
    ) {
        // Internal and with no return code; the listener is the only way to learn the outcome.
        if (!AuthImpl.isInitialize) {
            listener.onComplete(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized,
                    ""
                ), null
            )
            return
        }

        HiveGraph.requestGuestGenerate(
            guestGenerateParam,
            requestGuestGenerateCallback(listener)
        )
        return
    }

    /**
     * Guest 계정 uid로 guest key를 요청한 뒤 인증을 진행한다.
     *
     * @param listener 비동기 응답을 콜백할 리스너
     */
    internal fun requestGuestAuth(
        guestAuthParam: SocialHive.GuestAuthParam,
        listener: SocialHive.AsyncRequestListener
    ): Int {

        // Returns -9 after notifying the listener, as the guest/auth route expects.
        if (!AuthImpl.isInitialize) {
            listener.onComplete(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized,
                    ""
                ), null
            )
            return -9
        }

        // Only a non-empty guestUid goes on to requestGuestKey, chained with
        // requestGuestAuthCallback, which also receives guestAuthParam; a missing uid fails at
        // once with SocialHIVENetworkErrorGuestAuth and -9.
        if (!guestAuthParam.guestUid.isNullOrEmpty()) {
            return requestGuestKey(
                guestAuthParam.guestUid,
                requestGuestAuthCallback(guestAuthParam, listener)
            )
        }

        val failResult =
            ResultAPI(
                ResultAPI.Code.SocialHIVENetworkErrorGuestAuth,
                ""
            )

        listener.onComplete(failResult, null)

        return -9
    }

    /**
     * Guest 계정 로그인을 요청한다.
     *
     * @param listener 비동기 응답을 콜백할 리스너
     */
    internal fun requestGuestLogin(
        guestLoginParam: SocialHive.GuestLoginParam?,
        listener: SocialHive.AsyncRequestListener
    ) {
        // Like requestGuestGenerate, this internal method has no return code.
        if (!AuthImpl.isInitialize) {
            listener.onComplete(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized,
                    ""
                ), null
            )
            return
        }

        // guestLoginParam is also passed to requestGuestLoginCallback alongside the listener.
        HiveGraph.requestGuestLogin(
            guestLoginParam,
            requestGuestLoginCallback(listener, guestLoginParam)
        )
        return
    }


    private fun requestSocialConnect(
        jsonData: JSONObject?,
        listener: SocialHive.AsyncRequestListener
    ): Int {

        // social/connect forwards the raw JSON body, null included, with no parsing.
        if (!AuthImpl.isInitialize) {
            listener.onComplete(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized,
                    ""
                ), null
            )
            return -9
        }

        HiveGraph.requestSocialConnect(jsonData, requestSocialConnectCallback(listener))

        return 0
    }

    private fun requestAcaLoginPlayGamesService(
        jsonData: JSONObject?,
        listener: SocialHive.AsyncRequestListener
    ): Int {

        // The body is passed through unparsed for the aca_login_play_games_service route.
        if (!AuthImpl.isInitialize) {
            listener.onComplete(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized
                ), null
            )
            return -9
        }

        HiveGraph.requestAcaLoginPlayGamesService(jsonData, requestAcaLoginPlayGamesServiceCallback(listener))

        return 0
    }

    private fun requestAcaLoginPlayGamesServiceSet(
        jsonData: JSONObject?,
        listener: SocialHive.AsyncRequestListener
    ): Int {

        // Same pass-through shape as the method above, for the aca_login_play_games_service_set
        // route.
        if (!AuthImpl.isInitialize) {
            listener.onComplete(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized
                ), null
            )
            return -9
        }
        HiveGraph.requestAcaLoginPlayGamesServiceSet(jsonData, requestAcaLoginPlayGamesServiceSetCallback(listener))
        return 0
    }

    /**
     * Reached from the aca_user_quit_request route; needs no body.
     */
    private fun requestUserDelete(listener: SocialHive.AsyncRequestListener): Int {
        LoggerImpl.i("requestUserDelete")

        // On this failure path the listener still gets a JSON body with type user/delete, where
        // the other request methods pass null.
        if (!AuthImpl.isInitialize) {
            val jsonData = JSONObject()
            try {
                jsonData.put("type", "user/delete")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            listener.onComplete(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized
                ), jsonData
            )
            return -9
        }

        HiveGraph.requestUserDelete(requestUserDeleteCallback(listener))
        return 0
    }

    /**
     * Fallback for sub-paths asyncRequest does not name; no initialization check is made and
     * subPath goes to HiveGraph unchanged.
     */
    private fun requestUndefinedRequest(
        subPath: String,
        listener: SocialHive.AsyncRequestListener
    ): Int {
        HiveGraph.requestUndefinedRequest(subPath, requestUndefinedRequestCallback(listener))
        return 0
    }

    /**
     * Dispatches on the exact subPath string and returns whatever the chosen method returns, or -9
     * when a needed body is missing or cannot be parsed. Where a method expects a typed listener,
     * an asyncRequestCallback factory builds one from subPath and the AsyncRequestListener; other
     * routes pass the listener through unchanged.
     */
    fun asyncRequest(
        subPath: String,
        jsonData: JSONObject?,
        listener: SocialHive.AsyncRequestListener
    ): Int {

        return when (subPath) {
            "friends" -> {
                // friends, friends/game and friends/other differ only in FriendType (ALL_GAME,
                // IN_GAME, OUT_GAME) and in which callback factory wraps the listener.
                getFriendsEx(
                    SocialHive.FriendType.ALL_GAME,
                    asyncRequestCallback4(subPath, listener)
                )

            }
            "friends/game" -> {
                getFriendsEx(
                    SocialHive.FriendType.IN_GAME,
                    asyncRequestCallback5(subPath, listener)
                )

            }
            "friends/other" -> {
                getFriendsEx(
                    SocialHive.FriendType.OUT_GAME,
                    asyncRequestCallback6(subPath, listener)
                )

            }
            "message/write" -> {
                // A null body returns -9 without calling the listener; every branch below that
                // needs a body does the same.
                if (jsonData == null) {
                    -9
                } else {
                    try {
                        // toDataModel fills the new MessageContent from the JSON; an exception
                        // from it or from sendMessageExWithUid is caught and returns -9 without
                        // notifying the listener.
                        val messageContent = SocialHive.MessageContent().apply {
                            toDataModel(jsonData)
                        }

                        sendMessageExWithUid(
                            messageContent,
                            asyncRequestCallback7(subPath, listener)
                        )

                    } catch (e: Exception) {
                        e.printStackTrace()
                        -9
                    }
                }
            }
            "user/modify_info" -> {
                try {
                    // A body without a comment key returns -9 with no listener call; a blank
                    // comment reaches setMyProfileEx, which tells the listener and returns 0.
                    if (jsonData == null || !jsonData.has("comment") || jsonData.optString("comment") == null) {
                        -9
                    } else {
                        setMyProfileEx(
                            jsonData.optString("comment"),
                            asyncRequestCallback3(subPath, jsonData, listener)
                        )

                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    -9
                }
            }
            "message/get_invitations" -> {
                if (jsonData == null) {
                    -9
                } else {
                    try {
                        // The body supplies the paging settings for the invitation list.
                        val getFriendsParam = SocialHive.GetFriendsParam().apply {
                            toDataModel(jsonData)
                        }

                        getInvitations(
                            getFriendsParam,
                            asyncRequestCallback8(subPath, listener)
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                        -9
                    }
                }
            }
            "user/me" -> {
                // The only body-free profile route; jsonData is ignored.
                getMyProfileEx(asyncRequestCallback1(subPath, listener))
            }
            "users" -> {

                try {
                    // uid_list must be a JSON array, since getJSONArray throws for any other type
                    // and the catch turns that into -9; optString converts each entry to a string,
                    // e.g. [12, "34"] becomes ["12", "34"].
                    if (jsonData != null && jsonData.has("uid_list")) {
                        val jsonArray: JSONArray = jsonData.getJSONArray("uid_list")
                        val uidList: Array<String> = Array(jsonArray.length()) { "" }
                        for (i in 0 until uidList.size) {
                            uidList[i] = jsonArray.optString(i)
                        }

                        // jsonData itself is not forwarded; only the extracted uids are.
                        requestUsersInfoWithUidList(uidList, asyncRequestCallback2(subPath, listener))
                    } else {
                        -9
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    -9
                }
            }
            "social/connect" -> {
                // social/connect, user/me/notifications, savedata/delete and savedata/download are
                // delegated without checking the body here.
                requestSocialConnect(jsonData, listener)
            }
            "user/me/notifications" -> {
                requestUserMeNotification(listener)
            }
            "savedata/upload" -> {
                // The save-data parameter is built from the body before the initialization check
                // in requestUploadSaveData runs.
                if (jsonData == null) {
                    -9
                } else {
                    try {
                        val uploadSaveData = SocialHive.UploadSaveDataParam().apply {
                            toDataModel(jsonData)
                        }

                        requestUploadSaveData(uploadSaveData, listener)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        -9
                    }
                }
            }
            "savedata/delete" -> {
                requestDeleteSaveData(listener)
            }
            "savedata/download" -> {
                requestDownloadSaveData(listener)
            }
            "upload/image_with_json" -> {
                if (jsonData == null) {
                    -9
                } else {
                    try {
                        val uploadUploadParam = SocialHive.UploadImageParam().apply {
                            toDataModel(jsonData)
                        }

                        requestUploadImage(uploadUploadParam, listener)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        -9
                    }
                }
            }

            "wall/write" -> {
                if (jsonData == null) {
                    -9
                } else {
                    try {
                        val wallWriteParam = SocialHive.WallWriteParam().apply {
                            toDataModel(jsonData)
                        }

                        requestWallWrite(wallWriteParam, listener)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        -9
                    }
                }
            }
            "message/noticount" -> {
                requestMessageNotiCount(listener)
            }
            "friends/reject_request" -> {
                if (jsonData == null) {
                    -9
                } else {
                    try {
                        val friendsRejectRequestParam = SocialHive.FriendsRejectRequestParam().apply {
                            toDataModel(jsonData)
                        }

                        requestFriendsReject(friendsRejectRequestParam, listener)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        -9
                    }
                }
            }
            "friends/request" -> {
                if (jsonData == null) {
                    -9
                } else {
                    try {
                        val friendsRequestParam = SocialHive.FriendsRequestParam().apply {
                            toDataModel(jsonData)
                        }

                        requestFriends(friendsRequestParam, listener)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        -9
                    }
                }
            }
            "friends/facebook" -> {
                if (jsonData == null) {
                    -9
                } else {
                    try {
                        val friendsFacebookRequestParam = SocialHive.FriendsFacebookRequestParam().apply {
                            toDataModel(jsonData)
                        }

                        requestFriendsFacebook(friendsFacebookRequestParam, listener)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        -9
                    }
                }
            }
            "friends/receive_list" -> {
                if (jsonData == null) {
                    -9
                } else {
                    try {
                        val friendsReceiveListParam = SocialHive.FriendsReceiveListParam().apply {
                            toDataModel(jsonData)
                        }

                        requestFriendsReceiveList(friendsReceiveListParam, listener)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        -9
                    }
                }
            }
            "device/registered" -> {
                // device/registered, like the undefined fallback, is sent without an
                // initialization check.
                getDeviceRegistered(listener)
            }
            "guest/create" -> {
                requestGuestCreate(listener)
            }
            "guest/auth" -> {
                // guest/auth needs a body so that GuestAuthParam can supply the guest uid.
                if (jsonData == null) {
                    -9
                } else {
                    try {
                        val guestAuthParam = SocialHive.GuestAuthParam().apply {
                            toDataModel(jsonData)
                        }

                        requestGuestAuth(guestAuthParam, listener)

                    } catch (e: Exception) {
                        e.printStackTrace()
                        -9
                    }
                }
            }
            "guest/status_savedata" -> {
                if (jsonData == null) {
                    -9
                } else {
                    try {
                        val guestStatusSaveDataParam = SocialHive.GuestStatusSaveDataParam().apply {
                            toDataModel(jsonData)
                        }

                        requestGuestStatusSaveData(guestStatusSaveDataParam, listener)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        -9
                    }
                }
            }
            "aca_login_play_games_service" -> {
                // The two aca_login routes hand over jsonData as given, null included.
                requestAcaLoginPlayGamesService(jsonData, listener)
            }
            "aca_login_play_games_service_set" -> {
                requestAcaLoginPlayGamesServiceSet(jsonData, listener)
            }
            "aca_user_quit_request" -> {
                // aca_user_quit_request ignores any body.
                requestUserDelete(listener)
            }
            else -> {
                // resultCd is whatever the chosen method returned: requestUserProfile may give -9,
                // requestUndefinedRequest always gives 0.
                var resultCd = 0
                if (isUserHubUidApi(subPath)) {
                    resultCd =
                        requestUserProfile(subPath, jsonData, asyncRequestCallback9(subPath, listener))
                } else {
                    resultCd = requestUndefinedRequest(subPath, listener)
                }
                resultCd
            }
        }
    }

    /**
     * True when the first path segment is user and the second parses as an Int; e.g. user/123 and
     * user/123/items pass, while users/123, user/me, user/99999999999 (too large for Int) and a
     * single segment do not.
     */
    private fun isUserHubUidApi(subPath: String): Boolean {
        LoggerImpl.i("isUserHubUidApi")
        val tokens = subPath.split("/")

        if (tokens.size >= 2) {
            if ((tokens[0] == "user") && (tokens[1].toIntOrNull() != null)) {
                return true
            } else {
                return false
            }
        }

        return false
    }

    /**
     * Builds the JSON handed back from social dialogs, changing jsonData in place and returning it
     * when given. error_msg always receives the result message. An existing error_code of 1801 is
     * kept and returned at once; otherwise result.errorCode 0, -6 and -99 become error_code 0,
     * 2001 and 1100, and any other code leaves error_code as it was or absent.
     */
    internal fun getSocialDialogResultJson(result: ResultAPI, jsonData: JSONObject?): JSONObject {
        LoggerImpl.i("getSocialDialogResultJson")

        var returnJson = JSONObject()

        try {
            // With a null body a fresh object is built, so the caller always gets a non-null
            // JSONObject.
            when (jsonData) {
                null -> {
                    returnJson = JSONObject()
                    returnJson.put("error_msg", result.errorMessage)
                }
                else -> {
                    returnJson = jsonData
                    returnJson.put("error_msg", result.errorMessage)

                    // e.g. a body with error_code 1801 and result errorCode -6 returns with 1801,
                    // while a body with error_code 5 and errorCode -6 ends with 2001.
                    if (returnJson.has("error_code")) {
                        if (returnJson.optInt("error_code", -1) == 1801) {
                            return returnJson
                        }
                    }
                }
            }

            // No branch matches other codes, e.g. errorCode -1 writes no error_code.
            when (result.errorCode) {
                0 -> returnJson.put("error_code", 0)
                -6 -> returnJson.put("error_code", 2001)
                -99 -> returnJson.put("error_code", 1100)
            }
        } catch (e: Exception) {
            // After an exception the partly built object is still returned.
            LoggerImpl.w("getSocialDialogResultJson, exception : $e")
        }

        return returnJson
    }

    /**
     * Returns -8 without launching if a hub dialog is already marked in progress; otherwise marks
     * it, launches HiveUiActivity and returns 0 at once, with the outcome reaching the listener
     * through authHubCallback. No initialization check is made.
     */
    fun authHub(jsonData: JSONObject?, listener: SocialHive.ShowPeppermintDialogListener): Int {

        if (isAuthHubInProgress) {
            LoggerImpl.i("authHub is already process")
            return -8
        } else {
            isAuthHubInProgress = true
        }

        // hasConfiguration is true when the PEPPERMINT property is empty, and that value becomes
        // the background extra; e.g. with no stored PEPPERMINT value the extra is true.
        val hasConfiguration = TextUtils.isEmpty(Property.INSTANCE.getValue(SocialKeys.PEPPERMINT))
        val intent = Intent().apply {
            // After setAuthDialogClear the extra is left out entirely rather than set to false.
            if (!isClear) {
                putExtra("hive_ui_clear_background", hasConfiguration)
            }
        }

        // The cast throws if recentActivity is null, so an activity must have been recorded before
        // any dialog call.
        HiveUiActivity.launch(HiveActivity.recentActivity as Context, intent, authHubCallback(jsonData, listener))

        LoggerImpl.i("authHub return ResultAPI.PeppermintErrCode.HUB_E_SUCCESS")
        return 0
    }

    fun logoutHub(
        listener: SocialHive.ShowPeppermintDialogListener
    ): Int {

        // Shares the same in-progress flag as authHub, so a logout cannot start while any hub
        // dialog is marked open.
        if (isAuthHubInProgress) {
            LoggerImpl.i("logoutHub is already process")
            return -8
        } else {
            isAuthHubInProgress = true
        }

        // Unlike authHub, the extra is always set here, whatever isClear holds.
        val hasConfiguration = TextUtils.isEmpty(Property.INSTANCE.getValue(SocialKeys.PEPPERMINT))
        val intent = Intent().apply {
            putExtra("hive_ui_clear_background", hasConfiguration)
        }

        HiveUiActivity.launch(HiveActivity.recentActivity as Context, intent, logoutHubCallback(listener))

        LoggerImpl.i("logoutHub return ResultAPI.PeppermintErrCode.HUB_E_SUCCESS")
        return 0
    }

    private fun showTransparentView(jsonData: JSONObject?) : Boolean {
        var showTransparentView = false

        if (jsonData != null) {
            showTransparentView = jsonData.has("showGuestLogin")
        }

        return showTransparentView
    }

    fun guestAcquireUid(
        listener: SocialHive.ShowPeppermintDialogListener
    ): Int {

        // Same guard as authHub, returning -8 while a hub dialog is marked open.
        if (isAuthHubInProgress) {
            LoggerImpl.i("guestAcquireUid is already process")
            return -8
        } else {
            isAuthHubInProgress = true
        }

        // Opens guestAcquire through showGuestApiDialog, whose intent always sets the background
        // extra to false.
        showGuestApiDialog(
            UrlManager.SocialWeb.guestAcquire,
            guestAcquireUidCallback(listener)
        )

        LoggerImpl.i("logoutHub return ResultAPI.PeppermintErrCode.HUB_E_SUCCESS")
        return 0
    }

    fun guestBind(guestUid: String, candidateUid: String, listener: SocialHive.ShowPeppermintDialogListener): Int {

        // guestBind takes part in the same guard, so only one of the four hub launchers can be
        // marked open at a time.
        if (isAuthHubInProgress) {
            LoggerImpl.i("guestBind is already process")
            return -8
        } else {
            isAuthHubInProgress = true
        }

        // guestUid and candidateUid are appended as path segments, e.g. guestBind + "/g1/c2" for
        // g1 and c2.
        showGuestApiDialog(
            UrlManager.SocialWeb.guestBind + "/" + guestUid + "/" + candidateUid,
            guestBindCallback(listener)
        )

        LoggerImpl.i("guestBind return ResultAPI.PeppermintErrCode.HUB_E_SUCCESS")
        return 0
    }

    /**
     * Checks initialization, then launches the social dialog for subpath; 0 only means the launch
     * was requested.
     */
    override fun showHiveDialog(
        subpath: String,
        listener: SocialHive.ShowHiveDialogDataListener
    ): Int {

        if (!AuthImpl.isInitialize) {
            listener.onShowHiveDialogWithData(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized,
                    ""
                ), null
            )
            return -9
        }

        LoggerImpl.i("showHiveDialog subpath : $subpath")

        showHiveSocialDialog(subpath, listener)
        return 0
    }

    /**
     * Appends subpath to undefinedRequest with no separator added, except that exactly "message"
     * maps to SocialFriendWeb.message; e.g. "ranking" yields undefinedRequest + "ranking".
     */
    internal fun getUrlWithSubpath(subpath: String): String {
        var url =
            UrlManager.SocialWeb.undefinedRequest + subpath

        when (subpath) {
            "message" ->
                url = UrlManager.SocialFriendWeb.message
        }

        return url
    }


    /**
     * Always asks for a cleared background, while showGuestApiDialog always asks for none; subpath
     * is handed to the callback factory rather than turned into a URL here.
     */
    private fun showHiveSocialDialog(
        subpath: String,
        listener: SocialHive.ShowHiveDialogDataListener
    ) {

        val intent = Intent().apply {
            putExtra("hive_ui_clear_background", true)
        }

        HiveUiActivity.launch(
            HiveActivity.recentActivity as Context,
            intent,
            showHiveSocialDialogCallback(subpath, listener)
        )
    }


    private fun showGuestApiDialog(
        url: String,
        listener: SocialHive.ShowHiveDialogDataListener
    ) {

        // false here is the opposite of the social dialogs' true, so guest pages open without the
        // cleared background.
        val intent = Intent().apply {
            putExtra("hive_ui_clear_background", false)
        }

        HiveUiActivity.launch(
            HiveActivity.recentActivity as Context,
            intent,
            showGuestApiDialogCallback(url, listener)
        )
    }

    /**
     * The two public overloads both feed internalShowHiveDialog, each passing its own listener and
     * null for the other kind, so only one listener is non-null there.
     */
    override fun showHiveDialog(
        hiveDialogType: SocialHive.HiveDialogType,
        vid: String,
        additionalInfo : String?,
        listener : SocialHive.ShowHiveDialogListener
    ) {
        internalShowHiveDialog(hiveDialogType, vid, additionalInfo, listener, null)
    }

    fun showHiveDialog(
        hiveDialogType: SocialHive.HiveDialogType,
        vid: String,
        additionalInfo : String?,
        listener : SocialHive.ShowHiveDialogDataListener
    ) {
        internalShowHiveDialog(hiveDialogType, vid, additionalInfo, null, listener)
    }

    /**
     * Each listener is called with ?., so every failure reaches whichever one the public overload
     * supplied.
     */
    private fun internalShowHiveDialog(
        hiveDialogType: SocialHive.HiveDialogType,
        vidPath: String,
        bundleParams : String?,
        resultListener : SocialHive.ShowHiveDialogListener?,
        dataListener : SocialHive.ShowHiveDialogDataListener?
    ) {

        if (!AuthImpl.isInitialize) {
            LoggerImpl.d("[SocialHiveImpl] Need Auth initialize first.")
            resultListener?.onShowHiveDialog(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized,
                    ""
                )
            )

            dataListener?.onShowHiveDialogWithData(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.SocialHIVENotInitialized,
                    ""
                ), null
            )
            return
        }

        val peppermint = Property.INSTANCE.getValue(SocialKeys.PEPPERMINT)
        // MYINQUIRY needs a non-blank PEPPERMINT property and otherwise fails with -9 and
        // SocialHIVEInvalidSession before any UI opens; other types skip this check.
        if (hiveDialogType == SocialHive.HiveDialogType.MYINQUIRY && peppermint.isNullOrBlank()) {
            LoggerImpl.d("[SocialHiveImpl] Need account log in first.")
            resultListener?.onShowHiveDialog(
                ResultAPI(
                    -9,
                    ResultAPI.Code.SocialHIVEInvalidSession
                )
            )

            dataListener?.onShowHiveDialogWithData(
                ResultAPI(
                    -9,
                    ResultAPI.Code.SocialHIVEInvalidSession
                ), null
            )
            return
        }

        // The URL is found on a new thread because the MESSAGE case may make a blocking getUid
        // request; HiveUiActivity.launch is then called from that worker thread.
        Thread(Runnable {
            val url = findShowHiveDialogUrl(hiveDialogType, vidPath)

            val intent = Intent().apply {
                putExtra("hive_ui_clear_background", true)
            }
            HiveUiActivity.launch(
                HiveActivity.recentActivity as Context,
                intent,
                internalShowHiveDialogCallback(hiveDialogType, url, bundleParams, resultListener, dataListener)
            )
        }).start()
    }

    /**
     * Picks a base URL by dialog type; INQUIRY and CHATBOT share the inquiry URL, and any type not
     * listed, such as MYINQUIRY, yields an empty string.
     */
    private fun findShowHiveDialogUrl(
        hiveDialogType: SocialHive.HiveDialogType,
        vidPath: String
    ): String {

        var url = ""

        when (hiveDialogType) {
            SocialHive.HiveDialogType.HOME -> {
                url = UrlManager.SocialWeb.home
            }
            SocialHive.HiveDialogType.INQUIRY -> {
                url = UrlManager.CustomerCenter.inquiry
            }
            SocialHive.HiveDialogType.CHATBOT -> {
                url = UrlManager.CustomerCenter.inquiry
            }
            SocialHive.HiveDialogType.GAME -> {
                url = UrlManager.SocialWeb.game
            }
            SocialHive.HiveDialogType.USER -> {
                url = UrlManager.SocialWeb.profile
            }
            SocialHive.HiveDialogType.MESSAGE -> {
                url = UrlManager.SocialFriendWeb.message

                // For MESSAGE a non-blank vidPath is turned into a uid, from HiveUserCache first
                // and the server second, and appended as /view/<uid>; e.g. vid v1 resolving to uid
                // 42 gives message + "/view/42".
                if (vidPath.isNotBlank()) {
                    var uid = ""
                    val convertProfileHive = HiveUserCache.getProfileByVID(vidPath)
                    if (convertProfileHive == null) {
                        val getUidRequestAPI =
                            AuthNetwork.LoginCenter.getUid(arrayListOf(vidPath))
                        val response = getUidRequestAPI.request()
                        val getUidResponse = (response as GetUid).response

                        if (getUidResponse.isSuccess) {
                            // Only a one-element reply is used; a failed request or a reply of
                            // another length leaves uid blank.
                            if (getUidResponse.uidList.size == 1) {
                                uid = getUidResponse.uidList[0]
                            }
                        }

                    } else {
                        uid = convertProfileHive.uid ?: ""

                    }

                    // Without a uid the plain message URL is used, so the dialog still opens.
                    if (uid.isNotBlank()) {
                        url += "/view/$uid"
                    }
                    LoggerImpl.i("SOCIAL_URL_TEST", url)
                }
            }
            else -> {

            }
        }

        LoggerImpl.i("SOCIAL_URL_TEST", url)
        return url
    }

    /**
     * Uses the same messageNotiCount request as the message/noticount route, but with no
     * initialization check, delivering through getBadgeInfoCallback.
     */
    fun getBadgeInfo(listener: SocialHive.SocialBadgeListener) {

        HiveGraph.messageNotiCount(getBadgeInfoCallback(listener))
    }


}
