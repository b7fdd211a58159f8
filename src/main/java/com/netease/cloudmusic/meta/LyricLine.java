package com.netease.cloudmusic.meta;

import java.io.Serializable;

/**
 * One line of a timed lyric, shown from startTime (ms) until endTime.
 */
public class LyricLine implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String content;
    protected int startTime;
    protected int endTime;

    public LyricLine() {
    }

    public LyricLine(String content, int startTime, int endTime) {
        this.content = content;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Whether the line is the one shown at the given time: from its start, up to but not
     * including its end.
     */
    public boolean isInTime(long time) {
        return time >= startTime && time < endTime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public int getDuration() {
        return endTime - startTime;
    }
}
