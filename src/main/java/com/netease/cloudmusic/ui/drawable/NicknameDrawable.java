/*
 * Keeps the non-null badges in order and lays them out in a row. The intrinsic width sums a gap
 * plus each badge's width, and the height is the tallest badge's. draw places each badge after its
 * gap, centred on the middle of the bounds. The nested touch listener finds the right compound
 * drawable's area on a TextView and forwards only the touches that fall there.
 */
package com.netease.cloudmusic.ui.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The badges shown after a nickname (expert, VIP, gender), drawn side by side with a small gap;
 * null badges are left out. Set as a TextView's right compound drawable.
 */
public class NicknameDrawable extends Drawable {
    private final List<Drawable> badges = new ArrayList<>();
    /**
     * 4dp, placed before each badge, including the first.
     */
    private final int gap;

    public NicknameDrawable(Context context, Drawable... badges) {
        gap = (int) (4 * context.getResources().getDisplayMetrics().density);
        for (Drawable badge : badges) {
            if (badge != null) {
                this.badges.add(badge);
            }
        }
        // Gives the drawable bounds of its own size, which a TextView's setCompoundDrawables
        // needs; with no badges they are 0 by 0.
        setBounds(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
    }

    @Override
    public int getIntrinsicWidth() {
        int width = 0;
        for (Drawable badge : badges) {
            // The gap comes before each badge, so the row starts with a gap. For example, with 8px
            // gaps, badges 20 and 30 wide give 66.
            width += gap + badge.getIntrinsicWidth();
        }
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        int height = 0;
        for (Drawable badge : badges) {
            height = Math.max(height, badge.getIntrinsicHeight());
        }
        return height;
    }

    @Override
    public void draw(Canvas canvas) {
        int x = getBounds().left;
        int centerY = getBounds().centerY();
        for (Drawable badge : badges) {
            x += gap;
            int h = badge.getIntrinsicHeight();
            // The top is centerY minus half the height, rounded down in integer division, and the
            // bottom is that top plus the full height.
            badge.setBounds(x, centerY - h / 2, x + badge.getIntrinsicWidth(), centerY - h / 2 + h);
            badge.draw(canvas);
            x += badge.getIntrinsicWidth();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        for (Drawable badge : badges) {
            badge.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        for (Drawable badge : badges) {
            badge.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /** Passes on only the touches that fall on the text view's right compound drawable. */
    public abstract static class NicknameTouchListener implements View.OnTouchListener {
        private final TextView textView;

        public NicknameTouchListener(TextView textView) {
            this.textView = textView;
        }

        public abstract boolean onTouch(MotionEvent event);

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Drawable right = textView.getCompoundDrawables()[2];
            if (right == null) {
                return false;
            }
            // Index 2 of getCompoundDrawables is the right drawable. Its area starts its own width
            // in from the right padding edge; for example, width 300, padding 10 and a 66px
            // drawable give 224.
            int start = textView.getWidth() - textView.getPaddingRight() - right.getBounds().width();
            // The && skips the abstract onTouch for touches left of that point; those return
            // false.
            return event.getX() >= start && onTouch(event);
        }
    }
}
