/*
 * Pairs a Radio with a bottom sheet item. Create derives the item action from the music action and
 * calls the private constructor, which stores the radio for getRadio.
 */
package com.netease.cloudmusic.ui.BottomSheetDialog;

import android.content.Context;
import android.support.annotation.NonNull;

import com.netease.cloudmusic.meta.Radio;

public class RadioBottomSheet extends BottomSheetItem {
    private Radio radio;

    private RadioBottomSheet(Context context, Radio radio, OnItemAction action, int actionType, @NonNull MusicAction musicAction) {
        super(context, action, actionType, musicAction);
        this.radio = radio;
    }

    public Radio getRadio() {
        return radio;
    }

    /**
     * The radio is not checked, so getRadio returns whatever was passed here, null included.
     */
    public static RadioBottomSheet create(Context context, Radio radio, int actionType, MusicAction musicAction) {
        return new RadioBottomSheet(context, radio, createAction(musicAction),
                actionType, musicAction);
    }
}
