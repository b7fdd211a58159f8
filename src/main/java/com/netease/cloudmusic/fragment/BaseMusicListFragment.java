package com.netease.cloudmusic.fragment;

import android.view.View;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.adapter.MusicListAdapter;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;

import java.util.List;

/**
 * A song list whose adapter the subclass names through getMusicListAdapter; play-all, privileges
 * and download states of BaseSongListFragment then work on that adapter.
 */
public abstract class BaseMusicListFragment extends BaseSongListFragment {

    public abstract MusicListAdapter getMusicListAdapter();

    @SuppressWarnings("unchecked")
    @Override
    protected <T extends MusicListAdapter> T getAdapter() {
        return (T) getMusicListAdapter();
    }

    protected void onViewInflated(View view) {
        applyBackground(view);
    }

    protected ThemeResourceManager getThemeInfo() {
        return NeteaseMusicApplication.getInstance().getThemeConfig();
    }

    /**
     * The songs now shown get their play and download states in the adapter.
     */
    protected void setMusicList(List<MusicInfo> musics) {
        resolvePrivileges(musics);
    }
}
