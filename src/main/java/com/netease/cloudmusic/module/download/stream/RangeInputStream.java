/*
 * Exposes only a window of another stream: it discards the first start bytes, then returns at most
 * length bytes and reports end of stream after them. consumed counts bytes taken from the wrapped
 * stream since construction and drives both the skipping and the limit; mark and reset save and
 * restore it together with the wrapped stream's position. The wrapped stream is closed only when
 * closeUnderlying is set, and otherwise stays open.
 */
package com.netease.cloudmusic.module.download.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class RangeInputStream extends FilterInputStream {
    private final boolean closeUnderlying;
    private final long start;
    private final long length;
    private long consumed;
    private long markConsumed;

    public RangeInputStream(InputStream in, long start, long length, boolean closeUnderlying) {
        super(in);
        this.start = start;
        this.length = length;
        this.closeUnderlying = closeUnderlying;
    }

    @Override
    public int read() throws IOException {
        byte[] buffer = new byte[1];
        int result = read(buffer, 0, 1);
        // Masks to 0..255 so a 0xFF byte is not mistaken for end of stream.
        return result != -1 ? buffer[0] & 0xFF : result;
    }

    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        // The skip to start happens on the first read; when skip makes no progress, one byte is
        // read to move forward or to find that the stream ends before start.
        for (; consumed < start; ) {
            long skipped = super.skip(start - consumed);
            if (skipped <= 0) {
                if (super.read() == -1) {
                    return -1;
                }
                skipped = 1;
            }
            consumed += skipped;
        }
        // Example: start 100, length 50 and consumed 100 give remaining 50, so an 8192-byte
        // request is cut to 50 and the next read returns -1.
        long remaining = (length + start - consumed);
        if (remaining <= 0) {
            return -1;
        } else {
            int result = super.read(buffer, byteOffset, (int)Math.min(byteCount, remaining));
            if (result > 0) {
                consumed += result;
            }
            return result;
        }
    }

    @Override
    public synchronized void mark(int readlimit) {
        markConsumed = consumed;
        super.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException {
        consumed = markConsumed;
        super.reset();
    }

    @Override
    public void close() throws IOException {
        if (closeUnderlying) {
            super.close();
        }
    }

    @Override
    public int available() throws IOException {
        // Before the skip has happened the whole length is taken as left; the result never exceeds
        // what the wrapped stream reports as available.
        return (int)Math.min(consumed < start ? length : length - (consumed - start), super.available());
    }
}
