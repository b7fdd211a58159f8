package com.netease.cloudmusic.utils;

import java.io.ByteArrayOutputStream;

/**
 * Song identification: gathers the recording (8 kHz mono 16-bit), computes the features every full 3 seconds and hands them to the listener to match,
 * until the listener asks no more, or stop().
 */
public class MusicDetector {
    /** 3 seconds of recording */
    private static final int SEGMENT_BYTES = 8000 * 2 * 3;

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private DetectorHelper.DetectorListener listener;
    private boolean stopped;

    public static MusicDetector create() {
        return new MusicDetector();
    }

    public synchronized void setListener(DetectorHelper.DetectorListener listener) {
        this.listener = listener;
    }

    public synchronized void write(byte[] data, int length) {
        if (!stopped) {
            buffer.write(data, 0, length);
            notifyAll();
        }
    }

    public synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    /** Blocks until the match ends or is stopped; true with a result */
    public boolean detect() {
        while (true) {
            byte[] segment;
            DetectorHelper.DetectorListener l;
            synchronized (this) {
                while (!stopped && buffer.size() < SEGMENT_BYTES) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return false;
                    }
                }
                if (stopped) {
                    return false;
                }
                segment = buffer.toByteArray();
                buffer.reset();
                l = listener;
            }
            if (l == null) {
                return false;
            }
            if (!l.onFingerprint(DetectorHelper.fingerprint(segment, segment.length))) {
                return true;
            }
        }
    }
}
