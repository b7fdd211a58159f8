/*
 * Picks VIP, gender and lossless-quality icons and attaches them to views. VIP drawables are found
 * at runtime by building a resource name such as icn_vip_39 or icn_vip_pro_45, with the size
 * chosen from the TextView's text size converted to sp. Every drawable passes through
 * loadDrawable, which sets intrinsic bounds and lowers alpha to 178 in night mode. The set and
 * apply methods place the result on an ImageView, as a left or right compound drawable, or inside
 * a NicknameDrawable together with a gender icon.
 */
package com.netease.cloudmusic.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.ui.drawable.NicknameDrawable;

public class VipIconHelper {

    /**
     * 3 dp converted to pixels once at class load; this is the default padding between text and
     * icon.
     */
    public static final int iconMarginDp = NeteaseMusicUtils.dpToPx(3.0F);

    /**
     * Read once at class load; used to turn a pixel text size into sp when choosing the icon size.
     */
    private static float screenDensity = NeteaseMusicApplication.getInstance().getResources().getDisplayMetrics().density;

    /**
     * A null profile leaves both views unchanged; the TextView only supplies the text size.
     */
    public static void setVipIcon(Profile info, TextView tv, ImageView iv, boolean gray) {
        if (info != null) {
            int vipType = info.getVipType();
            applyVipIcon(vipType, tv, iv, gray);
        }
    }

    public static void setVipTextIcon(Profile info, TextView tv, int gravity, int margin, boolean gray) {
        int vipType = 0;
        if (info != null) {
            vipType = info.getVipType();
        }

        // A null profile becomes vipType 0, which clears the TextView's compound drawables.
        applyVipTextIcon(vipType, tv, gravity, margin, gray);
    }

    public static void applyVipIcon(int vipType, TextView tv, ImageView iv, boolean gray) {
        if (iv != null) {
            Drawable vipDrawable = getVipDrawable(vipType, tv, gray);
            if (vipDrawable != null) {
                iv.setVisibility(View.VISIBLE);
                iv.setImageDrawable(vipDrawable);
            } else {
                // The ImageView is hidden whenever no drawable applies, for example when gray is
                // set and the type is not 11.
                iv.setVisibility(View.GONE);
            }
        }
    }

    // gravity: 0 左侧, 1 右侧
    public static void applyVipTextIcon(int vipType, TextView tv, int gravity, int margin, boolean gray) {
        if (tv == null) {
            return;
        }

        // Gravity values other than 0 and 1 are ignored and leave the view untouched.
        if (gravity == 0 || gravity == 1) {
            float textSize = tv.getTextSize();
            applyVipTextIconSized(vipType, tv, textSize, gravity, margin, gray);
        }
    }

