package com.netease.cloudmusic.meta;

/**
 * A line of an LRC lyric, with the translation shown under it. index is its position in the
 * lyric; share marks it chosen for sharing.
 */
public class CommonLyricLine extends LyricLine {
    private static final long serialVersionUID = 1L;

    private String translateContent;
    private int index;
    private boolean share;

    /**
     * A line outside the timeline, never the current one.
     */
    public CommonLyricLine(String content) {
        this(content, 0, -1);
    }

    public CommonLyricLine(String content, int startTime, int endTime) {
        super(content, startTime, endTime);
    }

    public String getTranslateContent() {
        return translateContent;
    }

    public void setTranslateContent(String translateContent) {
        this.translateContent = translateContent;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isShare() {
        return share;
    }

    public void setShare(boolean share) {
        this.share = share;
    }
}
