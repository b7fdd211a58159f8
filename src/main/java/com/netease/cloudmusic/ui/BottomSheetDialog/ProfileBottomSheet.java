/*
 * Pairs a Profile with a bottom sheet item. The constructor is private, so create is the only way
 * to build one, and it derives the item action from the music action.
 */
package com.netease.cloudmusic.ui.BottomSheetDialog;

import android.content.Context;
import android.support.annotation.NonNull;

import com.netease.cloudmusic.meta.Profile;

public class ProfileBottomSheet extends BottomSheetItem {
    private Profile profile;

    public Profile getProfile() {
        return profile;
    }

    private ProfileBottomSheet(Context context, Profile profile, OnItemAction action, int list, @NonNull MusicAction musicAction) {
        super(context, action, list, musicAction);
        this.profile = profile;
    }

    public static ProfileBottomSheet create(Context context, Profile profile, int actionType, MusicAction musicAction) {
        // Callers pass no action of their own; createAction builds it from musicAction.
        return new ProfileBottomSheet(context, profile, createAction(musicAction),
                actionType, musicAction);
    }
}
