package com.netease.cloudmusic.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.utils.FrescoImageHelper;

/**
 * An MV cover with its play count in the top right corner.
 */
public class MVDraweeView extends PlayCountView {

    public MVDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(String url) {
        FrescoImageHelper.setImage(this, url);
    }

    @Override
    public int getPlayNumDrawableRes() {
        return R.drawable.music_icn_mv;
    }
}
