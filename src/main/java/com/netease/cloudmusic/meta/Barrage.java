/*
 * Serializable record of one barrage message in a live: its liveId, the sender's userId, nickname
 * and avatar url, an artist id and name, the text content, an int color, a uuid string and
 * createTime. liveId and artistId have setters but no getters here; the other fields can be read
 * back.
 */
package com.netease.cloudmusic.meta;

import java.io.Serializable;

public class Barrage implements Serializable {
    private static final long serialVersionUID = 1L;

    private long liveId;
    private String nickname;
    private long artistId;
    private String artistName;
    private String content;
    /**
     * An int as given by the caller; no color format is applied here.
     */
    private int color;
    /**
     * Held as a string and never generated here, so an unset uuid is null.
     */
    private String uuid;
    private long userId;
    private String avatarUrl;
    private long createTime;

    public void setLiveId(long liveId) {
        this.liveId = liveId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setArtistId(long artistId) {
        this.artistId = artistId;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getUuid() {
        return uuid;
    }

    public String getContent() {
        return content;
    }

    public int getColor() {
        return color;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public long getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
