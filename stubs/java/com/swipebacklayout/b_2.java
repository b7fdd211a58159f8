package com.swipebacklayout;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Stand-in for the swipe-back library's activity helper: a() when the activity is created (its window becomes
 * see-through and a SwipeBackLayout is made), b() after its content is set (the layout takes the content in),
 * c() gives the layout, a(id) finds a view in it.
 */
public class b_2 {
    private final Activity activity;
    private SwipeBackLayout swipeBackLayout;

    public b_2(Activity activity) {
        this.activity = activity;
    }

    public void a() {
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        swipeBackLayout = new SwipeBackLayout(activity);
    }

    public void b() {
        swipeBackLayout.attachToActivity(activity);
    }

    public SwipeBackLayout c() {
        return swipeBackLayout;
    }

    public View a(int id) {
        return swipeBackLayout != null ? swipeBackLayout.findViewById(id) : null;
    }
}
