/*
 * Shows three MV tabs in a swipeable pager: a selected list, a billboard and a filter page, at
 * positions 0, 1 and 2. onCreate picks the starting tab from a boolean extra; on a reused
 * instance, onNewIntent also resets the filter when that extra is set. Each time a page is
 * selected it is logged and its fragment is reloaded. The back key first closes the filter page's
 * tag panel if it is open. Fragments are fetched by position through setPlaylistButtonVisibility.
 * Callers here check its result for null before use, except getRankingFragment, which returns it
 * as is.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.BaseFragment;
import com.netease.cloudmusic.fragment.FilterMvFragment;
import com.netease.cloudmusic.fragment.MvBillboardFragment;
import com.netease.cloudmusic.fragment.SelectedMvFragment2;
import com.netease.cloudmusic.utils.LogWriter;

public class MVSelectedActivity extends TabPagerActivity {

    /**
     * Builds each page fresh with an empty argument bundle. Positions 1 and 2 get the billboard
     * and filter fragments; position 0, or any other position, gets the selected-MV fragment.
     */
    class MvPagerAdapter extends FragmentPagerAdapter {
        public MvPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 1:
                    return Fragment.instantiate(MVSelectedActivity.this, MvBillboardFragment.class.getName(), new Bundle());
                case 2:
                    return Fragment.instantiate(MVSelectedActivity.this, FilterMvFragment.class.getName(), new Bundle());
                default:
                    return Fragment.instantiate(MVSelectedActivity.this, SelectedMvFragment2.class.getName(), new Bundle());
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from the same array that onCreate passes to setupTabPager, indexed by
            // position.
            return getResources().getStringArray(R.array.mvChannelTabTitle)[position];
        }

        @Override
        public int getCount() {
            // The page count follows tabTitles, so the count of titles decides how many of the
            // positions handled by getItem are shown.
            return tabTitles.length;
        }
    }

    public void setupTabs() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTabPager(R.string.mvChannel, R.array.mvChannelTabTitle, new MvPagerAdapter(getSupportFragmentManager()));
        viewPager.disableInnerScrollable();
        Intent intent = getIntent();
        // True opens on the filter tab; false or a missing extra opens tab 0.
        boolean moveToFilterMv = intent.getBooleanExtra("SELECT_FILTERMV_TAB_AND_MOVE_TO_NETEASE_OUTPUT", false);
        if (moveToFilterMv) {
            selectTab(2);
        } else {
            selectTab(0);
        }
    }

    public void refreshTab(int position) {
        // Only the filter tab has anything to refresh here: its tag panel is closed. This is
        // skipped if that page has no fragment.
        if (position == 2) {
            FilterMvFragment filterMv = (FilterMvFragment) setPlaylistButtonVisibility(position);
            if (filterMv != null) {
                filterMv.onTagPanelClose();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When the filter tab is showing with its tag panel open, back closes the panel and stays
        // on the screen. In any other case the default handling leaves.
        if (getCurrentTab() == 2 && setPlaylistButtonVisibility(2) != null && ((FilterMvFragment) setPlaylistButtonVisibility(2)).isTagPanelVisible()) {
            refreshTab(2);
        } else {
            super.onBackPressed();
        }
    }

    public MvBillboardFragment getRankingFragment() {
        return (MvBillboardFragment) setPlaylistButtonVisibility(1);
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        switch (position) {
            case 0:
                LogWriter.logEvent("");
                break;
            case 1:
                LogWriter.logEvent("");
                break;
            case 2:
                LogWriter.logEvent("");
                break;
        }
        // Every selection reloads that page's fragment with a null argument, so returning to a tab
        // refreshes it.
        refreshTabFragment(position);
    }

    public static void start(Context context) {
        // Logs the page visit before starting the screen.
        LogWriter.logType("recommendmv", null, "page");
        context.startActivity(new Intent(context, MVSelectedActivity.class));
    }

    public static void startWithTab(Context context, boolean moveToFilterMV) {
        Intent intent = new Intent(context, MVSelectedActivity.class);
        intent.putExtra("SELECT_FILTERMV_TAB_AND_MOVE_TO_NETEASE_OUTPUT", moveToFilterMV);
        // REORDER_TO_FRONT reuses a running instance, which then receives the extra through
        // onNewIntent rather than onCreate.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent; without it the flag would be read from
        // the first launch's intent.
        setIntent(intent);
        boolean filtered = getIntent().getBooleanExtra("SELECT_FILTERMV_TAB_AND_MOVE_TO_NETEASE_OUTPUT", false);
        // When the flag is false, the current tab is kept. When it is true, the filter tab is
        // shown and its filters are reset if its fragment exists.
        if (filtered) {
            selectTab(2);
            FilterMvFragment fm = (FilterMvFragment) setPlaylistButtonVisibility(2);
            if (fm != null) {
                fm.resetFilter();
            }
        }

    }

    @Override
    public void refreshTabFragment(int position) {
        BaseFragment fragment = setPlaylistButtonVisibility(position);
        if (fragment != null) {
            fragment.reload(null);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a search item with id 100 and order 3, always shown as an action, and then lets the
        // base class add its own items.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 100, 3, R.string.menuMVSearch).setIcon(R.drawable.actionbar_search), MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Id 100 is the search item added above; it opens search on the MV tab and consumes the
        // click. Other ids go to the base class.
        switch (item.getItemId()) {
            case 100:
                LogWriter.logEvent("");
                SearchActivity.startMvTab(this);
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean needsTabMargin() {
        return true;
    }
}
