package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.RadioCategoryListFragment;

/**
 * The radios of one category: two pages, hot and new (RadioCategoryListFragment's RADIO_CATE_TAB 0/1).
 */
public class RadioCategoryListActivity extends TabPagerActivity {

    public static void launch(Context context, String categoryName, long categoryId) {
        Intent intent = new Intent(context, RadioCategoryListActivity.class);
        intent.putExtra("RADIO_CATE_NAME", categoryName);
        intent.putExtra("RADIO_CATE_ID", categoryId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTabPagerWithTitle(getIntent().getStringExtra("RADIO_CATE_NAME"), R.array.radioCategoryTabs,
                new CategoryPagerAdapter(getSupportFragmentManager()));
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        refreshTabFragment(position);
    }

    public int getCurrentTabIndex() {
        return getCurrentTab();
    }

    private class CategoryPagerAdapter extends FragmentPagerAdapter {
        CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putInt("RADIO_CATE_TAB", position);
            return Fragment.instantiate(RadioCategoryListActivity.this, RadioCategoryListFragment.class.getName(), args);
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
