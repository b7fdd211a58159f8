/*
 * Serializable record of one comment: the author's Profile, its text and time, the thread and
 * resource it belongs to, the replied-to user with original content and status, and like state.
 * resObj can carry the resource object itself as any Serializable, so the comment stays
 * serializable with it. Every field is a plain getter and setter, with no checks between related
 * fields.
 */
package com.netease.cloudmusic.meta;

import com.netease.cloudmusic.meta.virtual.SpecialComment;
import java.io.Serializable;
import java.util.Map;

public class Comment implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * user and beRepliedUser are both Profiles and stay null until set.
     */
    private Profile user;
    private long commentId;
    private String threadId;
    private int resourceType;
    /**
     * Must be Serializable itself, or serializing the Comment fails.
     */
    private Serializable resObj;
    private String content;
    /**
     * A long kept as given; no unit is fixed here.
     */
    private long time;
    private long topCommentId;
    /**
     * resourceId and resourceType are set separately; nothing here checks that they fit together
     * or match threadId.
     */
    private long resourceId;
    private String resourceName;
    private String resourceImgUrl;
    private Profile beRepliedUser;
    private int originalStatus;
    private String originalContent;
    /**
     * Stored and returned as given; nothing here derives it from the other ids.
     */
    private long combindId;
    /**
     * liked and likedCount are set independently, so a caller that flips liked must also change
     * likedCount. For example, liking a comment with 4 likes needs setLiked(true) and
     * setLikedCount(5).
     */
    private boolean liked;
    private long likedCount;
    private long resourceUserId;
    /**
     * Written by both setNew and setNewComment and read by isNew; the two setters have the same
     * effect.
     */
    private boolean newComment;

    public Profile getUser() {
        return user;
    }

    public long getCommentId() {
        return commentId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public void setResourceType(int resourceType) {
        this.resourceType = resourceType;
    }

    public void setResObj(Serializable resObj) {
        this.resObj = resObj;
    }

    public String getContent() {
        return content;
    }

    public long getTime() {
        return time;
    }

    public long getTopCommentId() {
        return topCommentId;
    }

    public String getThreadId() {
        return threadId;
    }

    public long getResourceId() {
        return resourceId;
    }

    public int getResourceType() {
        return resourceType;
    }

    public String getResourceName() {
        return resourceName;
    }

    public Serializable getResObj() {
        return resObj;
    }

    public String getResourceImgUrl() {
        return resourceImgUrl;
    }

    public Profile getBeRepliedUser() {
        return beRepliedUser;
    }

    public int getOriginalStatus() {
        return originalStatus;
    }

    public String getOriginalContent() {
        return originalContent;
    }

    public long getCombindId() {
        return combindId;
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

    public long getResourceUserId() {
        return resourceUserId;
    }

    public void setNew(boolean newComment) {
        this.newComment = newComment;
    }

    public boolean isNew() {
        return newComment;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public void setUser(Profile user) {
        this.user = user;
    }

    public void setCommentId(long commentId) {
        this.commentId = commentId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setTopCommentId(long topCommentId) {
        this.topCommentId = topCommentId;
    }

    public void setResourceId(long resourceId) {
        this.resourceId = resourceId;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setResourceImgUrl(String resourceImgUrl) {
        this.resourceImgUrl = resourceImgUrl;
    }

    public void setBeRepliedUser(Profile beRepliedUser) {
        this.beRepliedUser = beRepliedUser;
    }

    public void setOriginalStatus(int originalStatus) {
        this.originalStatus = originalStatus;
    }

    public void setOriginalContent(String originalContent) {
        this.originalContent = originalContent;
    }

    public void setCombindId(long combindId) {
        this.combindId = combindId;
    }

    public void setResourceUserId(long resourceUserId) {
        this.resourceUserId = resourceUserId;
    }

    public void setNewComment(boolean newComment) {
        this.newComment = newComment;
    }
}
