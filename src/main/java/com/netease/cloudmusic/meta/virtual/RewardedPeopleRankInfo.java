/*
 * Holds one ranking entry: a name, a rank number, a cover url and the list of RewardUserInfo for
 * it.
 */
package com.netease.cloudmusic.meta.virtual;

import java.io.Serializable;
import java.util.List;

public class RewardedPeopleRankInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<RewardUserInfo> rewardUserInfos;
    private String name;
    private int rank;
    private String coverUrl;

    public List<RewardUserInfo> getRewardUserInfos() {
        return rewardUserInfos;
    }

    public String getName() {
        return name;
    }

    public int getRank() {
        return rank;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    /**
     * Stores the list reference itself, and getRewardUserInfos hands back that same reference, so
     * a change to the list shows through both.
     */
    public void setRewardUserInfos(List<RewardUserInfo> rewardUserInfos) {
        this.rewardUserInfos = rewardUserInfos;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }
}
