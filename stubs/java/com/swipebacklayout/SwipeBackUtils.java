package com.swipebacklayout;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** Stand-in for the swipe-back library's switch: turns the swipe-to-close gesture of an activity on or off. */
public final class SwipeBackUtils {
    private SwipeBackUtils() {
    }

    public static void enableSwipeBack(Activity activity) {
        SwipeBackLayout layout = find(activity.getWindow().getDecorView());
        if (layout != null) {
            layout.setEnableGesture(true);
        }
    }

    public static void disableSwipeBack(Activity activity) {
        SwipeBackLayout layout = find(activity.getWindow().getDecorView());
        if (layout != null) {
            layout.setEnableGesture(false);
        }
    }

    private static SwipeBackLayout find(View view) {
        if (view instanceof SwipeBackLayout) {
            return (SwipeBackLayout) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SwipeBackLayout found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
