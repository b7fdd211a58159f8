/*
 * Carries one upload record, the bucket, object name, token, file id, md5 and context, between
 * callers and the "upload" table. All fields start unset: the strings are null and fileId is 0
 * until a setter or UploadDao.queryUpload fills them.
 */
package com.netease.cloudmusic.module.transfer.upload.nos;

public class UploadInfo {
    private String bucketName;
    private String objectName;
    private String token;
    private long fileId;
    private String md5;
    private String filePath;
    private String context;

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }
}
