/*
 * Continues a users-info request keyed by uid. A failed result reports the server error message,
 * and an empty profile list reports a failure; both pass a null list. Otherwise a new thread
 * requests profiles for the uid keys of uidToVidMap in pages of 300, handing profileList to each
 * UidProfileCallback. It then caches that list and reports it as a success.
 */
package com.galvivo.social

import androidx.collection.ArrayMap
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.base.LoggerImpl
import com.galvivo.protocol.socialapi.UsersInfo

private class SocialHiveImplRequestUsersInfoWithUidList(
    private val listener: SocialHive.ProfileListener,
    private val uidToVidMap: ArrayMap<String, String>
) : (ResultAPI, UsersInfo, ArrayList<SocialHive.ProfileHive>) -> Unit {
    /**
     * Loads the profiles of the uids in uidToVidMap page by page on a worker thread
     * and reports them to the listener.
     */
    override fun invoke(resultApi: ResultAPI, users: UsersInfo, profileList: ArrayList<SocialHive.ProfileHive>) {
        if (resultApi.isFailure) {
            listener.onProfile(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, users.response.errorMsg), null)
            return
        }
        if (profileList.size == 0) {
            listener.onProfile(ResultAPI(ResultAPI.Code.SocialHIVEResponseFailGetProfiles, "ProfileList is empty."), null)
            return
        }
        Thread(Runnable{
            // one page per 300 uids
            var uidListPages = 1
            // The page count is 1 + size/300 above 300, so 900 uids give 4 pages, and an empty
            // last page is skipped by the isNotEmpty check.
            if(uidToVidMap.size > 300) {
                uidListPages += (uidToVidMap.size / 300)
            }
            LoggerImpl.i("[SocialHiveImpl] requestUsersInfoWithUidList, uidToVidMap.size : ${uidToVidMap.size}, uidListPages : $uidListPages")
            for (pageCnt in 0 until uidListPages) {
                LoggerImpl.i("[SocialHiveImpl] requestUsersInfoWithUidList, pageCnt : $pageCnt")
                val targetUidList = SocialHiveImpl.getPagedUidList(uidToVidMap.keys.toTypedArray(), pageCnt, 300)
                LoggerImpl.dL("[SocialHiveImpl] requestUsersInfoWithUidList, targetUidList.size : ${targetUidList.size}")
                if (targetUidList.isNotEmpty()) {
                    HiveGraph.profileGetUserEx(targetUidList, UidProfileCallback(profileList))
                }
            }
            // These steps run after the loop on this same thread, and the listener gets the same
            // profileList object that was passed into invoke.
            HiveUserCache.addProfiles(profileList)
            listener.onProfile(ResultAPI(), profileList)
        }).start()
    }
}
