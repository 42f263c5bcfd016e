/*
 * Checks the AES helpers and the hashes. For every hash type, a body encrypted the way HttpClient
 * does decrypts back only with the same timestamp key. Text encryption round-trips with an
 * MD5-derived key, and MD5 and SHA-256 of "abc" give the well-known digests.
 */
package com.galvivo.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    @Test
    public void bodyEncryptedAsHttpClientSendsItDecryptsWithTheTimestamp() {
        String body = "{\"appid\":\"com.galvivo.test\",\"did\":\"12\"}";
        for (Crypto.CryptoHashType type : Crypto.CryptoHashType.values()) {
            // HttpClient: Base64 flags 4, the timestamp as key, the hash of the plain body beside it
            byte[] cipher = Crypto.encryptAES(type, "1700000000", body.getBytes(), 4);
            // The cipher bytes as text must differ from the body, so encryption really took place.
            assertNotEquals(body, new String(cipher));
            assertEquals(body, Crypto.decryptAES(type, "1700000000", new String(cipher)));
            // A timestamp one second off as key yields null rather than garbled text.
            assertNull(Crypto.decryptAES(type, "1700000001", new String(cipher)));
        }
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Crypto.createHash(Crypto.CryptoHashType.MD5, "abc".getBytes()));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                Crypto.createHash(Crypto.CryptoHashType.SHA256, "abc".getBytes()));
    }

    @Test
    public void fileTextRoundTrip() {
        // The key is the MD5 hex of a file name, and the same key encrypts and decrypts the JSON
        // text.
        String key = Crypto.createHash(Crypto.CryptoHashType.MD5, "log_1.dat".getBytes());
        String cipher = Crypto.encryptAES(Crypto.CryptoHashType.MD5, key, "[{\"a\":1}]");
        assertEquals("[{\"a\":1}]", Crypto.decryptAES(Crypto.CryptoHashType.MD5, key, cipher));
    }
}
