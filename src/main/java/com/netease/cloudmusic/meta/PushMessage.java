/*
 * Holds per-category integer counters, a message string and a theme flag, and adds some of the
 * counters together. getNewMessageBoxCount adds comment, at, notice and msg, and getTotalMoreCount
 * adds follow to that. event, celebrityCount and count are left out of both sums.
 */
package com.netease.cloudmusic.meta;

public class PushMessage {

    private int at;
    private int celebrityCount;
    private int notice;
    private int msg;
    private int follow;
    private String pushMsg;
    private int comment;
    private int event;
    private boolean hasNewTheme;
    /**
     * Read and written only through getNewFiendCount and setNewFiendCount; toString prints it as
     * "count".
     */
    private int count;

    public int getAt() {
        return at;
    }

    public void setAt(int at) {
        this.at = at;
    }

    public int getCelebrityCount() {
        return celebrityCount;
    }

    public void setCelebrityCount(int celebrityCount) {
        this.celebrityCount = celebrityCount;
    }

    public int getNotice() {
        return notice;
    }

    public void setNotice(int notice) {
        this.notice = notice;
    }

    public int getMsg() {
        return msg;
    }

    public void setMsg(int msg) {
        this.msg = msg;
    }

    public int getFollow() {
        return follow;
    }

    public void setFollow(int follow) {
        this.follow = follow;
    }

    public String getPushMsg() {
        return pushMsg;
    }

    public void setPushMsg(String pushMsg) {
        this.pushMsg = pushMsg;
    }

    public int getComment() {
        return comment;
    }

    public void setComment(int comment) {
        this.comment = comment;
    }

    public int getEvent() {
        return event;
    }

    public void setEvent(int event) {
        this.event = event;
    }

    public int getNewFiendCount() {
        return count;
    }

    public void setNewFiendCount(int count) {
        this.count = count;
    }

    public boolean isHasNewTheme() {
        return hasNewTheme;
    }

    public void setHasNewTheme(boolean hasNewTheme) {
        this.hasNewTheme = hasNewTheme;
    }

    public int getNewMessageBoxCount() {
        // Example: comment 2, at 1, notice 0 and msg 3 give 6. This is a plain int sum, so very
        // large counts would wrap around.
        return getComment() + getAt() + getNotice() + getMsg();
    }

    public int getTotalMoreCount(){
        // With follow 4, the example above gives 10.
        return getNewMessageBoxCount() + getFollow();
    }

    @Override
    public String toString() {
        return "PushMessage{" +
                "at=" + at +
                ", notice=" + notice +
                ", msg=" + msg +
                ", follow=" + follow +
                ", pushMsg='" + pushMsg + '\'' +
                ", comment=" + comment +
                ", event=" + event +
                ", celebrityCount=" + celebrityCount +
                ", hasNewTheme=" + hasNewTheme +
                ", count=" + count +
                '}';
    }
}
