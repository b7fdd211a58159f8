package com.netease.cloudmusic.ui.BottomSheetDialog;

import android.content.Context;

import com.netease.cloudmusic.fragment.DailyRcmdMusicFragment;
import com.netease.cloudmusic.meta.MusicInfo;

public class DailyRcmdSheet extends BottomSheetMenuItem
{

    public DailyRcmdMusicFragment.MusicChangeListener getMusicChangeListener() {
        return dailyRcmdListener;
    }

    private DailyRcmdMusicFragment.MusicChangeListener dailyRcmdListener;

    /**
     * Always passes 15 to the superclass instead of taking it from the caller, unlike MvSheet. The
     * listener is kept only so getMusicChangeListener can hand it back.
     */
    public DailyRcmdSheet(Context context, MusicInfo music, BottomSheetItem.OnItemAction onItemRewardAction, MusicAction musicAction, DailyRcmdMusicFragment.MusicChangeListener dailyRcmdListener){
        super(context, music, onItemRewardAction, 15, musicAction);
        this.dailyRcmdListener = dailyRcmdListener;
    }

    /**
     * The item action is built from musicAction, and the same musicAction is also passed on
     * directly.
     */
    public static DailyRcmdSheet create(Context context, MusicInfo musicInfo, MusicAction musicAction, DailyRcmdMusicFragment.MusicChangeListener dailyRcmdListener) {
        return new DailyRcmdSheet(context, musicInfo, createAction(musicAction), musicAction, dailyRcmdListener);
    }
}
