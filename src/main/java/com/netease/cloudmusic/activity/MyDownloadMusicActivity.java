package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.view.ActionMode;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.dao.DownloadDao;
import com.netease.cloudmusic.fragment.DownloadedMusicFragment;
import com.netease.cloudmusic.fragment.DownloadedMvFragment;
import com.netease.cloudmusic.fragment.DownloadedProgramFragment;
import com.netease.cloudmusic.fragment.DownloadingFragment;
import com.netease.cloudmusic.fragment.PlayListCallback;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.AudioMetaReader;

import java.io.File;
import java.util.ArrayList;

/**
 * Downloads: four pages, songs, programs, MVs and downloading. A page's index is the tab of launch/startWithTab.
 */
public class MyDownloadMusicActivity extends TabPagerActivity implements DownloadingFragment.DownloadCountCallback {
    private static final Class<?>[] PAGES = {DownloadedMusicFragment.class, DownloadedProgramFragment.class,
            DownloadedMvFragment.class, DownloadingFragment.class};
    /**
     * The kinds already recovered in this process (1 songs, 2 programs, 3 MVs)
     */
    private static final boolean[] recovered = new boolean[4];

    public static void launch(Context context, int tab) {
        Intent intent = new Intent(context, MyDownloadMusicActivity.class);
        intent.putExtra("tab", tab);
        context.startActivity(intent);
    }

    public static void startWithTab(Context context, int tab, long programId) {
        Intent intent = new Intent(context, MyDownloadMusicActivity.class);
        intent.putExtra("tab", tab);
        intent.putExtra("TARGET_PROGRAM_ID", programId);
        context.startActivity(intent);
    }

    public static void startWithTargetMusic(Context context, long musicId) {
        Intent intent = new Intent(context, MyDownloadMusicActivity.class);
        intent.putExtra("tab", 0);
        intent.putExtra("TARGET_MUSIC_ID", musicId);
        context.startActivity(intent);
    }

    /**
     * Registers again the files in the download folder that the download library doesn't know (left behind by a reinstall, say). Only songs can be told from the file itself:
     * a file whose audio can be read is recorded as a local song under its file name; programs and MVs can't be told apart without the server's ids, and are not recorded.
     */
    public static void importDownloadedFiles(int type) {
        if (type != 1 || AppConstants.MUSIC_DOWNLOAD_DIR == null) {
            return;
        }
        File[] files = new File(AppConstants.MUSIC_DOWNLOAD_DIR).listFiles();
        if (files == null) {
            return;
        }
        DownloadDao dao = DownloadDao.getInstance();
        ArrayList<LocalMusicInfo> tracks = new ArrayList<>();
        for (File file : files) {
            if (!file.isFile() || dao.hasFileName(file.getName()) || AudioMetaReader.readMeta(file.getPath()) == null) {
                continue;
            }
            LocalMusicInfo info = new LocalMusicInfo();
            // A local song has no cloud id: a negative id is made from its path
            info.setId(-1L - (file.getPath().hashCode() & 0x7fffffffL));
            info.setFilePath(file.getPath());
            info.setFileName(file.getName());
            info.setMusicNameWithFileName();
            tracks.add(info);
        }
        if (!tracks.isEmpty()) {
            dao.saveTracks(tracks, true, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTabPager(R.string.downloadManage, R.array.downloadTabs, new DownloadPagerAdapter(getSupportFragmentManager()));
        int tab = getIntent().getIntExtra("tab", 0);
        if (tab > 0 && tab < PAGES.length) {
            selectTab(tab);
        }
        refreshTabFragment(getCurrentTab());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        selectTab(intent.getIntExtra("tab", getCurrentTab()));
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        refreshTabFragment(position);
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        // a page's manage mode shows its bar (已选择N项) in place of the page's toolbar and status bar
        setToolbarVisible(false);
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        setToolbarVisible(true);
    }

    /**
     * Called by each downloaded page before it reads its data: when start-up's recovery (LoadingActivity) hasn't finished, it is done once more here for that kind.
     */
    public void recoverDownload(int type) {
        synchronized (recovered) {
            if (recovered[type] || AppPreferences.getPreferences().getBoolean("hadDoneMusicDownloadRecover", true)) {
                return;
            }
            recovered[type] = true;
        }
        importDownloadedFiles(type);
    }

    /**
     * The downloading page's task count goes on its tab, for example "downloading (3)"
     */
    @Override
    public void onCountChanged(int count) {
        int page = PAGES.length - 1;
        setTabTitle(page, count > 0 ? tabTitles[page] + "(" + count + ")" : tabTitles[page]);
    }

    /**
     * A downloaded page reports the missing files of its kind once it has its data. Each page's "missing files" entry opens the same list of all three kinds together,
     * so the total is counted again and told to every page.
     */
    @Override
    public void onStateChanged(int missing) {
        new NeteaseAsyncTask<Void, Void, Integer>(this) {
            @Override
            protected Integer realDoInBackground(Void... params) {
                return DownloadDao.getInstance().getMissingFiles().size();
            }

            @Override
            protected void realOnPostExecute(Integer total) {
                for (int i = 0; i < PAGES.length; i++) {
                    Fragment page = getTabFragment(i);
                    if (page instanceof PlayListCallback) {
                        ((PlayListCallback) page).onPositionChanged(total);
                    }
                }
            }
        }.doExecute();
    }

    private class DownloadPagerAdapter extends FragmentPagerAdapter {
        DownloadPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return Fragment.instantiate(MyDownloadMusicActivity.this, PAGES[position].getName(), getIntent().getExtras());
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
