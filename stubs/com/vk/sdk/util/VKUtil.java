// Stand-in for the VK Android SDK 1.x (com.vk.sdk.util): the SHA-1 fingerprints of a package's signing certificates.
package com.vk.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public class VKUtil {
    public static String[] getCertificateFingerprint(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures == null ? new Signature[0] : info.signatures;
            String[] result = new String[Math.max(1, signatures.length)];
            for (int i = 0; i < signatures.length; i++) {
                StringBuilder sb = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA").digest(signatures[i].toByteArray())) {
                    sb.append(String.format("%02X", b));
                }
                result[i] = sb.toString();
            }
            return result;
        } catch (Exception e) {
            return new String[] { null };
        }
    }
}
