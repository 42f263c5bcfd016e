// Stand-in for the Facebook SDK (com.facebook, core): the signed-in user's token. The login
// stand-in (LoginManager) sets it from its input; friends are kept on it for the Graph stand-in.
package com.facebook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AccessToken {
    private static final long LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final Set<String> permissions;
    private final List<String> friendIds;
    private Date expires;

    public AccessToken(String token, String userId, Collection<String> permissions, Collection<String> friendIds) {
        this.token = token;
        this.userId = userId;
        this.permissions = new HashSet<>(permissions);
        this.friendIds = new ArrayList<>(friendIds);
        this.expires = new Date(System.currentTimeMillis() + LIFETIME_MS);
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    /** Extends the current token's life as a refresh by the server would. */
    public static void refreshCurrentAccessTokenAsync() {
        if (currentAccessToken != null) {
            currentAccessToken.expires = new Date(System.currentTimeMillis() + LIFETIME_MS);
        }
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public List<String> getFriendIds() {
        return friendIds;
    }

    public Date getExpires() {
        return expires;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    public boolean isDataAccessExpired() {
        return isExpired();
    }
}
