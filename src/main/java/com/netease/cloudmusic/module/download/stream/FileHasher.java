/*
 * Computes a file's MD5 by draining it through Md5InputStream in 8192-byte chunks and turning the
 * finished digest into a string with NeteaseMusicUtils.bytesToString; the stream is closed in the
 * finally block on both return and exception.
 */
package com.netease.cloudmusic.module.download.stream;

import com.netease.cloudmusic.module.transfer.common.CancelException;
import com.netease.cloudmusic.module.transfer.common.CancelSignal;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class FileHasher {
    public static String computeMd5(File file, CancelSignal signal) throws IOException, NoSuchAlgorithmException {
        Md5InputStream stream = new Md5InputStream(new FileInputStream(file));
        byte[] buffer = new byte[8192];
        try {
            while (stream.read(buffer) != -1) {
                // The signal is checked after each chunk, so a cancel stops hashing within one
                // more 8192-byte read; a null signal never cancels.
                if (signal != null && signal.isCancelled()) throw new CancelException(1);
            }
            return NeteaseMusicUtils.bytesToString(stream.getDigest());
        } finally {
            StreamUtils.closeQuietly(stream);
        }
    }
}
