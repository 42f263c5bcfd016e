package com.galvivo;

/**
 * Social providers that the Hive web pages reach through the social dialog's "social/*" schemes.
 */
public class SocialV4 {
    public enum ProviderType {
        GOOGLE,
        GOOGLE_PLAY_GAMES,
        FACEBOOK,
        QQ,
        HUAWEI,
        XIAOMI,
        OPPO,
        VIVO
    }
}
