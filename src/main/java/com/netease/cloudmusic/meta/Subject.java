/*
 * Holds one subject item, the kind that a private message can also carry: id, three titles,
 * summary, two pictures, and the creator as both a name and a Profile. It also keeps a thread id,
 * counts for comments, likes and shares, and the time the item was added. Everything is a plain
 * get and set. liked and likedCount are set independently, so code that toggles a like must update
 * both itself, because nothing here keeps them in step.
 */
package com.netease.cloudmusic.meta;

import java.io.Serializable;

public class Subject implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    /**
     * The three title fields (title, subjectTitle and mainTitle) are stored separately. No getter
     * falls back from one to another, so an unset title stays null.
     */
    private String title;
    private String summary;
    private String rectanglePicUrl;
    private String coverUrl;
    /**
     * creatorName and creator are kept apart, so the name can be present while creator is null, or
     * the other way round.
     */
    private String creatorName;
    private int commentCount;
    private Profile creator;
    private String subjectTitle;
    private String url;
    private String mainTitle;
    /**
     * A String rather than a long like id. It is kept exactly as given, with no parsing.
     */
    private String threadId;
    private boolean liked;
    /**
     * A long, while commentCount and shareCount are ints.
     */
    private long likedCount;
    private int shareCount;
    /**
     * A long time value whose unit is not fixed in this class.
     */
    private long addTime;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getRectanglePicUrl() {
        return rectanglePicUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public Profile getCreator() {
        return creator;
    }

    public String getSubjectTitle() {
        return subjectTitle;
    }

    public String getUrl() {
        return url;
    }

    public String getMainTitle() {
        return mainTitle;
    }

    public String getThreadId() {
        return threadId;
    }

    public boolean isLiked() {
        return liked;
    }

    public long getLikedCount() {
        return likedCount;
    }

    public void setLikedCount(long likedCount) {
        this.likedCount = likedCount;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public int getShareCount() {
        return shareCount;
    }

    public long getAddTime() {
        return addTime;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setRectanglePicUrl(String rectanglePicUrl) {
        this.rectanglePicUrl = rectanglePicUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public void setCreator(Profile creator) {
        this.creator = creator;
    }

    public void setSubjectTitle(String subjectTitle) {
        this.subjectTitle = subjectTitle;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMainTitle(String mainTitle) {
        this.mainTitle = mainTitle;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }
}
