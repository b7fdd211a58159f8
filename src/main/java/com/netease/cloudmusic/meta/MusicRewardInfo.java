/*
 * Mutable serializable description of one reward: what is rewarded (item id, artist id and type),
 * a target id, a reward count, whether a reward is allowed, and display strings with two picture
 * urls. Callers build it with the three-value constructor and fill the rest through setters; every
 * field stays writable afterward, the three constructor values included.
 */
package com.netease.cloudmusic.meta;

import java.io.Serializable;

public class MusicRewardInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int rewardType;
    private long rewardArtistId;
    private long itemId;
    private long targetId;
    private String rewardSongName;
    private long rewardCount;
    private String artistName;
    private String albumName;
    private String djCategory;
    private String djRadioName;
    private boolean canReward;
    private String albumPicUrl;
    private String djCoverUrl;

    /**
     * Private, so code outside the class can't make an instance without itemId, rewardArtistId and
     * rewardType; it leaves every field at its default.
     */
    private MusicRewardInfo() {
    }

    /**
     * What to reward: the song or program itemId (rewardType 1 or 2) and its artist.
     */
    public MusicRewardInfo(long itemId, long rewardArtistId, int rewardType) {
        // Only these three fields are set: targetId and rewardCount start at 0, canReward at false
        // and every string at null until its setter runs.
        this.itemId = itemId;
        this.rewardArtistId = rewardArtistId;
        this.rewardType = rewardType;
    }

    public int getRewardType() {
        return rewardType;
    }

    public long getRewardArtistId() {
        return rewardArtistId;
    }

    public long getItemId() {
        return itemId;
    }

    public long getTargetId() {
        return targetId;
    }

    public String getRewardSongName() {
        return rewardSongName;
    }

    public long getRewardCount() {
        return rewardCount;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getDjCategory() {
        return djCategory;
    }

    public String getDjRadioName() {
        return djRadioName;
    }

    /**
     * False unless setCanReward(true) has run, so a newly built instance reports that no reward is
     * allowed.
     */
    public boolean isCanReward() {
        return canReward;
    }

    public String getAlbumPicUrl() {
        return albumPicUrl;
    }

    public String getDjCoverUrl() {
        return djCoverUrl;
    }

    public void setRewardSongName(String rewardSongName) {
        this.rewardSongName = rewardSongName;
    }

    public void setRewardCount(long rewardCount) {
        this.rewardCount = rewardCount;
    }

    public void setRewardType(int rewardType) {
        this.rewardType = rewardType;
    }

    public void setRewardArtistId(long rewardArtistId) {
        this.rewardArtistId = rewardArtistId;
    }

    /**
     * Replaces the item given at construction; nothing here keeps itemId, rewardType and
     * rewardArtistId consistent with each other.
     */
    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public void setTargetId(long targetId) {
        this.targetId = targetId;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public void setDjCategory(String djCategory) {
        this.djCategory = djCategory;
    }

    public void setDjRadioName(String djRadioName) {
        this.djRadioName = djRadioName;
    }

    public void setCanReward(boolean canReward) {
        this.canReward = canReward;
    }

    public void setAlbumPicUrl(String albumPicUrl) {
        this.albumPicUrl = albumPicUrl;
    }

    public void setDjCoverUrl(String djCoverUrl) {
        this.djCoverUrl = djCoverUrl;
    }
}
