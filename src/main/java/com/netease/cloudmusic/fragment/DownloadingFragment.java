/*
 * Shows the downloads still in progress as a list whose header holds a missing-files banner, a
 * start-all/pause-all toggle and a clear-all button. Rows come from a snapshot of the download
 * manager that the list's data loader fetches. The adapter keeps both the row list and an
 * identifier-to-entry map that holds each entry's state. That state is then updated from two local
 * broadcasts (progress and bitrate) and from the host's PlayListCallback calls. Redraws go through
 * refreshList, which defers them while the fragment is stopped and replays them in onResume. The
 * host activity must implement DownloadCountCallback, because onAttach casts it and every change
 * in the row count is reported to it.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.adapter.DownloadingAdapter;
import com.netease.cloudmusic.activity.EmbedBrowserActivity;
import com.netease.cloudmusic.activity.MissingFileActivity;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.DownloadingEntry;
import com.netease.cloudmusic.meta.virtual.Identifier;
import com.netease.cloudmusic.meta.virtual.SongUrlInfo;
import com.netease.cloudmusic.meta.virtual.UrlInfo;
import com.netease.cloudmusic.module.download.helper.DownloadHelper;
import com.netease.cloudmusic.service.download.DownloadManager;
import com.netease.cloudmusic.service.download.DownloadService;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.LogWriter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadingFragment extends BaseFragment implements PlayListCallback {
    private DownloadingAdapter adapter;
    private PagerListView<DownloadingEntry> listView;
    private View missingFileBlock;
    private TextView missingFileText;
    private View controlBlock;
    /**
     * Created with the fragment, so progress updates are posted to the thread that built it;
     * onDestroy and the pause and -4 events clear everything queued on it.
     */
    private Handler handler = new Handler();
    /**
     * Set in onStop and cleared in onResume; while it is true, refreshList only records that a
     * redraw is owed.
     */
    private boolean stopped = false;
    /**
     * Set when a redraw is skipped while stopped; onResume performs one notifyDataSetChanged for
     * any number of skipped redraws, then clears it.
     */
    private boolean pendingRefresh = false;
    /**
     * Computed in onCreateView from the theme; updateToggle reads it in night mode, so it must be
     * set before the first toggle update.
     */
    private int iconTint;
    private DownloadCountCallback countCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity does not implement
        // DownloadCountCallback; updateEmptyState calls it without a null check.
        countCallback = (DownloadCountCallback) activity;
    }

    /**
     * Stores the state as the toggle's tag, which the click listener reads back: 1 shows the
     * start-all label and download icon, and any other value shows the pause-all label and pause
     * icon.
     */
    private void updateToggle(int state, TextView toggle, boolean nightMode) {
        toggle.setTag(state);
        if (state == 1) {
            toggle.setText(R.string.allStart);
            toggle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.toptab_icn_download, 0, 0, 0);
        } else {
            toggle.setText(R.string.allPause);
            toggle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.toptab_icn_pause, 0, 0, 0);
        }
        if (nightMode) {
            // The drawable set just above is a new one, so the night tint has to be applied again
            // after every switch.
            ThemeUtils.tintDrawable(toggle.getCompoundDrawables()[0], iconTint);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_downloading_list, container, false);
        listView = (PagerListView<DownloadingEntry>) view.findViewById(R.id.list);

        // Inflated without a parent and added as a list header, so it scrolls with the rows and
        // takes the leading positions that the progress receiver skips when it maps entries to
        // child views.
        View header = inflater.inflate(R.layout.downloading_list_header, null);
        missingFileBlock = header.findViewById(R.id.missingFileBlock);
        missingFileText = (TextView) header.findViewById(R.id.missingFile);
        controlBlock = header.findViewById(R.id.controlBlock);
        final TextView toggle = (TextView) header.findViewById(R.id.toggle);
        View divider = header.findViewById(R.id.divider);
        final TextView clearButton = (TextView) header.findViewById(R.id.clear);

        ThemeResourceManager themeManager = ThemeResourceManager.getInstance();
        final boolean nightMode = themeManager.isNightMode();
        // The same theme-dependent text colour is used for both header buttons, and the icon tint
        // is kept in a field for later toggle updates.
        int textColor = nightMode ? themeManager.getNightColor(0xFF333333) : 0xFF333333;
        iconTint = nightMode ? themeManager.getNightColor(0xFF999999) : 0xFF999999;
        missingFileBlock.setBackgroundColor(nightMode ? 0xFF151618 : 0xFFEBEDEE);
        missingFileBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MissingFileActivity.start(getActivity());
            }
        });
        // Stays hidden until updateEmptyState sees a non-zero count.
        controlBlock.setVisibility(View.GONE);
        controlBlock.setBackgroundResource(nightMode ? R.drawable.list_selector_nopadding_night : R.drawable.list_selector_nopadding);
        toggle.setBackgroundResource(nightMode ? R.drawable.list_selector_night_transprent : R.drawable.list_selector);
        toggle.setTextColor(textColor);
        divider.setBackgroundColor(nightMode ? 0x0DFFFFFF : 0x19000000);
        clearButton.setBackgroundResource(nightMode ? R.drawable.list_selector_night_transprent : R.drawable.list_selector);
        clearButton.setTextColor(textColor);

        if (nightMode) {
            ThemeUtils.tintDrawable(clearButton.getCompoundDrawables()[0], iconTint);
        }
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag = (Integer) toggle.getTag();
                // Tag 1 means the toggle offers start-all; the other branch pauses everything.
                if (tag == 1) {
                    LogWriter.logEvent("d14634");
                    // The action runs only if the network check lets it through; it then resumes
                    // every listed entry, since a null entry means all, and flips the toggle to
                    // offer pause-all.
                    DownloadHelper.downloadWithNetworkCheck(getActivity(), 6, new DownloadHelper.DownloadAction() {
                        @Override
                        public void run() {
                            startDownloads(null);
                            updateToggle(2, toggle, nightMode);
                        }
                    });
                } else {
                    LogWriter.logEvent("d14632");
                    // Collects the identifier of every listed row, asks the service to pause them,
                    // and flips the toggle to offer start-all.
                    HashSet<Identifier> identifiers = new HashSet<Identifier>();
                    for (DownloadingEntry entry : adapter.getItems()) {
                        identifiers.add(entry.getIdentifier());
                    }
                    DownloadService.pauseDownloads(getActivity(), identifiers);
                    updateToggle(1, toggle, nightMode);
                }
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("d14631");
                // The default confirm text is replaced by the points warning as soon as one MV
                // entry (type 3) needs points; the break stops at the first such entry.
                int titleId = R.string.delDownloadingItemConfirm;
                List<DownloadingEntry> entries = adapter.getItems();
                for (DownloadingEntry entry : entries) {
                    if (entry.getType() == 3)
                        if (((MV) entry.getDownloadingRes()).isDownloadNeedPoint()) {
                            titleId = R.string.delete_mv_q_withpoint;
                            break;
                        }
                }
                DialogHelper.showMessageDialog(getActivity(), titleId, R.string.delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After the service is asked to delete every listed resource, the adapter
                        // is cleared and the empty state is set to zero right away, without
                        // waiting for the service to report back.
                        ArrayList<Serializable> downloadingRes = new ArrayList<Serializable>();
                        for (Iterator<DownloadingEntry> ite = adapter.getItems().iterator();ite.hasNext();) {
                            DownloadingEntry e = ite.next();
                            downloadingRes.add(e.getDownloadingRes());
                        }
                        DownloadService.deleteDownloads(getActivity(), downloadingRes);
                        adapter.clear2();
                        updateEmptyState(0);
                        refreshList();
                    }
                });
            }
        });

        listView.addHeaderView(header);
        listView.addEmptyToast();
        adapter = new DownloadingAdapter(getActivity());
        adapter.setListener(new DownloadingAdapter.DownloadListener() {
            @Override
            public void onCancel(final com.netease.cloudmusic.meta.virtual.DownloadingEntry entry) {
                // Same title rule as clear-all, applied to this single entry.
                int titleId = R.string.delDownloadingItemConfirm;
                if (entry.getType() == 3)
                    if (((MV) entry.getDownloadingRes()).isDownloadNeedPoint()) {
                        titleId = R.string.delete_mv_q_withpoint;
                    }
                DialogHelper.showMessageDialog(getActivity(), titleId, R.string.delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArrayList<Serializable> downloadingRes = new ArrayList<Serializable>();
                        downloadingRes.add(entry.getDownloadingRes());
                        DownloadService.deleteDownloads(getActivity(), downloadingRes);

                        // The entry leaves both the adapter's identifier map, through
                        // removeEntries, and its row list, through the iterator; the loop stops at
                        // the first row with a matching identifier.
                        Set<Identifier> identifiers = new HashSet<Identifier>();
                        Identifier identifier = entry.getIdentifier();
                        identifiers.add(identifier);
                        adapter.removeEntries(identifiers);
                        Iterator<DownloadingEntry> ite = adapter.getItems().iterator();
                        while (ite.hasNext()) {
                            DownloadingEntry e = ite.next();
                            if (e.getIdentifier().equals(identifier)) {
                                ite.remove();
                                break;
                            }
                        }
                        // Reports the count left after the removal, which hides the control block
                        // when it reaches zero.
                        updateEmptyState(adapter.getCount());
                        refreshList();
                    }
                });
            }

            @Override
            public void onStart(final com.netease.cloudmusic.meta.virtual.DownloadingEntry entry) {
                final int type = entry.getType();
                // Maps the entry type to the code passed to the network check: type 1 gives 1,
                // type 2 gives 4, and any other type, MV type 3 included, keeps 5.
                int resetIndex = 5;
                if (type == 1) {
                    resetIndex = 1;
                } else if (type == 2) {
                    resetIndex = 4;
                }
                DownloadHelper.downloadWithNetworkCheck(getActivity(), resetIndex, new DownloadHelper.DownloadAction() {
                    @Override
                    public void run() {
                        // songs and MVs fetch their url first to check fee and quality
                        if (type == 1 || type == 3) {
                            new UrlFetchTask(getActivity(), entry).execute(new Void[0]);
                        } else {
                            startDownloads(entry);
                        }
                    }
                });
            }

            @Override
            public void onItemClick(com.netease.cloudmusic.meta.virtual.DownloadingEntry entry) {
                // pause
                HashSet<Identifier> identifiers = new HashSet<Identifier>();
                // The service is asked to pause, and the row is set to state 1 at once, which the
                // sort order treats as paused.
                Identifier identifier = entry.getIdentifier();
                identifiers.add(identifier);
                DownloadService.pauseDownloads(getActivity(), identifiers);

                adapter.updateState(identifier, 1, 0);
            }
        });
        listView.setAdapter(adapter);
        listView.setDataLoader(new PagerListView.DataLoader<DownloadingEntry>() {
            @Override
            public List<DownloadingEntry> fetchList() {
                DownloadManager downloadManager = NeteaseMusicApplication.getInstance().getDownloadManager();
                // The snapshot is an array holding the ordered list at index 0 and the
                // identifier-to-entry map at index 1.
                Object[] snapshot = downloadManager.getDownloadingSnapshot();
                List<DownloadingEntry> downloadingList = (List<DownloadingEntry>) snapshot[0];
                final ConcurrentHashMap<Identifier, DownloadingEntry> entries = (ConcurrentHashMap<Identifier, DownloadingEntry>) snapshot[1];
                if (adapter != null) {
                    // The map has to reach the adapter before sorting, because sortEntries reads
                    // each entry's state through adapter.getState.
                    adapter.setEntries(entries);
                }
                sortEntries(downloadingList);
                return downloadingList;
            }

            @Override
            public void onDataLoaded(final PagerListView<DownloadingEntry> listView, List<DownloadingEntry> data) {
                // The whole list arrives in one load, so paging is switched off right away.
                listView.markNoMoreData();
                final int count = data.size();
                updateEmptyState(count);
                // Any row in state 0 or 4 (4 is the state markActiveDownload gives the running
                // job) makes the toggle offer pause-all. For example, states 1, 1, 4 give tag 2,
                // and states 1, 1 give tag 1, which offers start-all.
                boolean allPause = false;
                for (DownloadingEntry entry : data) {
                    int state = entry.getState();
                    if (state == 0 || state == 4) {
                        allPause = true;
                        break;
                    }
                }
                updateToggle(allPause ? 2 : 1, toggle, nightMode);
            }

            @Override
            public void onLoadError(Throwable e) {
                listView.showEmptyResource(R.string.loadFail);
            }
        });
        // Both receivers are registered here and unregistered in onDestroy.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        manager.registerReceiver(progressReceiver, new IntentFilter("com.netease.cloudmusic.action.DOWNLOAD_PROGRESS_CHANGE"));
        manager.registerReceiver(infoReceiver, new IntentFilter("com.netease.cloudmusic.action.DOWNLOAD_INFO_UPDATE"));
        reload(null);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays at most one redraw that refreshList deferred while the fragment was stopped.
        if (pendingRefresh) {
            adapter.notifyDataSetChanged();
        }
        pendingRefresh = false;
        stopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        manager.unregisterReceiver(progressReceiver);
        manager.unregisterReceiver(infoReceiver);
        // Drops queued progress runnables so none of them runs after the receivers are gone and
        // the list's load is cancelled.
        handler.removeCallbacksAndMessages(null);
        listView.cancelLoad();
        super.onDestroy();
    }

    @Override
    public boolean shouldReload(Bundle savedData) {
        return true;
    }

    @Override
    public void loadData(Bundle savedData) {
        listView.loadData();
    }

    /**
     * Reads the job's id and type (defaulting to -1) and its progress and size, then does the work
     * on the handler. Only an entry whose adapter state is 4 is touched. Its row position starts
     * at the header count and grows by one per item. For example, with one header and the entry as
     * the third item, index is 3, and if the first visible position is 2, child 1 is updated in
     * place.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final long resourceId = intent.getLongExtra("job_id", -1L);
            final int resourceType = intent.getIntExtra("job_type", -1);
            final long progress = intent.getLongExtra("progress", 0L);
            final long max = intent.getLongExtra("max", 0L);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Identifier identifier = new Identifier(resourceType, resourceId);
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        if (adapter != null && adapter.getState(identifier) == 4) {
                            int headerCount = listView.getHeaderViewsCount();
                            int firstVisiblePostion = listView.getFirstVisiblePosition();
                            int index = headerCount;
                            for (DownloadingEntry entry : adapter.getItems()) {
                                if (identifier.equals(entry.getIdentifier())) {
                                    // The entry's progress and size are stored even when its row
                                    // is off screen, so the next bind shows current values.
                                    entry.setProgress(progress);
                                    entry.setFileSize(max);
                                    if (index >= firstVisiblePostion && index <= listView.getLastVisiblePosition()) {
                                        View targetView = listView.getChildAt(index - firstVisiblePostion);
                                        Object tag = targetView.getTag();
                                        if (tag instanceof DownloadingAdapter.DownloadingItemHolder) {
                                            DownloadingAdapter.DownloadingItemHolder holder = (DownloadingAdapter.DownloadingItemHolder) tag;
                                            holder.updateProgress(identifier, progress, max);
                                        } else {
                                            // If the visible child is not an item holder, a full
                                            // redraw is used instead of the in-place update.
                                            refreshList();
                                        }
                                    }
                                    break;
                                }
                                index++;
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Unlike progressReceiver, this runs directly in onReceive. For the entry in state 4, it
     * stores the reported bitrate on its resource (cast to MusicInfo) and redraws.
     */
    private BroadcastReceiver infoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final long resourceId = intent.getLongExtra("job_id", -1L);
            final int resourceType = intent.getIntExtra("job_type", -1);
            final int bitrate = intent.getIntExtra("bitrate", 0);
            Identifier identifier = new Identifier(resourceType, resourceId);
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                if (adapter != null && adapter.getState(identifier) == 4) {
                    for (DownloadingEntry entry : adapter.getItems()) {
                        if (identifier.equals(entry.getIdentifier())) {
                            MusicInfo info = (MusicInfo) entry.getDownloadingRes();
                            info.setCurrentBitRate(bitrate);
                            refreshList();
                            break;
                        }
                    }
                }
            }
        }
    };

    /**
     * A null entry resumes every listed resource; otherwise only that entry's resource is resumed.
     */
    private void startDownloads(DownloadingEntry entry) {
        ArrayList<Serializable> downloadingRes = new ArrayList<Serializable>();
        if (entry == null) {
            for (DownloadingEntry e : adapter.getItems()) {
                downloadingRes.add(e.getDownloadingRes());
            }
        } else {
            downloadingRes.add(entry.getDownloadingRes());
        }
        DownloadService.resumeDownloads(getActivity(), downloadingRes);
    }

    /**
     * Fetches a song or MV url before a single download starts: runInBackground delegates to
     * fetchUrlInfo, and onResult passes the result to handleUrlInfo, which decides whether to
     * start, ask for a quality switch or show a purchase dialog.
     */
    class UrlFetchTask extends NeteaseAsyncTask {
        private DownloadingEntry entry;

        public UrlFetchTask(Context context, DownloadingEntry entry) {
            super(context, "");
            this.entry = entry;
        }

        @Override
        protected Object runInBackground(Object[] params) {
            return fetchUrlInfo((Void[]) params);
        }

        @Override
        protected void onResult(Object result) {
            handleUrlInfo((UrlInfo) result);
        }

        protected UrlInfo fetchUrlInfo(Void... params) {
            UrlInfo urlInfo = null;
            if (entry.getType() == 1) {
                MusicInfo song = (MusicInfo) entry.getDownloadingRes();
                // A negative target bitrate is used as its absolute value, so -320000 requests
                // 320000; a zero or positive target falls back to
                // DownloadHelper.getDownloadBitrate().
                int bitrate = song.getTargetBitrate() < 0 ? Math.abs(song.getTargetBitrate()) : DownloadHelper.getDownloadBitrate();
                urlInfo = ApiClient.getApi().getSongUrl(song.getId(), bitrate, song.getCloudSongUserId(), false);
            } else if (entry.getType() == 3 && entry.getDownloadingRes() instanceof MV) {
                MV song = (MV) entry.getDownloadingRes();
                urlInfo = ApiClient.getApi().getMvUrl(song.getId(), song.getCurrentBitrate(), false);
            }
            return urlInfo;
        }

        protected void handleUrlInfo(UrlInfo urlInfo) {
            if (urlInfo == null) {
                startDownloads(entry);
            } else if (urlInfo.getCode() == -103) {
                if (urlInfo.isFree() && urlInfo instanceof SongUrlInfo && !((SongUrlInfo) urlInfo).isCanExtend()) {
                    PlaybackDialogs.showGuardedDialog(context, NeteaseMusicApplication.getInstance().getString(R.string.sqFullHint), NeteaseMusicApplication.getInstance().getString(R.string.switchDownloadQuality), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppPreferences.resetDownloadQuality();
                            PlaybackDialogs.showToastResId(R.string.switchDownloadQualitySuccess);
                            startDownloads(entry);
                        }
                    });
                } else {
                    // Results that are not SongUrlInfo keep extendable false, so they get the
                    // detail text and the member download page.
                    boolean extendable = false;
                    if (urlInfo instanceof SongUrlInfo) {
                        extendable = ((SongUrlInfo) urlInfo).isCanExtend();
                    }
                    PlaybackDialogs.logVipUpgradeAlert("page");
                    // A final copy is needed so the anonymous click listener can capture the
                    // value.
                    final boolean extendable1 = extendable;
                    PlaybackDialogs.showGuardedDialog(context, NeteaseMusicApplication.getInstance().getString(R.string.downloadFullHint), NeteaseMusicApplication.getInstance().getString(extendable ? R.string.goToExtend : R.string.downloadDetail),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    PlaybackDialogs.logVipUpgradeAlert("click");
                                    EmbedBrowserActivity.startWithShareTarget(context, extendable1 ? ApiRequest.vipEnhanceUrl : ApiRequest.memberDownloadUrl);
                                }
                            });
                }
            } else if (urlInfo.getCode() == -105) {
                if (entry.getType() == 1) {
                    ((MusicInfo) entry.getDownloadingRes()).getSp().setFee(urlInfo.getFee());
                    PlaybackDialogs.showMusicPayDialog((MusicInfo) entry.getDownloadingRes(), context, 0, ((MusicInfo) entry.getDownloadingRes()).canBuySingleSong(), 5);
                } else if (entry.getType() == 3) {
                    ((MV) entry.getDownloadingRes()).getMvPrivilege().setFee(urlInfo.getFee());
                    PlaybackDialogs.showMvPayDialog((MV) entry.getDownloadingRes(), context, 5);
                    entry.setDownloadFailReason(2);
                    entry.setState(3);
                    refreshList();
                }
            } else {
                startDownloads(entry);
            }
        }
    }

    /**
     * A zero count hides the controls and shows the no-result message only when the block was
     * visible. So the first empty load, with the block still hidden from onCreateView, leaves the
     * list's empty toast alone. Every call forwards the count to the host.
     */
    private void updateEmptyState(int count) {
        if (count == 0) {
            if (controlBlock.getVisibility() != View.GONE) {
                controlBlock.setVisibility(View.GONE);
                listView.showEmptyResource(R.string.noResult);
            }
        } else {
            controlBlock.setVisibility(View.VISIBLE);
            listView.resetEmptyToast();
        }
        countCallback.onCountChanged(count);
    }

    private void sortEntries(List<DownloadingEntry> entries) {
        // Sorts in place; it relies on the adapter already holding the current states.
        Collections.sort(entries, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareEntries((DownloadingEntry) lhs, (DownloadingEntry) rhs);
            }

            // paused entries go after the others, otherwise ordered by time
            public int compareEntries(DownloadingEntry downloading, DownloadingEntry another) {
                long first = downloading.getTime();
                long second = another.getTime();
                int firstState = adapter.getState(downloading.getIdentifier());
                int secondState = adapter.getState(another.getIdentifier());
                // Different states put state 1 after the other; for example, A in state 1 at time
                // 10 and B in state 4 at time 50 return 1, so B comes first. Different states
                // without a 1, or equal states, order by ascending time.
                if (firstState != secondState) {
                    if (firstState == 1 || secondState == 1) {
                        return firstState == 1 ? 1 : -1;
                    } else {
                        return first < second ? -1 : (first == second ? 0 : 1);
                    }
                } else {
                    return first < second ? -1 : (first == second ? 0 : 1);
                }
            }
        });
    }

    /**
     * No-ops required by PlayListCallback.
     */
    @Override
    public void onDataRefresh() {

    }

    @Override
    public void onSongPlayed(long songId) {

    }

    @Override
    public void onCheckedChange(boolean checked) {

    }

    /**
     * State 2 removes the matching row from the item list and from the adapter map and updates the
     * count; any other state is written into the adapter. Either way the list is redrawn, deferred
     * if stopped.
     */
    @Override
    public void onItemUpdated(long itemId, int itemType, int state, int extra) {
        if (adapter != null) {
            Identifier identifier = new Identifier(itemType, itemId);
            if (state == 2) {
                Iterator<DownloadingEntry> ite = adapter.getItems().iterator();
                HashSet<Identifier> identifiers = new HashSet<Identifier>();
                while (ite.hasNext()) {
                    DownloadingEntry e = ite.next();
                    if (identifier.equals(e.getIdentifier())) {
                        ite.remove();
                        identifiers.add(identifier);
                        break;
                    }
                }
                adapter.removeEntries(identifiers);
                updateEmptyState(adapter.getCount());
            } else {
                adapter.updateState(identifier, state, extra);
            }
            refreshList();
        }
    }

    @Override
    public void onIdentifiersSelected(int event, HashSet<Identifier> identifiers) {
        if (adapter != null) {
            // Event 1 marks the given identifiers as state 0. It then appends the entries for any
            // identifiers the adapter does not hold yet, re-sorts and updates the count. removeAll
            // changes the caller's set in place.
            if (event == 1) {
                for (Identifier identifier : identifiers) {
                    adapter.updateState(identifier, 0, 0);
                }
                identifiers.removeAll(adapter.getIdentifiers());
                if (identifiers.size() > 0) {
                    DownloadManager downloadManager = NeteaseMusicApplication.getInstance().getDownloadManager();
                    ArrayList<DownloadingEntry> addedEntries = downloadManager.getDownloadingEntries(identifiers, adapter.getEntries());
                    List<DownloadingEntry> downloadingEntries = adapter.getItems();
                    downloadingEntries.addAll(addedEntries);
                    // The states set above are already in the adapter, so the new order reflects
                    // them.
                    sortEntries(downloadingEntries);
                    updateEmptyState(adapter.getCount());
                }
                // Restores state 4 on the running job, which the progress and bitrate receivers
                // require before they update a row.
                markActiveDownload();
                refreshList();
            } else if (event == -2) {
                for (Identifier identifier : identifiers) {
                    adapter.updateState(identifier, 1, 0);
                }
                markActiveDownload();
                handler.removeCallbacksAndMessages(null);
                refreshList();
            } else if (event == -4) {
                for (Identifier identifier : identifiers) {
                    adapter.updateState(identifier, 6, 0);
                }
                handler.removeCallbacksAndMessages(null);
                refreshList();
            }
        }
    }

    @Override
    public void onIndexSelected(int index) {

    }

    @Override
    public void onPositionChanged(int newPosition) {
        // The value is used as a count of missing files: 3, for example, shows the banner with 3
        // formatted into its text, and zero or less hides it.
        if (newPosition > 0) {
            missingFileBlock.setVisibility(View.VISIBLE);
            missingFileText.setText(getString(R.string.missingSomeFiles, newPosition));
        } else {
            missingFileBlock.setVisibility(View.GONE);
        }
    }

    /**
     * Only a running job with a non-null identifier gets state 4; otherwise no state changes.
     */
    private void markActiveDownload() {
        DownloadManager downloadManager = NeteaseMusicApplication.getInstance().getDownloadManager();
        if (downloadManager.isCurrentJobRunning()) {
            Identifier identifier = downloadManager.getActiveIdentifier();
            if (identifier != null) {
                adapter.updateState(identifier, 4, 0);
            }
        }
    }

    public interface DownloadCountCallback {
        /**
         * Called by updateEmptyState with the current row count on every update.
         */
        public void onCountChanged(int count);

        public void onStateChanged(int changed);
    }

    /**
     * Redraws at once when visible; while stopped, or before the adapter exists, it only flags the
     * redraw for onResume.
     */
    private void refreshList() {
        if (stopped || adapter == null) {
            pendingRefresh = true;
        } else {
            adapter.notifyDataSetChanged();
        }
    }
}
