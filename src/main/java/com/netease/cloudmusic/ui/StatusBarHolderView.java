/*
 * Fills the status bar's height at the top of a layout and adjusts its background when the status
 * bar is not translucent: a color background is swapped for the color ThemeUtils.getStatusBarColor
 * derives from it, and any other background is darkened by a faint black overlay in onDraw.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class StatusBarHolderView extends View {

    /**
     * Read at each background change and each draw; changing it doesn't redo a background already
     * applied.
     */
    private boolean statusBarTranslucent = true;
    // Still false while the base constructor applies the layout background.
    private boolean fieldsInitialized = true;
    /**
     * Has no initializer, so the value set while the base constructor applies the layout
     * background is kept.
     */
    private boolean isColorBackground;

    public StatusBarHolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatusBarHolderView(Context context) {
        this(context, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is replaced by the status bar height with the parent's mode, so layout height
        // attributes only influence the mode.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(NeteaseMusicUtils.getStatusBarHeight(getContext()), MeasureSpec.getMode(heightMeasureSpec)));
    }


    /**
     * 如有需要，可以决定是否需要透明状态栏，默认为true
     */
    public void setStatusBarTranslucent(boolean translucent) {
        statusBarTranslucent = translucent;
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        isColorBackground = background instanceof ColorDrawable;
        boolean needCover = isColorBackground && fieldsInitialized && !statusBarTranslucent;
        if (needCover) {
            int color = ((ColorDrawable) background).getColor();
            color = ThemeUtils.getStatusBarColor(color);
            background = new ColorDrawable(color);
        }
        super.setBackgroundDrawable(background);
    }


    @Override
    public void setBackgroundColor(int color) {
        // Routed through setBackgroundDrawable so colors and resources get the same replacement.
        setBackgroundDrawable(new ColorDrawable(color));
    }

    @Override
    public void setBackgroundResource(int resid) {
        setBackgroundDrawable(getContext().getResources().getDrawable(resid));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isColorBackground && !statusBarTranslucent) {
            // Alpha 33 of 255 black shades backgrounds that weren't recolored above.
            canvas.drawARGB(33, 0, 0, 0);
        }
    }
}
