/*
 * Menu row that keeps a delete listener next to its music data, and whose factory builds the click
 * handler from the same action type it records.
 */
package com.netease.cloudmusic.ui.BottomSheetDialog;

import android.content.Context;

import com.netease.cloudmusic.fragment.TrashMusicFragment;
import com.netease.cloudmusic.meta.MusicInfo;

/**
 * Menu row with the fixed sort index 16. It holds the OnDeleteListener, which getRestoreListener
 * returns.
 */
public class CommentItem extends MusicMenuItem {
    /**
     * Set only by the constructor and never reassigned, so getRestoreListener returns exactly what
     * was passed in, including null.
     */
    private TrashMusicFragment.OnDeleteListener sourceData;


    public CommentItem(Context context, MusicInfo musicInfo, BottomSheetMenuItem.OnItemAction action, MusicAction actionType, TrashMusicFragment.OnDeleteListener sourceData) {
        super(context, musicInfo, action, 16, actionType);
        this.sourceData = sourceData;
    }

    public TrashMusicFragment.OnDeleteListener getRestoreListener() {
        return sourceData;
    }

    /**
     * The OnItemAction comes from createAction(actionType), so one value drives both the click
     * behaviour and getActionType.
     */
    public static CommentItem create(Context context, MusicInfo musicInfo, MusicAction actionType, TrashMusicFragment.OnDeleteListener sourceData) {
        return new CommentItem(context, musicInfo, createAction(actionType), actionType, sourceData);
    }
}
