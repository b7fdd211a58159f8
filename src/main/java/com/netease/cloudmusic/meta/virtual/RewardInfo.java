/*
 * Holds whether a reward applies and its amount as a double; the flag and the amount are set
 * separately, so neither one changes the other.
 */
package com.netease.cloudmusic.meta.virtual;

import java.io.Serializable;

public class RewardInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean reward;
    private double rewardMoney;

    public boolean isReward() {
        return reward;
    }

    public double getRewardMoney() {
        return rewardMoney;
    }

    public void setReward(boolean reward) {
        this.reward = reward;
    }

    public void setRewardMoney(double rewardMoney) {
        this.rewardMoney = rewardMoney;
    }
}
