/*
 * Holds a single process-wide cache of profiles keyed by uid, plus a second map from vid to uid,
 * so getProfileByVID resolves in two lookups. Profiles without a uid are ignored. A later profile
 * with the same uid or vid replaces the earlier mapping.
 */
package com.galvivo.impl.social;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.galvivo.SocialHive;

import java.util.List;
import java.util.Map;

public class HiveUserCache {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile HiveUserCache _instance = null;

    private Map<String /* uid */, SocialHive.ProfileHive> uidToProfile = new ArrayMap<>();
    private Map<String /* vid */, String /* uid */> vidToUid = new ArrayMap<>();

    private HiveUserCache() {
    }

    public static HiveUserCache getInstance() {
        if ( _instance == null) {
            synchronized (HiveUserCache.class) {
                if (_instance == null) {
                    _instance = new HiveUserCache();
                }
            }
        }
        return _instance;
    }
    public void addProfile(SocialHive.ProfileHive profileHive) {
        if (profileHive != null && !TextUtils.isEmpty(profileHive.uid)) {
            uidToProfile.put( profileHive.uid, profileHive );
            if (!TextUtils.isEmpty(profileHive.vid)) {
                vidToUid.put( profileHive.vid, profileHive.uid );
            }
        }
    }

    public void addProfiles(List<SocialHive.ProfileHive> list) {
        for ( SocialHive.ProfileHive item : list ) {
            addProfile( item );
        }
    }

    /**
     * Returns null when the vid was never added or when its uid has no stored profile.
     */
    public SocialHive.ProfileHive getProfileByVID(String vid) {
        String uid = vidToUid.get(vid);
        if (uid != null) {
            return uidToProfile.get(uid);
        } else {
            return null;
        }
    }
}
