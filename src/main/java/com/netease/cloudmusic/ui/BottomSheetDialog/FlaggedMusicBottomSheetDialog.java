/*
 * Music menu item of item type 1 that also carries a flag, which canDownloadDirectly reports.
 */
package com.netease.cloudmusic.ui.BottomSheetDialog;

import android.content.Context;

import com.netease.cloudmusic.meta.MusicInfo;

public class FlaggedMusicBottomSheetDialog extends BottomSheetMenuItem {

    private boolean flag;

    public FlaggedMusicBottomSheetDialog(Context context, MusicInfo dataSource, BottomSheetItem.OnItemAction action, MusicAction musicAction,
                                         boolean flag) {
        // Type 1 is fixed here, and the flag is kept only in this subclass.
        super(context, dataSource, action, 1, musicAction);
        this.flag = flag;
    }

    /**
     * The item action comes from createAction(musicAction), and musicAction is also passed on
     * separately.
     */
    public static FlaggedMusicBottomSheetDialog createFlagged(Context context, boolean flag, MusicInfo info, MusicAction musicAction) {
        return new FlaggedMusicBottomSheetDialog(context, info, createAction(musicAction), musicAction, flag);
    }

    public boolean canDownloadDirectly(){
        return flag;
    }
}