    public static void applyVipTextIconSized(int vipType, TextView tv, float textSize, int gravity, int margin, boolean gray) {
        if (tv == null || (gravity != 0 && gravity != 1)) {
            return;
        }

        // A non-zero type replaces all four compound drawables; if the drawable is null, both
        // sides end up empty, yet the view is still made visible.
        if (vipType != 0) {
            Drawable vipDrawable = getVipDrawableScaled(vipType, tv, textSize, gray);
            Drawable left = gravity == 0 ? vipDrawable : null;
            Drawable right = gravity == 1 ? vipDrawable : null;

            tv.setCompoundDrawablesWithIntrinsicBounds(left, null, right, null);
            tv.setCompoundDrawablePadding(margin);

            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    public static void setDefaultVipTextIcon(Profile info, TextView tv) {
        setVipTextIcon(info, tv, 1, iconMarginDp, true);
    }

    private static Drawable getSquareVipIconByLevel(int level) {
        // Levels above 36 select the 39 size and all others the 36 size, so getSquareVipIcon's
        // level 14 resolves to icn_vip_sq_36.
        int iconSize = level > 36 ? 39 : 36;
        String name = new StringBuffer().append("icn_vip_sq").append(("_" + iconSize)).toString();
        return getDrawableByName(name);
    }

    public static Drawable getVipIcon(int vipType, int iconTextSize) {
        // Text size in sp maps to icon size: up to 12 gives 33, 13 gives 36, 14 gives 39, 15 to 16
        // give 45, and 17 or more keep 48. Types 5 and 10 omit the _pro part, so getVipIconSmall
        // (type 10, size 14) resolves to icn_vip_39.
        int iconSize = 48;
        if (iconTextSize <= 12) {
            iconSize = 33;
        } else if (iconTextSize > 12 && iconTextSize <= 13) {
            iconSize = 36;
        } else if (iconTextSize > 13 && iconTextSize <= 14) {
            iconSize = 39;
        } else if (iconTextSize > 14 && iconTextSize < 17) {
            iconSize = 45;
        }

        String name = new StringBuffer().append("icn_vip").append(
                (vipType == 5 || vipType == 10) ? "" : "_pro").append(("_" + iconSize)).toString();

        return getDrawableByName(name);
    }

    public static Drawable getVipDrawable(int vipType, TextView tv, boolean gray) {
        // Without a TextView, the 36 px default never matters, because getVipDrawableScaled then
        // uses 12 sp.
        float textSize = (tv != null) ? tv.getTextSize() : 36.0F;
        return getVipDrawableScaled(vipType, tv, textSize, gray);
    }

    public static Drawable getVipDrawableScaled(int vipType, TextView tv, float textSize, boolean gray) {
        // Type 0 always yields null, and with gray set only type 11 yields a drawable.
        if (vipType == 0 || gray && vipType != 11) {
            return null;
        }

        // Pixels are divided by density, for example 42 px at density 3.0 gives 14 sp and so a 39
        // icon.
        int textSp = (tv != null) ? (int) (textSize / screenDensity) : 12;

        return getVipIcon(vipType, textSp);
    }

    public static Drawable getListSquareIcon() {
        return loadDrawable(R.drawable.list_icn_sq);
    }

    public static Drawable getVipIcon() {
        return getVipIconSmall();
    }

    public static Drawable getVipIconSmall() {
        return getVipIcon(10, 14);
    }

    public static Drawable getSquareVipIcon() {
        return getSquareVipIconByLevel(14);
    }

    // =============================================

    public static void setGenderAndVipIcon(Context context, Profile user, TextView tv) {
        setVipAndGenderIcon(context, user.getVipType(), user.getGender(), tv);
    }

    public static void setGenderIcon(Context context, Profile user, TextView tv) {
        setVipAndGenderIcon(context, 0, user.getGender(), tv);
    }

    public static void setVipAndGenderIcon(Context context, int vipType, int gender, TextView tv) {
        // gray is passed as true, so only type 11 shows a VIP mark here.
        Drawable vipDrawable = getVipDrawable(vipType, tv, true);

        Drawable genderDrawable = null;
        int drawID = 0;
        // Gender 2 selects the girl icon, 0 selects none (loadDrawable returns null for id 0), and
        // any other value selects the boy icon.
        switch (gender) {
            case 2:
                drawID = R.drawable.icn_girl;
                break;
            case 0:
                drawID = 0;
                break;
            default:
                drawID = R.drawable.icn_boy;
                break;
        }
        genderDrawable = loadDrawable(drawID);

        if (NeteaseMusicApplication.getInstance().getThemeManager().isNightMode()) {
            vipDrawable = NeteaseMusicUtils.setDrawableAlpha(vipDrawable, 178);
            genderDrawable = NeteaseMusicUtils.setDrawableAlpha(genderDrawable, 178);
        }

        NicknameDrawable nDrawable = new NicknameDrawable(context, vipDrawable, genderDrawable);
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null, nDrawable, null);
    }

    // =============================================

    private static Drawable getDrawableByName(String name) {
        if (StringUtils.isBlank(name)) {
            return null;
        }
        Resources resources = NeteaseMusicApplication.getInstance().getResources();
        // Names are resolved in the package that owns R.id.actionBtn; an unknown name yields 0, so
        // loadDrawable returns null.
        int resourceId = resources.getIdentifier(name, "drawable", resources.getResourcePackageName(R.id.actionBtn));
        return loadDrawable(resourceId);
    }

    public static Drawable loadDrawable(@DrawableRes int resId) {
        Drawable drawable = null;

        // An id of 0 returns null without touching resources.
        if (resId != 0) {
            boolean nightMode = NeteaseMusicApplication.getInstance().getThemeManager().isNightMode();

            Resources resources = NeteaseMusicApplication.getInstance().getResources();
            drawable = resources.getDrawable(resId);
            if (drawable != null) {
                // Bounds are set to the intrinsic size, so callers can draw the drawable without
                // sizing it themselves.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }

            if (nightMode) {
                drawable = NeteaseMusicUtils.setDrawableAlpha(drawable, 178);
            }
        }

        return drawable;
    }

    public static void bindVipIcon(Profile info, TextView tv, ImageView iv, boolean gray) {
        setVipIcon(info, tv, iv, gray);
    }

    /** The lossless quality (SQ) mark */
    public static Drawable getLosslessIcon() {
        return getListSquareIcon();
    }

    /** The paid lossless quality mark */
    public static Drawable getLosslessVipIcon() {
        return getSquareVipIcon();
    }
}
