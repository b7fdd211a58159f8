/*
 * Builds button backgrounds in semi-transparent white through
 * NeteaseMusicUtils.createButtonDrawable, each taking its height from a dimension resource; the
 * selectable background reuses the barcode button style.
 */
package com.netease.cloudmusic.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.netease.cloudmusic.coolpad.R;

public class ButtonDrawables {
    public static Drawable getOpenOfflineButtonDrawable(Context context) {
        return NeteaseMusicUtils.createButtonDrawable(context, NeteaseMusicUtils.getDimen(R.dimen.openOfflineButtonHeight),
                3, 0x33FFFFFF, 0, 0x33FFFFFF);
    }

    public static Drawable getMyBarcodeButtonDrawable(Context context) {
        return NeteaseMusicUtils.createButtonDrawable(context, NeteaseMusicUtils.getDimen(R.dimen.myBarcodeButtonHeight),
                0, 0x33FFFFFF, 0, 0x1AFFFFFF);
    }

    public static Drawable getSelectableBackground(Context context) {
        return getMyBarcodeButtonDrawable(context);
    }
}
