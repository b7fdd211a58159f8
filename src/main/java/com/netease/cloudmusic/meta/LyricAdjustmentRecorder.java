package com.netease.cloudmusic.meta;

import java.io.Serializable;

/**
 * The shift (ms) the user gave a song's lyric, and the lyric version it was set for. An offset of
 * -1 means none is set.
 */
public class LyricAdjustmentRecorder implements Serializable {
    private static final long serialVersionUID = 1L;

    private long offset = -1;
    private int lyricVersion;

    public LyricAdjustmentRecorder() {
    }

    public LyricAdjustmentRecorder(long offset, int lyricVersion) {
        this.offset = offset;
        this.lyricVersion = lyricVersion;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public int getLyricVersion() {
        return lyricVersion;
    }

    public void setLyricVersion(int lyricVersion) {
        this.lyricVersion = lyricVersion;
    }
}
