/*
 * Shows a tabbed pager of people lists, each tab a RelativePeopleFragment, with tabs counted from
 * tabTitles. Selecting a tab loads it on first visit, asking type 5 for the first tab and type 6
 * for others. Once counts arrive, inflateIntoContainer appends them to the first two titles once
 * and restyles the appended count smaller and grey. Profile events of kind 1 are forwarded to each
 * fragment that has a view.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.BaseFragment;
import com.netease.cloudmusic.fragment.RelativePeopleFragment;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.utils.LogWriter;

public class StarUserActivity extends TabPagerActivity {

    /**
     * Guards inflateIntoContainer so counts are appended only once; a second call would otherwise
     * append another count.
     */
    private boolean titlesApplied = false;

    @Override
    public void prepare() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTabPager(R.string.headerTitleStar, R.array.starUserNames, new StarUserPagerAdapter(getSupportFragmentManager()));
    }

    @Override
    public void onProfileChanged(Profile profile, int event) {
        super.onProfileChanged(profile, event);
        if (event == 1) {
            for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
                RelativePeopleFragment fragment = (RelativePeopleFragment) getTabFragment(i);
                // Tabs not yet created or whose view is gone are skipped.
                if (fragment != null && fragment.getView() != null) {
                    fragment.updateProfile(profile, event);
                }
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        applyTitleSpan(position);
        // Tab 0 and tab 1 have their own event ids; every later tab logs the same one.
        LogWriter.logEvent(position == 0 ? "e1372" : position == 1 ? "e1373" : "e1375");
        BaseFragment fragment = getTabFragment(position);
        // Loads a tab only on its first selection; already loaded tabs keep their data.
        if (fragment != null && !fragment.isLoaded()) {
            Bundle args = new Bundle();
            args.putLong("userId", 1);
            args.putInt("type", position == 0 ? 5 : 6);
            fragment.reload(args);
        }
    }

    public void inflateIntoContainer(int stars, int bizRecoms) {
        if (!titlesApplied) {
            setTabTitle(0, viewPager.getAdapter().getPageTitle(0) + " " + stars);
            setTabTitle(1, viewPager.getAdapter().getPageTitle(1) + " " + bizRecoms);
            // Runs over three tabs; a tab whose title got no count is left unchanged by
            // applyTitleSpan.
            for (int i = 0; i < 3; i++) {
                applyTitleSpan(i);
            }
            titlesApplied = true;
        }
    }

    private void applyTitleSpan(int position) {
        SpannableString spannableString = new SpannableString(getTabTitle(position));
        // Only titles longer than their plain name, i.e. with a count appended, are styled. The
        // span runs from the first space to the end, e.g. a 4-letter name plus " 35" styles
        // characters 4 to 7 at 10 sp.
        if (spannableString.length() > getResources().getStringArray(R.array.starUserNames)[position].length()) {
            spannableString.setSpan(new AbsoluteSizeSpan(10, true), spannableString.toString().indexOf(" "), spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.theme_color_c5_888)), spannableString.toString().indexOf(" "), spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setTabTitle(position, spannableString);
        }
    }

    class StarUserPagerAdapter extends FragmentPagerAdapter {

        public StarUserPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle arguments = null;
            // Only the first tab gets arguments at creation; the others get theirs through reload
            // when selected.
            if (position == 0) {
                arguments = new Bundle();
                arguments.putLong("userId", 1);
                arguments.putInt("type", position == 0 ? 5 : 6);
            }
            return Fragment.instantiate(StarUserActivity.this, RelativePeopleFragment.class.getName(), arguments);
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

    public static void start(Context context) {
        Intent intent = new Intent(context, StarUserActivity.class);
        // Brings an existing instance of this activity to the front instead of starting another
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }
}
