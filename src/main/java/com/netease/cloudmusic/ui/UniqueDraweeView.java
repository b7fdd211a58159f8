/*
 * Draws a Fresco-loaded image and then a small resource drawable on top of it, inset by a fixed
 * padding from the top-left corner. setDrawableResource chooses the overlay and the image url. The
 * overlay is built lazily in onDraw and rebuilt when the resource id changes or the theme resets;
 * in night theme it is passed through NeteaseMusicUtils.getAlphaDrawable.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class UniqueDraweeView extends NeteaseMusicSimpleDraweeView {

    private static final int padding = NeteaseMusicUtils.dpToPx(4.0F);
    private Drawable drawable;
    private int drawableRes = -1;

    public UniqueDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.layout_width,
                android.R.attr.layout_height});
        a.recycle();
    }

    public void setDrawableResource(int rid, String url) {
        // The overlay is rebuilt only when the id changes, but the url is loaded on every call.
        boolean changed = drawableRes != rid;
        drawableRes = rid;
        if (changed) {
            updateDrawable();
        }
        FrescoImageHelper.setImage(this, url);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int saveCount = canvas.save();
        canvas.translate(padding, padding);
        // drawableRes starts at -1, so setDrawableResource must have set a real id before the
        // first draw reaches this lookup.
        if (drawable == null) {
            updateDrawable();
        }
        drawable.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    private void updateDrawable() {
        boolean isNightTheme = NeteaseMusicApplication.getInstance()
                .getThemeManager().isNightTheme();
        Drawable drawable1 = NeteaseMusicApplication.getInstance()
                .getResources().getDrawable(drawableRes);
        // Bounds are set to the drawable's intrinsic size, so it draws unscaled from the
        // translated origin.
        drawable1.setBounds(new Rect(0, 0, drawable1.getIntrinsicWidth(),
                drawable1.getIntrinsicHeight()));
        drawable = isNightTheme ? NeteaseMusicUtils.getAlphaDrawable(drawable1, 178) : drawable1;
    }

    @Override
    public void onThemeReset() {
        // Dropping the cached overlay makes the next draw rebuild it for the new theme.
        drawable = null;
        super.onThemeReset();
    }
}
