package com.netease.cloudmusic.ui.BottomSheetDialog;

import android.content.Context;

import com.netease.cloudmusic.meta.virtual.LocalMusicOtherEntry;

public class LocalMusicOtherSheet extends BottomSheetItem {
    private LocalMusicOtherSheet.OnEntryClickListener listener;
    private LocalMusicOtherEntry entry;


    /**
     * The listener argument is only stored for getActionListener. The superclass gets an action
     * built from musicAction and the fixed value 12.
     */
    public LocalMusicOtherSheet(Context context, LocalMusicOtherSheet.OnEntryClickListener onItemRewardAction, MusicAction musicAction,LocalMusicOtherEntry entry) {
        super(context, createAction(musicAction), 12, musicAction);
        this.listener = onItemRewardAction;
        this.entry = entry;
    }

    public LocalMusicOtherSheet.OnEntryClickListener getActionListener() {
        return listener;
    }

    public LocalMusicOtherEntry getLocalMusicGroup() {
        return entry;
    }

    /**
     * The entry and musicAction are passed back so a listener can tell which entry was chosen.
     */
    public interface OnEntryClickListener {
        void onEntryClick(LocalMusicOtherEntry entry, MusicAction musicAction);

        /** onLocalMusicAction: the name BottomSheetItem calls onEntryClick by. */
        default void onLocalMusicAction(LocalMusicOtherEntry entry, MusicAction musicAction) {
            onEntryClick(entry, musicAction);
        }
    }
}
