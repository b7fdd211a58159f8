/*
 * Opens in-app web pages with a top bar painted in the current theme color, or in a fixed color in
 * night mode. The static launchers build the page URL, add that color as six hex digits in an rgb
 * query parameter, and pass it to the inherited launch. onCreate then gives the toolbar a drawable
 * filled with the same color, dimmed when the parent's dimmed flag is set. It also tints the
 * navigation icon and title when the theme needs tinting.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;

public class ThemeColorTopBarBrowserActivity extends EmbedBrowserActivity {

    @Override
    protected boolean isThemeColorEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the theme needs no tint, the bar is not dimmed and the theme is a pure color, the
        // bar keeps the background the parent gave it.
        boolean needTintTopBar = ThemeResourceManager.getInstance().needsTint();
        if (!needTintTopBar && !dimmed && ThemeResourceManager.getInstance().isPureColorTheme()) {
            return;
        }
        // The container and the toolbar share one drawable instance, so both show the same color.
        ColorBackgroundDrawable bg = new ColorBackgroundDrawable(refreshAfterResume());
        if (topBarContainer != null)
            topBarContainer.setBackgroundDrawable(bg);
        toolbar.setBackgroundDrawable(bg);
        if (needTintTopBar) {
            Resources res = getResources();
            ThemeUtils.tintDrawable(toolbar.getNavigationIcon(), res.getColor(R.color.toolbarIconColor));
            toolbar.setTitleTextColor(res.getColor(R.color.toolbarTextColor));
        }
    }

    /**
     * Fills its whole canvas with one fixed ARGB color and ignores requests to change alpha or
     * color filter.
     */
    class ColorBackgroundDrawable extends Drawable {

        private int color;

        ColorBackgroundDrawable(int color) {
            this.color = color;
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            canvas.drawColor(color);
            // darken the bar with a translucent black overlay
            if (dimmed) {
                // SRC_ATOP draws only where the color is already filled, so the overlay darkens
                // the bar without changing what it covers.
                canvas.drawColor(0x4D000000, PorterDuff.Mode.SRC_ATOP);
            }
        }

        @Override
        public void setAlpha(int i) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            return 0;
        }
    }

    /**
     * In night mode this returns a fixed color whatever the theme is; otherwise it returns the
     * theme's color.
     */
    private static int refreshAfterResume() {
        ThemeResourceManager themeResourceManager = ThemeResourceManager.getInstance();
        if (themeResourceManager.isNightMode()) {
            return 0xFFCE3D3E;
        }
        return themeResourceManager.getThemeColor();
    }

    public static void startWithArtistType(Context context, String title, Object artistId, Object id, Object type) {
        String url = ApiRequest.rewardPayUrl + type;
        url = url + "&artistid=" + artistId;
        url = url + "&type=" + id;
        // For an opaque color, toHexString gives eight digits, and substring(2, 8) drops the alpha
        // byte: 0xFF112233 gives "ff112233", then "112233".
        url = url + "&rgb=" + Integer.toHexString(refreshAfterResume()).substring(2, 8);
        launch(context, ThemeColorTopBarBrowserActivity.class, url, title, 0, null, null);
    }


    /**
     * Passes its arguments unchanged to startProfitPage.
     */
    public static void launchProfit(Context context, int point, double oldvalue) {
        startProfitPage(context, point, oldvalue);
    }

    public static void startProfitPage(Context context, int point, double oldvalue) {
        // Uses the same rgb encoding as startWithArtistType, here as the first query parameter
        // after rewardTotalUrl.
        String url = ApiRequest.rewardTotalUrl + "rgb=" + Integer.toHexString(refreshAfterResume()).substring(2, 8);
        url = url + "&oldvalue=" + oldvalue;
        url = url + "&point=" + point;
        launch(context, ThemeColorTopBarBrowserActivity.class, url, context.getString(R.string.myProfit), 0, null, null);
    }

    /**
     * Opens the given URL as is, with no rgb parameter added; the bar is still themed in onCreate.
     */
    public static void start(Context context, String url, String title) {
        launch(context, ThemeColorTopBarBrowserActivity.class, url, title, 0, null, null);
    }
}
