/*
 * Holds the social state of one resource, keyed by resourceId: how many praised, commented on,
 * subscribed to and listened to it, and whether it is praised or subscribed. Each flag and each
 * count is its own field, so setPraised does not move praiseCount and setSubscribed does not move
 * subscribedCount; a caller that toggles one has to update the other to keep them in step.
 */
package com.netease.cloudmusic.meta.virtual;

import java.io.Serializable;

public class ResourceInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The counts are ints, and each setter stores the value as given, with no check against
     * negatives.
     */
    private int praiseCount;
    private boolean praised;
    private long resourceId;
    private int commentCount;
    private boolean subscribed;
    private int subscribedCount;
    private int listenCount;

    public int getPraiseCount() {
        return praiseCount;
    }

    public boolean isPraised() {
        return praised;
    }

    public long getResourceId() {
        return resourceId;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public int getSubscribedCount() {
        return subscribedCount;
    }

    public int getListenCount() {
        return listenCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public void setPraiseCount(int praiseCount) {
        this.praiseCount = praiseCount;
    }

    public void setPraised(boolean praised) {
        this.praised = praised;
    }

    public void setListenCount(int listenCount) {
        this.listenCount = listenCount;
    }

    public void setSubscribedCount(int subscribedCount) {
        this.subscribedCount = subscribedCount;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public void setResourceId(long resourceId) {
        this.resourceId = resourceId;
    }
}
