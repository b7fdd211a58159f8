package com.netease.cloudmusic.fragment;

import android.view.View;

import com.netease.cloudmusic.PlaybackDialogs;

/**
 * Base of the pages that pick a photo of their own: the profile's avatar and background, a
 * program's cover.
 */
public abstract class PhotoPickFragment extends ImagePickerFragment {

    /**
     * Gives the page's root view the page background of the current theme.
     */
    protected void initBaseViews(View view) {
        applyBackground(view);
    }

    protected void showToastResId(int resId) {
        PlaybackDialogs.showToastResId(resId);
    }
}
