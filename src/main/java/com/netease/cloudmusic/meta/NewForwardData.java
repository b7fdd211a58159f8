/*
 * Adds to UserTrack a group of at-prefixed fields (a comment, its id, a user, a time and an int
 * type), a further UserTrack, an int resource type and an unread flag. All of them are read and
 * written through plain accessors with no checks.
 */
package com.netease.cloudmusic.meta;

public class NewForwardData extends UserTrack {
    private static final long serialVersionUID = 1L;

    private Comment atComment;
    /**
     * A separate UserTrack held by reference next to the one this object itself is, so the two can
     * differ; null until set.
     */
    private UserTrack eventOrCommentEvent;
    private int atType;
    /**
     * Written by both setNew and setNewData and read by isNew; false until either of them runs.
     */
    private boolean newData;
    private long atCommentId;
    private Profile atUser;
    private long atTime;
    private int resourceType;

    public Comment getAtComment() {
        return atComment;
    }

    public UserTrack getEventOrCommentEvent() {
        return eventOrCommentEvent;
    }

    public int getAtType() {
        return atType;
    }

    public void setNew(boolean newData) {
        this.newData = newData;
    }

    public boolean isNew() {
        return newData;
    }

    public long getAtCommentId() {
        return atCommentId;
    }

    public Profile getAtUser() {
        return atUser;
    }

    public long getAtTime() {
        return atTime;
    }

    public int getResourceType() {
        return resourceType;
    }

    public void setAtComment(Comment atComment) {
        this.atComment = atComment;
    }

    public void setEventOrCommentEvent(UserTrack eventOrCommentEvent) {
        this.eventOrCommentEvent = eventOrCommentEvent;
    }

    public void setAtType(int atType) {
        this.atType = atType;
    }

    public void setNewData(boolean newData) {
        this.newData = newData;
    }

    public void setAtCommentId(long atCommentId) {
        this.atCommentId = atCommentId;
    }

    public void setAtUser(Profile atUser) {
        this.atUser = atUser;
    }

    public void setAtTime(long atTime) {
        this.atTime = atTime;
    }

    public void setResourceType(int resourceType) {
        this.resourceType = resourceType;
    }
}
