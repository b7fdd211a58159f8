package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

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
 * 下载管理：单曲、节目、MV、正在下载四页。页序号即 launch/startWithTab 的 tab。
 */
public class MyDownloadMusicActivity extends TabPagerActivity implements DownloadingFragment.DownloadCountCallback {
    private static final Class<?>[] PAGES = {DownloadedMusicFragment.class, DownloadedProgramFragment.class,
            DownloadedMvFragment.class, DownloadingFragment.class};
    /**
     * 本次进程里已经找回过的类型(1 单曲, 2 节目, 3 MV)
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
     * 把下载目录里下载库不认识的文件(例如重装后留下的)登记回下载库。只有单曲能从文件本身认出来：
     * 能读出音频信息的文件按文件名记为本地歌曲；节目和MV离开服务器的 id 认不出，不做登记。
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
            // 本地歌曲没有云端 id，用路径算一个负数 id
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

    /**
     * 各已下载页取数据前调用：启动时的找回(LoadingActivity)没做完时，在这里补做一次该类型。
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
     * 正在下载页的任务数写在它的标签上，例如"正在下载(3)"
     */
    @Override
    public void onCountChanged(int count) {
        int page = PAGES.length - 1;
        setTabTitle(page, count > 0 ? tabTitles[page] + "(" + count + ")" : tabTitles[page]);
    }

    /**
     * 已下载页取完数据后报来它那一类丢失的文件数。各页的"文件丢失"入口打开的是同一个三类合在一起的列表，
     * 所以重新数一遍合计，告诉每一页。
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
