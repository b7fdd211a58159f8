package com.netease.cloudmusic.theme.ui;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.netease.cloudmusic.theme.core.ThemeResourceManager;

/**
 * The colour rules the themed views share: in night mode a special colour wins over the day colour
 * remapped through the night table; by day a "normal" colour is used as given.
 */
final class ThemeColorHelper {

    private ThemeColorHelper() {
    }

    static ThemeResourceManager theme() {
        return ThemeResourceManager.getInstance();
    }

    static boolean isNight() {
        return theme().isNightMode();
    }

    /** The colour a day colour shows as now; nightSpecial (0 = none) replaces it at night. */
    static int resolve(int dayColor, int nightSpecial) {
        if (!isNight()) {
            return dayColor;
        }
        return nightSpecial != 0 ? nightSpecial : theme().getNightColor(dayColor);
    }

    static ColorStateList resolve(ColorStateList day, int nightSpecial) {
        if (day == null || !isNight()) {
            return day;
        }
        if (nightSpecial != 0) {
            return ColorStateList.valueOf(nightSpecial);
        }
        return ColorStateList.valueOf(theme().getNightColor(day.getDefaultColor()));
    }

    static Drawable tint(Drawable drawable, int color) {
        if (drawable != null) {
            drawable = drawable.mutate();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        return drawable;
    }

    /**
     * A list row's background: pressed and selected states in a grey, and a one-pixel divider at
     * the bottom that starts paddingLeft pixels in (none when hideDivider).
     */
    static Drawable listItemBackground(int paddingLeft, boolean hideDivider) {
        StateListDrawable states = new StateListDrawable();
        ColorDrawable pressed = new ColorDrawable(isNight() ? 0x0DFFFFFF : 0x19000000);
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[]{android.R.attr.state_selected}, pressed);
        states.addState(new int[0], new ColorDrawable(0));
        return hideDivider ? states : new DividerDrawable(states, paddingLeft, isNight() ? 0xFF222325 : 0xFFE1E1E1);
    }

    private static class DividerDrawable extends Drawable {
        private final Drawable inner;
        private final int paddingLeft;
        private final Paint paint = new Paint();

        DividerDrawable(Drawable inner, int paddingLeft, int color) {
            this.inner = inner;
            this.paddingLeft = paddingLeft;
            paint.setColor(color);
            inner.setCallback(null);
        }

        @Override
        public void draw(Canvas canvas) {
            inner.setBounds(getBounds());
            inner.draw(canvas);
            canvas.drawRect(getBounds().left + paddingLeft, getBounds().bottom - 1, getBounds().right, getBounds().bottom, paint);
        }

        @Override
        public boolean isStateful() {
            return true;
        }

        @Override
        protected boolean onStateChange(int[] state) {
            return inner.setState(state);
        }

        @Override
        public void setAlpha(int alpha) {
            inner.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            inner.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
