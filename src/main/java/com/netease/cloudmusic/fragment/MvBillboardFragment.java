/*
 * Hosts the MV ranking tabs, with titles taken from a resource array. Every page is a
 * SelectedMvFragment, which asks this fragment for the list type through getListType, which is the
 * selected tab index. Each tab selection logs a per-tab event code and then refreshes that page.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class MvBillboardFragment extends TabPagerFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createTabView(inflater, R.array.mvBillboardTitle, new MvBillboardPagerAdapter(getChildFragmentManager()));
        applyBackground(view);

        // Logs the first tab's title at creation, whatever selectedTab is set to.
        LogWriter.logTypeValue("toplist", "c35d21", "page", tabTitles[0], null);
        setCurrentIndex(selectedTab);
        tabStrip.setDividerColor(0x1a000000);
        // A zero-height indicator, so no underline shows under the selected tab.
        tabStrip.setIndicatorHeight(NeteaseMusicUtils.dpToPx(0));
        applyTheme();
        return view;
    }

    class MvBillboardPagerAdapter extends FragmentPagerAdapter {
        public MvBillboardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            return Fragment.instantiate(getActivity(), SelectedMvFragment.class.getName(), bundle);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // Positions 0 to 4 each log their own event code. Any other position logs nothing but is
        // still refreshed.
        switch (position) {
        case 0:
            LogWriter.logTypeValue("toplist", "c35d21", "page", tabTitles[position], null);
            break;
        case 1:
            LogWriter.logTypeValue("toplist", "c35d22", "page", tabTitles[position], null);
            break;
        case 2:
            LogWriter.logTypeValue("toplist", "c35d23", "page", tabTitles[position], null);
            break;
        case 3:
            LogWriter.logTypeValue("toplist", "c35d24", "page", tabTitles[position], null);
            break;
        case 4:
            LogWriter.logTypeValue("toplist", "c35d25", "page", tabTitles[position], null);
            break;
        default:
            break;
        }
        refreshPage(position);
    }

    public int getListType() {
        // Every page asks for the list of the selected tab.
        return getCurrentIndex();
    }

    @Override
    public boolean shouldReload(Bundle args) {
        return false;
    }

    @Override
    public void loadData(Bundle args) {
        // Reloads only the page at position 0, and only if getPage returns it.
        SelectedMvFragment page = (SelectedMvFragment) getPage(0);
        if (page != null) {
            page.reload(null);
        }
    }
}
