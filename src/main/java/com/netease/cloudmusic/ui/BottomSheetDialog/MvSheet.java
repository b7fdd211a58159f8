/*
 * Bottom sheet item for an MV that holds the MV and an MvCallback so callers can read them back.
 * Because the constructor is private, create is the only entry point. It builds the item action
 * from the MusicAction with createAction and passes the caller's mask through to BottomSheetItem.
 */
package com.netease.cloudmusic.ui.BottomSheetDialog;

import android.content.Context;
import android.support.annotation.NonNull;

import com.netease.cloudmusic.callback.MvCallback;
import com.netease.cloudmusic.meta.MV;

public class MvSheet extends BottomSheetItem
{

    private MvCallback callback;
    private MV mv;

    public MvCallback getMvCallback() {
        return callback;
    }

    public MV getMv() {
        return mv;
    }

    private MvSheet(Context context, MV mv, OnItemAction onItemRewardAction, MvCallback mcb, int mask, @NonNull MusicAction musicAction){
        super(context, onItemRewardAction, mask, musicAction);
        this.mv = mv;
        callback = mcb;
    }

    public static MvSheet create(Context context, MV mv, int mask, MvCallback mcb, MusicAction musicAction) {
        return new MvSheet(context, mv, createAction(musicAction), mcb, mask, musicAction);
    }
}
