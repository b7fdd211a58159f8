/*
 * AES/CBC encryption in two forms. The instance methods encrypt the stored cache with a random
 * 16-byte key, which is generated once and kept Base64 in the SDK's preferences. Each text gets a
 * fresh iv, stored in front of the ciphertext. The static aesEncrypt and aesDecrypt take the key
 * and iv as strings and add no iv to the output. All of them go through crypt, which turns every
 * cipher, key or padding failure into a CipherException.
 */
package com.netease.httpdns.cache.util;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC for the stored cache (with a random key kept in the SDK's preferences and a random iv in
 * front of each text) and for queries sent in EncryptMode.AES.
 */
public class CipherUtil {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_PREF = "dns_cache_key";
    /**
     * Used both as the key length, which makes this AES-128, and as the iv length, the AES block
     * size.
     */
    private static final int BLOCK = 16;
    private static CipherUtil instance;

    private final SecureRandom random = new SecureRandom();
    private byte[] key;

    public static class CipherException extends Exception {
        public CipherException(Throwable cause) {
            super(cause);
        }

        public CipherException(String message) {
            super(message);
        }
    }

    public static synchronized CipherUtil getInstance() {
        if (instance == null) {
            instance = new CipherUtil();
        }
        return instance;
    }

    /**
     * The first call loads the stored key or creates and stores a new one; later calls return the
     * cached bytes. It is synchronized so two threads cannot each create and store a different
     * key.
     */
    private synchronized byte[] getKey() {
        if (key == null) {
            PreferenceStore store = PreferenceStore.getInstance();
            String stored = store.getString(KEY_PREF);
            if (!TextUtils.isEmpty(stored)) {
                key = Base64.decode(stored, Base64.NO_WRAP);
            } else {
                key = new byte[BLOCK];
                random.nextBytes(key);
                store.putString(KEY_PREF, Base64.encodeToString(key, Base64.NO_WRAP));
            }
        }
        return key;
    }

    /**
     * A new iv on each call makes equal texts encrypt differently. For example, "abc" pads to one
     * 16-byte block; with the iv in front that is 32 bytes, or 44 Base64 characters.
     */
    public String encrypt(String text) throws CipherException {
        byte[] iv = new byte[BLOCK];
        random.nextBytes(iv);
        byte[] data = crypt(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8), getKey(), iv);
        byte[] out = new byte[BLOCK + data.length];
        System.arraycopy(iv, 0, out, 0, BLOCK);
        System.arraycopy(data, 0, out, BLOCK, data.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public String decrypt(String text) throws CipherException {
        byte[] in;
        try {
            in = Base64.decode(text, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new CipherException(e);
        }
        // PKCS5 padding makes the ciphertext at least one full block, so input with nothing after
        // the iv cannot be valid.
        if (in.length <= BLOCK) {
            throw new CipherException("too short");
        }
        byte[] iv = Arrays.copyOfRange(in, 0, BLOCK);
        byte[] data = crypt(Cipher.DECRYPT_MODE, Arrays.copyOfRange(in, BLOCK, in.length), getKey(), iv);
        return new String(data, StandardCharsets.UTF_8);
    }

    /** Encrypts with the given key and iv (UTF-8, 16 bytes each), Base64 out. */
    public static String aesEncrypt(String text, String key, String iv) throws CipherException {
        // The byte lengths come from UTF-8. The key must come to 16, 24 or 32 bytes and the iv to
        // 16 bytes, or init fails and a CipherException is thrown.
        byte[] data = crypt(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8),
                key.getBytes(StandardCharsets.UTF_8), iv.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String aesDecrypt(String text, String key, String iv) throws CipherException {
        byte[] data;
        try {
            // Trimming drops surrounding whitespace, such as a trailing newline in the server
            // reply, before decoding.
            data = Base64.decode(text.trim(), Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new CipherException(e);
        }
        return new String(crypt(Cipher.DECRYPT_MODE, data, key.getBytes(StandardCharsets.UTF_8),
                iv.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    /**
     * A new Cipher is created on each call, so concurrent callers share no cipher state. A wrong
     * key usually shows up as a padding error in doFinal, which is also wrapped.
     */
    private static byte[] crypt(int mode, byte[] data, byte[] key, byte[] iv) throws CipherException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CipherException(e);
        }
    }
}
