/*
 * Copies one stream into another in fixed-size chunks and reports progress to an optional
 * listener, which can stop the copy. Progress is measured against an estimate taken from
 * available(), and the helper allows a stop only while less than 75% of that estimate has been
 * copied. Neither stream is closed here; closeQuietly is for the caller.
 */
package com.netease.cloudmusic.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {

    public interface ProgressListener {
        boolean onProgress(int progress, int max);
    }

    public static boolean copyStream(InputStream input, OutputStream output, ProgressListener listener) throws IOException {
        return copyStreamWithBuffer(input, output, listener, 32768);
    }

    /**
     * Returns false if the listener stopped the copy, and true after all data is written and
     * flushed.
     */
    public static boolean copyStreamWithBuffer(InputStream input, OutputStream output, ProgressListener listener, int bufferSize) throws IOException {
        int avail = input.available();
        // When available() gives no estimate, 512000 bytes is assumed as the total, which also
        // keeps the percentage division from dividing by zero.
        if (avail <= 0) {
            avail = 512000;
        }
        byte[] buffer = new byte[bufferSize];
        // The listener is asked once at 0 before reading, so it can cancel before any bytes are
        // written.
        if (shouldContinueCopy(listener, 0, avail)) {
            return false;
        }
        int requestSize = bufferSize;
        int progressUpdate = 0;
        while (true) {
            int length = input.read(buffer, 0, requestSize);
            if (length == -1) {
                break;
            }
            output.write(buffer, 0, length);
            progressUpdate += length;
            // For example, with max 512000, a progress of 400000 is 78%, so a refusal from the
            // listener is ignored from then on.
            if (shouldContinueCopy(listener, progressUpdate, avail)) {
                return false;
            }
            requestSize = bufferSize;
        }
        output.flush();
        return true;
    }

    // Returns true when the copy is to be aborted: the listener refused and less than 75% was copied.
    private static boolean shouldContinueCopy(ProgressListener listener, int progress, int max) {
        if (listener == null || listener.onProgress(progress, max) || (progress * 100) / max >= 75) {
            return false;
        }
        return true;
    }

    /**
     * Any exception from close, including runtime errors, is swallowed.
     */
    public static void closeQuietly(Closeable target) {
        if (target != null) {
            try {
                target.close();
            } catch (Throwable th) {
            }
        }
    }
}
