package com.galvivo.standalone;

import com.galvivo.core.OauthToken;
import com.galvivo.impl.AuthV4Impl;

/**
 * The signed-in account as the Kotlin screens read it.
 */
public class HiveLifecycle {

    /**
     * A live view of the account AuthV4 signed in: each getter reads the current one, null when no
     * one is signed in.
     */
    public static class HiveAccount {
        private static AuthV4Impl.AccountV4 current() {
            return AuthV4Impl.getAccountV4();
        }

        public String getVid() {
            AuthV4Impl.AccountV4 account = current();
            return account != null ? account.vid : null;
        }

        public String getVidType() {
            AuthV4Impl.AccountV4 account = current();
            return account != null ? account.vidType : null;
        }

        public String getUid() {
            AuthV4Impl.AccountV4 account = current();
            return account != null ? account.uid : null;
        }

        public String getAccessToken() {
            AuthV4Impl.AccountV4 account = current();
            return account != null ? account.accessToken : null;
        }

        /** The access token as the protocol requests send it, null when no one is signed in */
        public OauthToken getOauthToken() {
            String accessToken = getAccessToken();
            return accessToken != null ? new OauthToken(accessToken) : null;
        }
    }

    public static final HiveAccount account = new HiveAccount();

    public static HiveAccount getAccount() {
        return account;
    }
}
