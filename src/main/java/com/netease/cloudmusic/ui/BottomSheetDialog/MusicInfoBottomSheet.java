package com.netease.cloudmusic.ui.BottomSheetDialog;

import android.content.Context;

import com.netease.cloudmusic.meta.MusicInfo;

public class MusicInfoBottomSheet extends BottomSheetMenuItem {

    public interface OnActionListener {
        void onAction();
    }


    private OnActionListener listener;

    public MusicInfoBottomSheet(Context context, MusicInfo musicInfo, OnActionListener listener, int actionType, BaseActivity activity) {
        // The item action comes from the activity. The listener is not passed to the superclass
        // but kept here for createRewardAction.
        super(context, musicInfo, createAction(activity), actionType, activity);
        this.listener = listener;
    }

    public OnActionListener createRewardAction() {
        return listener;
    }
}
