/*
 * Hosts the four recommendation tabs and tracks, per tab, when it last loaded and how long that
 * data stays valid. tabTimestamps maps a tab index to {last load time in ms, max age in ms}, where
 * -1 means not loaded. markTabLoaded and invalidateTab update it, and others read it through
 * getTabTimestamps. Banner pause, resume and reload always go to the fragment at position 0, and
 * only if it is a MainPagerRcmdFragment. Each page change logs a page view, updates the banner
 * state and reloads the new page.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONException;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.LogWriter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RecommendPagerFragment extends TabPagerFragment {
    /**
     * The tab positions that refreshAllTabs walks.
     */
    public static final int[] tabIndexes = new int[] { 0, 1, 2, 3 };
    /**
     * A ConcurrentHashMap, so reads and puts from other threads do not corrupt the map. The long[]
     * values inside are changed in place without locking.
     */
    private Map<Integer, long[]> tabTimestamps = new ConcurrentHashMap<Integer, long[]>();

    public Map<Integer, long[]> getTabTimestamps() {
        return tabTimestamps;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createTabView(inflater, R.array.findPageTitle, new RecommendPagerAdapter(getChildFragmentManager()));

        // Swiping between pages is turned off on devices below Honeycomb.
        viewPager.setPagingEnabled(!DeviceUtils.isBelowHoneycomb());

        setCurrentIndex(selectedTab);

        reportPageView(selectedTab);

        return view;
    }

    public class RecommendPagerAdapter extends FragmentStatePagerAdapter {
        public RecommendPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            // Every page gets its position under "TYPE".
            bundle.putInt("TYPE", position);
            Fragment f;
            switch (position) {
            case 0:
                f = MainPagerRcmdFragment.instantiate(getActivity(), MainPagerRcmdFragment.class.getName(), bundle);
                break;
            case 1:
                f = PlaylistTagFragment.instantiate(getActivity(), PlaylistTagFragment.class.getName(), bundle);
                break;
            case 2:
                f = RadioHeaderFragment.instantiate(getActivity(), RadioHeaderFragment.class.getName(), bundle);
                break;
            case 3:
                f = BillboardFragment.instantiate(getActivity(), BillboardFragment.class.getName(), bundle);
                break;
            // Any position outside 0–3 falls back to the first tab's fragment class.
            default:
                f = MainPagerRcmdFragment.instantiate(getActivity(), MainPagerRcmdFragment.class.getName(), bundle);
                break;
            }
            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        try {
            reportPageView(position);
            // Passing 0 means the banner resumes only if the new page is position 0; on any other
            // page it pauses.
            onTabChanged(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        refreshPage(position);
    }

    public void onShown() {
        reportCurrentPage();
    }

    public void onMainPageSelected(int tabState) {
        onTabChanged(tabState);
    }

    public void loadBanner() {
        refreshCurrentTab();
    }

    public void setSubPage(int position) {
        setCurrentIndex(position);
    }

    public void onAppDataLoaded() {
        reloadCurrentTab();
    }

    public void reportCurrentPage() {
        reportPageView(getCurrentIndex());
    }

    /**
     * Positions 0–3 each log their own page type. Other positions log nothing.
     */
    private void reportPageView(int position) {
        if (position == 0) {
            LogWriter.logType("recommend", "c111", "page");
        } else if (position == 1) {
            LogWriter.logType("recommendplaylist", "c113", "page");
        } else if (position == 2) {
            LogWriter.logType("recommendfamous", "c112", "page");
        } else if (position == 3) {
            LogWriter.logType("recommendtop", "c116", "page");
        }
    }

    /**
     * The banner runs only when tabState is 0 and the current page is position 0. Every other
     * combination pauses it.
     */
    public void onTabChanged(int tabState) {
        if ((tabState == 0) && (getCurrentIndex() == 0)) {
            resumeCurrentTab();
        } else {
            pauseCurrentTab();
        }
    }

    private void pauseCurrentTab() {
        if (getCurrentTabFragment() != null) {
            getCurrentTabFragment().pauseBanner();
        }
    }

    private void resumeCurrentTab() {
        if (getCurrentTabFragment() != null) {
            getCurrentTabFragment().resumeBanner();
        }
    }

    @Override
    public void refreshPage(int position) {
        BaseFragment fragment = getPage(position);
        if (fragment != null) {
            fragment.reload(null);
        }
    }

    public void refreshAllTabs() {
        // The theme is applied first, then each of the four tabs that already exists is asked to
        // prepareLoad.
        applyTheme();

        for (int index : tabIndexes) {
            BaseMainPageFragment fragment = getTabFragment(index);
            if (fragment != null) {
                fragment.prepareLoad();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The timestamp table is rebuilt each time the activity is created, so every tab starts as
        // not loaded.
        initTabTimestamps();
    }

    @Override
    public boolean shouldReload(Bundle args) {
        return true;
    }

    @Override
    public void loadData(Bundle args) {
        final BaseMainPageFragment curFragment = getTabFragment(getCurrentIndex());
        if (curFragment != null) {
            curFragment.reload(null);
        }
    }

    /**
     * Writes the current time into slot 0 of the existing array. The index must already have an
     * entry from initTabTimestamps, meaning 0 to 3.
     */
    public void markTabLoaded(int index) {
        long[] value = tabTimestamps.get(index);
        value[0] = System.currentTimeMillis();

        tabTimestamps.put(index, value);
    }

    public void refreshCurrentTab() {
        // Dereferences without a check, so position 0 must hold a MainPagerRcmdFragment when this
        // is called.
        getCurrentTabFragment().loadBanners();
    }

    public void invalidateTab(int tabIndex) {
        // A known tab is marked not loaded. An unknown index instead rebuilds the whole table,
        // which also resets every other tab to -1, before that tab is asked to load if needed.
        long[] timestamp = tabTimestamps.get(tabIndex);
        if (timestamp != null) {
            timestamp[0] = -1;
        } else {
            initTabTimestamps();
        }

        BaseMainPageFragment tab = getTabFragment(tabIndex);
        if (tab != null) {
            tab.loadMoreIfNeeded();
        }
    }

    public MainPagerRcmdFragment getCurrentTabFragment() {
        // Always inspects position 0, not the current index. It returns null if that page is
        // another type.
        BaseMainPageFragment fragment = getTabFragment(0);
        if (fragment instanceof MainPagerRcmdFragment) {
            return (MainPagerRcmdFragment) fragment;
        }
        return null;
    }

    public BaseMainPageFragment getTabFragment(int position) {
        return (BaseMainPageFragment) getPage(position);
    }

    @Override
    public BaseFragment getPage(int position) {
        if (pagerAdapter != null && viewPager != null) {
            // instantiateItem returns the fragment the adapter already holds for that position, or
            // creates it. The result is null before the pager and adapter exist.
            return (BaseFragment) pagerAdapter.instantiateItem(viewPager, position);
        }
        return null;
    }

    private void initTabTimestamps() {
        if (tabTimestamps == null) {
            tabTimestamps = new ConcurrentHashMap<Integer, long[]>();
        }

        tabTimestamps.clear();
        // Max ages in ms: tab 0 is 10 min = 600,000; tab 3 is 6 h = 21,600,000; tabs 1 and 2 are
        // 30 min = 1,800,000.
        tabTimestamps.put(0, new long[] { -1, 10 * 60 * 1000 });
        tabTimestamps.put(3, new long[] { -1, 360 * 60 * 1000 });
        tabTimestamps.put(1, new long[] { -1, 30 * 60 * 1000 });
        tabTimestamps.put(2, new long[] { -1, 30 * 60 * 1000 });
    }

    public void reloadCurrentTab() {
        final MainPagerRcmdFragment currTab = getCurrentTabFragment();
        if (currTab != null) {
            currTab.refreshBannersIfChanged();
        }
    }
}
