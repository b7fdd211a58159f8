/*
 * Cover image view that adds badges on top of what its parent class draws: a high-quality badge at
 * the top-left and a privacy badge at the bottom-right. Setters record the flags and the play
 * count, and onDraw loads each badge on first use, tinting it in night mode and caching it.
 * resetIcons drops the cached badges so the next draw loads them again. setHighQualityAndPlayCount
 * invalidates only when something changed or the count is 0.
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
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class PlaylistDraweeView extends PlayCountView {
    private Drawable privacyIcon, highQualityIcon;
    private boolean privacy = false, highQuality = false;
    private int lastPlayCount = 0;

    public PlaylistDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.layout_width, android.R.attr.layout_height});
        a.recycle();
    }

    public void setCoverAndPrivacy(String url, int playlistPrivary) {
        this.setPlaylistPrivacy(playlistPrivary);
        FrescoImageHelper.setImage(this, url);
    }

    public void setCoverPrivacyAndQuality(String url, int playlistPrivary, boolean highquality) {
        setPrivacyAndQuality(playlistPrivary, highquality);
        FrescoImageHelper.setImage(this, url);
    }

    public void setPlaylistPrivacy(int privacy) {
        // Only the code 10 marks the playlist private; any other value clears the flag.
        this.privacy = privacy == 10;
    }

    public void setPlaylistHighQuality(boolean isHighQuality) {
        this.highQuality = isHighQuality;
    }

    public void setHighQualityAndPlayCount(boolean isHighQuality, int playCount) {
        // With stored (true, 5), a call with (true, 5) skips the redraw, while (true, 0) redraws
        // even though nothing changed.
        boolean refresh = !(highQuality == isHighQuality && this.playCount == playCount) || playCount == 0;
        setPlaylistHighQuality(isHighQuality);
        setPlayCount(playCount);
        if (refresh) {
            invalidate();
        }
    }

    public void setPrivacyAndQuality(int playlistPrivary, boolean isHighQuality) {
        this.privacy = playlistPrivary == 10;
        this.highQuality = isHighQuality;
    }

    @Override
    public void setPlayCount(int playCount) {
        this.playCount = playCount;
        // The paint is created lazily, with an 11 dp text size, only once there is a play count to
        // show.
        playCountText = NeteaseMusicUtils.formatPlayCount(playCount);
        if (hasPlayCount() && textPaint == null) {
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(NeteaseMusicUtils.dpToPx(11.0f));
        }
    }

    @Override
    public int getPlayNumDrawableRes() {
        return R.drawable.index_icn_earphone;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (privacy || highQuality) {
            if (NeteaseMusicApplication.getInstance().getThemeManager().isNightMode()) {
                if (highQuality) {
                    if (highQualityIcon == null) {
                        // Large badge when the view is wider than half the screen: on a 1080 px
                        // screen a 600 px view gets the large one.
                        Drawable b = NeteaseMusicApplication.getInstance().getResources().getDrawable(getWidth() > NeteaseMusicUtils.getScreenWidth(getContext()) * 0.5f ? R.drawable.list_sup_hot : R.drawable.list_sup_hot_sml);
                        b.setBounds(new Rect(0, 0, b.getIntrinsicWidth(), b.getIntrinsicHeight()));
                        // Cached: the size and night tint chosen on the first draw remain until
                        // resetIcons clears them.
                        highQualityIcon = NeteaseMusicUtils.tintDrawable(b, 0xB2);
                    }
                    highQualityIcon.draw(canvas);
                }
            } else {
                if (highQuality) {
                    if (highQualityIcon == null) {
                        Drawable b = NeteaseMusicApplication.getInstance().getResources().getDrawable(getWidth() > NeteaseMusicUtils.getScreenWidth(getContext()) * 0.5f ? R.drawable.list_sup_hot : R.drawable.list_sup_hot_sml);
                        b.setBounds(new Rect(0, 0, b.getIntrinsicWidth(), b.getIntrinsicHeight()));
                        highQualityIcon = b;
                    }
                    highQualityIcon.draw(canvas);
                }
            }
            if (privacy) {
                if (privacyIcon == null) {
                    Drawable b = NeteaseMusicApplication.getInstance().getResources().getDrawable(R.drawable.list_cover_icn_privacy);
                    b.setBounds(new Rect(0, 0, b.getIntrinsicWidth(), b.getIntrinsicHeight()));
                    privacyIcon = NeteaseMusicApplication.getInstance().getThemeManager().isNightMode() ? NeteaseMusicUtils.tintDrawable(b, 0xB2) : b;
                }
                canvas.save();
                // Moves to the bottom-right corner: in a 300x300 view a 40x40 icon is drawn from
                // (260, 260).
                canvas.translate(getWidth() - privacyIcon.getIntrinsicWidth(), getHeight() - privacyIcon.getIntrinsicHeight());
                privacyIcon.draw(canvas);
                canvas.restore();
            }
        }
    }

    @Override
    public void resetIcons() {
        // Clearing the caches makes the next onDraw rebuild the badges for the current width and
        // theme.
        privacyIcon = null;
        highQualityIcon = null;
        super.resetIcons();
    }
}
