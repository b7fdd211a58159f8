/*
 * Wraps another stream and feeds every byte a caller reads into an MD5 digest, so the hash is
 * complete once the stream has been read to its end. Bytes passed over with skip are not hashed.
 */
package com.netease.cloudmusic.module.download.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5InputStream extends FilterInputStream {
    private MessageDigest digest;

    public Md5InputStream(InputStream in) throws NoSuchAlgorithmException {
        super(in);
        digest = MessageDigest.getInstance("MD5");
    }

    public byte[] getDigest() {
        // MessageDigest.digest() finishes and resets the digest, so a second call returns the hash
        // of only the bytes read since the first.
        return digest.digest();
    }

    @Override
    public synchronized void reset() throws IOException {
        try {
            // A fresh digest is started so bytes read again after the reset are not hashed twice;
            // the hash then covers only what is read from here on.
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
        }
        super.reset();
    }

    @Override
    public int read() throws IOException {
        int result = super.read();
        if (result != -1) {
            digest.update((byte)result);
        }
        return result;
    }

    /**
     * FilterInputStream.read(byte[]) forwards here, so whole-buffer reads are hashed too; only the
     * result bytes actually filled are added.
     */
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int result = super.read(buffer, byteOffset, byteCount);
        if (result != -1) {
            digest.update(buffer, byteOffset, result);
        }
        return result;
    }
}
