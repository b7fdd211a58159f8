package com.netease.cloudmusic.ui.BottomSheetDialog;

import android.content.Context;

import com.netease.cloudmusic.meta.MusicInfo;

public class MusicInfoBottomSheet extends BottomSheetMenuItem {

    public interface OnActionListener {
        void onAction();

        /** onQualityClick: the name BottomSheetItem calls onAction by. */
        default void onQualityClick() {
            onAction();
        }
    }


    private OnActionListener listener;

    public MusicInfoBottomSheet(Context context, MusicInfo musicInfo, OnActionListener listener, int actionType, MusicAction musicAction) {
        // The item action comes from the music action. The listener is not passed to the superclass
        // but kept here for getQualityListener.
        super(context, musicInfo, createAction(musicAction), actionType, musicAction);
        this.listener = listener;
    }

    public OnActionListener getQualityListener() {
        return listener;
    }
}
