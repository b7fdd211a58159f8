package com.netease.cloudmusic.meta.virtual;

import com.netease.cloudmusic.meta.MusicInfo;

import java.util.List;

/**
 * A song found by a search: the other versions folded under it (until the user opens them), the
 * lyric passage that matched with the matching [start, end) ranges in it, and whether the song
 * itself was one of another's folded versions.
 */
public class SearchMusicInfo extends MusicInfo {
    private static final long serialVersionUID = 1L;

    private List<MusicInfo> foldSongs;
    private boolean selfFolded;
    private String lrc;
    private int[][] lrcRanges;

    public List<MusicInfo> getFoldSongs() {
        return foldSongs;
    }

    public void setFoldSongs(List<MusicInfo> foldSongs) {
        this.foldSongs = foldSongs;
    }

    public boolean isSelfFolded() {
        return selfFolded;
    }

    public void setSelfFolded(boolean selfFolded) {
        this.selfFolded = selfFolded;
    }

    public String getLrc() {
        return lrc;
    }

    public void setLrc(String lrc) {
        this.lrc = lrc;
    }

    public int[][] getLrcRanges() {
        return lrcRanges;
    }

    public void setLrcRanges(int[][] lrcRanges) {
        this.lrcRanges = lrcRanges;
    }
}
