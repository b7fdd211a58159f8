/*
 * Shows reward top lists in tabs, one RewardTopListFragment per tab, with the screen title chosen
 * from the type extra. Each fragment gets its tab index and the same type. Each page change logs
 * which list was opened and refreshes that tab's fragment.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.RewardTopListFragment;
import com.netease.cloudmusic.utils.EventLogger;

public class RewardSongTopListActivity extends TabPagerActivity {
    class TopListPagerAdapter extends FragmentPagerAdapter {
        public TopListPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            bundle.putInt("top_list_tab_key", position);
            // Reads the type from the intent each time a page is built. The default here is -1,
            // while onCreate uses 1.
            bundle.putInt("extra_type_key", RewardSongTopListActivity.this.getIntent().getIntExtra("extra_type_key", -1));
            return Fragment.instantiate(RewardSongTopListActivity.this, RewardTopListFragment.class.getName(), bundle);
        }

        @Override
        public int getCount() {
            // One page per tab title, so the pager and the tab strip have the same length.
            return RewardSongTopListActivity.this.tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return RewardSongTopListActivity.this.tabTitles[position];
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int type = getIntent().getIntExtra("extra_type_key", 1);
        EventLogger.logWithType(null, "page", "name", "awardToplist");
        // Type 1, which is also the default when the extra is missing, picks the song top-list
        // title; any other value picks the program title. Both use the same tab titles.
        setupTabPager(type == 1 ? R.string.rewardSongTopList : R.string.rewardProgramTopList, R.array.rewardSongTabTitle, new TopListPagerAdapter(getSupportFragmentManager()));
    }

    @Override
    public void setMiniBarVisible(boolean visible) {
        // Ignores the argument and always passes false, so the mini bar stays hidden.
        super.setMiniBarVisible(false);
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // Position 0 logs the week list and position 1 the total list; other positions log nothing
        // but are still refreshed.
        switch (position) {
            case 0:
                EventLogger.logWithType(null, "click", "type", "week", "name", "awardToplist");
                break;
            case 1:
                EventLogger.logWithType(null, "click", "type", "total", "name", "awardToplist");
                break;
        }
        refreshTabFragment(position);
    }

    public static void start(Context context, int type) {
        Intent intent = new Intent(context, RewardSongTopListActivity.class);
        intent.putExtra("extra_type_key", type);
        intent.setFlags(131072);
        context.startActivity(intent);
    }
}
