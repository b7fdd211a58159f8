package com.netease.cloudmusic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.netease.cloudmusic.CoreTestApp.class)
public class PagerSlidingTabStripTest {

    private static class TitledAdapter extends PagerAdapter {
        private final String[] titles;

        TitledAdapter(String... titles) {
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = new View(container.getContext());
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    @Test
    public void tabsFollowPagerAndTapTurnsThePage() {
        Application app = RuntimeEnvironment.getApplication();
        NeteaseMusicViewPager pager = new NeteaseMusicViewPager(app);
        pager.setAdapter(new TitledAdapter("songs", "artists", "albums"));
        PagerSlidingTabStrip strip = new PagerSlidingTabStrip(app);
        final View[] tapped = new View[1];
        final int[] tappedPosition = {-1};
        strip.setOnTabSelectedListener(new PagerSlidingTabStrip.TabSelectedListener() {
            @Override
            public void onTabSelected(View tab, int position) {
                tapped[0] = tab;
                tappedPosition[0] = position;
            }
        });
        strip.setViewPager(pager);

        assertEquals(3, strip.getTabView().length);
        assertEquals("artists", strip.getTabTitle(1).toString());
        assertTrue(strip.getTabView()[0].isSelected());

        strip.getTabView()[2].performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, tappedPosition[0]);
        assertSame(strip.getTabView()[2], tapped[0]);
        assertTrue(strip.getTabView()[2].isSelected());
        assertFalse(strip.getTabView()[0].isSelected());

        strip.setTabTitle(1, "singers");
        assertEquals("singers", strip.getTabTitle(1).toString());
        assertEquals("", strip.getTabTitle(5).toString());
    }
}
