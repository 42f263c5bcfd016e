/*
 * Handles a friends-list result. On success it gathers each profile's uid and, on a new thread,
 * requests their profiles page by page, then looks up vids unless the account vidType is v0,
 * caches the list and reports it to the ProfileListener. A failed result, or an error before the
 * thread starts, is reported with a null list. Profiles in profileList are updated in place, and
 * that same list object is what the listener receives on success.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthNetwork
import com.galvivo.base.LoggerImpl
import com.galvivo.protocol.logincenter.GetVid
import com.galvivo.standalone.HiveLifecycle

private class SocialHiveImplGetFriendsEx(
    private val listener: SocialHive.ProfileListener
) : (ResultAPI, ArrayList<SocialHive.ProfileHive>) -> Unit {
    /**
     * Collects the uids of the friend profiles and loads their profiles and vids on a worker thread.
     * @param resultApi Result of API call.
     * @param profileList Friend profiles.
     */
    override fun invoke(resultApi: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>) {
        if (resultApi.isSuccess) {
            try {
                val uidList = ArrayList<String>()
                for (matchProfile in profileList) {
                    // A null uid becomes an empty string, so index i of uidList still matches
                    // index i of profileList, which the vid copy below relies on.
                    uidList.add(matchProfile.uid ?: "")
                }
                Thread {
                    // one page per 300 uids
                    var uidListPages = 1
                    if(profileList.size > 300) {
                        uidListPages += (profileList.size / 300)
                    }
                    LoggerImpl.i("[SocialHiveImpl] getFriendsEx, profileList.size : ${profileList.size}, uidListPages : $uidListPages")
                    for (pageCnt in 0 until uidListPages) {
                        LoggerImpl.i("[SocialHiveImpl] getFriendsEx, pageCnt : $pageCnt")
                        val targetUidList = SocialHiveImpl.getPagedUidList(uidList.toTypedArray(), pageCnt)
                        LoggerImpl.dL("[SocialHiveImpl] getFriendsEx, targetUidList.size : ${targetUidList.size}")
                        if (targetUidList.isNotEmpty()) {
                            HiveGraph.profileGetUserEx(targetUidList, GetFriendsExProfileCallback(profileList))
                        }
                    }
                    if(HiveLifecycle.account.vidType != "v0") {
                        LoggerImpl.i("[SocialHiveImpl] getFriendsEx, find vid")
                        val getVidProtocol = AuthNetwork.LoginCenter.getVid(uidList).request() as GetVid
                        // A failed vid lookup stops here and the listener gets a null list, so the
                        // profiles loaded above are not cached.
                        if (!getVidProtocol.response.isSuccess) {
                            listener.onProfile(ResultAPI(-1, ResultAPI.Code.SocialHIVENetworkErrorGetFriends, ""), null)
                            return@Thread
                        }
                        try {
                            // Vids are copied by position only when the counts match; otherwise
                            // the profiles keep their current vid and are still cached.
                            if (uidList.size == getVidProtocol.response.vidList.size) {
                                for (benefitMatchProfileIndex in 0 until getVidProtocol.response.vidList.size) {
                                    profileList[benefitMatchProfileIndex].vid = getVidProtocol.response.vidList[benefitMatchProfileIndex]
                                }
                            }
                            HiveUserCache.addProfiles(profileList)
                        } catch (e: Exception) {
                            LoggerImpl.w("getFriendsEx, Exception : $e")
                            listener.onProfile(ResultAPI(-1, ResultAPI.Code.SocialHIVEResponseFailGetFriends, ""), profileList)
                            return@Thread
                        }
                    }
                    listener.onProfile(ResultAPI(), profileList)
                }.start()
            } catch (e: Throwable) {
                e.printStackTrace()
                listener.onProfile(
                    ResultAPI(ResultAPI.UNKNOWN,
                        ResultAPI.Code.SocialHIVEResponseFailGetFriends,
                        ""
                    ),
                    null
                )
            }
        } else {
            listener.onProfile(
                ResultAPI(
                    ResultAPI.Code.SocialHIVENetworkErrorGetFriends,
                    ""
                ),
                null
            )
        }
    }
}
