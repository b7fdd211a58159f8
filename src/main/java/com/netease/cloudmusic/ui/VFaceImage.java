/*
 * Draws a round avatar. A filled circle is drawn first, the Fresco image and placeholder are
 * composited onto it through a shared xfermode, and then a thin border ring, an optional
 * new-message dot and an optional user badge go on top, with the night mask last. The avatar size
 * in pixels drives the layout: applySizeConfig maps it to badge icons, badge margin, border inset
 * and placeholder, and onMeasure forces a square of that size. loadBadge chooses the badge and
 * starts the image load.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.facebook.drawee.drawable.ForwardingDrawable;
import com.facebook.drawee.drawable.ScaleTypeDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeHierarchy;
import com.facebook.imagepipeline.animated.base.AbstractAnimatedDrawable;
import com.facebook.imagepipeline.animated.base.AnimatedDrawable;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.theme.ui.MiniPlayerAlbumImage;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.ReflectUtils;

public class VFaceImage extends NeteaseMusicSimpleDraweeView {

    private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int borderOffset;
    private int circleColor = 0x19000000;
    /**
     * This is the border ring width in pixels; onDraw widens the ring outward only when it exceeds
     * this default.
     */
    private int borderWidth = NeteaseMusicUtils.dpToPx(.33f);
    private float density = NeteaseMusicApplication.getInstance().getResources().getDisplayMetrics().density;
    private BitmapDrawable badge;
    private int verifiedIconRes, daRenIconRes, musicianIconRes, placeholderRes;
    private int daRenMargin;
    private int avatarSize;
    private boolean showNewDot;

    @Override
    protected void applyNightFilterToView() {
        // The generic night cover is turned off before the usual night filtering, because onDraw
        // ends with its own night mask.
        setNeedApplyNightCover(false);
        super.applyNightFilterToView();
    }

    public void setBorderWidth(int width) {
        borderWidth = width;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public VFaceImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A hardware layer gives the view its own offscreen buffer, so the xfermode compositing in
        // onDraw combines with this view's pixels rather than with whatever lies behind it.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.layout_width,
                android.R.attr.layout_height});
        // -2 marks an unknown size and is kept when layout_width yields no dimension; onMeasure
        // then takes the size from the measured width.
        avatarSize = a.getDimensionPixelOffset(0, -2);
        a.recycle();
        applySizeConfig();
    }

    public VFaceImage(Context context, int avatarSize) {
        super(context, null);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        this.avatarSize = avatarSize;
        applySizeConfig();
    }

    private void applySizeConfig() {
        // Each tier compares pixels with a dp threshold scaled by density. At density 3, a 150 px
        // avatar fails 204 and 162 but passes 135, so it gets the 36 icons, a 9 px badge margin
        // and the 138 placeholder.
        if (avatarSize != -2) {
            // The border inset is 1 dp, raised to 2 dp in the two smallest tiers.
            borderOffset = (int) density;
            if (avatarSize >= 68 * density) {
                verifiedIconRes = R.drawable.icn_v_48;
                daRenIconRes = R.drawable.icn_daren_48;
                musicianIconRes = R.drawable.icn_musician_48;
                daRenMargin = (int) (4 * density);
                placeholderRes = R.drawable.placeholder_avatar_180;
            } else if (avatarSize >= 54 * density) {
                verifiedIconRes = R.drawable.icn_v_48;
                daRenIconRes = R.drawable.icn_daren_48;
                musicianIconRes = R.drawable.icn_musician_48;
                daRenMargin = (int) (4 * density);
                placeholderRes = R.drawable.placeholder_avatar_138;
            } else if (avatarSize >= 45 * density) {
                verifiedIconRes = R.drawable.icn_v_36;
                daRenIconRes = R.drawable.icn_daren_36;
                musicianIconRes = R.drawable.icn_musician_36;
                daRenMargin = (int) (3 * density);
                placeholderRes = R.drawable.placeholder_avatar_138;
            } else if (avatarSize >= 41 * density) {
                verifiedIconRes = R.drawable.icn_v_36;
                daRenIconRes = R.drawable.icn_daren_36;
                musicianIconRes = R.drawable.icn_musician_36;
                borderOffset = (int) (2 * density);
                daRenMargin = (int) (3 * density);
                placeholderRes = R.drawable.placeholder_avatar_108;
            } else {
                verifiedIconRes = R.drawable.icn_v_36;
                daRenIconRes = R.drawable.icn_daren_36;
                musicianIconRes = R.drawable.icn_musician_36;
                borderOffset = (int) (2 * density);
                daRenMargin = (int) (0 * density);
                placeholderRes = R.drawable.placeholder_avatar_90;
            }
            // The placeholder and the image are both center-cropped and shown with no fade.
            getHierarchy().setPlaceholderImage(
                    new ScaleTypeDrawable(getResources().getDrawable(placeholderRes),
                            ScalingUtils.ScaleType.CENTER_CROP));
            getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
            getHierarchy().setFadeDuration(0);
        }
    }

    public void setAvatarSize(int size) {
        avatarSize = size;
        applySizeConfig();
    }

    @Override
    protected void onMeasure(int widthSize, int heightMeasureSpec) {
        // With a known size, the view is forced to an exact avatarSize square and the parent's
        // specs are ignored.
        if (avatarSize != -2) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(avatarSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(avatarSize, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthSize, heightMeasureSpec);
            // Otherwise the view measures normally once and adopts the measured width, and later
            // passes take the fixed branch.
            avatarSize = getMeasuredWidth();
            applySizeConfig();
        }
    }

    public void setNew(boolean isNew) {
        // This flag is read only in onDraw, so the dot appears on the next draw.
        showNewDot = isNew;
    }

    /** The avatar at url with the badge its owner's auth status and user type earn. */
    public void setAvatar(int authStatus, String url, int userType) {
        loadBadge(userType, url, authStatus);
    }

    public void showAvatar(int authStatus, String url, int userType) {
        loadBadge(userType, url, authStatus);
    }

    public void loadBadge(int authStatus, String img, int userType) {
        // A null url becomes an empty string before it reaches FrescoImageHelper.
        if (img == null) {
            img = "";
        }
        // userType 4 takes precedence over authStatus. authStatus 1 gives the verified badge, 2 the
        // daRen badge, anything else none. The casts assume these resources load as bitmaps.
        if (userType == Profile.USERTYPE.MUSICIAN) {
            badge = (BitmapDrawable) getResources().getDrawable(musicianIconRes);
        } else {
            switch (authStatus) {
                case Profile.AUTHSTATUS.V:
                    badge = (BitmapDrawable) getResources().getDrawable(verifiedIconRes);
                    break;
                case Profile.AUTHSTATUS.TALENT:
                    badge = (BitmapDrawable) getResources().getDrawable(daRenIconRes);
                    break;
                default:
                    badge = null;
            }
        }

        // The image load runs whichever badge was chosen.
        FrescoImageHelper.setImage(this, img);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        DraweeHierarchy hierarchy = getHierarchy();
        // Any hierarchy other than GenericDraweeHierarchy is drawn plainly, without the mask,
        // ring, dot or badge.
        if (!(hierarchy instanceof GenericDraweeHierarchy)) {
            super.onDraw(canvas);
            return;
        }
        GenericDraweeHierarchy realHierarchy = (GenericDraweeHierarchy) hierarchy;

        canvas.setDrawFilter(MiniPlayerAlbumImage.drawFilter);
        getDrawable();
        // This is the radius of the filled circle: a 150 px view with a 3 px inset and a 1 px
        // border gives 75 - 3 - 1 = 71.
        int width = getWidth() / 2 - borderOffset - borderWidth;

        // -1 is opaque white, so this draws a solid disc for the image to composite against.
        paint.setColor(-1);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, width, paint);

        BitmapDrawable srcimgDrawable;
        Drawable imgDrawableCurrent = com.facebook.drawee.generic.HierarchyDrawables.getActualImageDrawable(realHierarchy);
        // Wrapper drawables are unwrapped through getCurrent until the real bitmap or animated
        // drawable is reached, because the xfermode has to go on the paint that draws the pixels.
        while (imgDrawableCurrent instanceof ForwardingDrawable) {
            imgDrawableCurrent = imgDrawableCurrent.getCurrent();
        }
        if (imgDrawableCurrent instanceof BitmapDrawable) {
            srcimgDrawable = (BitmapDrawable) imgDrawableCurrent;
            srcimgDrawable.getPaint().setXfermode(MiniPlayerAlbumImage.xfermode);
        } else if (imgDrawableCurrent instanceof AnimatedDrawable) {
            // An animated image keeps its paint in a private field of AbstractAnimatedDrawable, so
            // the paint is reached by reflection.
            Paint fPaint = (Paint) ReflectUtils.getField(AbstractAnimatedDrawable.class, imgDrawableCurrent, "mPaint");
            fPaint.setXfermode(MiniPlayerAlbumImage.xfermode);
        }

        // The placeholder gets the same xfermode, so it composites the same way a loaded image
        // does.
        Drawable placeholderDrawable = com.facebook.drawee.generic.HierarchyDrawables.getPlaceholderImageDrawable(realHierarchy);
        if (placeholderDrawable instanceof BitmapDrawable) {
            BitmapDrawable bDrawable = (BitmapDrawable) placeholderDrawable;
            bDrawable.getPaint().setXfermode(MiniPlayerAlbumImage.xfermode);
        } else if (placeholderDrawable instanceof NinePatchDrawable) {
            NinePatchDrawable nDrawable = (NinePatchDrawable) placeholderDrawable;
            nDrawable.getPaint().setXfermode(MiniPlayerAlbumImage.xfermode);
        }
        hierarchy.getTopLevelDrawable().draw(canvas);

        float outerBorderWidth = borderWidth;
        paint.setColor(circleColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(outerBorderWidth);
        // A border wider than the default sits outside the disc by half its stroke, so a 4 px
        // border on radius 71 gives 73; otherwise the ring is centered on the disc's edge.
        int r = (int) outerBorderWidth > NeteaseMusicUtils.dpToPx(.33f) ? (int) (outerBorderWidth / 2) + width : width;
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, r, paint);

        if (showNewDot) {
            Drawable dot = getResources().getDrawable(R.drawable.msg_icn_msgdot);
            // The dot sits in the top-right corner at its intrinsic size.
            dot.setBounds(getWidth() - dot.getIntrinsicWidth(), 0, getWidth(),
                          dot.getIntrinsicHeight());
            dot.draw(canvas);
        }

        if (badge != null) {
            // The badge is drawn at its intrinsic size in the bottom-right corner, shifted left by
            // daRenMargin.
            canvas.drawBitmap(badge.getBitmap(),
                              new Rect(0, 0, badge.getIntrinsicWidth(), badge.getIntrinsicHeight()),
                              new RectF(getWidth() - badge.getIntrinsicWidth() - daRenMargin,
                                        getHeight() - badge.getIntrinsicHeight(), getWidth() - daRenMargin,
                                        getHeight()), null);
        }

        // The night mask goes last so that it covers the avatar, ring, dot and badge.
        drawNightMask(canvas);
    }

    public void setDrawableImage(int resId) {
        badge = null;
        showNewDot = false;
        this.setImageURI("res:///" + resId);
    }

}
