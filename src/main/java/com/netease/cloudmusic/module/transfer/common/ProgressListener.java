package com.netease.cloudmusic.module.transfer.common;

public interface ProgressListener {
    /**
     * @param total 0 when the total is unknown
     */
    void onProgress(long current, long total);
}
