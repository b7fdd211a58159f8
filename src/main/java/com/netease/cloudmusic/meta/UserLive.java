/*
 * A Profile subclass that adds a vote count and a rank string. Its constructor copies selected
 * fields from an existing Profile.
 */
package com.netease.cloudmusic.meta;

public class UserLive extends Profile {

    private int votedCount;
    private String rank;

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    /**
     * profile must be non-null. Only user name, nickname, user id, avatar URL and image id, user
     * type, auth status and VIP type are copied; every other Profile field keeps its default.
     */
    public UserLive(Profile profile, int votedCount) {
        this.setUserName(profile.getUserName());
        this.setNickname(profile.getNickname());
        this.setUserId(profile.getUserId());
        this.setAvatarUrl(profile.getAvatarUrl());
        this.setAvatarImgId(profile.getAvatarImgId());
        this.setUserType(profile.getUserType());
        this.setAuthStatus(profile.getAuthStatus());
        this.setVipType(profile.getVipType());
        this.votedCount = votedCount;
    }

    public int getVotedCount() {
        return votedCount;
    }

    public void setVotedCount(int votedCount) {
        this.votedCount = votedCount;
    }
}
