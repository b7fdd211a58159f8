package com.netease.cloudmusic.utils;

import java.io.ByteArrayOutputStream;

/**
 * 听歌识曲: 收集录音 (8kHz 单声道 16 位), 每满 3 秒算一次特征值交给 listener 去匹配,
 * 直到 listener 不再要求继续, 或 stop().
 */
public class MusicDetector {
    /** 3 秒的录音 */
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

    /** 阻塞到匹配结束或被停止; 有结果时返回 true */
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
