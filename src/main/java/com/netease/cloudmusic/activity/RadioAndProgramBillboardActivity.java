package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.BillboardFragment2;

/**
 * Radio charts: three pages, programs, new radios and hottest radios (BillboardFragment2's BILLBOARD_TYPE 0/1/2).
 */
public class RadioAndProgramBillboardActivity extends TabPagerActivity {
    public static final String BILLBOARD_TYPE = "BILLBOARD_TYPE";

    public static void launch(Context context, int tab) {
        startWithTab(context, tab);
    }

    public static void startWithTab(Context context, int tab) {
        Intent intent = new Intent(context, RadioAndProgramBillboardActivity.class);
        intent.putExtra("tab", tab);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTabPager(R.string.radioBillboard, R.array.radioBillboardTabs, new BillboardPagerAdapter(getSupportFragmentManager()));
        int tab = getIntent().getIntExtra("tab", 0);
        if (tab > 0) {
            selectTab(tab);
        }
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        refreshTabFragment(position);
    }

    public int getCurrentTabIndex() {
        return getCurrentTab();
    }

    private class BillboardPagerAdapter extends FragmentPagerAdapter {
        BillboardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putInt(BILLBOARD_TYPE, position);
            return Fragment.instantiate(RadioAndProgramBillboardActivity.this, BillboardFragment2.class.getName(), args);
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
}
