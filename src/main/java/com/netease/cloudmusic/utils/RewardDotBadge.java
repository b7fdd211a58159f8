/*
 * Shows a small reward hint badge attached to an anchor view; the badge is created lazily on the
 * first visible request and hidden on demand. Type 2 reads and logs under the music player
 * entries, and any other type under the program ones. The disabled flag, read once in the
 * constructor or set by dismissBadge, keeps the badge hidden for the rest of this object's life.
 */
package com.netease.cloudmusic.utils;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.ui.BadgeView;

public class RewardDotBadge {

    private BadgeView badgeView;
    private View anchorView;
    private int type;
    private boolean disabled;

    public RewardDotBadge(int type, View anchor) {
        this.type = type;
        anchorView = anchor;
        if (type == 2) {
            disabled = AppPreferences.isRewardHintShownInMusicPlayer();
        } else {
            disabled = AppPreferences.isRewardHintShownInProgram();
        }
    }

    public void setBadgeVisible(boolean visible) {
        // The hide path never creates a badge; it only acts on one already on screen.
        if (disabled || !visible) {
            if (badgeView != null && badgeView.isShown()) {
                badgeView.hideBadge(true);
            }
        } else {
            if (badgeView == null) {
                Context context = anchorView.getContext();
                badgeView = new BadgeView(context, anchorView);
                badgeView.setBadgePosition(2);
                badgeView.setTextColor(context.getResources().getColor(R.color.white));
                // size is twice 9dp in pixels, and the 9dp corner radius below is half of it, so
                // the square badge is drawn as a circle.
                int size = 2 * NeteaseMusicUtils.dpToPx(9.0f);
                badgeView.setBadgeHeight(size);
                badgeView.setBadgeWidth(size);
                int height = NeteaseMusicUtils.dimenToPx(R.dimen.playerActionItemHeight);
                int margin = NeteaseMusicUtils.dpToPx(6.0f);
                // The top margin takes 12/42 of the space left beside the badge in an action item.
                // Example: height 126px and size 54px give (126-54)/42*12 = 20.57, truncated to
                // 20.
                int topMargin = (int) ((height - size) * 1.0f / 42 * 12);
                badgeView.setBadgeMargins(margin, topMargin);
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(context.getResources().getColor(R.color.rewardDotHint));
                gd.setCornerRadius(NeteaseMusicUtils.dpToPx(9.0f));
                PrefsUtils.setBackgroundDrawableKeepPadding(badgeView, gd);
                badgeView.setTextSize(10);
                badgeView.setText(context.getString(R.string.rewardHint));
            }
            if (!badgeView.isShown()) {
                badgeView.showBadge(true);
            }
            // The impression event is logged on every visible call, even when the badge was
            // already showing.
            if (type == 2) {
                EventLogger.logEvent("g1171");
            } else {
                EventLogger.logEvent("k1657");
            }
        }
    }

    public void dismissBadge(boolean anim) {
        // Only an animated dismiss of a live badge has any effect; it drops the badge and disables
        // this instance, so later setBadgeVisible(true) calls leave it hidden.
        if (anim && !disabled && badgeView != null) {
            badgeView.hideBadge(true);
            badgeView = null;
            disabled = true;
            if (type == 2) {
                EventLogger.logEvent("g1172");
            } else {
                EventLogger.logEvent("k1658");
            }
        }
    }

}
