/*
 * Holds the lyric data loaded for one song, together with a type that tells how the load ended.
 * Two static factories build the empty results for a missing local file and for an error.
 * hasTranslation decides whether the translation text is fit to show. Every other member is a
 * plain getter or setter that stores values unchanged.
 */
package com.netease.cloudmusic.meta;

import com.netease.cloudmusic.utils.StringUtils;

import java.io.Serializable;

/**
 * The lyrics of one song as loaded: the LRC text with its version and contributor, the
 * translation and the karaoke (word-timed) lyric with theirs, and what the loader found
 * (lyricInfoType). lyricUserOffset is the shift in ms that the user chose, -1 when none.
 */
public class LyricInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Seven outcomes. The factories here produce only Lyric_Local_Miss and Lyric_Error; the rest
     * are set through setLyricInfoType.
     */
    public enum LyricInfoType {
        Lyric_Error, Lyric_In_Local, Lyric_Loaded_Or_Update, Lyric_Local_Miss, Lyric_No_Lyrics, Lyric_Not_Collected,
        Lyric_Version_Not_Update
    }

    private long musicId;
    private LyricInfoType lyricInfoType;
    private long lyricUserOffset = -1;
    private String lyric;
    private int lyricVersion;
    private String lyricUserName;
    private boolean qfy;
    private String translateLyric;
    private int translateVersion;
    private String transUserName;
    /**
     * The karaoke text and its version are kept apart from the LRC text and are not parsed here.
     */
    private String kalaokLyric;
    private int kalaokVersion;

    /**
     * Leaves lyricInfoType null and lyricUserOffset at -1 until they are set.
     */
    public LyricInfo() {
    }

    /**
     * Sets only the song id and the type. The texts stay null, the versions 0 and lyricUserOffset
     * -1, so hasTranslation on the result is false.
     */
    private static LyricInfo ofType(long musicId, LyricInfoType type) {
        LyricInfo info = new LyricInfo();
        info.musicId = musicId;
        info.lyricInfoType = type;
        return info;
    }

    /**
     * No lyric file of the song is on this device.
     */
    public static LyricInfo getNoLocalLyricLyricInfo(long musicId) {
        return ofType(musicId, LyricInfoType.Lyric_Local_Miss);
    }

    public static LyricInfo getErrorLyricInfo(long musicId) {
        return ofType(musicId, LyricInfoType.Lyric_Error);
    }

    /**
     * A translation counts when its version is positive and its text is neither blank nor the
     * text "null".
     */
    public boolean hasTranslation() {
        // The version is checked first, so a version of 0 returns false without looking at the
        // text. For example, version 3 with the text "null" gives false, and version 3 with
        // "[00:01.00]hi" gives true.
        return translateVersion > 0 && !StringUtils.isBlank(translateLyric) && !"null".equals(translateLyric);
    }

    public long getMusicId() {
        return musicId;
    }

    public void setMusicId(long musicId) {
        this.musicId = musicId;
    }

    public LyricInfoType getLyricInfoType() {
        return lyricInfoType;
    }

    public void setLyricInfoType(LyricInfoType lyricInfoType) {
        this.lyricInfoType = lyricInfoType;
    }

    public long getLyricUserOffset() {
        return lyricUserOffset;
    }

    /**
     * Takes any long. -1 is the value that means no user shift, so a real shift of -1 ms can't be
     * told apart from none.
     */
    public void setLyricUserOffset(long lyricUserOffset) {
        this.lyricUserOffset = lyricUserOffset;
    }

    public String getLyric() {
        return lyric;
    }

    public void setLyric(String lyric) {
        this.lyric = lyric;
    }

    public int getLyricVersion() {
        return lyricVersion;
    }

    public void setLyricVersion(int lyricVersion) {
        this.lyricVersion = lyricVersion;
    }

    public String getLyricUserName() {
        return lyricUserName;
    }

    public void setLyricUserName(String lyricUserName) {
        this.lyricUserName = lyricUserName;
    }

    public boolean isQfy() {
        return qfy;
    }

    public void setQfy(boolean qfy) {
        this.qfy = qfy;
    }

    public String getTranslateLyric() {
        return translateLyric;
    }

    public void setTranslateLyric(String translateLyric) {
        this.translateLyric = translateLyric;
    }

    public int getTranslateVersion() {
        return translateVersion;
    }

    public void setTranslateVersion(int translateVersion) {
        this.translateVersion = translateVersion;
    }

    public String getTransUserName() {
        return transUserName;
    }

    public void setTransUserName(String transUserName) {
        this.transUserName = transUserName;
    }

    public String getKalaokLyric() {
        return kalaokLyric;
    }

    public void setKalaokLyric(String kalaokLyric) {
        this.kalaokLyric = kalaokLyric;
    }

    public int getKalaokVersion() {
        return kalaokVersion;
    }

    public void setKalaokVersion(int kalaokVersion) {
        this.kalaokVersion = kalaokVersion;
    }
}
