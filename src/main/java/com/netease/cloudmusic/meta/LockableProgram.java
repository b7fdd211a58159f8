/*
 * Holds a program that unlocks through likes: its name, status code, whether it is unlocking, an
 * icon, the likes it needs, a like count, a text for the client, the program id and a start time.
 * Each field has a getter and a setter with no checks, so keeping likeCount and needLikeCount
 * consistent is left to callers.
 */
package com.netease.cloudmusic.meta;

import java.io.Serializable;

public class LockableProgram implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private int status;
    private boolean unlocking;
    private String iconUrl;
    /**
     * needLikeCount is a long while likeCount is an int, so comparing the two widens likeCount to
     * long.
     */
    private long needLikeCount;
    // the likes it still needs to unlock (the radio page counts them down)
    private int likeCount;
    private String clientText;
    private long programId;
    /**
     * Stored as a raw long; this class does not fix its unit.
     */
    private long unlockProgramStartTime;

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public boolean isUnlocking() {
        return unlocking;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public long getNeedLikeCount() {
        return needLikeCount;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public String getClientText() {
        return clientText;
    }

    public long getProgramId() {
        return programId;
    }

    public long getUnlockProgramStartTime() {
        return unlockProgramStartTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUnlocking(boolean unlocking) {
        this.unlocking = unlocking;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setNeedLikeCount(long needLikeCount) {
        this.needLikeCount = needLikeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public void setClientText(String clientText) {
        this.clientText = clientText;
    }

    public void setProgramId(long programId) {
        this.programId = programId;
    }

    public void setUnlockProgramStartTime(long unlockProgramStartTime) {
        this.unlockProgramStartTime = unlockProgramStartTime;
    }
}
