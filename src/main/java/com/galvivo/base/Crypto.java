package com.galvivo.base;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes and the AES scheme of the SDK's encrypted bodies and files.<br>
 * AES/CBC/PKCS5Padding; the key is the digest of the key text under the given hash type (MD5 and
 * SHA1 give a 128-bit key, SHA256 a 256-bit key), the IV its first 16 bytes; cipher text travels
 * as Base64.
 */
public class Crypto {

    public enum CryptoHashType {
        MD5     ("MD5"),
        SHA1    ("SHA-1"),
        SHA256  ("SHA-256")
        ;

        private String value;

        CryptoHashType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private static byte[] digest(CryptoHashType type, byte[] data) throws Exception {
        return MessageDigest.getInstance(type.getValue()).digest(data);
    }

    /**
     * @return the digest as lower-case hex, or null if it fails
     */
    public static String createHash(CryptoHashType type, byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : digest(type, data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, CryptoHashType type, String key) throws Exception {
        byte[] keyBytes = digest(type, key.getBytes(StandardCharsets.UTF_8));
        if (type != CryptoHashType.SHA256) {
            keyBytes = Arrays.copyOf(keyBytes, 16);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(Arrays.copyOf(keyBytes, 16)));
        return cipher;
    }

    /**
     * @param base64Flags android.util.Base64 flags of the output
     * @return the cipher text in Base64, or null if it fails
     */
    public static byte[] encryptAES(CryptoHashType type, String key, byte[] data, int base64Flags) {
        try {
            return Base64.encode(cipher(Cipher.ENCRYPT_MODE, type, key).doFinal(data), base64Flags);
        } catch (Exception e) {
            return null;
        }
    }

    public static String encryptAES(CryptoHashType type, String key, String data) {
        byte[] encrypted = encryptAES(type, key, data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return encrypted != null ? new String(encrypted, StandardCharsets.UTF_8) : null;
    }

    /**
     * @param data Base64 cipher text
     * @return the plain text, or null if the text is no cipher text of this key
     */
    public static String decryptAES(CryptoHashType type, String key, String data) {
        try {
            byte[] plain = cipher(Cipher.DECRYPT_MODE, type, key).doFinal(Base64.decode(data, Base64.DEFAULT));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
