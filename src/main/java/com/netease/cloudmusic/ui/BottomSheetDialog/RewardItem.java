/*
 * Menu row for a reward action that carries a MusicRewardInfo. MusicActionDialog casts reward rows
 * to this type to read the item id and to store the fetched reward count.
 */
package com.netease.cloudmusic.ui.BottomSheetDialog;

import android.content.Context;

import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.MusicRewardInfo;

public class RewardItem extends MusicMenuItem {
    private MusicRewardInfo rewardInfo;
    private String rewardCountText;
    /**
     * This is separate from the sort index passed to the superclass. The constructor leaves it
     * unset, so getSource returns 0 until logClickCode stores a value.
     */
    private int sortIndex;


    public RewardItem(Context context, MusicRewardInfo rewardData, MusicInfo musicInfo, BottomSheetMenuItem.OnItemAction action, int sortIndex, MusicAction actionType) {
        super(context, musicInfo, action, sortIndex, actionType);
        rewardInfo = rewardData;
    }

    public MusicRewardInfo getRewardInfo() {
        return rewardInfo;
    }

    /**
     * Returns null until setRewardCountText has been called.
     */
    public String getRewardName() {
        return rewardCountText;
    }

    public void setRewardCountText(String text) {
        rewardCountText = text;
    }

    public int getSource() {
        return sortIndex;
    }

    public void logClickCode(int clickCode) {
        sortIndex = clickCode;
    }
}
