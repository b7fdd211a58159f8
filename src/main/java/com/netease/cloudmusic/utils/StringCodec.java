package com.netease.cloudmusic.utils;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 运营商代理配置的编码: Base64 包着 AES (密钥为 key 的 MD5).
 */
public class StringCodec {

    /** Base64 解码, 格式不对时为 null */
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

    /** AES/ECB 解密, 失败时为 null; 空数据解出空数据 */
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
