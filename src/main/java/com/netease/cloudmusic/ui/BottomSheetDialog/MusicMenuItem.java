package com.netease.cloudmusic.ui.BottomSheetDialog;

import android.content.Context;

import com.netease.cloudmusic.meta.MusicInfo;

/**
 * A song menu entry that carries more than the song (the reward and comment entries).
 */
public class MusicMenuItem extends BottomSheetMenuItem {

    public MusicMenuItem(Context context, MusicInfo info, OnItemAction action, int type, MusicAction actionType) {
        super(context, info, action, type, actionType);
    }
}
