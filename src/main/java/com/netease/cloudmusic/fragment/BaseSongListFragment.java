/*
 * Keeps a song list adapter in step with download-state, list-change and connectivity broadcasts,
 * and defers redraws while the fragment is stopped. The three receivers are registered in onCreate
 * and unregistered in onDestroy. Each writes per-song states or a playable filter into the adapter
 * and then calls refreshIfVisible, which either notifies the adapter now or leaves a
 * pendingRefresh flag for onResume. Play and add-to-playlist actions check the list through
 * PlaybackDialogs before starting PlayerActivity or AddToPlayListActivity. Song privileges are
 * fetched by a background task and applied to the current list on the main thread.
 */
package com.netease.cloudmusic.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LongSparseArray;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.AddToPlayListActivity;
import com.netease.cloudmusic.activity.PlayerActivity;
import com.netease.cloudmusic.adapter.AlbumMusicAdapter;
import com.netease.cloudmusic.adapter.MusicListAdapter;
import com.netease.cloudmusic.adapter.MusicRankAdapter;
import com.netease.cloudmusic.adapter.NewTrackAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.Identifier;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.meta.virtual.SongPrivilege;
import com.netease.cloudmusic.service.download.DownloadJobState;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseSongListFragment extends BaseFragment {

    /**
     * Computed once when the class loads, from the screen width at that moment; for example, a
     * 1080-pixel-wide screen gives 270. scrollToMusic uses it as the distance from the top of the
     * list.
     */
    public static final int QUARTER_SCREEN_WIDTH = (int)(0.25 * NeteaseMusicUtils.getScreenWidth(NeteaseMusicApplication.getInstance()));

    /**
     * Set in onStop and cleared in onResume; while it is true, refreshIfVisible records
     * pendingRefresh instead of redrawing.
     */
    protected boolean stopped = false;
    protected boolean pendingRefresh = false;

    protected MusicListAdapter adapter;

    /**
     * Starts true before any network broadcast arrives, and is only updated when an adapter
     * exists. playAll reads it to choose between the full list, with a download check, and the
     * adapter's playable list, played directly.
     */
    protected boolean useMainList = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            NeteaseMusicUtils.logDebug("register receiver", getActivity().getComponentName());
            // Connectivity is a system broadcast, so its receiver is registered on the activity;
            // the two download actions go through LocalBroadcastManager. onDestroy unregisters
            // each receiver on the same target, so these targets must stay matched.
            getActivity().registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(listChangeReceiver, new IntentFilter("com.netease.cloudmusic.action.DOWNLOAD_LIST_CHANGE"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadStateReceiver, new IntentFilter("com.netease.cloudmusic.action.DOWNLOAD_STATE_CHANGE"));
        }
    }

    /**
     * Hook called at the end of every network broadcast that passes the activity check, after the
     * adapter filter is updated.
     */
    public void onNetworkChanged(Context context, Intent intent) {
    }

    /**
     * Hook called for every download-state broadcast that passes the activity check, whatever its
     * job type.
     */
    public void onDownloadChanged(Context context, Intent intent) {
    }

    /**
     * Handles list-change broadcasts only for change types 1, -1 and -4. These map to the states
     * 0, -1 and 6 respectively, and the state is written only for identifiers whose type is 1. All
     * other change types are ignored.
     */
    protected BroadcastReceiver listChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isActivityGone())
                return;

            int changeType = intent.getIntExtra("list_change_type", 0);
            if ((changeType == 1
                    || changeType == -1
                    || changeType == -4) && adapter != null) {
                @SuppressWarnings("unchecked")
                HashSet<Identifier> ids = (HashSet<Identifier>) intent.getSerializableExtra("list_change_ids");
                int fromState;
                if (changeType == 1)
                    fromState = 0;
                else if (changeType == -1)
                    fromState = -1;
                else
                    fromState = 6;
                for (Identifier id : ids) {
                    if (id.type == 1)
                        adapter.setState(id.id, fromState, false);
                }
                refreshIfVisible();
            }
        }
    };

    /**
     * Applies one job's state to one song. It acts only for job type 1 with a positive job id, and
     * takes the first element of the unpacked pair as the song state.
     */
    private BroadcastReceiver downloadStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null || getActivity().isFinishing())
                return;

            int typeId = intent.getIntExtra("job_type", 0);
            if (typeId == 1) {
                long downloadId = intent.getLongExtra("job_id", 0L);
                if (downloadId > 0) {
                    long packed = intent.getLongExtra("job_state", DownloadJobState.DEFAULT_STATE);
                    int songState = DownloadJobState.unpack(packed).first;
                    // The adapter is updated and redrawn only when the unpacked state differs from
                    // the stored one, so repeated progress broadcasts carrying the same state
                    // cause no redraw.
                    if (adapter != null && adapter.getState(downloadId) != songState) {
                        adapter.setState(downloadId, songState, false);
                        refreshIfVisible();
                    }
                }
            }

            onDownloadChanged(context, intent);
        }
    };

    /**
     * Turns the adapter's playable filter on when an active network is connected and off
     * otherwise. The refresh and the hook still run when there is no adapter yet.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null || getActivity().isFinishing())
                return;

            NetworkInfo networkInfo = NetworkUtils.getActiveNetworkInfo2();
            if (adapter != null) {
                useMainList = (networkInfo != null && networkInfo.isConnected());
                adapter.setFilterPlayable(useMainList);
            }
            refreshIfVisible();
            onNetworkChanged(context, intent);
        }
    };

    /**
     * Returns the current adapter when it is a MusicRankAdapter. Otherwise it builds a new one,
     * which is not stored in the adapter field. The two getters below follow the same pattern for
     * their own adapter types.
     */
    public MusicRankAdapter getLocalAdapter() {
        if (adapter != null && adapter instanceof MusicRankAdapter) {
            return (MusicRankAdapter) adapter;
        } else {
            return new MusicRankAdapter(getActivity(), 2);
        }
    }

    public AlbumMusicAdapter getSearchAdapter() {
        if (adapter != null && adapter instanceof AlbumMusicAdapter) {
            return (AlbumMusicAdapter) adapter;
        } else {
            return new AlbumMusicAdapter(getActivity(), 3);
        }
    }

    public NewTrackAdapter getDownloadAdapter() {
        if (adapter != null && adapter instanceof NewTrackAdapter) {
            return (NewTrackAdapter) adapter;
        } else {
            return new NewTrackAdapter(getActivity(), 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(networkReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadStateReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(listChangeReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
    }

    @Override
    public void onResume() {
        // The deferred redraw is flushed before stopped is cleared. onPageVisible runs only when
        // the user-visible hint is set.
        super.onResume();
        if (pendingRefresh) {
            notifyAdapterChanged();
        }
        pendingRefresh = false;
        stopped = false;
        if (getUserVisibleHint()) {
            onPageVisible();
        }
    }

    /**
     * The page came on screen: resumed while it is the page shown
     */
    public void onPageVisible() {
    }

    public void notifyAdapterChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Checks only the stopped flag, not user visibility. A change that arrives while stopped is
     * kept as a single pendingRefresh flag and replayed once in onResume.
     */
    public void refreshIfVisible() {
        if (!stopped) {
            notifyAdapterChanged();
        } else {
            pendingRefresh = true;
        }
    }

    protected int getListSize() {
        return adapter != null ? adapter.getCount() : 0;
    }

    protected List<MusicInfo> getMusicList() {
        return adapter != null ? adapter.getItems() : new ArrayList<MusicInfo>();
    }

    /**
     * Delegates to the adapter's own playable list. The method below instead filters here and also
     * accepts songs that can play online.
     */
    protected List<MusicInfo> getAlternateList() {
        return adapter != null ? adapter.getPlayableMusic() : new ArrayList<MusicInfo>();
    }

    /** The listed songs that play, from a local file or online */
    protected List<MusicInfo> getPlayableMusic() {
        List<MusicInfo> playable = new ArrayList<MusicInfo>();
        for (MusicInfo music : getMusicList()) {
            // adapter is dereferenced without a check, but when adapter is null getMusicList
            // returns an empty list, so the loop body never runs.
            if (music != null && (adapter.isPlayable(music) || music.canPlayMusicOnline())) {
                playable.add(music);
            }
        }
        return playable;
    }

    protected void clearMusicList() {
        // Clears whatever list getItems returns. With no adapter it clears a fresh empty list, so
        // nothing changes.
        getMusicList().clear();
    }

    public void playAll(PlayExtraInfo extraInfo) {
        if (adapter == null) {
            PlaybackDialogs.showToastRes(getActivity(), R.string.loadingWait);
            return;
        }
        // Checks run in order: with no adapter a loading toast is shown, and with an empty adapter
        // list a no-music toast is shown. The list returned by cloneList is then checked again,
        // because the alternate list can be empty even when the main list is not.
        if (getListSize() == 0) {
            PlaybackDialogs.showToastRes(getActivity(), R.string.noMusicToPlay);
            return;
        }
        List<MusicInfo> musicList = useMainList ? getMusicList() : getAlternateList();
        ArrayList<MusicInfo> musicCopy = (ArrayList<MusicInfo>) NeteaseMusicUtils.cloneList(musicList);
        if (musicCopy == null || musicCopy.size() == 0) {
            PlaybackDialogs.showToastRes(getActivity(), R.string.noMusicToPlay);
            return;
        }
        Map<Long, MusicInfo> downloadableMap = new LinkedHashMap<>();
        if (useMainList) {
            // Playback starts only when checkListDownloadable returns false. In that case it plays
            // the map's values in insertion order, since a LinkedHashMap keeps the order in which
            // the check filled it.
            boolean needNetwork = PlaybackDialogs.checkListDownloadable(getActivity(), musicCopy, downloadableMap, adapter);
            if (!needNetwork) {
                PlayerActivity.playMusicList(getActivity(), new ArrayList<MusicInfo>(downloadableMap.values()),
                        extraInfo, 2);
            }
        } else {
            PlayerActivity.playMusicList(getActivity(), musicCopy,
                    extraInfo, 2);
        }
    }

    public void playPlaylist(PlayExtraInfo extraInfo) {
        playAll(extraInfo);
    }

    public void addToPlaylist(String altID, List<MusicInfo> musicList) {
        // The guards test the adapter's own list, while the playability check and the save below
        // use the musicList argument.
        if (adapter == null || adapter.getItems() == null) {
            PlaybackDialogs.showToastRes(getActivity(), R.string.loading);
            return;
        }
        if (getListSize() == 0) {
            PlaybackDialogs.showToastRes(getActivity(), R.string.noMusicToAddPlayList);
            return;
        }

        Map<Long, MusicInfo> playableMap = new LinkedHashMap<>();
        boolean needNetwork = PlaybackDialogs.checkListPlayable(getActivity(), musicList, playableMap);

        if (!needNetwork) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                // Passes the song ids in the order checkListPlayable inserted them. The flag is
                // true when altID is not blank. The activity's intent is forwarded only when
                // shouldForwardIntent allows it.
                AddToPlayListActivity.startAddToPlayList(getActivity(),
                        new ArrayList<>(playableMap.keySet()),
                        altID,
                        StringUtils.isNotBlank(altID),
                        NeteaseMusicUtils.shouldForwardIntent() ? getActivity().getIntent() : null);
            }
            // Runs whenever the check passes, even if the activity was finishing and the playlist
            // screen was not opened.
            downloadMusic(musicList);
        }
    }

    public void downloadMusic(List<MusicInfo> musicList) {
        saveMusicList(musicList, null);
    }

    public void saveMusicList(final List<MusicInfo> musicList, final LongSparseArray<SongPrivilege> privileges) {
        // Returns early only when both the song list and the privileges are empty or null; either
        // one alone is enough to submit the save.
        if ((musicList == null || musicList.size() <= 0)
                && (privileges == null || privileges.size() <= 0))
            return;
        NeteaseAsyncTask.submit(new Runnable() {
            @Override
            public void run() {
                LocalMusicManager.getInstance().saveMusicInfos(musicList, privileges);
            }
        });
    }

    /**
     * Attaches privileges keyed by getFilterMusicId. It does this only when privileges is
     * non-empty and the id is positive. It then rebuilds the adapter's play states from a map with
     * one entry per id, where a later song with the same id replaces an earlier one. It returns
     * the same list instance it was given.
     */
    protected List<MusicInfo> attachPrivileges(List<MusicInfo> musicList, LongSparseArray<SongPrivilege> privileges) {
        if (musicList == null || musicList.size() == 0 || adapter == null)
            return musicList;

        Map<Long, MusicInfo> musicMap = new HashMap<>();
        for (MusicInfo m : musicList) {
            if (m == null)
                continue;
            long mid = m.getFilterMusicId();
            if (privileges != null && privileges.size() > 0 && mid > 0)
                m.setSp(privileges.get(mid));
            musicMap.put(mid, m);
        }

        // refresh states
        adapter.setStatesFromMap(MusicInfo.getMusicPlayStates(musicMap, true), true);

        return musicList;
    }

    @MainThread
    public void updatePrivileges(List<MusicInfo> musicList, LongSparseArray<SongPrivilege> privileges) {
        // Looks songs up by getMatchedMusicId, unlike attachPrivileges. Because
        // LongSparseArray.get returns null for a missing key, a song with no entry has its
        // privilege set to null.
        if (musicList == null || musicList.size() == 0 || privileges == null || privileges.size() == 0)
            return;
        for (MusicInfo m : musicList) {
            if (m == null)
                continue;
            m.setSp(privileges.get(m.getMatchedMusicId()));
        }
        refreshIfVisible();
    }

    protected List<MusicInfo> resolvePrivileges(List<MusicInfo> musicList) {
        return attachPrivileges(musicList, null);
    }

    protected List<MusicInfo> extractMusicList(List<MusicInfo> musicList) {
        return resolvePrivileges(musicList);
    }

    /**
     * Holds at most one load in flight: startPrivilegeLoad cancels any unfinished task before
     * starting a new one for the current list.
     */
    LoadPrivilegesTask privilegeTask = null;

    protected void startPrivilegeLoad() {
        if (privilegeTask != null && privilegeTask.getStatus() != AsyncTask.Status.FINISHED) {
            privilegeTask.cancel(true);
        }
        if (getMusicList() != null) {
            privilegeTask = new LoadPrivilegesTask(getActivity());
            privilegeTask.doExecute(getMusicList());
        }
    }

    /**
     * Called from the task's background step, so overrides must not touch views.
     */
    protected LongSparseArray<SongPrivilege> loadPrivileges(List<MusicInfo> musicList) {
        if (musicList != null) {
            return ApiClient.getInstance().getSongPrivileges(musicList);
        }
        return null;
    }

    /**
     * Wraps the song in a one-element list only to run it through resolvePrivileges. That
     * refreshes the adapter's play state for this song, and the wrapper list is then dropped.
     */
    protected void addSingleMusic(MusicInfo info) {
        if (info != null) {
            ArrayList<MusicInfo> single = new ArrayList<>();
            single.add(info);
            resolvePrivileges(single);
        }
    }

    public void updateMusicState(long musicId, int state, long downloaded) {
        if (adapter != null) {
            // Redraws only when updateSelection reports that something changed.
            if (adapter.updateSelection(musicId, state, downloaded)) {
                refreshIfVisible();
            }
        }
    }

    private class LoadPrivilegesTask extends NeteaseAsyncTask<List<MusicInfo>, Void, LongSparseArray<SongPrivilege>> {

        public LoadPrivilegesTask(Context context) {
            super(context);
        }

        @Override
        protected LongSparseArray<SongPrivilege> realDoInBackground(List<MusicInfo>... data) {
            if (data != null) {
                // Uses only the first varargs element, which is the list passed to doExecute.
                return loadPrivileges(data[0]);
            }
            return null;
        }

        @Override
        protected void realOnPostExecute(LongSparseArray<SongPrivilege> privileges) {
            // The result is applied to the list the adapter holds now, not to the list the task
            // was started with.
            if (isActivityGone())
                return;
            if (privileges != null && privileges.size() > 0)
                updatePrivileges(getMusicList(), privileges);
        }
    }

    public int getScrollOffset() {
        return 0;
    }

    /**
     * Searches linearly by getId and stops at the first match. It returns the index within the
     * list, or -1 when there is no match or the list or view is null. It reads getAdapter rather
     * than the adapter field.
     */
    public int scrollToMusic(long musicId, final PagerListView pagerListView) {
        List<MusicInfo> list = null;
        if (getAdapter() != null) {
            list = getAdapter().getItems();
        }
        if (list != null && pagerListView != null) {
            for (int i = 0; i < list.size(); i++) {
                MusicInfo m = list.get(i);
                if (m != null && m.getId() == musicId) {
                    final int position = i;
                    // The scroll is posted to the view so that it runs after pending layout. For
                    // example, a match at index 3 with one header view scrolls to position 4, and
                    // with a 1080-pixel-wide screen and no extra offset it stops 270 pixels from
                    // the top.
                    pagerListView.post(new Runnable() {
                        @Override
                        public void run() {
                            pagerListView.smoothScrollToPositionFromTop(position + pagerListView.getHeaderViewsCount(), QUARTER_SCREEN_WIDTH + getScrollOffset());
                        }
                    });
                    return i;
                }
            }
        }
        return -1;
    }

    public void scrollToTargetMusic(PagerListView pagerListView) {
        Intent intent = getActivity().getIntent();
        long targetId = intent.getLongExtra("TARGET_MUSIC_ID", 0L);

        if (targetId != 0 && pagerListView != null) {
            // The extra is removed before scrolling, so a later call with the same intent does not
            // jump back to this song. A target of 0 means no target.
            getActivity().getIntent().removeExtra("TARGET_MUSIC_ID");
            scrollToMusic(targetId, pagerListView);
        }
    }

    /**
     * The caller's type T decides the cast, so a mismatched T fails only where the result is used.
     */
    protected abstract <T extends MusicListAdapter> T getAdapter();
}
