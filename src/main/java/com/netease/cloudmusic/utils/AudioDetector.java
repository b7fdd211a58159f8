package com.netease.cloudmusic.utils;

import java.util.List;

/**
 * Callbacks of identifying a song from an audio file.
 */
public class AudioDetector {

    public interface DetectorListener {
        /** A piece of the file's raw data; true when identified */
        boolean onBytesDetected(byte[] bytes);

        /** A decoded PCM piece (16-bit); true when identified */
        boolean onPcmDecoded(List<byte[]> pcms, int sampleRate);
    }
}
