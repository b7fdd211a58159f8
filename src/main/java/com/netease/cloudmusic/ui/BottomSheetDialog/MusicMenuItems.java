package com.netease.cloudmusic.ui.BottomSheetDialog;

import android.content.Context;

import com.netease.cloudmusic.callback.MusicInfoCallback;
import com.netease.cloudmusic.meta.MusicInfo;

import java.util.ArrayList;

/** The song menu of BottomSheetMenuFactory under the name the song lists call it by. */
public class MusicMenuItems extends BottomSheetMenuFactory {
    public static ArrayList<BottomSheetMenuItem> build(Context context, MusicInfo item, int type, MusicInfoCallback deleteCallback) {
        return getMusicMenuItemsByType(context, item, type, deleteCallback);
    }
}
