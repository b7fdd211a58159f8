/*
 * Holds a short summary of a playlist: its cover, name, creator profile, quality flag, play count,
 * id, tag and a copy line. Each field has a plain getter and setter that does no checks. The class
 * is Serializable with a fixed version id.
 */
package com.netease.cloudmusic.meta;

import java.io.Serializable;

public class PlayListSimple implements Serializable {
    /**
     * Kept at 1 so that copies serialized earlier still load after compatible changes to the
     * fields. Removing fields or changing their types can still break reading those copies.
     */
    private static final long serialVersionUID = 1L;

    private boolean hasMainPlaylistEntrance;
    private String coverUrl;
    private String name;
    private Profile createUser;
    private boolean highQuality;
    private int playCount;
    private long id;
    /**
     * Tag's equals and hashCode compare only name and resource type. Two playlists' tags can
     * therefore be equal while their hotQuality flags differ.
     */
    private Tag tag;
    private String copyWriter;

    public boolean isHasMainPlaylistEntrance() {
        return hasMainPlaylistEntrance;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getName() {
        return name;
    }

    public Profile getCreateUser() {
        return createUser;
    }

    public boolean isHighQuality() {
        return highQuality;
    }

    public int getPlayCount() {
        return playCount;
    }

    public long getId() {
        return id;
    }

    public Tag getTag() {
        return tag;
    }

    public String getCopyWriter() {
        return copyWriter;
    }

    public void setHasMainPlaylistEntrance(boolean hasMainPlaylistEntrance) {
        this.hasMainPlaylistEntrance = hasMainPlaylistEntrance;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCreateUser(Profile createUser) {
        this.createUser = createUser;
    }

    public void setHighQuality(boolean highQuality) {
        this.highQuality = highQuality;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTag(Tag tag) {
        this.tag = tag;
    }

    public void setCopyWriter(String copyWriter) {
        this.copyWriter = copyWriter;
    }
}
