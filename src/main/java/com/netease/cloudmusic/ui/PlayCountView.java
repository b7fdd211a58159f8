/*
 * An abstract image view that draws a formatted play count and a play icon over the top-right
 * corner of the image. setPlayCount stores the number, formats it, and creates the text paint the
 * first time the text is non-blank. onDraw then places the text using getNumMarginRight and
 * getNumMarginTop and puts the icon just to its left. Subclasses supply the icon resource and can
 * move it vertically through getPlayNumDrawableTopMargin.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

public abstract class PlayCountView extends NeteaseMusicSimpleDraweeView{

    protected final static int PADDING_TOP = NeteaseMusicUtils.dpToPx(4.0F);
    protected static final int PADDING_RIGHT = NeteaseMusicUtils.dpToPx(4.0F);
    protected static final int ICON_SPACING = NeteaseMusicUtils.dpToPx(1.0F);

    protected int playCount;
    protected String playCountText;

    protected Rect textBounds;
    protected int textHeight = 0;
    protected Paint textPaint;
    protected Drawable playIcon;

    public PlayCountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.layout_width,
                android.R.attr.layout_height
        });
        ta.recycle();
    }

    public abstract int getPlayNumDrawableRes();

    public void setPlayCount(int num) {
        this.playCount = num;
        this.playCountText = NeteaseMusicUtils.getPlayCountString(playCount);

        // The paint is built once and kept. A later blank count leaves it in place, but
        // hasPlayCount() then stops the drawing.
        if (hasPlayCount()) {
            if (textPaint == null) {
                textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                textPaint.setTextSize(NeteaseMusicUtils.dpToPx(11.0F));
            }
        }
    }

    public boolean hasPlayCount() {
        return StringUtils.isNotBlank(playCountText);
    }

    public int getNumMarginTop() {
        // Computed once and cached as the smaller of the heights measured for the two sample
        // strings, and used as the baseline y for drawText. Without a paint nothing is cached, and
        // only PADDING_TOP is returned.
        if (textHeight == 0) {
            if (textPaint != null) {
                Rect bounds = new Rect();
                textPaint.getTextBounds("10万", 0, "10万".length(), bounds);
                textHeight = Math.max(textHeight, bounds.height());

                textPaint.getTextBounds("10", 0, "10".length(), bounds);
                textHeight = Math.min(textHeight, bounds.height());
            }
        }
        return textHeight + PADDING_TOP;
    }

    public int getNumMarginRight() {
        if (textBounds == null) {
            textBounds = new Rect();
        }
        // Needs textPaint and playCountText to be set, which onDraw checks before calling. Returns
        // the text's left x so that its right edge sits PADDING_RIGHT from the view's right edge:
        // width 300, text 40 and padding 12 give 248.
        textPaint.getTextBounds(playCountText, 0, playCountText.length(), textBounds);
        return getWidth() - textBounds.width() - PADDING_RIGHT;
    }

    public int getPlayNumDrawableTopMargin() {
        return NeteaseMusicUtils.dpToPx(3.0F);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean isNightMode = NeteaseMusicApplication.getInstance().getThemeManager().isNightMode();
        if (hasPlayCount() && textPaint != null) {
            // The colour is chosen on every draw from the current night-mode setting.
            textPaint.setColor(NeteaseMusicApplication.getInstance().getResources().getColor(isNightMode? R.color.nightY3 : R.color.theme_color_fff));
            int leftMarginRight = getNumMarginRight();
            canvas.drawText(playCountText, 0, playCountText.length(), leftMarginRight, getNumMarginTop(), textPaint);
            if (playIcon == null) {
                Drawable icon = NeteaseMusicApplication.getInstance().getResources().getDrawable(getPlayNumDrawableRes());
                icon.setBounds(new Rect(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight()));
                // In night mode the icon gets alpha 178 out of 255. That choice stays cached with
                // the icon until reset() clears it.
                playIcon = isNightMode? NeteaseMusicUtils.getAlphaDrawable(icon, 178) : icon;
            }

            canvas.save();
            // Puts the icon's right edge ICON_SPACING to the left of the text's start.
            canvas.translate(leftMarginRight - playIcon.getIntrinsicWidth() - ICON_SPACING,
                    getPlayNumDrawableTopMargin());
            playIcon.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void reset() {
        // Clearing the cached icon makes the next draw reload it with the night-mode state current
        // at that time.
        playIcon = null;
        super.reset();
    }

}
