/*
 * Counts bytes as they are read and reports them to a ProgressListener in batches. Each read adds
 * to a pending count, which is sent and cleared once it reaches the threshold. Closing sends
 * whatever is left, so the reported amounts add up to every byte that came through read.
 */
package com.netease.cloudmusic.module.download.stream;

import com.netease.cloudmusic.module.transfer.common.ProgressListener;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends FilterInputStream {
    private final ProgressListener listener;
    private int pending;
    /**
     * Starts at zero, which makes every successful read report at once; with 8192, reads of 3000,
     * 3000 and 3000 bytes report 9000 on the third.
     */
    private int threshold;

    public ProgressInputStream(InputStream in, ProgressListener listener) {
        super(in);
        this.listener = listener;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    @Override
    public int read() throws IOException {
        int result = super.read();
        if (result != -1) {
            accumulate(1);
        }
        return result;
    }

    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int result = super.read(buffer, byteOffset, byteCount);
        if (result != -1) {
            accumulate(result);
        }
        return result;
    }

    @Override
    public void close() throws IOException {
        if (pending > 0) {
            // report the bytes not yet passed on to the listener
            listener.onProgress(pending, 0L);
            pending = 0;
        }
        super.close();
    }

    private void accumulate(int r) {
        pending +=  r;
        if (pending >= threshold) {
            listener.onProgress(pending, 0L);
            pending = 0;
        }
    }
}
