package com.netease.cloudmusic.ui;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * A picture in a private-message bubble, sized by getDisplaySize; a picture still being sent is
 * shown half transparent.
 */
public class BubbleImage extends SimpleDraweeView {
    static final float MAX_SIDE_DP = 130;
    static final float MIN_SIDE_DP = 50;

    public BubbleImage(Context context) {
        super(context);
    }

    public BubbleImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The size in pixels a picture is shown at: its longer side is MAX_SIDE_DP and the ratio kept,
     * but the shorter side is at least MIN_SIDE_DP (very long pictures are cropped). An unknown size
     * gives a square.
     */
    public static float[] getDisplaySize(int width, int height) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        float max = MAX_SIDE_DP * density;
        float min = MIN_SIDE_DP * density;
        if (width <= 0 || height <= 0) {
            return new float[]{max, max};
        }
        float w;
        float h;
        if (width >= height) {
            w = max;
            h = Math.max(min, max * height / width);
        } else {
            h = max;
            w = Math.max(min, max * width / height);
        }
        return new float[]{w, h};
    }

    public void loadImage(boolean rightSide, boolean sending, boolean isGif, String url, int width, int height) {
        float[] size = getDisplaySize(width, height);
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null) {
            lp.width = (int) size[0];
            lp.height = (int) size[1];
            setLayoutParams(lp);
        }
        float radius = 6 * getResources().getDisplayMetrics().density;
        getHierarchy().setRoundingParams(rightSide
                ? RoundingParams.fromCornersRadii(radius, 0, radius, radius)
                : RoundingParams.fromCornersRadii(0, radius, radius, radius));
        setAlpha(sending ? 0.5f : 1f);
        setController(Fresco.newDraweeControllerBuilder()
                .setUri(url == null ? null : Uri.parse(url))
                .setAutoPlayAnimations(isGif)
                .setOldController(getController())
                .build());
    }
}
