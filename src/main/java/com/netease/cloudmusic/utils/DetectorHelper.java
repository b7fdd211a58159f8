package com.netease.cloudmusic.utils;

import java.util.List;

/**
 * 听歌识曲的特征值回调.
 */
public class DetectorHelper {

    public interface DetectorListener {
        /** 一段录音的特征值; 返回 true 表示还要继续听 */
        boolean onFingerprint(byte[] data);

        /** 累积的多段特征值; 返回 true 表示还要继续听 */
        boolean onFingerprints(List<byte[]> cache, int capacity);
    }

    /**
     * 8kHz 单声道 16 位 PCM 的特征值: 每 128 个采样一帧, 取其能量的对数, 量化为一个字节.
     */
    public static byte[] fingerprint(byte[] pcm, int length) {
        int frameSamples = 128;
        int samples = length / 2;
        int frames = samples / frameSamples;
        byte[] fp = new byte[frames];
        for (int f = 0; f < frames; f++) {
            double energy = 0;
            for (int i = 0; i < frameSamples; i++) {
                int index = (f * frameSamples + i) * 2;
                short sample = (short) ((pcm[index] & 0xff) | (pcm[index + 1] << 8));
                energy += (double) sample * sample;
            }
            double db = 10 * Math.log10(energy / frameSamples + 1);
            fp[f] = (byte) Math.min(255, Math.round(db * 2.8));
        }
        return fp;
    }
}
