/*
 * Turns text into AES cipher text, ECB mode with PKCS5 padding, written as unwrapped Base64, and
 * turns that back into text. Both directions share one fixed key and build a new Cipher on each
 * call, so no cipher object is shared between calls or threads.
 */
package com.lantelor.supervpn.net;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The codec of HttpSender's encoded transport: AES with the key below, the cipher text as Base64.
 */
public class PayloadCodec {

    /**
     * The key's byte length sets the AES key size, and the cipher rejects lengths other than 16,
     * 24 or 32.
     */
    private static final byte[] KEY = "7Lq2vXe9Tz4Wm1Rb".getBytes(StandardCharsets.UTF_8);

    public static String encode(String text) throws Exception {
        return Base64.encodeToString(crypt(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /**
     * Throws on text that isn't Base64, on cipher text that isn't a whole number of blocks, or on
     * padding that doesn't check out under this key.
     */
    public static String decode(String text) throws Exception {
        return new String(crypt(Cipher.DECRYPT_MODE, Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    private static byte[] crypt(int mode, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"));
        return cipher.doFinal(input);
    }
}
