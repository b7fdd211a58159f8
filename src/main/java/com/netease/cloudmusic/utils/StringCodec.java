package com.netease.cloudmusic.utils;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The coding of the carrier proxy's configuration: Base64 around AES (the key being the MD5 of key).
 */
public class StringCodec {

    /** Base64-decodes; null when the format is wrong */
    public static byte[] decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** AES/ECB-decrypts; null on failure; empty data gives empty data */
    public static byte[] decrypt(byte[] data, String key) {
        if (data == null) {
            return null;
        }
        if (data.length == 0) {
            return data;
        }
        try {
            byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
