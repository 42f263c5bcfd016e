package com.galvivo.impl.iap.wechat;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * WeChat Pay request helpers: nonce, timestamp and the request signature.
 */
public class WXPayUtil {
    private static final String SYMBOLS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** 32 random letters and digits. */
    public static String generateNonceStr() {
        char[] nonce = new char[32];
        for (int i = 0; i < nonce.length; i++) {
            nonce[i] = SYMBOLS.charAt(RANDOM.nextInt(SYMBOLS.length()));
        }
        return new String(nonce);
    }

    /** Seconds since the epoch. */
    public static long getCurrentTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Signs the fields: the non-empty ones but "sign", sorted by name, as "k=v&...&key=KEY",
     * hashed with HMAC-SHA256 keyed with KEY and written in upper-case hex.
     */
    public static String generateSignature(Map<String, String> data, String key, WXPayConstants.SignType signType) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(data).entrySet()) {
            if (entry.getKey().equals(WXPayConstants.FIELD_SIGN) || entry.getValue() == null || entry.getValue().trim().isEmpty()) {
                continue;
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue().trim()).append('&');
        }
        sb.append("key=").append(key);
        byte[] text = sb.toString().getBytes(StandardCharsets.UTF_8);

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] hash = mac.doFinal(text);
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }
}
