/*
 * Checks that WXPayUtil.generateSignature signs a map with HMAC-SHA256 in WeChat Pay's form: it
 * drops the "sign" entry and any entry with an empty value, sorts the keys, and appends the key.
 */
package com.galvivo.impl.iap.wechat;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class WXPayUtilTest {
    @Test
    public void signsSortedNonEmptyFieldsWithoutSignUsingHmacSha256() throws Exception {
        // The keys go in unsorted, so a match proves the signer sorts them itself; "sign" and the
        // empty "extra" must both be left out to give the string in the comment below.
        Map<String, String> data = new LinkedHashMap<>();
        data.put("timestamp", "1600000000");
        data.put("prepayid", "pp1");
        data.put("appid", "wx1");
        data.put("sign", "old");
        data.put("extra", "");
        data.put("package", "Sign=WXPay");
        data.put("partnerid", "p1");
        data.put("noncestr", "abc");

        // HMAC-SHA256 of "appid=wx1&noncestr=abc&package=Sign=WXPay&partnerid=p1&prepayid=pp1&timestamp=1600000000&key=secret"
        assertEquals("095F58F7BCC0E64C1EC8FC81CCA9497E4E8CF5394F4DB90F6E0991F14908F6C2",
                WXPayUtil.generateSignature(data, "secret", WXPayConstants.SignType.HMACSHA256));
    }
}
