package com.galvivo.impl.iap.wechat;

/**
 * Names of the WeChat Pay request signing.
 */
public class WXPayConstants {
    public enum SignType {
        HMACSHA256
    }

    public static final String FIELD_SIGN = "sign";
}
