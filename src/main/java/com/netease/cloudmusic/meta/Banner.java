/*
 * Serializable banner: a target given by an int type and a long id, an optional MusicInfo or
 * Program and an activity url, plus name, image url, type title and title color. Every field is a
 * plain getter and setter pair.
 */
package com.netease.cloudmusic.meta;

import java.io.Serializable;
import java.util.List;

public class Banner implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Set separately from targetId, musicInfo, program and activityUrl; nothing here checks that
     * they agree.
     */
    private int targetType;
    private String typeTitle;
    /**
     * Defaults to 0 when not set.
     */
    private long targetId;
    private String activityUrl;
    /**
     * Null unless set, so a reader should check it before use.
     */
    private MusicInfo musicInfo;
    private String name;
    private Program program;
    private String imageUrl;
    /**
     * Kept as a string; turning it into a color is left to whoever reads it.
     */
    private String titleColor;

    public int getTargetType() {
        return targetType;
    }

    public String getTypeTitle() {
        return typeTitle;
    }

    public long getTargetId() {
        return targetId;
    }

    public String getActivityUrl() {
        return activityUrl;
    }

    public MusicInfo getMusicInfo() {
        return musicInfo;
    }

    public String getName() {
        return name;
    }

    public Program getProgram() {
        return program;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public void setTypeTitle(String typeTitle) {
        this.typeTitle = typeTitle;
    }

    public void setTargetId(long targetId) {
        this.targetId = targetId;
    }

    public void setActivityUrl(String activityUrl) {
        this.activityUrl = activityUrl;
    }

    public void setMusicInfo(MusicInfo musicInfo) {
        this.musicInfo = musicInfo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProgram(Program program) {
        this.program = program;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setTitleColor(String titleColor) {
        this.titleColor = titleColor;
    }
}
