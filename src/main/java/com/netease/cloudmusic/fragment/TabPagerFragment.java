/*
 * Base for fragments that show a sliding tab strip over a ViewPager. createTabView is the usual
 * entry point: it inflates the shared layout, fills titles, pager, strip and adapter through the
 * setters, then calls initTabs, which throws unless all four are set. Page changes and tab
 * selections reach this fragment through the strip. getPage finds child pages by the tag
 * FragmentPagerAdapter gives them, and refreshPage reloads a page only if it has not loaded yet.
 * Getters fall back to 0, an empty title or null when views are not ready.
 */
package com.netease.cloudmusic.fragment;

import android.support.annotation.ArrayRes;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.TabPagerActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.theme.listener.ThemeChangeListener;
import com.netease.cloudmusic.ui.NeteaseMusicViewPager;
import com.netease.cloudmusic.ui.PagerSlidingTabStrip;

public abstract class TabPagerFragment extends BaseFragment implements ViewPager.OnPageChangeListener, ThemeChangeListener, PagerSlidingTabStrip.TabSelectedListener {
    protected NeteaseMusicViewPager viewPager;
    protected String[] tabTitles;
    protected PagerSlidingTabStrip tabStrip;
    protected PagerAdapter pagerAdapter;
    protected int selectedTab = 0;

    public void switchTab(int index) {
        if (viewPager != null) {
            viewPager.setCurrentItem(index);
        }
    }

    public void initTabs(int paddingLeftRight){
        // All four parts must be set first, or an IllegalArgumentException is thrown.
        if (tabTitles == null || viewPager == null || tabStrip == null || pagerAdapter == null) {
            throw new IllegalArgumentException("can not initBasicTabAndViewPagerComponent before set basic compnent");
        }
        // The offscreen limit equals the tab count, so every page stays alive once created and
        // getPage can still find it by tag. With 4 tabs the limit is 4.
        viewPager.setOffscreenPageLimit(tabTitles.length);
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setTabPaddingLeftRight(paddingLeftRight);
        tabStrip.setViewPager(viewPager);
        // Page-change events arrive through the strip, which is bound to the pager on the line
        // above.
        tabStrip.setOnPageChangeListener(this);
        tabStrip.setOnTabSelectedListener(this);
        applyTheme();
    }

    @Override
    public void applyTheme() {
        TabPagerActivity.applyTabStyle(tabStrip, getActivity());
    }

    public View createTabView(LayoutInflater inflater,@ArrayRes int tabSeq,PagerAdapter adapter){
        // The layout is inflated with no parent, so it is not attached here; the caller returns it
        // as the fragment's view.
        View contentView = inflater.inflate(R.layout.fragment_and_activity_common_pagersliding_viewpager, null);
        setTabTitles(NeteaseMusicApplication.getInstance().getResources().getStringArray(tabSeq));
        setViewPager((NeteaseMusicViewPager) contentView.findViewById(R.id.commonViewPager));
        setTabStrip((PagerSlidingTabStrip) contentView.findViewById(R.id.tabLayout));
        setPagerAdapter(adapter);
        // Tabs get no extra horizontal padding here.
        initTabs(0);
        return contentView;

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Subclasses call this through super before their own handling; without a pager it does
        // nothing.
        if (viewPager != null){
            setCurrentIndex(position);
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public int getCurrentTab() {
        return getCurrentIndex();
    }

    public int getCurrentIndex(){
        // Returns 0 when no pager is set yet.
        return viewPager != null ? viewPager.getCurrentItem() : 0;
    }

    public String getCurrentTitle(){
        // Returns "" when titles are not set. The index comes from the pager, so it must be inside
        // the title array.
        return tabTitles != null ? tabTitles[getCurrentIndex()] : "";
    }

    public void setCurrentIndex(int position){
        if (viewPager != null){
            viewPager.setCurrentItem(position);
        }

    }

    public String[] getTabTitles() {
        return tabTitles;
    }

    public void setTabTitles(String[] tabTitles) {
        this.tabTitles = tabTitles;
    }

    public void setViewPager(NeteaseMusicViewPager viewPager) {
        this.viewPager = viewPager;
    }

    public void setPagerAdapter(PagerAdapter pagerAdapter) {
        this.pagerAdapter = pagerAdapter;
    }

    public BaseFragment getPage(int index) {
        // Builds the tag FragmentPagerAdapter gives its fragments, made from the pager's view id
        // and the item id (the position by default). It only matches pages hosted in
        // commonViewPager, and it returns null for pages not yet created.
        return (BaseFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.commonViewPager + ":" + index);
    }

    public void refreshPage(int position) {
        BaseFragment fragment = getPage(position);
        // Pages that already loaded, or do not exist yet, are left alone.
        if (fragment != null && !fragment.isLoaded()) {
            fragment.reload(null);
        }
    }

    public void setTabStrip(PagerSlidingTabStrip tabStrip) {
        this.tabStrip = tabStrip;
    }

    public View getTabView(int tabIndex) {
        if (tabStrip == null) {
            return null;
        }
        try {
            // The strip's first child is expected to hold the tab views. A failed cast or lookup
            // is logged and gives null.
            ViewGroup tabs = (ViewGroup) tabStrip.getChildAt(0);
            return tabs.getChildAt(tabIndex);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onTabSelected(View view, int position) {

    }

    @Override
    public void onTabUnselected(View view, int position) {

    }
}
