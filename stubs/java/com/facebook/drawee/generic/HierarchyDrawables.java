package com.facebook.drawee.generic;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.facebook.drawee.drawable.ArrayDrawable;
import com.facebook.drawee.drawable.ForwardingDrawable;

/**
 * Stand-in for the accessors that the app's build of Fresco had on GenericDraweeHierarchy (the served one lacks
 * them): the drawable that a hierarchy shows as its actual image, and its placeholder, each unwrapped from the
 * scale and forwarding drawables around it; null when the layer is empty.
 */
public final class HierarchyDrawables {
    /** The layers of GenericDraweeHierarchy's fade drawable, in its order. */
    private static final int PLACEHOLDER_IMAGE_INDEX = 1;
    private static final int ACTUAL_IMAGE_INDEX = 2;

    private HierarchyDrawables() {
    }

    public static Drawable getActualImageDrawable(GenericDraweeHierarchy hierarchy) {
        return layer(hierarchy, ACTUAL_IMAGE_INDEX);
    }

    public static Drawable getPlaceholderImageDrawable(GenericDraweeHierarchy hierarchy) {
        return layer(hierarchy, PLACEHOLDER_IMAGE_INDEX);
    }

    private static Drawable layer(GenericDraweeHierarchy hierarchy, int index) {
        if (hierarchy == null) {
            return null;
        }
        Drawable top = hierarchy.getTopLevelDrawable();
        Drawable fade = top instanceof ForwardingDrawable ? top.getCurrent() : top;
        if (!(fade instanceof ArrayDrawable) || index >= ((ArrayDrawable) fade).getNumberOfLayers()) {
            return null;
        }
        Drawable drawable = ((ArrayDrawable) fade).getDrawable(index);
        while (drawable instanceof ForwardingDrawable && drawable.getCurrent() != null && drawable.getCurrent() != drawable) {
            drawable = drawable.getCurrent();
        }
        if (drawable instanceof ColorDrawable && ((ColorDrawable) drawable).getColor() == Color.TRANSPARENT) {
            return null;
        }
        return drawable;
    }
}
