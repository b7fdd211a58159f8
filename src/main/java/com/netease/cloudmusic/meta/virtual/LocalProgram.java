package com.netease.cloudmusic.meta.virtual;

import com.netease.cloudmusic.meta.Program;

import java.util.ArrayList;

/**
 * A program as a file on this device: one downloaded (state and downloadFailReason follow the
 * download), or one the user recorded and is uploading (songIds are the songs used in it,
 * shareTypes where to share it once published, progress and uploadedPartCount how far the upload
 * got). playProgress is where listening stopped.
 */
public class LocalProgram extends Program {
    private static final long serialVersionUID = 1L;

    private String filePath;
    private String fileName;
    private int state;
    private int downloadFailReason;
    private long time;
    private int playProgress;
    private long progress;
    private long uploadedPartCount;
    private ArrayList<Long> songIds;
    private ArrayList<Integer> shareTypes;

    public String getFilePath() {
        return filePath;
    }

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

    public int getPlayProgress() {
        return playProgress;
    }

    public void setPlayProgress(int playProgress) {
        this.playProgress = playProgress;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public long getUploadedPartCount() {
        return uploadedPartCount;
    }

    public void setUploadedPartCount(long uploadedPartCount) {
        this.uploadedPartCount = uploadedPartCount;
    }

    public ArrayList<Long> getSongIds() {
        return songIds;
    }

    public void setSongIds(ArrayList<Long> songIds) {
        this.songIds = songIds;
    }

    public ArrayList<Integer> getShareTypes() {
        return shareTypes;
    }

    public void setShareTypes(ArrayList<Integer> shareTypes) {
        this.shareTypes = shareTypes;
    }
}
