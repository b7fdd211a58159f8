/*
 * Bell picker shown as a tabbed pager: tab 1 holds AlarmBellMusicFragment, every other tab an
 * AlarmMusicFragment, with titles and count taken from tabTitles. A fragment reports the choice
 * through returnResult, which sets RESULT_OK with a type and the info extras, then finishes.
 * AlarmClockMusicActivity reads that result under ALARM_MUSICIAN_REQUEST. Back presses go through
 * the fragment registered with setCurrentFragment.
 */
package com.netease.cloudmusic.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.AlarmBellMusicFragment;
import com.netease.cloudmusic.fragment.AlarmMusicFragment;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.module.alarm.AlarmInfo;
import com.netease.cloudmusic.utils.LogWriter;

public class AlarmMusicCategoryActivity extends TabPagerActivity {

    /**
     * Set by the fragments; while it is null, back presses do nothing.
     */
    private AlarmMusicFragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTabPager(R.string.alarmClockChooseBellMusic, R.array.alarmCategoryTitle, new CategoryPagerAdapter(getSupportFragmentManager()));
    }

    @Override
    public void setEnabledState(boolean enable) {
        // Always passes false to the base class, whatever enable is.
        super.setEnabledState(false);
    }

    public void setCurrentFragment(AlarmMusicFragment currentFragment) {
        this.currentFragment = currentFragment;
    }

    @Override
    public void onBackPressed() {
        // The screen is left only when the current fragment's handleBackPress returns true.
        if (currentFragment != null && currentFragment.handleBackPress()) {
            super.onBackPressed();
        }
    }

    @Override
    public void handleBackPress() {
        if (currentFragment != null && currentFragment.handleBackPress()) {
            super.handleBackPress();
        }
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // Logs an event for the first two tabs only.
        if (position == 0) {
            LogWriter.logEvent("f11k83");
        } else if (position == 1) {
            LogWriter.logEvent("f11k84");
        }
    }

    public class CategoryPagerAdapter extends FragmentStatePagerAdapter {

        public CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            switch (index) {
                case 1:
                    return Fragment.instantiate(AlarmMusicCategoryActivity.this, AlarmBellMusicFragment.class.getName());
                default:
                    return Fragment.instantiate(AlarmMusicCategoryActivity.this, AlarmMusicFragment.class.getName());
            }
        }

        @Override
        public CharSequence getPageTitle(int index) {
            return tabTitles[index];
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }
    }

    /**
     * Both info extras are always put, one possibly null, so the receiver picks which one to read
     * by type.
     */
    public void returnResult(int type, AlarmInfo alarmInfo, LocalMusicInfo info) {
        Intent intent = new Intent();
        intent.putExtra(ALARM_TYPE, type);
        intent.putExtra(ALARM_MUSICIAN_ALARM_INFO, alarmInfo);
        intent.putExtra(ALARM_LOCAL_MUSIC_INFO, info);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Starts for a result under ALARM_MUSICIAN_REQUEST; REORDER_TO_FRONT reuses an existing
     * instance.
     */
    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, AlarmMusicCategoryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivityForResult(intent, AlarmMusicCategoryActivity.ALARM_MUSICIAN_REQUEST);
    }

    /**
     * Type values read by AlarmClockMusicActivity, where any other value selects the official
     * bell.
     */
    public static final int ALARM_TYPE_MUSICIAN = 1;
    public static final int ALARM_TYPE_LOCAL = 2;
    public static final int ALARM_TYPE_RANDOM = 4;


    public static final String ALARM_TYPE = "alarm_type";
    public static final String ALARM_MUSICIAN_ALARM_INFO = "musician_alarm_info";
    public static final String ALARM_LOCAL_MUSIC_INFO = "local_music_info";

    public static final int ALARM_MUSICIAN_REQUEST = 10017;

}
