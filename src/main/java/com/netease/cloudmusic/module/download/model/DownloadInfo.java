/*
 * Holds one transfer row on top of DownloadRecord: the file name, source url, expected md5, save
 * path and an int type, the server's ETag and Last-Modified strings, and byte and time counters.
 * Each field is a plain value that the constructor or a setter stores and a getter returns
 * unchanged, and nothing here checks or derives them. The last four getters are aliases over
 * existing fields, so a row read through them shares storage with the download fields.
 */
package com.netease.cloudmusic.module.download.model;

import com.netease.cloudmusic.module.download.core.DownloadRecord;

public class DownloadInfo extends DownloadRecord {
    private String fileName;
    private String url;
    private String md5;
    private String savePath;
    private int type;

    /**
     * Server validator strings kept as received; no code here parses or compares them.
     */
    private String eTag;
    private String lastModified;
    private long downloadedBytes;
    private long totalBytes;
    private long startTime;

    public DownloadInfo(String fileName, String url, String md5, String savePath, int type) {
        this.fileName = fileName;
        this.url = url;
        this.md5 = md5;
        this.savePath = savePath;
        this.type = type;
    }

    /**
     * Leaves every reference field null and every number zero, so the row is filled through the
     * setters.
     */
    public DownloadInfo() {

    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /*
     * An upload row keeps its song's name in url, its path in fileName and its file length in
     * startTime; the upload list reads them by these names.
     */
    public String getName() {
        return getUrl();
    }

    public String getPath() {
        return getFileName();
    }

    /**
     * Because this reads startTime, setStartTime and getFileSize change the same value, and
     * writing a start time on an upload row overwrites its file length.
     */
    public long getFileSize() {
        return getStartTime();
    }

    /**
     * Comes from the upload time inherited from DownloadRecord, not from startTime.
     */
    public long getAddTime() {
        return getUploadTime();
    }
}
