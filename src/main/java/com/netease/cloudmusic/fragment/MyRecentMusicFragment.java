/*
 * Shows the recently played songs kept by LocalMusicManager and keeps that list current while the
 * screen is open. The pager list's DataLoader reads every stored entry in one load. fetchList
 * repairs each entry with normalizeMusic and tags it with the recent source, then onDataLoaded
 * fills in the header count. A change listener feeds later songs through normalizeMusic, then
 * through the handler into addToRecent. addToRecent moves a song to the front and caps the list at
 * 100. Songs that arrive while a load is running wait in pendingMusic until onDataLoaded flushes
 * them. Clearing all songs and deleting one song each ask for confirmation first, then update both
 * LocalMusicManager and the in-memory list.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.adapter.MusicListAdapter;
import com.netease.cloudmusic.adapter.RecentMusicAdapter;
import com.netease.cloudmusic.callback.MusicInfoCallback;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MyRecentMusicFragment extends BaseSongListFragment {
    private PagerListView<MusicInfo> pagerListView;
    private TextView countText;
    private LocalMusicManager.OnMusicChangedListener localListener;
    /**
     * Holds changes that arrive while the list is loading. flushPendingMusic applies them only
     * after onDataLoaded runs, so they land on the loaded list.
     */
    private List<MusicInfo> pendingMusic = new ArrayList<>();
    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that created it,
     * which is where posted changes run.
     */
    private Handler handler = new Handler();
    private View playAllView;

    private PagerListView.DataLoader<MusicInfo> dataLoader = new PagerListView.DataLoader<MusicInfo>() {

        @Override
        public void onLoadError(Throwable error) {
            // A null error is ignored, so neither the empty-list text nor the toast changes.
            if(error != null) {
                error.printStackTrace();
                pagerListView.getEmptyToast().setText(R.string.readRecentMusicFail);
                PlaybackDialogs.showToastText(getActivity(), getString(R.string.readRecentMusicFail));
            }
        }

        @Override
        public void onDataLoaded(PagerListView<MusicInfo> listView, List<MusicInfo> data) {
            // The whole history comes back from one fetch, so paging is switched off after the
            // first load.
            listView.markNoMoreData();
            countText.setText(NeteaseMusicApplication.getInstance().getString(R.string.playListInfoPlayNum, getListSize()));
            updateEmptyState();
            // The result extra is always -1, not the real count.
            Intent i = new Intent();
            i.putExtra("recentMusicCount", -1);
            getActivity().setResult(Activity.RESULT_OK,i);
            // Queued changes are applied before privileges are loaded, so those songs are included
            // in that load.
            flushPendingMusic();
            startPrivilegeLoad();
        }

        @Override
        public List<MusicInfo> fetchList() {
            // A null or empty result from the manager gives an empty list that still goes through
            // resolvePrivileges.
            List<LocalMusicInfo> tmpList = LocalMusicManager.getInstance().getAllLocalMusic();
            List<MusicInfo> result = new ArrayList<>();
            if (tmpList != null && tmpList.size() > 0) {
                for (LocalMusicInfo info : tmpList) {
                    MusicInfo musicInfo = normalizeMusic(info);
                    // Entries that normalizeMusic could not read come back as null and are dropped
                    // instead of being shown.
                    if (musicInfo != null) {
                        attachRecentSource(musicInfo);
                        result.add(musicInfo);
                    }
                }
            }
            return resolvePrivileges(result);
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_pagelistview,
                container, false);
        LogWriter.logJson( "page", getString(R.string.json_type, "myhistory"));
        pagerListView = (PagerListView<MusicInfo>) rootView.findViewById(R.id.pagerListview);
        // Inflated with no parent and added as a list header. It stays hidden until
        // updateEmptyState finds at least one song.
        playAllView = inflater.inflate(R.layout.new_playall_area, null);
        playAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent( "d171");
                playAll(createRecentSource());
            }
        });
        pagerListView.addHeaderView(playAllView);
        countText = (TextView) playAllView.findViewById(R.id.musicsCount);
        playAllView.setVisibility(View.GONE);
        pagerListView.addEmptyToast();
        // Row clicks are not handled by the list itself. Deletion goes through the adapter's
        // deleteListener.
        pagerListView.setOnItemClickListener(null);
        pagerListView.setDivider(null);
        pagerListView.setAdapter(adapter = new RecentMusicAdapter(getActivity(), 14));
        adapter.setSourceProvider(deleteListener);
        pagerListView.setDataLoader(dataLoader);
        reload(null);

        // Changes are posted to the handler, which runs them on the thread that created this
        // fragment. The list and the queue are then only mutated there.
        localListener = new LocalMusicManager.OnMusicChangedListener() {
            @Override
            public void onMusicChanged(int event, final MusicInfo info) {
                // Normalizing happens on the calling thread before posting, so unreadable songs
                // never reach the list.
                final MusicInfo musicInfo = normalizeMusic(info);
                if (musicInfo == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A load in progress would overwrite the list, so the song is queued and
                        // applied in onDataLoaded instead.
                        if (pagerListView.isLoading()) {
                            pendingMusic.add(musicInfo);
                        } else {
                            addToRecent(musicInfo);
                            refreshCount();
                        }
                    }
                });
            }
        };
        // Registered here and unregistered in onDetach by passing null.
        LocalMusicManager.getInstance().setMusicChangedListener(localListener);
        return rootView;
    }

    public LocalMusicManager.OnMusicChangedListener getListener() {
        return localListener;
    }

    /**
     * Source id -2, empty name and type 19 mark a song as played from this history. Play-all uses
     * it, and so does every tagged entry.
     */
    public PlayExtraInfo createRecentSource() {
        return new PlayExtraInfo(-2L, "", 19);
    }

    public void attachRecentSource(MusicInfo musicInfo) {
        if (musicInfo != null) {
            PlayExtraInfo info = musicInfo.getMusicSource();
            // A song whose source is already type 19 is left alone. Otherwise its old source,
            // possibly null, is kept as the obj of a new type-19 source. For example, a type-5
            // source becomes the inner obj of the new wrapper.
            if (info == null || info.getSourceType() != 19) {
                PlayExtraInfo newInfo = createRecentSource();
                newInfo.setObj(info);
                musicInfo.setMusicSource(newInfo);
            }
        }
    }

    @Override
    protected MusicListAdapter getAdapter() {
        return getMusicAdapter();
    }

    /**
     * Runs on the handler thread only, from onDataLoaded. The queue is emptied after all its songs
     * are added, and the count refreshes once for the whole batch.
     */
    private void flushPendingMusic() {
        for (MusicInfo musicInfo : pendingMusic) {
            addToRecent(musicInfo);
        }
        pendingMusic.clear();
        refreshCount();
    }

    private void updateEmptyState() {
        if (getListSize() == 0) {
            playAllView.setVisibility(View.GONE);
            pagerListView.showEmptyResource(R.string.noRecentMusicRecord);
        } else {
            playAllView.setVisibility(View.VISIBLE);
            pagerListView.resetEmptyToast();
        }
    }

    /**
     * Returns the same object in most cases. It returns a plain MusicInfo copy for a
     * LocalMusicInfo that has id >= 0 and no file path, and null when an unexpected exception
     * occurs. Every caller drops the null.
     */
    private MusicInfo normalizeMusic(MusicInfo origin) {
        if (origin == null) {
            return null;
        }
        try {
            // Stored sources may come back as raw JSON; turn them into typed objects again
            if (origin.getMusicSource() != null && origin.getMusicSource().getSourceType() == 5 && origin.getMusicSource().getObj() instanceof JSONObject) {
                // If parsing fails, the error is logged and the raw JSONObject stays as the obj.
                // The song is still kept.
                try {
                    JSONObject profileJson = (JSONObject) origin.getMusicSource().getObj();
                    Profile tmpProfile = JSON.toJavaObject(profileJson, Profile.class);
                    origin.getMusicSource().setObj(tmpProfile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A type-19 source whose inner source was stored as JSON is rebuilt as a
            // PlayExtraInfo, matching the nesting that attachRecentSource creates.
            if (origin.getMusicSource() != null && origin.getMusicSource().getSourceType() == 19 && origin.getMusicSource().getObj() instanceof JSONObject) {
                try {
                    JSONObject extra = (JSONObject) origin.getMusicSource().getObj();
                    PlayExtraInfo info = new PlayExtraInfo();
                    info.setSourceId(extra.getLong("sourceId"));
                    info.setSourceType(extra.getInteger("sourceType"));
                    info.setSourceName(extra.getString("sourceName"));
                    Object profileObj = extra.get("obj");
                    // Only an inner obj given as a JSONObject is turned back into a Profile. Any
                    // other value is dropped.
                    if (profileObj instanceof JSONObject) {
                        info.setObj(JSON.toJavaObject((JSONObject) profileObj, Profile.class));
                    }
                    origin.getMusicSource().setObj(info);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (origin.getId() >= 0 && origin instanceof LocalMusicInfo) {
                if (StringUtils.isEmpty(((LocalMusicInfo) origin).getFilePath())) {
                    origin = new MusicInfo((LocalMusicInfo) origin);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            origin = null;
        }
        return origin;
    }

    /**
     * Moves a song to the front. The first entry with the same id is removed, so a replay keeps
     * the size the same. A new song added to a list of 100 or more first removes index 99. For
     * example, 100 songs become 99, then 100 after the insert.
     */
    private void addToRecent(MusicInfo musicInfo) {
        boolean found = false;
        Iterator<MusicInfo> iterator = getMusicList().iterator();
        while (iterator.hasNext()) {
            MusicInfo music = iterator.next();
            if (musicInfo.getId() == music.getId()) {
                iterator.remove();
                found = true;
                break;
            }
        }
        if(!found && getListSize() >= 100){
            getMusicList().remove( 99 );
        }
        attachRecentSource(musicInfo);
        addSingleMusic(musicInfo);
        getMusicList().add(0, musicInfo);
    }

    /**
     * Checks the adapter's count, not the list, to decide whether there is anything to clear.
     */
    public void confirmClear() {
        LogWriter.logEvent( "d172");
        if (adapter.getCount() == 0) {
            PlaybackDialogs.showToastRes(getActivity(), R.string.noRecentMusicRecord);
        } else {
            DialogHelper.showMessageDialog(getActivity(), R.string.clearAllRecentMusicRecords, R.string.clear, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogWriter.logEvent( "d1721");
                    new ClearRecentTask(getActivity()).doExecute();
                }
            });
        }
    }

    /**
     * Keeps the count text and the empty state in step with the list after each change.
     */
    private void refreshCount() {
        refreshIfVisible();
        countText.setText(NeteaseMusicApplication.getInstance().getString(R.string.playListInfoPlayNum, getListSize()));
        updateEmptyState();
    }

    @Override
    public void onResume() {
        // Set before calling super so the flag is already true when the inherited onResume runs.
        pendingRefresh = true;
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the field and unregisters from the manager in a single call by passing null.
        LocalMusicManager.getInstance().setMusicChangedListener(localListener = null);
    }

    protected RecentMusicAdapter getMusicAdapter() {
        // Returns null when the adapter is missing or is another type. getAdapter passes that null
        // on.
        if (adapter != null && adapter instanceof RecentMusicAdapter) {
            return (RecentMusicAdapter) adapter;
        } else {
            return null;
        }
    }

    private class ClearRecentTask extends NeteaseAsyncTask<Void, Void, Void> {
        public ClearRecentTask(Context context) {
            super(context);
        }

        @Override
        protected Void realDoInBackground(Void... params) {
            // Clears the stored history. The in-memory list and count are cleared afterwards in
            // realOnPostExecute.
            LocalMusicManager.getInstance().clearAll();
            return null;
        }

        @Override
        protected void realOnPostExecute(Void ret) {
            clearMusicList();
            refreshCount();
        }
    }

    private MusicInfoCallback deleteListener = new MusicInfoCallback() {
        @Override
        public void onMusicInfoResult(final MusicInfo info) {
            DialogHelper.showMessageDialog(getActivity(),
                    R.string.removeRecentMusic, R.string.delete, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The stored copy is removed only if the song was actually in the
                            // list. The count refreshes either way.
                            if (getMusicList().remove(info)) {
                                LocalMusicManager.getInstance().removeMusic(info);
                            }
                            refreshCount();
                        }
                    });
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the load and drops queued runnables, so no posted change touches the views after
        // destroy.
        pagerListView.cancelLoad();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean shouldReload(Bundle savedInstance) {
        // Every call asks for a reload, so the history is read again each time.
        return true;
    }

    @Override
    public void loadData(Bundle savedInstanceState) {
        pagerListView.loadData();
    }
}
