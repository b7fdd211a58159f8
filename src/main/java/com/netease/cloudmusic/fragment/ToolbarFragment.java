/*
 * Gives each subclass page a toolbar and, on KitKat or later, a status-bar spacer view. After the
 * activity is created, setupToolbar takes the toolbar from the fragment's layout or inflates a new
 * one, lets the activity initialize it, and passes it with the spacer to a callback. The callback
 * stores both, attaches the toolbar into the layout only if it has no parent yet, and inserts the
 * spacer just before it. setupToolbar and attachToolbarToLayout are static so other screens can
 * reuse them, and the menu and title helpers work on the stored toolbar.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.ui.StatusBarHolderView;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public abstract class ToolbarFragment extends BaseFragment {
    protected Toolbar toolbar;
    protected StatusBarHolderView statusBarHolder;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // isToolbarEnabled only decides whether the activity binds the toolbar and spacer; the
        // callback runs either way.
        setupToolbar((BaseActivity) getActivity(), getView(), isToolbarEnabled(), new ToolbarReadyCallback() {
            @Override
            public void onToolbarReady(StatusBarHolderView statusBarHolderView, Toolbar toolbar) {
                ToolbarFragment.this.toolbar = toolbar;
                ToolbarFragment.this.statusBarHolder = statusBarHolderView;
                // A toolbar found in the layout already has a parent and stays where it is; only a
                // newly inflated one is attached.
                if (toolbar.getParent() == null) {
                    attachToolbar(toolbar);
                }
                // The spacer is null below KitKat, so nothing is inserted there.
                if (statusBarHolder != null) {
                    addStatusBarHolder(statusBarHolder);
                }
            }
        });
    }

    public static void setupToolbar(BaseActivity baseActivity, View view, boolean attachToolbarToLayout, ToolbarReadyCallback callback) {
        final Toolbar toolbar = findToolbar(baseActivity, view);
        if (attachToolbarToLayout) {
            baseActivity.bindToolbar(toolbar);
        }
        // Only on KitKat or later is a spacer created, with the id statusBarViewForFragment.
        if (DeviceUtils.isKitKatOrLater()) {
            StatusBarHolderView statusBarView = baseActivity.createStatusBarHolder(R.id.statusBarViewForFragment);
            if (attachToolbarToLayout) {
                baseActivity.bindStatusBarHolder(statusBarView);
            }
            if (callback != null) {
                callback.onToolbarReady(statusBarView, toolbar);
            }
        } else {
            if (callback != null) {
                callback.onToolbarReady(null, toolbar);
            }
        }
    }

    /**
     * Needs toolbar to be set, so it must be called after onActivityCreated; menu clicks go to
     * onOptionsItemSelected.
     */
    protected void inflateToolbarMenu(int menuId) {
        toolbar.inflateMenu(menuId);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return ToolbarFragment.this.onOptionsItemSelected(menuItem);
            }
        });
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A hook for pages that keep their toolbar; nothing in this class reads it yet.
     */
    public boolean keepsToolbar() {
        return false;
    }

    /**
     * The title setters do nothing until the toolbar exists.
     */
    protected void setToolbarTitle(int titleRes) {
        if (toolbar != null) {
            toolbar.setTitle(titleRes);
        }
    }

    protected void setToolbarTitleColor(int color) {
        if (toolbar != null) {
            toolbar.setTitleTextColor(color);
        }
    }


    /**
     * Whichever toolbar is used, the navigation button calls the activity's onBackPressed.
     */
    private static Toolbar findToolbar(final BaseActivity activity, View view) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        if (toolbar == null) {
            toolbar = (Toolbar) activity.getLayoutInflater().inflate(R.layout.toolbar, null);
        }
        activity.initToolbar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        return toolbar;
    }

    /**
     * Inserts the spacer at the toolbar's index, which pushes the toolbar down one slot; for
     * example, a toolbar at index 0 ends up at 1 with the spacer at 0. If the toolbar is not
     * found, index stays 0. The toolbar must already have a parent.
     */
    protected void addStatusBarHolder(StatusBarHolderView statusBarHolder) {
        ViewGroup parent = (ViewGroup) toolbar.getParent();
        int index = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) == toolbar) {
                index = i;
                break;
            }
        }
        parent.addView(statusBarHolder, index);
        // In a RelativeLayout, child order does not set position, so the toolbar is also told to
        // lie below the spacer.
        if (parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams toolbarLayoutParams = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
            toolbarLayoutParams.addRule(RelativeLayout.BELOW, statusBarHolder.getId());
        }
    }

    protected void attachToolbar(Toolbar toolbar) {
        attachToolbarToLayout(getView(), toolbar, getActivity());
    }

    /**
     * Places the bar at the top of the content in one of three ways: inserting it first in a
     * vertical LinearLayout, inserting it first in a RelativeLayout, or wrapping the content.
     */
    public static void attachToolbarToLayout(View parent, Toolbar bar, Activity activity) {
        View content = parent;
        //find content from parent layout
        if (DeviceUtils.isBelowHoneycomb()) {
            // Below Honeycomb the content is taken as the first child of parent, not parent
            // itself.
            content = ((ViewGroup) parent).getChildAt(0);
        }
        if (content instanceof LinearLayout && ((LinearLayout) content).getOrientation() == LinearLayout.VERTICAL) {
            //如果Fragment的布局是垂直方向的LinearLayout，把toolbar加到第一位
            ((LinearLayout) content).addView(bar, 0);
        } else if (content instanceof RelativeLayout) {
            //如果Fragment的布局是RelativeLayout，把toolbar加到第一位
            RelativeLayout contentRelativeLayout = (RelativeLayout) content;
            // The bar is given full width and the height returned by getToolbarHeight.
            contentRelativeLayout.addView(bar, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, NeteaseMusicUtils.getToolbarHeight(activity)));
            //查找content的第二个元素，为它添加android:layout_below="@id/toolbar"
            if (contentRelativeLayout.getChildCount() > 1) {
                // The child at index 1, the first one before the bar was added, is laid out below
                // R.id.toolbar so the bar does not cover it.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentRelativeLayout.getChildAt(1).getLayoutParams();
                params.addRule(RelativeLayout.BELOW, R.id.toolbar);
            }
        } else {
            // 其它情况创建一个垂直的LinearLayout把它们包裹起来
            ViewGroup parentView = (ViewGroup) content.getParent();
            parentView.removeView(content);
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.addView(bar);
            root.addView(content);
            parentView.addView(root);
        }
    }


    public interface ToolbarReadyCallback {
        void onToolbarReady(StatusBarHolderView statusBarHolder, Toolbar toolbar);
    }
}
