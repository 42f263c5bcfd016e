// Stand-in for Twitter Kit (com.twitter.sdk.android.core): holds the configuration Twitter.initialize sets.
package com.twitter.sdk.android.core;

public class Twitter {
    private static TwitterConfig config;

    public static void initialize(TwitterConfig twitterConfig) {
        config = twitterConfig;
    }

    public static String consumerKey() {
        return authConfig().getConsumerKey();
    }

    static TwitterAuthConfig authConfig() {
        // Without auth config this throws; Twitter Kit reads resources instead.
        if (config == null || config.authConfig == null) {
            throw new IllegalStateException("Must initialize Twitter before using getInstance()");
        }
        return config.authConfig;
    }
}
