/*
 * Encrypts and decrypts strings with DES, deriving the key from a password string. encrypt returns
 * raw cipher bytes, while decrypt takes text, turns it into bytes with ByteCodec, decrypts them
 * and reads the result as UTF-8. Each call builds its own Cipher through createCipher, which
 * shapes the password into key bytes with padKey. Failures are logged and become null bytes or an
 * empty string rather than exceptions, except UnsupportedEncodingException from decrypt.
 */
package com.zalrelor.uac.android.common.util;

import android.annotation.SuppressLint;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

@SuppressLint("TrulyRandom") 

public class DESEncoder {
    
    /**
     * Set once at class load; a lookup failure is logged and leaves it null.
     */
    private static Cipher cipher = null;
    
    static {
        try {
            cipher = Cipher.getInstance("DES");
            if (cipher == null) {
                UacLog.error("DESEncoder", "get cipher failed");
            }
        } catch (NoSuchPaddingException e) {
            UacLog.warn("DESEncoder", "get cipher failed(NoSuchPaddingException)", e);
            cipher = null;
        } catch (NoSuchAlgorithmException e) {
            UacLog.warn("DESEncoder", "get cipher failed(NoSuchAlgorithmException)", e);
            cipher = null;
        }
    }

    /**
     * Returns null for null or empty plain text, when the cipher can't be built, or when
     * encryption fails. To round-trip through decrypt, the bytes must first become text that
     * ByteCodec.decode reverses.
     */
    public static byte[] encrypt(String plain, String pwd) {
        
        byte[] data = null;
        if (StringUtils.isEmpty(plain)) {
            UacLog.warn("DESEncoder", "[plain:" + plain + "] encode failed(illegal parameter)");
        } else {
            Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, pwd);
            if (cipher == null) {
                UacLog.error("DESEncoder", "[plain:***] create encrypt cipher failed");
            } else {
                try {
                    data = cipher.doFinal(plain.getBytes("UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    UacLog.warn("DESEncoder", "[plain:***] encode failed(UnsupportedEncodingException)", e);
                } catch (IllegalBlockSizeException e) {
                    UacLog.warn("DESEncoder", "[plain:***] encode failed(IllegalBlockSizeException)", e);
                } catch (BadPaddingException e) {
                    UacLog.warn("DESEncoder", "[plain:***] encode failed(BadPaddingException)", e);
                }
            }
        }
        return data;
    }
    
    // Decrypts encrypt's bytes carried as hex text (ByteCodec) and returns the UTF-8 plain text.
    public static String decrypt(String cipherText, String pwd) throws UnsupportedEncodingException {
        
        String plain = null;
        if (StringUtils.isEmpty(cipherText)) {
            // Empty input maps to an empty string, and so does any decryption failure below, so an
            // empty result doesn't show which case happened.
            plain = "";
        } else {
            byte[] bytes = decryptBytes(ByteCodec.decode(cipherText.getBytes("UTF-8")), pwd);
            if (bytes != null) {
                plain = new String(bytes, "UTF-8");
            } else {
                plain = "";
            }
        }
        return plain;
    }
    
    /**
     * Returns null when the cipher can't be built or doFinal rejects the data, e.g. a length that
     * isn't a whole number of 8-byte DES blocks, or bad padding.
     */
    private static byte[] decryptBytes(byte[] data, String pwd) {
        Cipher cipher = createCipher(Cipher.DECRYPT_MODE, pwd);
        try {
            return cipher == null ? null : cipher.doFinal(data);
        } catch (IllegalBlockSizeException e) {
            UacLog.warn("DESEncoder", "[cipher:***] decode failed(IllegalBlockSizeException)", e);
        } catch (BadPaddingException e) {
            UacLog.warn("DESEncoder", "[cipher:***] decode failed(BadPaddingException)", e);
        }
        return null;
    }
    
    /**
     * Builds a fresh Cipher on every call, so concurrent callers never share cipher state. Each
     * listed exception is logged and yields null.
     */
    private static Cipher createCipher(int mode, String pwd) {
        try {
            SecureRandom random = new SecureRandom();
            // DESKeySpec reads only the first 8 bytes of the 32-byte array. So the passwords
            // "abcdefgh1" and "abcdefgh2" give the same key, and "abc" becomes the bytes of
            // "abc00000".
            DESKeySpec spec = new DESKeySpec(padKey(pwd));
            SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(spec);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(mode, key, random);
            return cipher;
        } catch (InvalidKeyException e) {
            UacLog.warn("DESEncoder", "[pwd:***] create cipher failed(InvalidKeyException)", e);
        } catch (NoSuchAlgorithmException e) {
            UacLog.warn("DESEncoder", "[pwd:***] create cipher failed(NoSuchAlgorithmException)", e);
        } catch (InvalidKeySpecException e) {
            UacLog.warn("DESEncoder", "[pwd:***] create cipher failed(InvalidKeySpecException)", e);
        } catch (NoSuchPaddingException e) {
            UacLog.warn("DESEncoder", "[pwd:***] create cipher failed(NoSuchPaddingException)", e);
        }
        return null;
    }
    
    // Copies the password into a 32-byte key, padding the rest with '0'.
    private static byte[] padKey(String origin) {
        byte[] key = new byte[32];
        Arrays.fill(key, (byte) '0');
        try {
            byte[] temp = origin.getBytes("UTF-8");
            // Stops at the shorter of the two lengths: longer passwords are cut at 32 bytes, and
            // shorter ones keep the '0' fill after their last byte.
            for (int i = 0; i < key.length && i < temp.length; i++) {
                key[i] = temp[i];
            }
        } catch (Exception e) {
            UacLog.warn("DESEncoder", "[pwd:***] to 32 bytes failed(Exception)", e);
        }
        return key;
    }
}
