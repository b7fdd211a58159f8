/*
 * Base activity for a titled screen with a tab strip over a view pager, built on the mini player
 * base. The setup methods take the titles, pager, strip and adapter through setters or from the
 * common pager layout. initTabsAndPager then checks that all four are set, calls initFragments,
 * attaches the adapter and strip, registers this activity for page and tab callbacks and themes
 * the strip. Page fragments are found by the tag a FragmentPagerAdapter gives them, so lookups
 * work only for a pager with the id commonViewPager.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.ArrayRes;
import android.support.annotation.StringRes;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.BaseFragment;
import com.netease.cloudmusic.theme.listener.ThemeChangeListener;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.ui.NeteaseMusicViewPager;
import com.netease.cloudmusic.ui.PagerSlidingTabStrip;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public abstract class TabPagerActivity extends MiniPlayerBaseActivity
        implements ViewPager.OnPageChangeListener, ThemeChangeListener, PagerSlidingTabStrip.TabSelectedListener {
    protected String[] tabTitles;
    protected NeteaseMusicViewPager viewPager;
    protected PagerSlidingTabStrip tabStrip;
    protected PagerAdapter pagerAdapter;
    protected int selectedTab = 0;

    /**
     * Throws IllegalArgumentException if any of the four parts is unset. Its order matters:
     * initFragments runs before the adapter is attached.
     */
    public void initTabsAndPager(int tabHorizontalPadding) {
        if (tabTitles == null || viewPager == null || tabStrip == null || pagerAdapter == null)
            throw new IllegalArgumentException("can not initBasicTabAndViewPagerComponent before set basic compnent");
        initFragments();
        // The offscreen limit equals the tab count so every page stays alive: with 3 titles, all 3
        // pages are kept.
        viewPager.setOffscreenPageLimit(tabTitles.length);
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setTabPaddingLeftRight(tabHorizontalPadding);
        tabStrip.setViewPager(viewPager);
        // This activity receives both page changes and tab selections.
        tabStrip.setOnPageChangeListener(this);
        tabStrip.setOnTabSelectedListener(this);
        applyTabTheme();
    }

    /**
     * Called as the pager gets its adapter, before the pages' fragments are created
     */
    protected void initFragments() {
    }

    public void setupDefaultTabs() {
        initTabsAndPager(0);
    }

    @Override
    public void applyTabTheme() {
        applyTabStyle(tabStrip, this);
    }

    /**
     * Static so another screen can theme its own strip. Night mode uses night colors. Otherwise
     * the background is white for the official white theme or the tab color, and the indicator and
     * selected text use the theme color. Unselected night text is nightY3 at alpha 102 of 255,
     * which is 40%.
     */
    public static void applyTabStyle(PagerSlidingTabStrip tabStrip, Context context) {
        ThemeResourceManager theme = NeteaseMusicApplication.getInstance().getThemeManager();
        tabStrip.setBackgroundDrawable(new ColorDrawable(theme.isNightMode() ? context.getResources().getColor(R.color.nightY0) : (theme.isOfficialWhite() ? Color.WHITE : theme.getColor(R.color.tabColor))));
        tabStrip.setIndicatorColor(theme.isNightMode() ? context.getResources().getColor(R.color.nightY1) : NeteaseMusicApplication.getInstance().getThemeManager().getThemeColor());
        tabStrip.setTabTextColors(NeteaseMusicUtils.createColorStateList(context,
                theme.isNightMode() ? ColorUtils.setAlphaComponent(context.getResources().getColor(R.color.nightY3), 102) : theme.getColor(R.color.tabTextNormalColor), null, null, theme.isNightMode() ? context.getResources().getColor(R.color.nightY3) : theme.getThemeColor())
        );
    }

    public void setupTabPager(@StringRes int titleRes, @ArrayRes int titleArray, PagerAdapter pagerAdapter) {
        setupTabPagerWithLayout(titleRes, titleArray, pagerAdapter, 0);

    }

    /**
     * A pagerLayout of 0 picks the common pager layout. Any other layout needs commonViewPager and
     * tabLayout views, or initTabsAndPager throws.
     */
    public void setupTabPagerWithLayout(@StringRes int titleRes, @ArrayRes int titleArray, PagerAdapter pagerAdapter, int pagerLayout) {
        setTitle(titleRes);
        setContentView(pagerLayout == 0 ? R.layout.fragment_and_activity_common_pagersliding_viewpager : pagerLayout);
        setTabTitles(NeteaseMusicApplication.getInstance().getResources().getStringArray(titleArray));
        setViewPager((NeteaseMusicViewPager) findViewById(R.id.commonViewPager));
        setTabStrip((PagerSlidingTabStrip) findViewById(R.id.tabLayout));
        setPagerAdapter(pagerAdapter);
        setupDefaultTabs();
    }

    /**
     * Same steps as setupTabPagerWithLayout with the default layout, but with a literal title.
     */
    public void setupTabPagerWithTitle(String title, @ArrayRes int titleArray, PagerAdapter pagerAdapter) {
        setTitle(title);
        setContentView(R.layout.fragment_and_activity_common_pagersliding_viewpager);
        setTabTitles(NeteaseMusicApplication.getInstance().getResources().getStringArray(titleArray));
        setViewPager((NeteaseMusicViewPager) findViewById(R.id.commonViewPager));
        setTabStrip((PagerSlidingTabStrip) findViewById(R.id.tabLayout));
        setPagerAdapter(pagerAdapter);
        setupDefaultTabs();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Passes the new position to selectTab, which sets the pager to that page again.
     */
    @Override
    public void onPageSelected(int position) {
        if (viewPager != null) {
            selectTab(position);
        }
    }

    /**
     * Returns 0 before a pager is set.
     */
    public int getCurrentTab() {
        return viewPager != null ? viewPager.getCurrentItem() : 0;
    }

    public void selectTab(int position) {
        if (viewPager != null) {
            viewPager.setCurrentItem(position);
        }
    }

    public void selectTabAnimated(int position, boolean smoothScroll) {
        if (viewPager != null) {
            viewPager.setCurrentItem(position, smoothScroll);
        }
    }

    public NeteaseMusicViewPager getViewPager() {
        return viewPager;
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

    /**
     * Builds the FragmentPagerAdapter tag "android:switcher:" + view id + ":" + position. Returns
     * null for a page not created yet or for a pager whose id is not commonViewPager.
     */
    public BaseFragment getTabFragment(int position) {
        return (BaseFragment) getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.commonViewPager + ":" + position);
    }

    /**
     * The fragment of the page at position; a pager with another view id finds its own
     */
    public BaseFragment setPlaylistButtonVisibility(int position) {
        return getTabFragment(position);
    }

    /**
     * Reloads only a fragment that exists and has not loaded yet.
     */
    public void refreshTabFragment(int position) {
        BaseFragment frag = getTabFragment(position);
        if (frag != null && !frag.isLoaded()) {
            frag.reload(null);
        }
    }

    /**
     * The page's fragment, for pagers whose adapter tags pages otherwise (see getTabFragment).
     */
    public BaseFragment getPageFragment(int index) {
        return getTabFragment(index);
    }

    public void refreshPage(int index) {
        refreshTabFragment(index);
    }

    public void setTabStrip(PagerSlidingTabStrip tabStrip) {
        this.tabStrip = tabStrip;
    }

    public void setTabTitle(int index, CharSequence text) {
        if (tabStrip != null) {
            tabStrip.setTabTitle(index, text);
        }
    }

    /**
     * Returns an empty string when there is no strip.
     */
    public CharSequence getTabTitle(int index) {
        return tabStrip == null ? "" : tabStrip.getTabTitle(index);
    }

    /**
     * Takes the index-th child of the strip's first child. An out-of-range index gives null, and
     * an exception from the cast or lookup is printed and also yields null.
     */
    public View getTabView(int index) {
        View v = null;
        if (tabStrip != null) {
            try {
                v = ((ViewGroup) tabStrip.getChildAt(0)).getChildAt(index);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return v;
    }

    /**
     * Empty defaults for subclasses that react to tab clicks.
     */
    @Override
    public void onTabSelected(View v, int pos) {

    }

    @Override
    public void onTabViewDeselected(View v, int pos) {

    }
}
