/*
 * Continues a users-info request that started from vids, with the same failure and empty-list
 * checks as the uid variant. A new thread then requests profiles for the uid keys of uidToVidMap
 * in pages, giving each page a VidProfileCallback with fullProfileList and filteredVidList. The
 * listener receives fullProfileList, not profileList, with one uid-less profile appended for each
 * filtered vid.
 */
package com.galvivo.social

import androidx.collection.ArrayMap
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.protocol.socialapi.UsersInfo

private class SocialHiveImplRequestUsersInfoWithVidList(
    private val listener: SocialHive.ProfileListener,
    private val uidToVidMap: ArrayMap<String, String>,
    private val filteredVidList: ArrayList<String>
) : (ResultAPI, UsersInfo, ArrayList<SocialHive.ProfileHive>) -> Unit {
    /**
     * Loads the profiles of the uids in uidToVidMap page by page on a worker thread,
     * appends uid-less profiles for the filtered vids and reports them to the listener.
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
            // This list is what the listener receives; its entries come from the
            // VidProfileCallback instances and from the filtered-vid loop below.
            val fullProfileList = ArrayList<SocialHive.ProfileHive>()
            // one page per 300 uids
            var uidListPages = 1
            if(uidToVidMap.size > 300) {
                uidListPages += (uidToVidMap.size / 300)
            }
            for (pageCnt in 0 until uidListPages) {
                // Unlike the uid variant, no page size is passed here.
                val targetUidList = SocialHiveImpl.getPagedUidList(uidToVidMap.keys.toTypedArray(), pageCnt)
                if (targetUidList.isNotEmpty()) {
                    HiveGraph.profileGetUser(targetUidList, VidProfileCallback(profileList, uidToVidMap, fullProfileList, filteredVidList))
                }
            }
            // Caching happens before the filtered vids are appended, so the uid-less entries never
            // go into HiveUserCache.
            HiveUserCache.addProfiles(fullProfileList)

            if( filteredVidList.isNotEmpty() ) {
                for(filteredVid in filteredVidList){
                    val profile = SocialHive.ProfileHive()
                    profile.vid = filteredVid
                    profile.uid = null
                    fullProfileList.add(profile)
                }
            }
            listener.onProfile(ResultAPI(), fullProfileList)
        }).start()
    }
}
