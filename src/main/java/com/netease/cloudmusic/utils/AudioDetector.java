package com.netease.cloudmusic.utils;

import java.util.List;

/**
 * 从音频文件识别歌曲时的回调.
 */
public class AudioDetector {

    public interface DetectorListener {
        /** 文件的一段原始数据; 返回 true 表示已识别 */
        boolean onBytesDetected(byte[] bytes);

        /** 解码出的 PCM 段 (16 位); 返回 true 表示已识别 */
        boolean onPcmDecoded(List<byte[]> pcms, int sampleRate);
    }
}
