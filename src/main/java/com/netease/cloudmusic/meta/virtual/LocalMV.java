/*
 * An MV saved on this device, with its file path and name, download state, fail reason and time.
 * DownloadingEntry copies the state, fail reason and time from it when it builds a row.
 */
package com.netease.cloudmusic.meta.virtual;

import com.netease.cloudmusic.meta.MV;

/**
 * An MV downloaded to this device; state and downloadFailReason follow the download.
 */
public class LocalMV extends MV {
    private static final long serialVersionUID = 1L;

    private String filePath;
    private String fileName;
    private int state;
    private int downloadFailReason;
    private long time;

    public String getFilePath() {
        return filePath;
    }

    /**
     * This sets only the path. Unlike LocalMusicInfo.setFilePath, it does not derive fileName, so
     * the name must be set on its own.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getDownloadFailReason() {
        return downloadFailReason;
    }

    public void setDownloadFailReason(int downloadFailReason) {
        this.downloadFailReason = downloadFailReason;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
