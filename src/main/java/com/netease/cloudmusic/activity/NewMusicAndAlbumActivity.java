/*
 * Builds a two-page pager whose first page is NewMusicTabFragment and every other page
 * NewAlbumsFragment, with the region read from the intent by the first page. A new intent jumps
 * back to the first page and refreshes it. managePlayList lays DayMusicRecommendFragment over the
 * window under a tag kept on the back stack; while it shows, the title carries the selected count,
 * and Back restores the normal title once the tag no longer resolves. checkedAll is shared with
 * that overlay, and each change rebuilds the options menu.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.DayMusicRecommendFragment;
import com.netease.cloudmusic.fragment.NewAlbumsFragment;
import com.netease.cloudmusic.fragment.NewMusicFragment;
import com.netease.cloudmusic.fragment.NewMusicTabFragment;

/**
 * Two pages: new songs (NewMusicTabFragment, a page per region) and new albums (NewAlbumsFragment).
 * The new songs list's "manage" puts DayMusicRecommendFragment on top, the title showing how many are chosen.
 */
public class NewMusicAndAlbumActivity extends TabPagerActivity {
    /**
     * Used both to look up the overlay and as its back-stack name, so managePlayList does nothing
     * while the overlay is already shown.
     */
    private static final String MANAGE_TAG = "newMusicManage";
    /**
     * Select-all state for the manage overlay; reset to false every time the overlay opens.
     */
    private boolean checkedAll;

    /**
     * @param musicType the region page of new songs: 0 all, 1 Western, 2 Chinese, 3 Japanese and Korean (the page order of NewMusicTabFragment)
     */
    public static void start(Context context, int musicType) {
        Intent intent = new Intent(context, NewMusicAndAlbumActivity.class);
        intent.putExtra("New_Music_Type", musicType);
        context.startActivity(intent);
    }

    public static void startWithTab(Context context, int musicType, long musicId) {
        Intent intent = new Intent(context, NewMusicAndAlbumActivity.class);
        intent.putExtra("New_Music_Type", musicType);
        intent.putExtra("TARGET_MUSIC_ID", musicId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTabPager(R.string.newMusicAndAlbum, R.array.newMusicAndAlbumTabs, new NewMusicPagerAdapter(getSupportFragmentManager()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getNewMusicType reads the new "New_Music_Type" instead of
        // the one the activity first started with.
        setIntent(intent);
        selectTab(0);
        NewMusicTabFragment tab = (NewMusicTabFragment) getTabFragment(0);
        // The first page may not exist yet; the check skips the refresh in that case.
        if (tab != null) {
            tab.refreshCurrentTab();
        }
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // Each page switch refreshes the fragment at the newly selected position.
        refreshTabFragment(position);
    }

    public int getNewMusicType() {
        // Falls back to 0, the "all" region, when the extra is absent.
        return getIntent().getIntExtra("New_Music_Type", 0);
    }

    /**
     * The new songs list asks it whether the outer pager is on the new songs page
     */
    public TabPagerActivity getTabFragment() {
        return this;
    }

    public NewMusicFragment getNewMusicFragment() {
        NewMusicTabFragment tab = (NewMusicTabFragment) getTabFragment(0);
        // Returns whichever region page the inner tab fragment currently shows, or null while the
        // first page does not exist.
        return tab == null ? null : tab.getCurrentFragment();
    }

    public void managePlayList() {
        if (getSupportFragmentManager().findFragmentByTag(MANAGE_TAG) != null) {
            return;
        }
        checkedAll = false;
        Fragment fragment = Fragment.instantiate(this, DayMusicRecommendFragment.class.getName());
        // Added over android.R.id.content, the whole window content rather than the pager, and
        // pushed to the back stack so Back removes it.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, MANAGE_TAG).addToBackStack(MANAGE_TAG).commit();
        // The title starts at zero selected until updateSelectedCount is called again.
        updateSelectedCount(0);
    }

    public void updateSelectedCount(int count) {
        setTitle(getString(R.string.selectedCount, count));
    }

    public void setCheckedAll(boolean checkedAll) {
        this.checkedAll = checkedAll;
        // Rebuilding the menu lets items that depend on isCheckedAll show the new state.
        invalidateOptionsMenu();
    }

    public boolean isCheckedAll() {
        return checkedAll;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super pops the overlay first; only once the tag no longer resolves is the page title
        // restored, e.g. with the overlay showing 3 selected, Back removes it and the title
        // returns from the count to the page name.
        if (getSupportFragmentManager().findFragmentByTag(MANAGE_TAG) == null) {
            setTitle(R.string.newMusicAndAlbum);
        }
    }

    private class NewMusicPagerAdapter extends FragmentPagerAdapter {
        NewMusicPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gets the new-songs tabs; any other position gets the albums page.
            return Fragment.instantiate(NewMusicAndAlbumActivity.this,
                    position == 0 ? NewMusicTabFragment.class.getName() : NewAlbumsFragment.class.getName());
        }

        @Override
        public int getCount() {
            // Page count and titles both come from tabTitles, inherited from TabPagerActivity.
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
}
