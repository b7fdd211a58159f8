package com.netease.cloudmusic.fragment;

import android.view.View;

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

    /**
     * Asks where the new photo comes from (camera or gallery), with resId as the dialog's title.
     */
    protected void showToastResId(int resId) {
        showImageSourceDialog(resId);
    }
}
