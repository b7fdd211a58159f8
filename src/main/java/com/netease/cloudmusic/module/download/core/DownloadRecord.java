package com.netease.cloudmusic.module.download.core;

/**
 * State of one transfer row: state, why it failed and when it was queued.
 */
public class DownloadRecord {
    private int state;
    private int failReason;
    private long uploadTime;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getFailReason() {
        return failReason;
    }

    public void setFailReason(int failReason) {
        this.failReason = failReason;
    }

    public long getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(long uploadTime) {
        this.uploadTime = uploadTime;
    }
}
