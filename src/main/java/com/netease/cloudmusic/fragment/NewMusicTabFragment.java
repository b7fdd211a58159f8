/*
 * Tab pager whose pages are NewMusicFragment instances, one per entry in the newMusicType string
 * array. The starting tab comes from the activity's getNewMusicType(), and only the page at that
 * position is created with AUTOLOAD set. Other pages load through refreshPage when selected.
 * refreshCurrentTab re-reads the type from the activity's intent, switches to that tab if needed
 * and reloads that page's list when its view exists.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.activity.NewMusicAndAlbumActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class NewMusicTabFragment extends TabPagerFragment {

    @Override
    protected void loadData(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // createTabView fills titles, pager, strip and adapter before returning, so
        // setCurrentIndex on the next line has a pager to act on.
        View contentView = createTabView(inflater, R.array.newMusicType, new NewMusicPagerAdapter(getChildFragmentManager()));
        setCurrentIndex(((NewMusicAndAlbumActivity) getActivity()).getNewMusicType());
        tabStrip.setDividerColor(0x1a000000);
        // A height of 0 dp hides the selected-tab underline.
        tabStrip.setIndicatorHeight(NeteaseMusicUtils.dpToPx(0.0f));
        applyBackground(tabStrip);
        return contentView;
    }

    class NewMusicPagerAdapter extends FragmentPagerAdapter {

        public NewMusicPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            // Each page gets its MUSIC_TYPE code from getPageSize. AUTOLOAD is true only for the
            // page matching the activity's starting type: with type 2, only page 2 loads on
            // creation.
            bundle.putInt("MUSIC_TYPE", getPageSize(position));
            bundle.putBoolean("AUTOLOAD", position == ((NewMusicAndAlbumActivity) getActivity()).getNewMusicType());
            return Fragment.instantiate(getActivity(), NewMusicFragment.class.getName(), bundle);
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
        // Loads the page if it has not loaded yet, then logs one event per tab. Every position
        // above 2 shares the last event.
        refreshPage(position);
        if (position == 0) {
            LogWriter.logEvent("c352");
        } else if (position == 1) {
            LogWriter.logEvent("c353");
        } else if (position == 2) {
            LogWriter.logEvent("c354");
        } else {
            LogWriter.logEvent("c355");
        }

    }

    public void refreshCurrentTab() {
        // Falls back to tab 0 when the intent has no New_Music_Type extra.
        int mNewMusicType = getActivity().getIntent().getIntExtra("New_Music_Type", 0);
        if (getCurrentIndex() != mNewMusicType) {
            setCurrentIndex(mNewMusicType);
        }
        NewMusicFragment f = (NewMusicFragment) getPage(mNewMusicType);
        // The page is reloaded only when it has been created and has a view.
        if (f != null && f.getView() != null) {
            f.reloadList();
        }
    }

    public NewMusicFragment getCurrentFragment() {
        return (NewMusicFragment) getPage(getCurrentIndex());
    }

    private int getPageSize(int pagePosition) {
        // Maps a tab position to the MUSIC_TYPE value passed to its page. Any position other than
        // 1–3 gets the same value as position 0.
        switch (pagePosition) {
            case 0:
            default:
                return 0x07;
            case 1:
                return 0x60;
            case 2:
                return 0x10;
            case 3:
                return 0x08;
        }
    }

    @Override
    public boolean shouldReload(Bundle savedInstanceState) {
        // false.
        return false;
    }
}
