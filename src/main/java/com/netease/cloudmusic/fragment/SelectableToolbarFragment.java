/*
 * Adds a toolbar to the manage-music list that shows how many items are selected and a menu item
 * that toggles select-all. After the activity is created, the toolbar is built through
 * ToolbarFragment, an optional status-bar spacer is inserted above it, and its menu is inflated.
 * Toolbar clicks are routed through onOptionsItemSelected. The selectAll flag is shared by the
 * menu toggle and by updateSelectAllItem, which the list calls when its all-checked state changes,
 * so the menu title always matches the list.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.ui.StatusBarHolderView;

public abstract class SelectableToolbarFragment extends BaseManageMusicFragment implements View.OnClickListener {

    protected Toolbar toolbar;
    protected StatusBarHolderView statusBarHolder;
    private boolean selectAll;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The callback assigns toolbar, and the next lines use it, so the callback must have run
        // before setupToolbar returns.
        ToolbarFragment.setupToolbar((BaseActivity) getActivity(), this.getView(), shouldUseStatusBar(), new ToolbarFragment.ToolbarReadyCallback() {
            @Override
            public void onToolbarReady(StatusBarHolderView sbh, Toolbar tb) {
                toolbar = tb;
                statusBarHolder = sbh;
                ToolbarFragment.attachToolbarToLayout(SelectableToolbarFragment.this.getView(), tb, SelectableToolbarFragment.this.getActivity());
                if (statusBarHolder != null) {
                    addStatusBarHolder(statusBarHolder);
                }
            }
        });
        toolbar.setTitle(getString(R.string.alreadySelectedCount, 0));
        setupToolbarMenu(R.menu.manageplaylist_fragment_menu);
        // Starts deselected, matching the title 0 set on the toolbar just above.
        selectAll = false;
    }

    /**
     * Subclasses can return false to go without the status-bar spacer.
     */
    protected boolean shouldUseStatusBar() {
        return true;
    }

    /**
     * Inserts the spacer at the toolbar's own index, pushing the toolbar one place down. For
     * example, a toolbar at child 2 gets the holder at 2 and moves to 3.
     */
    protected void addStatusBarHolder(StatusBarHolderView statusBarHolder) {
        ViewGroup parent = (ViewGroup) toolbar.getParent();
        // insert the holder where the toolbar sits, or at the top if it is not found
        int index = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) == toolbar) {
                index = i;
                break;
            }
        }
        parent.addView(statusBarHolder, index);
        // In a RelativeLayout order alone does not stack views, so the toolbar is also placed
        // below the holder by id.
        if (parent instanceof RelativeLayout) {
            ((RelativeLayout.LayoutParams) toolbar.getLayoutParams()).addRule(RelativeLayout.BELOW, statusBarHolder.getId());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets the fragment take part in the activity's options menu.
        this.setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    protected void setupToolbarMenu(int menuId) {
        toolbar.inflateMenu(menuId);
        // Toolbar menu clicks go to the same handler as the options menu, so both paths share the
        // select-all logic.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return SelectableToolbarFragment.this.onOptionsItemSelected(item);
            }
        });
        ((BaseActivity) getActivity()).setupMenu(toolbar.getMenu(), toolbar);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((BaseActivity) getActivity()).invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuSelectedAll) {
            // Flips the flag, switches the item title between select-all and cancel, and applies
            // the choice to the list.
            selectAll = !selectAll;
            item.setTitle(selectAll ? R.string.localMusicAllCancel : R.string.localMusicAll);
            setSelectAll(selectAll);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onListChanged() {
        if (musicList == null || musicList.size() == 0) {
            playListView.showEmptyResource(R.string.playListHasNoMusics);
        }
        updateTitleCount(selectedIds == null ? 0 : selectedIds.size());
    }

    @Override
    public void onCheckedAllChanged(boolean checkedAll) {
        updateSelectAllItem(checkedAll);
    }

    public void updateTitleCount(int count) {
        // Skipped before the toolbar exists or once the fragment is detached or its activity is
        // gone.
        if (toolbar != null && !isActivityGone() && isAdded()) {
            toolbar.setTitle(getString(R.string.alreadySelectedCount, count));
        }
    }

    /**
     * Syncs the flag with the list when items are checked one by one. It assumes the select-all
     * entry is menu item 0.
     */
    public void updateSelectAllItem(boolean checkedAll) {
        if (toolbar != null) {
            selectAll = checkedAll;
            toolbar.getMenu().getItem(0).setTitle(selectAll ? R.string.localMusicAllCancel : R.string.localMusicAll);
        }
    }
}
