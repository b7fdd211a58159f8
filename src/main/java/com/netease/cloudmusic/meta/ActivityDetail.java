/*
 * Serializable bean for an activity's details: a main resource string with an int type, a thread
 * id, title, url, and comment and share counts. Each field is read and written through a plain
 * getter and setter with no checks, so an unset string stays null and an unset count stays 0.
 */
package com.netease.cloudmusic.meta;

import java.io.Serializable;

public class ActivityDetail implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Held as a string, not a number; nothing here parses it or ties it to mainResourceType.
     */
    private String mainResource;
    private String threadId;
    private int mainResourceType;
    private String title;
    private int commentCount;
    private int shareCount;
    private String url;

    public String getMainResource() {
        return mainResource;
    }

    public String getThreadId() {
        return threadId;
    }

    public int getMainResourceType() {
        return mainResourceType;
    }

    public String getTitle() {
        return title;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public int getShareCount() {
        return shareCount;
    }

    public String getUrl() {
        return url;
    }

    public void setMainResource(String mainResource) {
        this.mainResource = mainResource;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public void setMainResourceType(int mainResourceType) {
        this.mainResourceType = mainResourceType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
