package com.netease.cloudmusic.utils;

import java.util.List;

/**
 * Callbacks of the song identification's features.
 */
public class DetectorHelper {

    public interface DetectorListener {
        /** The features of one recording; true to go on listening */
        boolean onFingerprint(byte[] data);

        /** The features gathered so far; true to go on listening */
        boolean onFingerprints(List<byte[]> cache, int capacity);
    }

    /**
     * Features of 8 kHz mono 16-bit PCM: two bytes a frame of 128 samples, the log of its energy quantised to a byte and
     * how often it crosses zero (its pitch).
     */
    public static byte[] fingerprint(byte[] pcm, int length) {
        int frameSamples = 128;
        int samples = length / 2;
        int frames = samples / frameSamples;
        byte[] fp = new byte[frames * 2];
        // the sample before the frame's first, so that a crossing between two frames counts too
        short last = 0;
        for (int f = 0; f < frames; f++) {
            double energy = 0;
            int crossings = 0;
            for (int i = 0; i < frameSamples; i++) {
                int index = (f * frameSamples + i) * 2;
                short sample = (short) ((pcm[index] & 0xff) | (pcm[index + 1] << 8));
                energy += (double) sample * sample;
                if ((f > 0 || i > 0) && (last < 0) != (sample < 0)) {
                    crossings++;
                }
                last = sample;
            }
            double db = 10 * Math.log10(energy / frameSamples + 1);
            fp[f * 2] = (byte) Math.min(255, Math.round(db * 2.8));
            fp[f * 2 + 1] = (byte) crossings;
        }
        return fp;
    }
}
