/*
 * Shows the user's music home list: six fixed rows (local music, recent plays, downloads, artists,
 * radio, MV), then a created-playlist section and a collected-playlist section, each opened by a
 * header entry. The list is first filled from a per-user cache by loadEntries, then rebuilt from
 * the server by the pull-to-refresh loader through fetchPlaylists, which resets the section
 * positions, titles, counters and the static id map and queues a cache save on the global handler.
 * After that, many broadcast receivers patch entries in place for playlist edits, subscriptions,
 * deletions, imports, download progress and local-music scans. Each of them either redraws the
 * adapter at once or, while the fragment is stopped, sets pendingRefresh for onResume. Download
 * state events go through a blocking queue to a background JobWorker, and static fields keep the
 * last list and a load flag so other screens can ask which playlists the user has.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.activity.CreamPlaylistActivity;
import com.netease.cloudmusic.activity.DownloadPromptActivity;
import com.netease.cloudmusic.activity.EmbedBrowserActivity;
import com.netease.cloudmusic.activity.MainActivity;
import com.netease.cloudmusic.activity.RedirectActivity;
import com.netease.cloudmusic.activity.ScanMusicActivity;
import com.netease.cloudmusic.adapter.MyMusicAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.GenericArtist;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.virtual.MyMusicEntry;
import com.netease.cloudmusic.module.datapackage.DataPackageManager;
import com.netease.cloudmusic.dao.PlayHistoryDao;
import com.netease.cloudmusic.module.download.model.LocalUploadQueue;
import com.netease.cloudmusic.service.LocalMusicMatchService;
import com.netease.cloudmusic.service.download.DownloadJobState;
import com.netease.cloudmusic.service.download.DownloadManager;
import com.netease.cloudmusic.service.download.DownloadService;
import com.netease.cloudmusic.service.upgrade.LocalMusicTaskService;
import com.netease.cloudmusic.service.upgrade.TotalUpgradeManager;
import com.netease.cloudmusic.service.upgrade.ImageLyricManager;
import com.netease.cloudmusic.service.upload.UploadService;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.ui.BottomSheetDialog.IndexedBottomSheet;
import com.netease.cloudmusic.ui.NeteaseSwipeToRefresh;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.PinnedHeaderListView;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.IdentifyResultCache;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.TaskHandler;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Keeps list state in two kinds of fields: instance fields edited by receivers and callbacks, and
 * static fields (sLoaded, sCurrentEntries, entryById) that other classes and background threads
 * read; onDestroy resets the static list and the load flag.
 */
public class MyMusicFragment extends BaseFragment {
    private PinnedHeaderListView<MyMusicEntry> listView;
    private MyMusicAdapter adapter;
    /**
     * The six fixed rows are built once in onCreateView with ids -1 to -6, and loadEntries and
     * fetchPlaylists always put them first, in the order local, recent, download, artist, radio,
     * MV.
     */
    private MyMusicEntry downloadEntry;
    private MyMusicEntry artistEntry;
    private MyMusicEntry recentEntry;
    private MyMusicEntry localEntry;
    private MyMusicEntry radioEntry;
    private MyMusicEntry mvEntry;
    private NeteaseSwipeToRefresh refreshLayout;
    /**
     * downloadingFormat is filled with the current and total job numbers for the progress
     * notification title, and downloadingPrefix is put before the job name in its text.
     */
    private String downloadingFormat;
    private String downloadingPrefix;
    /**
     * 1 when the donwloadPlayListOnlyInWiFI preference is on (its default), 0 when it is off, as
     * computed by getWifiOnlyState; the preference listener compares against it so it reacts only
     * to a real change.
     */
    private int wifiOnlyState;
    private DownloadManager downloadManager = NeteaseMusicApplication.getInstance()
            .getDownloadManager();
    /**
     * Index 0 holds the list position of the created header and index 1 that of the collected
     * header, with Integer.MAX_VALUE meaning the section has no header; these arrays and
     * sectionTitles are handed to the adapter once in onCreateView and afterwards only changed in
     * place, never reassigned.
     */
    private int[] sectionPositions;
    private String[] sectionTitles;
    private String createTitleFormat;
    private String collectTitleFormat;
    /**
     * Key of the per-user cache, set by resetSectionIndexes and read inside runnables posted to
     * the global handler; volatile makes a new value visible to whichever thread runs them.
     */
    private volatile long userId;
    /**
     * True between onStop and onResume; every update path checks it and, instead of redrawing a
     * hidden list, sets pendingRefresh so onResume calls notifyDataSetChanged once.
     */
    private boolean paused = false;
    private boolean pendingRefresh = false;
    /**
     * downloadStateReceiver fills jobQueue and a JobWorker drains it; the worker ends after three
     * idle seconds, and startWorker makes a new one when the next event arrives.
     */
    private JobWorker workerThread;
    private LinkedBlockingQueue<JobEvent> jobQueue = new LinkedBlockingQueue<>();
    /**
     * Created with the fragment, so it runs on the looper of the thread that constructs it; it
     * carries the debounced local-count refresh and the worker's posted UI work, and onDestroy
     * clears all its callbacks.
     */
    private Handler handler = new Handler();
    /**
     * Cached entries loaded by loadEntries, without the artist, radio and MV rows; fetchPlaylists
     * compares server entries against it to flag changed collected playlists and then empties it.
     */
    private Map<Long, MyMusicEntry> collectedById;
    private boolean wasOffline = false;
    private boolean listEmpty;

    /**
     * Static, so shared by every instance: true once a server load finished or failed, false
     * during a pull-to-refresh and after onDestroy; JobWorker waits on it, and scrollToImported,
     * getCollectedEntries and openPlaylistPage check it.
     */
    private static boolean sLoaded;
    /**
     * Ids of playlists reported as imported; fetchPlaylists flags matching entries with
     * setRefreshImported, and the adapter's removal callback drops ids.
     */
    private HashSet<Long> importedIds = new HashSet<>();

    /**
     * Points at whatever adapter.getItems returns after each load, so the static queries
     * getLocalEntries and containsEntry can run without a fragment; null before the first load and
     * after onDestroy.
     */
    private static List<MyMusicEntry> sCurrentEntries = null;

    /**
     * Maps playlist id to entry for kinds 2, 3 and 4 only; a ConcurrentHashMap because the
     * JobWorker thread and DownloadProgressTask read it while receivers add and remove entries.
     */
    private static ConcurrentHashMap<Long, MyMusicEntry> entryById = new ConcurrentHashMap<>();

    /**
     * Counts of created (kinds 2 and 3) and collected (kind 4) playlists; they fill the section
     * titles and decide when a header row must be added or removed.
     */
    private int createdCount;
    private int collectedCount;

    private DownloadProgressTask progressTask;

    private SortPlaylistTask sortTask;

    private LocalCountTask countTask;

    private NeteaseMusicApplication.NetworkChangeListener networkListener;

    /**
     * Registered on the activity rather than LocalBroadcastManager, matching sendPlaylistOperate,
     * which uses the application's global sendBroadcast; the intent must carry a PlayList under
     * object, and a missing type becomes 0, which no branch handles, so only a redraw follows.
     */
    private BroadcastReceiver playlistOperateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            PlayList playList = (PlayList) intent.getSerializableExtra("object");
            int operateType = intent.getIntExtra("type", 0);
            handlePlaylistOperate(playList, operateType);
        }
    };

    /**
     * A missing type extra becomes -1, which handleSubscribeChange ignores.
     */
    private BroadcastReceiver collectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Object object = intent.getSerializableExtra("object");
            int type = intent.getIntExtra("type", -1);
            handleSubscribeChange(object, type);
        }
    };

    /**
     * Receives sendCollectedCount broadcasts carrying an absolute count: type 60 sets the artist
     * row, 14 the radio row and 5 the MV row, and the count is passed to the cache for any type.
     */
    private BroadcastReceiver collectedCountReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("type", 0);
            int count = intent.getIntExtra("count", 0);
            if (type == 60) {
                artistEntry.setMusicCount(count);
            } else if (type == 14) {
                radioEntry.setMusicCount(count);
            } else if (type == 5) {
                mvEntry.setMusicCount(count);
            }
            updateCachedCount(type, count);

            if (!paused && adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                pendingRefresh = true;
            }
        }
    };

    private BroadcastReceiver autoScanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregisters itself before anything else, so only the first auto-scan result reaches
            // this fragment, even when it is detached; the later unregister in onDestroy finds no
            // entry and LocalBroadcastManager just returns.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(autoScanReceiver);
            if (!isAdded()) {
                return;
            }

            // Only a positive increase changes the row: the total replaces the count, the match
            // flag is cleared and the formatted increase text is set; the stored increase in
            // preferences is then reset to 0.
            int inc = intent.getIntExtra("count", 0);
            if (inc > 0) {
                int total = intent.getIntExtra("total_count", 0);
                localEntry.setMusicCount(total);
                localEntry.setMatch(false);
                //新扫描到X首音乐
                String text = getResources().getString(R.string.localMusicAutoScanIncreaseCount, inc);
                localEntry.setAutoScanMusicCount(text);

                if (!paused && adapter != null) {
                    adapter.notifyDataSetChanged();
                } else {
                    pendingRefresh = true;
                }

                AppPreferences.setLocalMusicAutoScanIncreaseCount(0);
            }
        }
    };

    /**
     * Each application adds one to the radio count locally; no server call or cache write follows.
     */
    private BroadcastReceiver radioApplyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            radioEntry.setMusicCount(radioEntry.getMusicCount() + 1);
            if (!paused) {
                adapter.notifyDataSetChanged();
            } else {
                pendingRefresh = true;
            }
        }
    };

    /**
     * Reloads the whole list from the server; loadData does nothing while the network type is 0.
     */
    private BroadcastReceiver webviewCollectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            loadData(null);
        }
    };

    private BroadcastReceiver downloadListReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles three actions and decides two things: whether to rebuild the progress
            // notification (needCheckProgress) and whether to reread the row's packed progress and
            // count (resetNumber); if either is set, the list is redrawn or the redraw deferred.
            String action = intent.getAction();
            boolean needCheckProgress = false;
            int resetNumber = 0;
            int firedJobsType = 0;
            boolean allJobsFailed = false;
            boolean isNetworkPause = false;
            String startedJobName = null;
            if ("com.netease.cloudmusic.action.DOWNLOAD_LIST_CHANGE".equals(action)) {
                int changeType = intent.getIntExtra("list_change_type", 0);
                needCheckProgress = intent.getBooleanExtra("list_change_update_progress", false);
                firedJobsType = intent.getIntExtra("fired_jobs_type", 0);
                allJobsFailed = intent.getBooleanExtra("all_jobs_failed", false);

                // Change types -1 and 2 restart DownloadProgressTask; any earlier task is
                // cancelled, and its loop stops at its next isCancelled check.
                if (changeType == -1 || changeType == 2) {
                    if (progressTask != null) {
                        progressTask.cancel(true);
                    }
                    progressTask = new DownloadProgressTask(getActivity());
                    progressTask.doExecute(new Void[0]);
                }

                // Types 1, -1, 2 and -3 ask for the row counters to be reread, while -4 sets
                // isNetworkPause, which later picks the paused notification text.
                if (changeType == 1 || changeType == -1) {
                    resetNumber = 1;
                } else if (changeType == 2 || changeType == -3) {
                    resetNumber = 1;
                } else if (changeType == -4) {
                    isNetworkPause = true;
                }
            } else if ("com.netease.cloudmusic.action.FIRE_DOWNLOAD_JOB".equals(action)) {
                needCheckProgress = true;
                resetNumber = 1;
                firedJobsType = intent.getIntExtra("fired_jobs_type", 0);
                allJobsFailed = intent.getBooleanExtra("all_jobs_failed", false);
            } else if ("com.netease.cloudmusic.action.START_DOWNLOAD_JOB".equals(action)) {
                needCheckProgress = true;
                startedJobName = intent.getStringExtra("started_job_name");
            }
            if (needCheckProgress) {
                // 高32位为当前进度，低32位为总数
                long progress = downloadManager.getCurrentJobProgress();
                // High 32 bits are the current job, low 32 bits the total; for example (3L << 32)
                // | 10 gives current 3 and max 10, because the int cast keeps only the low half.
                int current = (int) (progress >> 32), max = (int) progress;
                downloadEntry.setCurrentProgress(current);
                downloadEntry.setCurrentMax(max);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                // 设置small icon
                builder.setSmallIcon(DeviceUtils.getNotifyIconRes());
                builder.setLargeIcon(BitmapFactory.decodeResource(NeteaseMusicApplication
                        .getInstance().getResources(), R.drawable.note_icn_logo));
                int selectedIndex = 0;
                // A positive max means jobs are still running, so the notification is ongoing and
                // not cancelled on tap; with max 0 it shows either the paused text or a finished
                // or failed text that cancels on tap.
                if (max > 0) {
                    String name = TextUtils.isEmpty(startedJobName) ? downloadManager.getCurrentJobName() : startedJobName;
                    builder.setContentTitle(
                            String.format(downloadingFormat, current, max))
                            .setContentText(downloadingPrefix + name)
                            .setOngoing(true)
                            .setAutoCancel(false);
                    selectedIndex = 3;
                } else {
                    if (isNetworkPause) {
                        String contentText = context
                                .getString(R.string.downloadPausedInNotInWifi);
                        builder.setContentTitle(context.getString(R.string.downloadPaused))
                                .setContentText(contentText)
                                .setOngoing(false)
                                .setAutoCancel(true);
                        selectedIndex = 3;
                    } else {
                        String contentText;
                        if (allJobsFailed) {
                            contentText = context.getString(R.string.downloadFail);
                        } else {
                            contentText = context.getString(R.string.downloadCompleteAndClickToView);
                        }
                        builder.setContentTitle(
                                context.getString(R.string.appName))
                                .setContentText(contentText)
                                .setOngoing(false)
                                .setAutoCancel(true);
                        // Page index for the redirect: 3 when all jobs failed, 1 for fired job
                        // type 2, 2 for type 3 and 0 otherwise; running and paused cases above
                        // also use 3.
                        if (allJobsFailed) {
                            selectedIndex = 3;
                        } else if (firedJobsType == 2) {
                            selectedIndex = 1;
                        } else if (firedJobsType == 3) {
                            selectedIndex = 2;
                        } else {
                            selectedIndex = 0;
                        }
                    }
                }
                Intent jumpIntent = new Intent(context, RedirectActivity.class);
                jumpIntent.putExtra("SELECT_PAGE_INDEX", selectedIndex);
                Uri uri = NeteaseMusicUtils.buildUri("mydownloaded");
                jumpIntent.setData(uri);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras, so the latest SELECT_PAGE_INDEX applies; notification id 13 likewise
                // replaces the previous notification instead of adding one.
                builder.setContentIntent(PendingIntent.getActivity(context, 0, jumpIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // A failure while posting the notification is only printed, and the row update
                // below still runs.
                try {
                    notificationManager.notify(13, builder.build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (resetNumber != 0) {
                // Same packing as the job progress: high 32 bits go to the row's progress and low
                // 32 bits to its count, so (5L << 32) | 20 gives progress 5 and count 20.
                long value = downloadManager.getProgressAndCount();
                downloadEntry.setProgress((int) (value >> 32));
                downloadEntry.setMusicCount((int) (value));
            }

            if (needCheckProgress || resetNumber != 0) {
                if (!paused && adapter != null) {
                    adapter.notifyDataSetChanged();
                } else {
                    pendingRefresh = true;
                }
            }
        }
    };

    private BroadcastReceiver downloadStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The first unpacked value of the job state filters events: 4 is dropped, 2 also
            // schedules a local-count refresh, and every other value is queued with the raw packed
            // state for JobWorker.
            int type = intent.getIntExtra("job_type", -1);
            long state = intent.getLongExtra("job_state",
                    DownloadJobState.DEFAULT_STATE);
            int value = DownloadJobState.unpack(state).first;
            long id = intent.getLongExtra("job_id", -1L);
            if (value != 4) {
                if (value == 2) {
                    scheduleRefresh();
                }
                // The queue was created without a capacity, so offer normally succeeds at once; an
                // interruption is only printed, and startWorker still runs.
                try {
                    jobQueue.offer(new JobEvent(type, id, state), 3, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                startWorker();
            }
        }
    };

    private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Acts only when the wifi-only download state really flips: the list is redrawn or
            // deferred, and turning the state off while the network type is 1 resumes downloads
            // unless the user paused them.
            if ("donwloadPlayListOnlyInWiFI".equals(key)) {
                int state = getWifiOnlyState();
                if (state != wifiOnlyState) {
                    wifiOnlyState = state;

                    if (!paused) {
                        adapter.notifyDataSetChanged();
                    } else {
                        pendingRefresh = true;
                    }
                    //如果当前是移动网络
                    if (NeteaseMusicApplication.getInstance()
                            .getNetworkType() == 1) {
                        //如果改为了3g网络下也可以下载，继续下载
                        if (state == 0 && !NeteaseMusicUtils.isDownloadPausedByUser()) {
                            DownloadService.resumeDownload(getActivity());
                        }
                    }
                }
            } else if ("connectOnlyInWiFI".equals(key)) {
                // A change of the connect-only key resumes downloads only on network type 1, with
                // the wifi-only download state off and no user pause.
                int currentNetType = NeteaseMusicApplication.getInstance()
                        .getNetworkType();
                if (currentNetType == 1
                        && (wifiOnlyState == 0) && !NeteaseMusicUtils.isDownloadPausedByUser()) {
                    DownloadService.resumeDownload(getActivity());
                }
            }
        }
    };

    /**
     * Goes through the debounced scheduleRefresh instead of counting at once, so bursts of events
     * give one count.
     */
    private BroadcastReceiver localMusicInitReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            scheduleRefresh();
        }
    };

    private BroadcastReceiver deleteFileReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a deletion that carries a trackPath triggers the debounced recount.
            if (intent.getStringExtra("trackPath") != null) {
                //删除已下载文件后的广播更新本地音乐数量
                scheduleRefresh();
            }
        }
    };

    private BroadcastReceiver musicMatchReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action first sets the match flag; start and resume stop there without a
            // redraw, finished clears the process text, process shows the sent result, pause sets
            // an empty text, and the two upgrade actions clear the flag again and store their info
            // string.
            localEntry.setMatch(true);
            if (action.equals("com.netease.cloudmusic.action.MATCH_MUSIC_START")) {
            } else if (action.equals("com.netease.cloudmusic.action.MATCH_MUSIC_FINISHED")) {
                localEntry.setLocalMusicMatchProcess(null);
                if (!paused) {
                    adapter.notifyDataSetChanged();
                } else {
                    pendingRefresh = true;
                }
            } else if (action.equals("com.netease.cloudmusic.action.MATCH_MUSIC_PROCESS")) {
                String result = intent.getStringExtra(Intent.EXTRA_RETURN_RESULT);
                localEntry.setLocalMusicMatchProcess(result);
                if (!paused) {
                    adapter.notifyDataSetChanged();
                } else {
                    pendingRefresh = true;
                }
            } else if (action.equals("com.netease.cloudmusic.action.MATCH_MUSIC_PAUSE")) {
                localEntry.setLocalMusicMatchProcess("");
                if (!paused) {
                    adapter.notifyDataSetChanged();
                } else {
                    pendingRefresh = true;
                }
            } else if (action.equals("com.netease.cloudmusic.action.MATCH_MUSIC_RESUME")) {
            } else if (action.equals("UPGRADE_BROADCAST_PROCESS_OUT_ACTION")
                    || action.equals("GET_LI_MY_MUSICINFO_INFO_ACTION")) {
                localEntry.setMatch(false);
                if (action.equals("UPGRADE_BROADCAST_PROCESS_OUT_ACTION")) {
                    String upgradeInfo = intent.getStringExtra("UPGRADE_BROADCAST_PROCESS_INFO");
                    localEntry.setLocalMusicUpgradeProcess(upgradeInfo);
                } else {
                    String upgradeInfo = intent.getStringExtra("GET_LI_MY_MUSICINFO_INFO");
                    localEntry.setLocalMusicUpgradeProcess(upgradeInfo);
                }
                if (!paused) {
                    adapter.notifyDataSetChanged();
                } else {
                    pendingRefresh = true;
                }
            }
        }
    };

    /**
     * Runs two seconds after the last scheduleRefresh; it skips a gone or finishing activity and
     * cancels any earlier LocalCountTask before starting a new one.
     */
    private Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (countTask != null) {
                    countTask.cancel(true);
                }
                countTask = new LocalCountTask(getActivity());
                countTask.doExecute(new Void[0]);
            }
        }
    };

    /**
     * Sets the screen up in a required order: section arrays and userId first, then the list view
     * and its loader, then the adapter, then the six fixed rows, and only then loadEntries, which
     * reads all of these; receivers and the preference listener are registered last and released
     * in onDestroy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        FragmentStatusBar.update(true, getActivity(), null);
        // Both arrays must exist before resetSectionIndexes, which writes Integer.MAX_VALUE into
        // positions 0 and 1.
        sectionPositions = new int[2];
        sectionTitles = new String[2];

        resetSectionIndexes();

        sectionTitles[0] = "";
        sectionTitles[1] = "";

        createTitleFormat = getString(R.string.playlistOfCreate);
        collectTitleFormat = getString(R.string.playlistOfCollect);
        downloadingFormat = getString(R.string.downloadingProgress);
        downloadingPrefix = getString(R.string.downloadingPrefix);

        // Remembered so onStart can clear and reload the list once the device is online again.
        wasOffline = NeteaseMusicUtils.isOffline();

        View root = inflater.inflate(R.layout.fragment_mymusic, container, false);
        listView = (PinnedHeaderListView<MyMusicEntry>) root.findViewById(R.id.myMusicList);
        refreshLayout = (NeteaseSwipeToRefresh) root.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Clears paging and the static load flag, so JobWorker holds queued events until
                // onDataLoaded or onLoadError sets sLoaded again.
                listView.resetPaging();
                sLoaded = false;
                listView.hideEmptyToast();
                listView.load();
            }
        });

        listView.initEmptyView();
        listView.setDataLoader(new PagerListView.DataLoader<MyMusicEntry>() {

            // Marks loading done, stores the adapter's items as the static snapshot, then runs
            // only the first matching step: resume an interrupted upgrade, announce a finished
            // one, or show or pause the image-lyric task.
            @Override
            public void onDataLoaded(PagerListView<MyMusicEntry> pagerLv, List<MyMusicEntry> data) {
                stopRefresh();
                listEmpty = false;
                sLoaded = true;
                pagerLv.finishLoad();
                sCurrentEntries = adapter.getItems();

                if (TotalUpgradeManager.canResume()) {
                    final Intent intent = new Intent(getActivity(), LocalMusicTaskService.class);
                    intent.setAction("UPGRADE_SERVICE_RESUME_FROM_INTERRUPT_ACTION");
                    getActivity().startService(intent);
                } else if (TotalUpgradeManager.hasResult()) {
                    TotalUpgradeManager.broadcastComplete(getActivity());
                } else {
                    if (ImageLyricManager.hasResult()) {
                        ImageLyricManager.getInstance(getActivity()).showResult();
                    } else {
                        if (ImageLyricManager.isPaused()) {
                            ImageLyricManager.getInstance(getActivity()).pauseFromInterrupt();
                        }
                    }
                }
            }

            // Recounts recent plays, starts ArtistCountTask only while the
            // batchCollectRecommedArtistsHasAppeared flag is still false, and returns the list
            // built by fetchPlaylists.
            @Override
            public List<MyMusicEntry> fetchList() {
                setRecentCount(-1);
                if (!AppPreferences.getPreferences().getBoolean("batchCollectRecommedArtistsHasAppeared", false)) {
                    new ArtistCountTask(getActivity()).doExecute(new Void[0]);
                }
                return fetchPlaylists();
            }

            // sLoaded is set even on failure so waiting code is released; the failure toast
            // appears only when the list is empty, and otherwise the entries already shown stay
            // with the toast hidden.
            @Override
            public void onLoadError(Throwable e) {
                stopRefresh();
                listView.finishLoad();
                sLoaded = true;
                if (listView.getRealAdapter().getCount() == 0) {
                    listView.showEmptyToast(R.string.loadFail);
                } else {
                    listView.hideEmptyToast();
                }
            }
        });
        listView.initLoadingView();

        // Tapping the empty-state toast opens CreamPlaylistActivity.
        listView.getEmptyToast().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CreamPlaylistActivity.launch(getActivity());
            }
        });

        wifiOnlyState = getWifiOnlyState();

        // When the adapter removes an entry, its id is dropped from importedIds so a later fetch
        // does not flag it again.
        adapter = new MyMusicAdapter(getActivity(), new EntryRemovedListener() {
            @Override
            public void onRemoved(long id) {
                importedIds.remove(id);
            }
        });
        adapter.setSections(sectionPositions, sectionTitles);
        adapter.setSheetOptions(sheetActionListener);
        // The adapter can only ask for a deferred redraw; it sets pendingRefresh, which onResume
        // acts on.
        adapter.setRefreshListener(new MyMusicAdapter.RefreshListener() {
            @Override
            public void onRefresh() {
                pendingRefresh = true;
            }
        });
        listView.setAdapter(adapter);

        // 本地音乐
        PlayList playList = new PlayList();
        // All six fixed rows are built on this one PlayList, created by the current user with
        // special type 15; each row then gets its own negative id, and the cache uses -4, -5 and
        // -6 to find the artist, radio and MV counts.
        playList.setId(Long.MIN_VALUE);
        playList.setSpecialType(15);
        playList.setCreateUser(SessionManager.getInstance().getProfile());
        playList.setName(getString(R.string.musicLocal));
        // The local count starts from ScanMusicActivity's stored value; LocalCountTask later
        // replaces it with the count from LocalMusicManager.
        localEntry = new MyMusicEntry(playList, false, 1);
        // 统计本地音乐数目
        localEntry.setMusicCount(ScanMusicActivity.getLocalMusicCount(getActivity()));
        localEntry.setId(-1L);

        // 下载管理
        downloadEntry = new MyMusicEntry(playList, false, 5);
        downloadEntry.setName(getString(R.string.downloadManage));
        downloadEntry.setId(-3L);
        // Packed long from the download manager: the high 32 bits become the row's progress, the
        // low 32 bits its count.
        long downloadCount = downloadManager.getProgressAndCount();
        downloadEntry.setProgress((int) (downloadCount >> 32));
        downloadEntry.setMusicCount((int) (downloadCount));

        // 我的歌手
        artistEntry = new MyMusicEntry(playList, false, 8);
        artistEntry.setId(-4L);
        artistEntry.setName(getString(R.string.myArtist));

        // 我的电台
        radioEntry = new MyMusicEntry(playList, false, 6);
        radioEntry.setId(-5L);
        radioEntry.setName(getString(R.string.myRadio));

        // 我的MV
        mvEntry = new MyMusicEntry(playList, false, 9);
        mvEntry.setId(-6L);
        mvEntry.setName(getString(R.string.myMV));

        // 最近播放
        // 统计最近播放数目
        recentEntry = new MyMusicEntry(playList, false, 7);
        recentEntry.setName(getString(R.string.recentPlay));
        recentEntry.setId(-2L);
        // Reads the capped play-history count; whether it changed does not matter here, since
        // nothing is drawn yet.
        setRecentCount(-1);

        // Must follow the creation of all six fixed rows, since it reads their counts and puts
        // them at the head of the list.
        loadEntries();

        final Activity activity = getActivity();
        // Sets the adapter's edit mode on every change; type 2 resumes downloads and uploads and
        // reloads when coming from type 0, while any other type pauses running downloads and the
        // local upload queue; nothing happens before the adapter exists.
        networkListener = new NeteaseMusicApplication.NetworkChangeListener() {

            @Override
            public void onNetworkChanged(int oldType, int newType) {
                if (adapter != null) {
                    adapter.setEditMode(newType);
                    if (!paused) {
                        adapter.notifyDataSetChanged();
                    } else {
                        pendingRefresh = true;
                    }
                    if (newType == 2) {
                        if (oldType == 0) {
                            loadData(null);
                        }
                        // 开始下载的任务
                        DownloadService.resumeDownload(activity);
                        // 开始上传的任务
                        UploadService.startUpload(activity);
                    } else {
                        if (downloadManager.hasRunningJobs()) {
                            DownloadService.pauseDownload(activity);

                            // On type 1 the prompt screen opens only when both preferences allow
                            // mobile use: download-only-on-wifi off (default on) and
                            // connect-only-on-wifi off (default off).
                            if (newType == 1) {
                                if (!AppPreferences.getPreferences().getBoolean("donwloadPlayListOnlyInWiFI", true)) {
                                    if (!AppPreferences.getPreferences().getBoolean("connectOnlyInWiFI", false)) {
                                        DownloadPromptActivity.launch(activity);
                                    }
                                }
                            }
                        }

                        LocalUploadQueue uploadQueue = LocalUploadQueue.getInstance();
                        if (uploadQueue.isRunning()) {
                            uploadQueue.pause();
                        }
                    }
                }
            }
        };


        // Three receivers use the activity's global registration and must be released on the same
        // activity in onDestroy; all others use LocalBroadcastManager.
        getActivity().registerReceiver(playlistOperateReceiver, new IntentFilter("com.netease.cloudmusic.action.PLAYLIST_OPERATE"));
        getActivity().registerReceiver(deleteFileReceiver, new IntentFilter("com.netease.cloudmusic.action.DEL_DOWNLOAD_MUSIC_FILE"));
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        localBroadcastManager.registerReceiver(collectReceiver, new IntentFilter("com.netease.cloudmusic.action.COLLECT"));
        localBroadcastManager.registerReceiver(localMusicInitReceiver, new IntentFilter("com.netease.cloudmusic.action.LOCAL_MUSIC_INIT_DONE"));

        NeteaseMusicApplication.getInstance().addNetworkListener(networkListener);
        IntentFilter importFilter = new IntentFilter("com.netease.cloudmusic.action.IMPORT_MUSIC_DONE");
        importFilter.addAction("com.netease.cloudmusic.action.TRANSIT_IMPORT_PLAYLIST_ID");
        localBroadcastManager.registerReceiver(importReceiver, importFilter);

        IntentFilter musicMatchFilter = new IntentFilter("com.netease.cloudmusic.action.MATCH_MUSIC_START");
        musicMatchFilter.addAction("com.netease.cloudmusic.action.MATCH_MUSIC_PROCESS");
        musicMatchFilter.addAction("com.netease.cloudmusic.action.MATCH_MUSIC_FINISHED");
        musicMatchFilter.addAction("com.netease.cloudmusic.action.MATCH_MUSIC_PAUSE");
        musicMatchFilter.addAction("com.netease.cloudmusic.action.MATCH_MUSIC_RESUME");
        musicMatchFilter.addAction("UPGRADE_BROADCAST_PROCESS_OUT_ACTION");
        musicMatchFilter.addAction("GET_LI_MY_MUSICINFO_INFO_ACTION");
        localBroadcastManager.registerReceiver(musicMatchReceiver, musicMatchFilter);

        IntentFilter downloadFilter = new IntentFilter("com.netease.cloudmusic.action.DOWNLOAD_LIST_CHANGE");
        downloadFilter.addAction("com.netease.cloudmusic.action.FIRE_DOWNLOAD_JOB");
        downloadFilter.addAction("com.netease.cloudmusic.action.START_DOWNLOAD_JOB");
        localBroadcastManager.registerReceiver(downloadListReceiver,
                downloadFilter);

        localBroadcastManager.registerReceiver(downloadStateReceiver, new IntentFilter("com.netease.cloudmusic.action.DOWNLOAD_STATE_CHANGE"));

        localBroadcastManager.registerReceiver(collectedCountReceiver, new IntentFilter("com.netease.cloudmusic.action.REFRESH_COLLECTED_COUNT"));

        localBroadcastManager.registerReceiver(deletePlaylistsReceiver, new IntentFilter("com.netease.cloudmusic.DELETE_PLAYLISTS"));

        localBroadcastManager.registerReceiver(radioApplyReceiver, new IntentFilter("com.netease.cloudmusic.action.APPLY_FOR_RADIO"));

        localBroadcastManager.registerReceiver(autoScanReceiver, new IntentFilter("com.netease.cloudmusic.action.LOCAL_MUSIC_AUTO_SCAN_DONE"));

        activity.registerReceiver(webviewCollectReceiver, new IntentFilter("com.netease.cloudmusic.action.collected_playlist_in_webview"));

        // The listener is registered for just these two keys; the cast requires AppPreferences to
        // return a TreasurePreferences instance.
        ArrayList<String> prefKeys = new ArrayList<>();
        prefKeys.add("donwloadPlayListOnlyInWiFI");
        prefKeys.add("connectOnlyInWiFI");
        ((org.xjy.android.treasure.TreasurePreferences) AppPreferences.getPreferences())
                .registerOnSharedPreferenceChangeListener(prefChangeListener, prefKeys);

        // 检查上传任务并启动上传服务
        UploadService.startUpload(activity);
        // Starts the match service each time the view is created, right after the upload check.
        activity.startService(new Intent(activity,
                LocalMusicMatchService.class));

        // Same chain as in onDataLoaded: only the first applicable step runs.
        if (TotalUpgradeManager.canResume()) {
            final Intent intent = new Intent(activity, LocalMusicTaskService.class);
            intent.setAction("UPGRADE_SERVICE_RESUME_FROM_INTERRUPT_ACTION");
            activity.startService(intent);
        } else if (TotalUpgradeManager.hasResult()) {
            TotalUpgradeManager.broadcastComplete(activity);
        } else {
            if (ImageLyricManager.hasResult()) {
                ImageLyricManager.getInstance(activity).showResult();
            } else {
                if (ImageLyricManager.isPaused()) {
                    ImageLyricManager.getInstance(activity).pauseFromInterrupt();
                }
            }
        }
        return root;
    }

    /**
     * Casts the host to MainActivity, so the fragment must live there. Network type 2 resumes
     * downloads at once; type 1 asks first, and only when both preferences allow mobile downloads
     * and unfinished jobs exist.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int type = NeteaseMusicApplication.getInstance().getNetworkType();
        if (adapter != null) {
            adapter.setEditMode(type);
            if (!paused) {
                adapter.notifyDataSetChanged();
            } else {
                pendingRefresh = true;
            }
        }
        final MainActivity activity = (MainActivity) getActivity();
        if (type == 2) {
            DownloadService.resumeDownload(activity);
        } else if (type == 1) {
            if (!AppPreferences.getPreferences().getBoolean("donwloadPlayListOnlyInWiFI", true)) {
                if (!AppPreferences.getPreferences().getBoolean("connectOnlyInWiFI", false)) {
                    if (downloadManager.hasUnfinishedJobs()) {
                        MaterialDialog.Builder builder = DialogHelper
                                .createThemedBuilder(activity);
                        // SIM operator types 0 and 1 get three buttons: positive opens the
                        // free-data page and negative resumes downloading; other operators get
                        // positive to resume, and neutral only closes the dialog.
                        final int operatorType = NetworkUtils
                                .getSimOperatorType();
                        if (operatorType == 0
                                || operatorType == 1) {
                            builder.content(R.string.downloadIncompleteInMobile2);
                            builder.positiveText(R.string.downloadWithFreeData);
                            builder.negativeText(R.string.continueDownload);
                            builder.neutralText(R.string.cancel);

                        } else {
                            builder.content(R.string.downloadIncompleteInMobile);
                            builder.positiveText(R.string.continueDownload);
                            builder.neutralText(R.string.cancel);
                        }
                        builder.callback(new MaterialDialog.ButtonCallback() {

                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                super.onPositive(dialog);
                                if (operatorType == 0
                                        || operatorType == 1) {
                                    EmbedBrowserActivity
                                            .startWithTitle(
                                                    activity,
                                                    DataPackageManager.getFlowUrl(),
                                                    activity.getString(R.string.menuFree));
                                } else {
                                    DownloadService.resumeDownload(activity);
                                }
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                super.onNegative(dialog);
                                if (operatorType == 0
                                        || operatorType == 1) {
                                    DownloadService.resumeDownload(activity);
                                }
                            }

                            @Override
                            public void onNeutral(MaterialDialog dialog) {
                                super.onNeutral(dialog);
                            }
                        }).show();
                    }
                }
            }
        }
        // Data is loaded only while the activity is showing the music page.
        if (activity.isMusicPage()) {
            tryLoadData(null);
        }
    }

    /**
     * Runs a redraw that was deferred while stopped; pendingRefresh is cleared even when the
     * adapter is null.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        if (adapter != null && pendingRefresh) {
            adapter.notifyDataSetChanged();
        }
        pendingRefresh = false;
    }

    /**
     * When the device was offline at view creation and is online now, the list is cleared, section
     * indexes and userId reset, the cache reloaded and a server load attempted; wasOffline is
     * cleared so this happens once.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!NeteaseMusicUtils.isOffline() && wasOffline) {
            if (adapter != null) {
                adapter.clear2();
            }
            wasOffline = false;
            resetSectionIndexes();
            loadEntries();
            setLoaded(false);
            tryLoadData(null);
        }
    }

    /**
     * From here until onResume, update paths defer redraws through pendingRefresh.
     */
    @Override
    public void onStop() {
        super.onStop();
        paused = true;
    }

    /**
     * Releases everything onCreateView registered, stops the worker by clearing its queue and
     * interrupting it, drops handler callbacks so no debounced count or posted toast runs later,
     * and resets the static snapshot and load flag.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        NeteaseMusicApplication.getInstance().removeNetworkListener(
                networkListener);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        getActivity().unregisterReceiver(playlistOperateReceiver);
        getActivity().unregisterReceiver(deleteFileReceiver);
        localBroadcastManager.unregisterReceiver(collectReceiver);
        localBroadcastManager.unregisterReceiver(localMusicInitReceiver);
        localBroadcastManager.unregisterReceiver(musicMatchReceiver);
        localBroadcastManager.unregisterReceiver(importReceiver);
        localBroadcastManager.unregisterReceiver(downloadListReceiver);
        localBroadcastManager.unregisterReceiver(downloadStateReceiver);
        localBroadcastManager.unregisterReceiver(collectedCountReceiver);
        localBroadcastManager.unregisterReceiver(deletePlaylistsReceiver);
        localBroadcastManager.unregisterReceiver(radioApplyReceiver);
        localBroadcastManager.unregisterReceiver(autoScanReceiver);
        getActivity().unregisterReceiver(webviewCollectReceiver);
        AppPreferences.getPreferences().unregisterOnSharedPreferenceChangeListener(prefChangeListener);
        try {
            if (jobQueue != null && jobQueue.size() > 0) {
                jobQueue.clear();
            }
            if (workerThread != null) {
                workerThread.interrupt();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        handler.removeCallbacksAndMessages(null);
        if (adapter != null) {
            adapter.clear2();
        }
        sCurrentEntries = null;
        sLoaded = false;
    }

    /**
     * Starts the refresh layout, which runs the list loader; with network type 0 nothing happens,
     * so no reload is attempted offline.
     */
    @Override
    public void loadData(final Bundle args) {
        if (NeteaseMusicApplication.getInstance().getNetworkType() != 0) {
            refreshLayout.triggerRefresh();
        }
    }

    /**
     * Rereads the user id as well, so it must run before loadEntries, which uses that id as the
     * cache key.
     */
    private void resetSectionIndexes() {
        userId = getCurrentUserId();
        sectionPositions[0] = Integer.MAX_VALUE;
        sectionPositions[1] = Integer.MAX_VALUE;
    }

    /**
     * 0 when no profile is logged in; fetchPlaylists compares each playlist's creator against this
     * to tell own playlists from collected ones.
     */
    private long getCurrentUserId() {
        Profile p = SessionManager.getInstance().getProfile();
        return p == null ? 0L : p.getUserId();
    }

    /**
     * Fills the list from the per-user cache without any network call. Cached artist, radio and MV
     * rows only give their counts and are then removed so the fixed rows are not doubled; the
     * remaining playlists are sorted by getOrder, put after the six fixed rows, and
     * buildDisplayList adds the headers.
     */
    private void loadEntries() {
        collectedById = IdentifyResultCache.loadMyMusicEntries(userId);
        MyMusicEntry entry = collectedById.get(-5L);
        if (entry != null) {
            radioEntry.setMusicCount(entry.getMusicCount());
        }
        entry = collectedById.get(-4L);
        if (entry != null) {
            artistEntry.setMusicCount(entry.getMusicCount());
        }
        entry = collectedById.get(-6L);
        if (entry != null) {
            mvEntry.setMusicCount(entry.getMusicCount());
        }
        collectedById.remove(-5L);
        collectedById.remove(-4L);
        collectedById.remove(-6L);
        List<MyMusicEntry> entries = new ArrayList<MyMusicEntry>(collectedById.values());
        if (entries.size() == 0) {
            listEmpty = true;
        }
        // Null entries compare equal, and since Collections.sort is stable, entries with equal
        // order keep the cache's order.
        Collections.sort(entries, new Comparator<MyMusicEntry>() {

            @Override
            public int compare(MyMusicEntry lhs, MyMusicEntry rhs) {
                int ret = 0;
                if (lhs != null && rhs != null) {
                    ret = lhs.getOrder() - rhs.getOrder();
                }
                return ret;
            }
        });
        entries.add(0, localEntry);
        entries.add(1, recentEntry);
        entries.add(2, downloadEntry);
        entries.add(3, artistEntry);
        entries.add(4, radioEntry);
        entries.add(5, mvEntry);
        adapter.replaceAll(buildDisplayList(entries));
        sCurrentEntries = adapter.getItems();
        listView.finishLoad();
    }

    /**
     * Adds a header entry (kind 1000) before each run of created (2 or 3) or collected (4)
     * entries, storing the header index and counting entries. Example: six fixed rows, two
     * created, one collected give a header at 6, entries at 7 and 8, a header at 9, an entry at
     * 10, counts 2 and 1. Positions of absent sections are not touched, so callers reset them
     * first.
     */
    private List<MyMusicEntry> buildDisplayList(List<MyMusicEntry> entries) {
        entryById.clear();
        createdCount = 0;
        collectedCount = 0;
        List<MyMusicEntry> displayList = new ArrayList<MyMusicEntry>();
        int size = entries.size();
        MyMusicEntry entry;
        // Starting at 6, which is neither 2, 3 nor 4, means the first playlist always opens a
        // section.
        int type = 6;
        int lastType = type;
        for (int i = 0; i < size; i++) {
            entry = entries.get(i);
            type = entry.getType();
            if (type == 3
                    || type == 2) {
                createdCount++;
                if (lastType != 3
                        && lastType != 2) {
                    sectionPositions[0] = displayList.size();
                    displayList.add(new MyMusicEntry(1000));
                }
            } else if (type == 4) {
                collectedCount++;
                if (lastType != 4) {
                    sectionPositions[1] = displayList.size();
                    displayList.add(new MyMusicEntry(1000));
                }
            }
            displayList.add(entry);
            if (type == 2
                    || type == 3
                    || type == 4) {
                entryById.put(entry.getId(), entry);
            }
            lastType = type;
        }
        sectionTitles[0] = String.format(createTitleFormat, createdCount);
        sectionTitles[1] = String.format(collectTitleFormat, collectedCount);
        return displayList;
    }

    /**
     * -1 means recount through ScanMusicActivity; the list is redrawn only when the value really
     * changed, and nothing happens before the adapter and local row exist.
     */
    public void updateLocalMusicCount(int count) {
        if (adapter != null && localEntry != null) {
            int current = localEntry.getMusicCount();
            if (count == -1) {
                count = ScanMusicActivity.getLocalMusicCount(getActivity());
            }
            localEntry.setMusicCount(count);
            if (current != localEntry.getMusicCount()) {
                if (!paused) {
                    adapter.notifyDataSetChanged();
                } else {
                    pendingRefresh = true;
                }
            }
        }
    }

    /**
     * setRecentCount returns true when the count is unchanged, so the redraw happens only on a
     * change.
     */
    public void updateRecentCount(int count) {
        if (adapter != null && recentEntry != null) {
            if (!setRecentCount(count)) {
                if (!paused) {
                    adapter.notifyDataSetChanged();
                } else {
                    pendingRefresh = true;
                }
            }
        }
    }

    /**
     * -1 means use the play-history count, which is queried even when a count is given. Example:
     * old 5, count -1, history 7 sets 7 and returns false.
     */
    private boolean setRecentCount(int count) {
        int recentCount = PlayHistoryDao.getInstance().getCappedCount();
        int old = recentEntry.getMusicCount();
        if (count == -1) {
            count = recentCount;
        }
        recentEntry.setMusicCount(count);
        return count == old;
    }

    public void scrollToHighItem() {
        scrollToImported();
    }

    public void onPlaylistChanged(PlayList playlist, int action, Set<Long> photoIds) {
        onPlaylistAction(playlist, action, photoIds);
    }

    public void onPlayingIdsChanged(long playingId, long oldPlayingId) {
        onSelectionChanged(playingId, oldPlayingId);
    }

    /**
     * Finds the first item flagged as imported and smooth-scrolls three positions past it; nothing
     * happens before the first load ends or when no item is flagged.
     */
    public void scrollToImported() {
        if (sLoaded) {
            int position = -1;
            if (adapter != null) {
                List<MyMusicEntry> list = adapter.getItems();
                for (int i = 0; i < list.size(); i++) {
                    MyMusicEntry entry = list.get(i);
                    if (entry != null) {
                        if (entry.isRefreshImported()) {
                            position = i;
                            break;
                        }
                    }
                }
            }
            if (listView != null && position > -1) {
                listView.smoothScrollToPosition(position + 3);
            }
        }
    }

    /**
     * Builds the full list from one server call for up to 1000 playlists at offset 0: sets the
     * artist, radio and MV counts and the radio's new-program count, appends the six fixed rows
     * and every playlist with headers, then queues a cache save and a flush. It rewrites the
     * shared section arrays, counters and entryById directly rather than through buildDisplayList.
     */
    private List<MyMusicEntry> fetchPlaylists() {
        Map<String, Object> map = ApiClient.getInstance().fetchMyPlaylists(1000, 0);
        int type;
        List<MyMusicEntry> playlists = (List<MyMusicEntry>) map.get("playlists");
        Map<String, Integer> counts = (Map<String, Integer>) map.get("subscibeCount");
        radioEntry.setMusicCount(counts.get("radioCount"));
        radioEntry.setProgress(counts.get("newProgramCount"));
        artistEntry.setMusicCount(counts.get("artistCount"));
        mvEntry.setMusicCount(counts.get("mvCount"));
        List<MyMusicEntry> entries = new ArrayList<MyMusicEntry>();
        entries.add(localEntry);// 本地音乐
        entries.add(recentEntry);// 最近播放
        entries.add(downloadEntry);// 下载管理
        entries.add(artistEntry);// 我的歌手
        entries.add(radioEntry);// 我的电台
        entries.add(mvEntry);// 我的MV
        boolean update;
        // 9 is neither 2, 3 nor 4, so the first playlist always opens a section.
        int lastType = 9;
        sectionPositions[0] = Integer.MAX_VALUE;
        sectionPositions[1] = Integer.MAX_VALUE;
        createdCount = 0;
        collectedCount = 0;
        entryById.clear();
        for (int i = 0; i < playlists.size(); i++) {
            MyMusicEntry entry = playlists.get(i);
            update = false;
            long id = entry.getId();
            // A playlist created by someone else is collected (4) and is flagged as updated when
            // the cached copy has an older trackNumberUpdateTime; among the user's own, the star
            // playlist becomes kind 2 with a local name and the rest kind 3.
            if (entry.getCreateUser().getUserId() != getCurrentUserId()) {
                type = 4;
                // 自己不是创建者，并且在本地缓存的entry中存在一个同id的
                // 而且
                // 里面的trackNumberUpdateTime比接口给要低，说明有改变了
                if (collectedById.containsKey(id) && collectedById.get(id).getTrackNumberUpdateTime() < entry.getTrackNumberUpdateTime()) {
                    update = true;
                }
            } else {
                if (entry.getSpecialType() == PlayList.SPECIAL_TYPE_STAR) {
                    type = 2;
                    entry.setName(getString(R.string.iStarMusic));
                } else {
                    type = 3;
                }
            }
            entry.setType(type);
            entry.setUpdate(update);

            // The shown count adds LocalMusicManager's track index for this playlist to the
            // server's count, and progress comes from the download manager.
            entry.setMusicCount(entry.getMusicCount() + LocalMusicManager.getInstance().getPlayListTrackIndex(id));
            entry.setProgress(downloadManager.getPlaylistProgress(id));

            // A header is added whenever the kind changes from the previous entry, with kinds 2
            // and 3 counted as one section, so each section gets a single header only when the
            // server returns its playlists together.
            if (type == 3 || type == 2) {
                if (lastType != 3 && lastType != 2) {
                    sectionPositions[0] = entries.size();
                    entries.add(new MyMusicEntry(1000));
                }
                createdCount++;
            } else if (type == 4) {
                if (lastType != 4) {
                    sectionPositions[1] = entries.size();
                    entries.add(new MyMusicEntry(1000));
                }
                collectedCount++;
            }
            lastType = type;
            // Playlists announced by importReceiver are flagged here, so scrollToImported can find
            // them after the reload.
            if (importedIds.contains(id)) {
                entry.setRefreshImported(true);
            }
            entries.add(entry);
            entryById.put(id, entry);
        }
        sectionTitles[0] = String.format(createTitleFormat, createdCount);
        sectionTitles[1] = String.format(collectTitleFormat, collectedCount);
        // The save works on a copy; collectedById is then emptied, so later fetches flag no
        // updates until loadEntries reloads the cache.
        cacheEntries(entries);
        collectedById.clear();
        flushCache();
        return entries;
    }

    /**
     * Without an activity the state is reported as 0.
     */
    private int getWifiOnlyState() {
        Activity a = getActivity();
        boolean ret = false;
        if (a != null) {
            ret = AppPreferences.getPreferences().getBoolean("donwloadPlayListOnlyInWiFI", true);
        }
        return ret ? 1 : 0;
    }

    /**
     * Saves only lists of at least eight items, that is, the six fixed rows plus a header and one
     * playlist. The save goes to the front of the global handler's queue after removing pending
     * messages 3, 5 and 6, so no older save, entry update or count update queued earlier runs
     * after it.
     */
    private void cacheEntries(List<MyMusicEntry> entries) {
        if (entries != null && entries.size() >= 8) {
            final List<MyMusicEntry> copy = new ArrayList<MyMusicEntry>(entries);
            TaskHandler globalHandler = NeteaseMusicApplication.getInstance().getGlobalHandler();
            if (globalHandler != null) {
                Message msg = Message.obtain(globalHandler, new Runnable() {

                    @Override
                    public void run() {
                        IdentifyResultCache.saveMyMusicEntries(
                                userId, copy);
                    }
                });
                msg.what = 3;
                globalHandler.removeMessages(3);
                globalHandler.removeMessages(5);
                globalHandler.removeMessages(6);
                globalHandler
                        .sendMessageAtFrontOfQueue(msg);
            }
        }
    }

    /**
     * Same eight-item threshold; a pending message 5 is replaced, so only the latest list is
     * handed to removeMyMusicEntries, and the copy keeps later in-place edits out of it.
     */
    private void updateCachedEntries(List<MyMusicEntry> entries) {
        if (entries != null && entries.size() >= 8) {
            final List<MyMusicEntry> copy = new ArrayList<MyMusicEntry>(entries);

            TaskHandler globalHandler = NeteaseMusicApplication.getInstance().getGlobalHandler();
            if (globalHandler != null) {
                Message msg = Message.obtain(globalHandler, new Runnable() {

                    @Override
                    public void run() {
                        IdentifyResultCache.removeMyMusicEntries(
                                userId, copy);
                    }
                });
                msg.what = 5;
                globalHandler.removeMessages(5);
                globalHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Pending updates are replaced per type: Handler.removeMessages matches obj by identity, which
     * works here because Integer.valueOf returns cached instances for -128 to 127, covering 5, 14
     * and 60.
     */
    private void updateCachedCount(final int type, final int count) {
        TaskHandler globalHandler = NeteaseMusicApplication.getInstance().getGlobalHandler();
        if (globalHandler != null) {
            Message msg = Message.obtain(globalHandler, new Runnable() {

                @Override
                public void run() {
                    IdentifyResultCache.updateMyMusicEntries(
                            userId, type, count);
                }
            });
            msg.what = 6;
            msg.obj = Integer.valueOf(type);
            globalHandler.removeMessages(6, msg.obj);
            globalHandler.sendMessage(msg);
        }
    }

    /**
     * Sent after the save from cacheEntries, so message 4 is handled after it on the same handler.
     */
    private void flushCache() {
        TaskHandler globalHandler = NeteaseMusicApplication.getInstance().getGlobalHandler();
        if (globalHandler != null) {
            globalHandler
                    .sendMessage(globalHandler
                            .obtainMessage(4));
        }
    }

    /**
     * Global broadcast that playlistOperateReceiver in every live instance receives.
     */
    public static void sendPlaylistOperate(PlayList playList, int type) {
        Intent intent = new Intent("com.netease.cloudmusic.action.PLAYLIST_OPERATE");
        intent.putExtra("object", playList);
        intent.putExtra("type", type);
        NeteaseMusicApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * Patches the adapter's items for one playlist by operateType and keeps section positions,
     * counters, titles and entryById in step, then redraws or defers; nothing happens while the
     * adapter is null or empty. Most branches also hand the list to updateCachedEntries.
     */
    public void handlePlaylistOperate(PlayList playList, int operateType) {
        if (adapter != null && !adapter.isEmpty()) {
            long id = playList.getId();
            // 1 refreshes progress, count (negative becomes 0), cover, name, quality and privacy
            // of the matching entry; the star playlist keeps its local name.
            if (operateType == 1) {
                // 刷新某一歌单的下载显示
                List<MyMusicEntry> myMusicEntries = adapter.getItems();
                for (MyMusicEntry myMusicEntry : myMusicEntries) {
                    if (myMusicEntry != null && id == myMusicEntry.getId()) {
                        myMusicEntry.setProgress(downloadManager
                                .getPlaylistProgress(id));
                        int length = playList.getMusicCount();
                        myMusicEntry.setMusicCount(length < 0 ? 0 : length);
                        long coverDocId = playList.getCoverDocId();
                        myMusicEntry.setCoverDocId(coverDocId);
                        myMusicEntry.setCoverUrl(ImageUrlUtils
                                .buildCdnUrl(coverDocId));
                        myMusicEntry.setName(myMusicEntry.getType() == 2 ? getString(R.string.iStarMusic)
                                : playList.getName());
                        myMusicEntry.setHighQuality(playList.isHighQuality());
                        myMusicEntry.setPrivacy(playList.getPrivacy());
                        break;
                    }
                }
                updateCachedEntries(myMusicEntries);
            } else if (operateType == 2) {
                // 收藏或取消收藏一个歌单
                List<MyMusicEntry> myMusicEntries = adapter.getItems();
                // 2 collects or uncollects. While collecting, order becomes the index of the first
                // collected entry, or the list size once the last item is reached without one, so
                // the new entry goes to the top of the collected section.
                int index = -1;
                int order = -1;
                boolean subscribed = playList.isSubscribed();
                for (int i = 0, size = myMusicEntries.size(); i < size; i++) {
                    MyMusicEntry myMusicEntry = myMusicEntries.get(i);
                    if (myMusicEntry != null) {
                        if (!subscribed
                                && myMusicEntry.getId() == id) {
                            index = i;
                            break;
                        } else if (subscribed) {
                            if (myMusicEntry.getType() == 4) {
                                order = i;
                                break;
                            }
                            if (i == myMusicEntries.size() - 1) {
                                order = myMusicEntries.size();
                            }
                        }
                    }
                }
                // Uncollecting the last collected playlist also removes its header by index, then
                // marks the section as absent.
                if (!subscribed && index > -1) {
                    myMusicEntries.remove(index);
                    entryById.remove(id);
                    collectedCount--;
                    collectedCount = collectedCount < 0 ? 0 : collectedCount;
                    if (collectedCount == 0
                            && sectionPositions[1] != Integer.MAX_VALUE) {
                        myMusicEntries.remove(sectionPositions[1]);
                        sectionPositions[1] = Integer.MAX_VALUE;
                    }
                }
                if (subscribed && order > -1) {
                    MyMusicEntry entry = new MyMusicEntry(playList, false,
                            4);
                    // With no collected playlist yet, a header and the entry are appended at the
                    // end, and sectionPositions[1] records the header's index.
                    if (collectedCount <= 0) {
                        sectionPositions[1] = myMusicEntries.size();
                        myMusicEntries.add(new MyMusicEntry(
                                1000));
                        myMusicEntries.add(entry);
                    } else {
                        myMusicEntries.add(order, entry);
                    }
                    entryById.put(id, entry);
                    collectedCount++;
                    entry.setProgress(downloadManager.getPlaylistProgress(id));
                }
                sectionTitles[1] = String.format(collectTitleFormat,
                        collectedCount);
                updateCachedEntries(myMusicEntries);
            } else if (operateType == 3) {
                // 3 removes tracks: a zero count returns at once without a redraw; otherwise the
                // count drops and is floored at 0, for example 12 minus 5 leaves 7.
                int len = playList.getMusicCount();
                if (len == 0) {
                    return;
                }
                List<MyMusicEntry> myMusicEntries = adapter.getItems();
                for (MyMusicEntry myMusicEntry : myMusicEntries) {
                    if (myMusicEntry != null && myMusicEntry.getId() == id) {
                        len = myMusicEntry.getMusicCount() - len;
                        myMusicEntry.setMusicCount(len < 0 ? 0 : len);
                        myMusicEntry.setProgress(downloadManager
                                .getPlaylistProgress(id));
                        break;
                    }
                }
                updateCachedEntries(myMusicEntries);
            } else if (operateType == 4) {
                // 4 changes only the cover, and nothing is sent to the cache.
                List<MyMusicEntry> myMusicEntries = adapter.getItems();
                for (MyMusicEntry myMusicEntry : myMusicEntries) {
                    if (myMusicEntry != null && myMusicEntry.getId() == id) {
                        long coverDocId = playList.getCoverDocId();
                        myMusicEntry.setCoverDocId(coverDocId);
                        myMusicEntry.setCoverUrl(ImageUrlUtils.buildCdnUrl(coverDocId));
                        break;
                    }
                }
            } else if (operateType == 5) {
                // 5 deletes a created playlist: the collected header moves up one for the removed
                // row, and one more if the created header also goes because the section is empty.
                int index = -1;
                List<MyMusicEntry> myMusicEntries = adapter.getItems();
                for (int i = 0, size = myMusicEntries.size(); i < size; i++) {
                    MyMusicEntry myMusicEntry = myMusicEntries.get(i);
                    if (myMusicEntry != null && myMusicEntry.getId() == id) {
                        index = i;
                        break;
                    }
                }
                if (index > -1) {
                    myMusicEntries.remove(index);
                    entryById.remove(id);
                    createdCount--;
                    createdCount = createdCount < 0 ? 0 : createdCount;
                    if (sectionPositions[1] < Integer.MAX_VALUE) {
                        sectionPositions[1]--;
                    }
                    if (createdCount == 0
                            && sectionPositions[0] != Integer.MAX_VALUE) {
                        myMusicEntries.remove(sectionPositions[0]);
                        sectionPositions[0] = Integer.MAX_VALUE;
                        if (sectionPositions[1] < Integer.MAX_VALUE) {
                            sectionPositions[1]--;
                        }
                    }
                }
                sectionTitles[0] = String.format(createTitleFormat,
                        createdCount);
                updateCachedEntries(myMusicEntries);
            } else if (operateType == 6) {
                // 6 adds a created playlist; with none yet or fewer than eight items the list is
                // reloaded instead. Otherwise it goes in at index 8, after the created header at 6
                // and the first created entry at 7, the collected header moves down one, and no
                // cache write follows.
                List<MyMusicEntry> myMusicEntries = adapter.getItems();
                if (createdCount <= 0 || myMusicEntries.size() < 8) {
                    loadData(null);
                    return;
                }
                MyMusicEntry entry = new MyMusicEntry(playList, false,
                        3);
                myMusicEntries.add(8, entry);
                entryById.put(entry.getId(), entry);
                if (sectionPositions[1] < Integer.MAX_VALUE) {
                    sectionPositions[1]++;
                }
                createdCount++;
                sectionPositions[0] = 6;
                sectionTitles[0] = String.format(createTitleFormat,
                        createdCount);
            } else if (operateType == 7) {
                // 7 adds tracks: the cover is replaced only for a positive cover id, and the count
                // grows by the added number.
                int value = playList.getMusicCount();
                List<MyMusicEntry> myMusicEntries = adapter.getItems();
                for (MyMusicEntry myMusicEntry : myMusicEntries) {
                    if (myMusicEntry != null && id == myMusicEntry.getId()) {
                        long coverDocId = playList.getCoverDocId();
                        if (coverDocId > 0L) {
                            myMusicEntry.setCoverDocId(coverDocId);
                            myMusicEntry.setCoverUrl(playList.getCoverUrl());
                        }
                        myMusicEntry.setMusicCount(value + myMusicEntry.getMusicCount());
                        myMusicEntry.setProgress(downloadManager.getPlaylistProgress(id));
                        break;
                    }
                }
                updateCachedEntries(myMusicEntries);
            } else if (operateType == 8) {
                // 8 copies name, cover, tags and description; it is also reached through
                // onPlaylistAction with action 12, and nothing is sent to the cache.
                List<MyMusicEntry> myMusicEntries = adapter.getItems();
                for (MyMusicEntry myMusicEntry : myMusicEntries) {
                    if (myMusicEntry != null && id == myMusicEntry.getId()) {
                        myMusicEntry.setName(playList.getName());
                        myMusicEntry.setCoverDocId(playList.getCoverDocId());
                        myMusicEntry.setCoverUrl(playList.getCoverUrl());
                        myMusicEntry.setTags(playList.getTags());
                        myMusicEntry.setDescription(playList.getDescription());
                        break;
                    }
                }
            } else if (operateType == 9) {
                // 9 copies only the privacy value.
                List<MyMusicEntry> myMusicEntries = adapter.getItems();
                for (MyMusicEntry myMusicEntry : myMusicEntries) {
                    if (myMusicEntry != null && id == myMusicEntry.getId()) {
                        myMusicEntry.setPrivacy(playList.getPrivacy());
                        break;
                    }
                }
            }
            if (!paused) {
                adapter.notifyDataSetChanged();
            } else {
                pendingRefresh = true;
            }
        }
    }

    /**
     * Only action 12 is handled; photoIds is not used.
     */
    public void onPlaylistAction(PlayList playlist, int action, Set<Long> photoIds) {
        if (action == 12) {
            handlePlaylistOperate(playlist, 8);
        }
    }

    /**
     * Changes the artist (60), MV (5) or radio (14) count by one, flooring at 0 when
     * unsubscribing, and stores the new count through updateCachedCount; the object is cast
     * directly, so it must match the type code.
     */
    private void handleSubscribeChange(Object object, int type) {
        if (type == 60) {
            GenericArtist artist = (GenericArtist) object;
            final int old = artistEntry.getMusicCount();
            if (artist.isSubscribed()) {
                artistEntry.setMusicCount(old + 1);
            } else {
                int count = old - 1;
                count = count >= 0 ? count : 0;
                artistEntry.setMusicCount(count);
            }
            updateCachedCount(type, artistEntry.getMusicCount());
            if (!paused) {
                adapter.notifyDataSetChanged();
            } else {
                pendingRefresh = true;
            }
        } else if (type == 5) {
            MV mv = (MV) object;
            final int old = mvEntry.getMusicCount();
            if (mv.isSubscribed()) {
                mvEntry.setMusicCount(old + 1);
            } else {
                int count = old - 1;
                count = count >= 0 ? count : 0;
                mvEntry.setMusicCount(count);
            }
            updateCachedCount(type, mvEntry.getMusicCount());
            if (!paused) {
                adapter.notifyDataSetChanged();
            } else {
                pendingRefresh = true;
            }
        } else if (type == 14) {
            Radio radio = (Radio) object;
            int old = radioEntry.getMusicCount();
            if (radio.isSubscribed()) {
                radioEntry.setMusicCount(old + 1);
            } else {
                int count = old - 1;
                count = count >= 0 ? count : 0;
                radioEntry.setMusicCount(count);
            }
            updateCachedCount(type, radioEntry.getMusicCount());
            if (!paused) {
                adapter.notifyDataSetChanged();
            } else {
                pendingRefresh = true;
            }
        }
    }

    /**
     * Debounces: each call removes the pending runnable and posts it again, so a burst of calls
     * yields one LocalCountTask two seconds after the last one.
     */
    private void scheduleRefresh() {
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 2000L);
    }

    /**
     * Redraws only when the playing id differs from the adapter's; oldPlayingId is not used.
     */
    public void onSelectionChanged(long playingId, long oldPlayingId) {
        if (adapter != null) {
            long myPlayingId = adapter.getPlayingId();
            if (myPlayingId != playingId) {
                adapter.setPlayingId(playingId);
                if (!paused) {
                    adapter.notifyDataSetChanged();
                } else {
                    pendingRefresh = true;
                }
            }
        }
    }

    /**
     * A missing or finished worker is replaced by a new thread, while a live one has its stopped
     * flag cleared so it keeps polling.
     */
    private void startWorker() {
        if (workerThread == null || !workerThread.isAlive()) {
            workerThread = new JobWorker();
            workerThread.start();
        } else {
            workerThread.resumeWork();
        }
    }

    /**
     * which 1 returns created kind 3 entries, leaving out the star playlist (kind 2); which 2
     * returns collected kind 4 entries; anything else, or a call before the first load, gives an
     * empty list.
     */
    public ArrayList<MyMusicEntry> getCollectedEntries(int which) {
        ArrayList<MyMusicEntry> collectedEntries = new ArrayList<MyMusicEntry>();
        if (sLoaded) {
            List<MyMusicEntry> list = adapter.getItems();
            for (MyMusicEntry entry : list) {
                if (entry != null) {
                    int type = entry.getType();
                    if (which == 1) {
                        if (type == 3) {
                            collectedEntries.add(entry);
                        }
                    } else if (which == 2) {
                        if (type == 4) {
                            collectedEntries.add(entry);
                        }
                    }
                }
            }
        }
        return collectedEntries;
    }

    /**
     * Returns the user's own playlists (kinds 2 and 3) from the static snapshot; without a
     * snapshot it returns Collections.emptyList, which cannot be modified.
     */
    public static List<MyMusicEntry> getLocalEntries() {
        List<MyMusicEntry> list;
        if (sCurrentEntries == null) {
            list = Collections.emptyList();
        } else {
            list = new ArrayList<MyMusicEntry>();
            List<MyMusicEntry> entries = sCurrentEntries;
            for (MyMusicEntry entry : entries) {
                if (entry != null && (entry.getType() == 2 || entry.getType() == 3)) {
                    list.add(entry);
                }
            }
        }
        return list;
    }

    /**
     * Matches any item of the snapshot, collected playlists and the fixed rows with ids -1 to -6
     * included; false when there is no snapshot.
     */
    public static boolean containsEntry(long id) {
        if (sCurrentEntries != null) {
            List<MyMusicEntry> entries = sCurrentEntries;
            for (MyMusicEntry entry : entries) {
                if (entry != null && id == entry.getId()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same test as containsEntry, so collected playlists also count.
     */
    public static boolean isMyPlaylist(long id) {
        return containsEntry(id);
    }

    /**
     * Local broadcast read by collectedCountReceiver; count is an absolute value, not a change.
     */
    public static void sendCollectedCount(Context context, int type, int count) {
        Intent intent = new Intent("com.netease.cloudmusic.action.REFRESH_COLLECTED_COUNT");
        intent.putExtra("type", type);
        intent.putExtra("count", count);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Refused with a toast until the first load ends; otherwise adds MyPlaylistsFragment over the
     * view pager container with the type in its arguments and a back stack entry, and
     * commitAllowingStateLoss lets the commit through even after the activity saved its state.
     */
    private void openPlaylistPage(BaseActivity activity, int type) {
        if (!sLoaded) {
            PlaybackDialogs.showToastRes(getActivity(), R.string.loadingWait);
            return;
        }
        Bundle args = new Bundle();
        args.putInt("my_playlist_type", type);
        Fragment fragment = Fragment.instantiate(activity, MyPlaylistsFragment.class.getName(), args);
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.beginTransaction().add(R.id.mainActivityViewPagerContainer, fragment).addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Sheet positions 2 and 1 open the playlist page with type 2 and 1; other positions, or a
     * missing or finishing activity, do nothing.
     */
    private IndexedBottomSheet.OnIndexSelectedListener sheetActionListener = new IndexedBottomSheet.OnIndexSelectedListener() {

        @Override
        public void onIndexSelected(int position) {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null && !activity.isFinishing()) {
                if (position == 2) {// 我的收藏
                    openPlaylistPage(activity, 2);
                } else if (position == 1) {// 我的创建
                    openPlaylistPage(activity, 1);
                }
            }
        }
    };

    /**
     * Rereads the download progress of the playlists in entryById in the background, then redraws
     * or defers.
     */
    class DownloadProgressTask extends NeteaseAsyncTask {

        @Override
        protected void realOnPostExecute(Object result) {
            onProgressRefreshed((Void) result);
        }

        @Override
        protected Object realDoInBackground(Object[] params) {
            return refreshProgress((Void[]) params);
        }

        public DownloadProgressTask(Context context) {
            super(context);
        }

        protected Void refreshProgress(Void... params) {
            // Iterating a ConcurrentHashMap does not throw when receivers change it meanwhile;
            // cancellation is checked before each entry, and playlists with no tracks are skipped.
            for (MyMusicEntry entry : entryById.values()) {
                if (isCancelled()) {
                    break;
                }
                if (entry.getMusicCount() >= 1) {
                    entry.setProgress(downloadManager.getPlaylistProgress(entry.getId()));
                }
            }
            return null;
        }

        protected void onProgressRefreshed(Void result) {
            if (!paused && adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                pendingRefresh = true;
            }
        }
    }

    /**
     * Sends a section's new id order to the server; params[0] is true for the created section, as
     * passed by checkAndSort.
     */
    class SortPlaylistTask extends NeteaseAsyncTask {

        private ArrayList<Long> ids;

        @Override
        protected void realOnPostExecute(Object result) {
            onSortResult((Integer) result);
        }

        @Override
        protected Object realDoInBackground(Object[] params) {
            return sortOnServer((Boolean[]) params);
        }

        public SortPlaylistTask(Context context, ArrayList<Long> ids) {
            super(context, "");
            this.ids = ids;
        }

        protected Integer sortOnServer(Boolean... params) {
            // A positive result reloads the list through onSortResult; anything else shows the
            // failure toast.
            return ApiClient.getInstance().sortPlaylists(ids, params[0].booleanValue());
        }

        protected void onSortResult(Integer result) {
            if (result.intValue() > 0) {
                loadData(null);
            } else {
                PlaybackDialogs.showToastRes(context, R.string.sortMusicFromPlayListFailByServer);
            }
        }
    }

    /**
     * Counts local music through LocalMusicManager in the background and passes the result on to
     * updateLocalMusicCount, which redraws only on a change.
     */
    class LocalCountTask extends NeteaseAsyncTask {

        @Override
        protected void realOnPostExecute(Object result) {
            onLocalCount((Integer) result);
        }

        @Override
        protected Object realDoInBackground(Object[] params) {
            return fetchLocalCount((Void[]) params);
        }

        public LocalCountTask(Context context) {
            super(context);
        }

        protected Integer fetchLocalCount(Void... params) {
            return LocalMusicManager.getInstance().getLocalMusicCount();
        }

        protected void onLocalCount(Integer result) {
            // A null count is ignored and leaves the row as it is.
            if (result != null) {
                updateLocalMusicCount(result.intValue());
            }
        }
    }

    /**
     * Consumes jobQueue. While sLoaded is false it sleeps in 500 ms steps, so events wait for a
     * loaded list; then it polls with a three-second timeout and ends the thread when nothing
     * arrives.
     */
    class JobWorker extends Thread {

        private volatile boolean stopped;

        @Override
        public void run() {
            while (!stopped) {
                try {
                    if (!sLoaded) {
                        TimeUnit.MILLISECONDS.sleep(500L);
                    } else {
                        JobEvent e = jobQueue.poll(3, TimeUnit.SECONDS);
                        if (e == null) {
                            break;
                        }
                        int type = e.type;
                        long id = e.jobId;
                        // 高32位为状态，低32位为错误码
                        int state = (int) (e.jobState >> 32);
                        // High 32 bits are the state and low 32 bits the error code; for example
                        // (3L << 32) | 7 gives state 3 and code 7, which shows the settings pause
                        // toast.
                        final int high = state;
                        final int low = (int) (e.jobState);
                        // For job kind 1 in state 2, the progress of every playlist in the job's
                        // map is written into entryById's entries on this thread, while the redraw
                        // is posted to the handler.
                        if (type == 1
                                && state == 2) {
                            Map<Long, Integer> progressMap = downloadManager
                                    .getPlaylistProgressMap(id);
                            for (Map.Entry<Long, Integer> entry : progressMap.entrySet()) {
                                MyMusicEntry found = entryById.get(entry.getKey());
                                if (found != null) {
                                    found.setProgress(entry.getValue().intValue());
                                }
                            }
                        }
                        // UI work is posted to the handler and skipped when the activity is gone
                        // or finishing; state 3 shows a toast chosen by the error code 7, 1 or any
                        // other.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                Activity a = getActivity();
                                if (a != null && !a.isFinishing()) {
                                    if (high == 3) {
                                        if (low == 7) {
                                            PlaybackDialogs.showToastRes(
                                                    getActivity(),
                                                    R.string.settingPausePrompt);
                                        } else if (low == 1) {
                                            PlaybackDialogs.showToastRes(
                                                    getActivity(),
                                                    R.string.networkPausePrompt);
                                        } else {
                                            PlaybackDialogs.showToastRes(
                                                    getActivity(),
                                                    R.string.downloadFailPrompt);
                                        }
                                    }
                                    if (type == 1
                                            && high == 2) {
                                        if (!paused && adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        } else {
                                            pendingRefresh = true;
                                        }
                                    }
                                }
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    // An interrupt during sleep or poll is only printed; the loop then rechecks
                    // stopped, which interrupt() has set, so the thread ends.
                    e.printStackTrace();
                }
            }
        }

        /**
         * Sets stopped before interrupting, so the loop ends even if the interrupt lands while no
         * blocking call is running.
         */
        @Override
        public void interrupt() {
            stopped = true;
            super.interrupt();
        }

        /**
         * Clears stopped on a live worker; it cannot restart a finished thread, which is why
         * startWorker checks isAlive first.
         */
        public void resumeWork() {
            stopped = false;
        }
    }

    /**
     * Holds one state broadcast: job kind, job id and the packed state read by JobWorker.
     */
    class JobEvent {

        int type;
        long jobId;
        long jobState;

        JobEvent(int type, long jobId, long state) {
            super();
            this.type = type;
            this.jobId = jobId;
            this.jobState = state;
        }
    }

    /**
     * IMPORT_MUSIC_DONE reloads when the list view exists; TRANSIT_IMPORT_PLAYLIST_ID keeps the
     * ids for the next fetch and flags entries already shown.
     */
    private BroadcastReceiver importReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.netease.cloudmusic.action.IMPORT_MUSIC_DONE".equals(action)) {
                if (listView != null) {
                    loadData(null);
                }
            } else if ("com.netease.cloudmusic.action.TRANSIT_IMPORT_PLAYLIST_ID".equals(action)) {
                @SuppressWarnings("unchecked")
                ArrayList<Long> ids = (ArrayList<Long>) intent
                        .getSerializableExtra("importedPlaylistIds");
                if (ids != null) {
                    // The ids go into importedIds before the loop below empties the received list.
                    importedIds.addAll(ids);
                    if (adapter != null) {
                        List<MyMusicEntry> list = adapter.getItems();
                        MyMusicEntry entry;
                        for (int i = 0; i < list.size(); i++) {
                            entry = list.get(i);
                            // Long.valueOf makes this List.remove(Object) rather than remove(int
                            // index); each matched id is removed so the loop can stop once all are
                            // found.
                            if (entry != null
                                    && ids.remove(Long.valueOf(entry.getId()))) {
                                entry.setRefreshImported(true);
                            }
                            if (ids.size() == 0) {
                                break;
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Removes deleted playlists of kind 1 (created, the default) or 2 (collected) from the
     * adapter's list, keeping counts, section indexes and titles in step, then updates the cache
     * and redraws; a missing or empty id set is ignored, and the set is emptied as matches are
     * found.
     */
    private BroadcastReceiver deletePlaylistsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            @SuppressWarnings("unchecked")
            HashSet<Long> ids = (HashSet<Long>) intent.getSerializableExtra("deleted_playlists_ids");
            if (ids != null && ids.size() > 0) {
                int k = intent.getIntExtra("deleted_playlists_type", 1);
                List<MyMusicEntry> list = adapter.getItems();
                Iterator<MyMusicEntry> iterator = list.iterator();
                MyMusicEntry me;
                // Only kind 3 entries are checked, so the star playlist is never removed here.
                // Example: removing three created rows with the collected header at 12 moves it to
                // 9.
                if (k == 1) {
                    int removeNumber = 0;
                    while (iterator.hasNext()) {
                        me = iterator.next();
                        if (me != null && me.getType() == 3) {
                            if (me.getType() == 4 || ids.isEmpty()) {
                                break;
                            }
                            long id = me.getId();
                            if (ids.contains(id)) {
                                entryById.remove(id);
                                ids.remove(id);
                                iterator.remove();
                                createdCount--;
                                createdCount = createdCount < 0 ? 0 : createdCount;
                                removeNumber++;
                            }
                        }
                    }
                    if (sectionPositions[1] < Integer.MAX_VALUE) {
                        sectionPositions[1] -= removeNumber;
                    }
                    // list.remove with an int index removes the header row itself, and the
                    // collected header then moves up one more.
                    if (createdCount == 0 && sectionPositions[0] != Integer.MAX_VALUE) {
                        list.remove(sectionPositions[0]);
                        sectionPositions[0] = Integer.MAX_VALUE;
                        if (sectionPositions[1] < Integer.MAX_VALUE) {
                            sectionPositions[1]--;
                        }
                    }
                    sectionTitles[0] = String.format(createTitleFormat, createdCount);
                } else if (k == 2) {
                    while (iterator.hasNext()) {
                        me = iterator.next();
                        if (me != null && me.getType() == 4) {
                            if (ids.isEmpty()) {
                                break;
                            }
                            long id = me.getId();
                            if (ids.contains(id)) {
                                entryById.remove(id);
                                ids.remove(id);
                                iterator.remove();
                                collectedCount--;
                                collectedCount = collectedCount < 0 ? 0 : collectedCount;
                            }
                        }
                    }
                    // Removing the last collected playlist also removes its header by index and
                    // marks the section absent.
                    if (collectedCount == 0 && sectionPositions[1] != Integer.MAX_VALUE) {
                        list.remove(sectionPositions[1]);
                        sectionPositions[1] = Integer.MAX_VALUE;
                    }
                    sectionTitles[1] = String.format(collectTitleFormat, collectedCount);
                }
                updateCachedEntries(list);
                if (!paused) {
                    adapter.notifyDataSetChanged();
                } else {
                    pendingRefresh = true;
                }
            }
        }
    };

    /**
     * Handed to the adapter so it can report a removed entry's id back to the fragment.
     */
    public interface EntryRemovedListener {

        void onRemoved(long id);
    }

    /**
     * Asks the server to reorder a section only if the given ids are not already shown in a row in
     * that order. The scan starts at the section header, skips items until the first id matches,
     * then stops at the first mismatch. Example: ids [7, 8] against header, 7, 8 match fully and
     * nothing is sent; against header, 8, 7 only one matches, so a SortPlaylistTask runs.
     */
    public void checkAndSort(ArrayList<Long> list, int type) {
        boolean local = type == 1;
        int startIndex = local ? sectionPositions[0] : sectionPositions[1];
        boolean needSort = false;
        List<MyMusicEntry> entryList = adapter.getItems();
        int endIndex = entryList.size();
        // A section without a header sits at Integer.MAX_VALUE, which is never below the list
        // size, so a sort is always requested.
        if (startIndex >= endIndex) {
            needSort = true;
        }
        if (!needSort) {
            int index = 0;
            MyMusicEntry entry;
            for (int i = startIndex; i < endIndex; i++) {
                entry = entryList.get(i);
                if (entry != null) {
                    if (index >= list.size()) {
                        break;
                    }
                    if (entry.getId() == list.get(index).longValue()) {
                        index++;
                    } else if (index > 0) {
                        break;
                    }
                }
            }
            if (index != list.size()) {
                needSort = true;
            }
        }
        if (needSort) {
            if (sortTask != null) {
                sortTask.cancel(true);
            }
            sortTask = new SortPlaylistTask(getActivity(), list);
            sortTask.doExecute(new Boolean[]{local});
        }
    }

    /**
     * Ends the pull-to-refresh animation; both the load and the error path call it.
     */
    private void stopRefresh() {
        refreshLayout.stopRefresh();
    }

    /**
     * Fetches the new-artist count in the background and stores it as the artist row's progress;
     * its redraw does not check paused.
     */
    class ArtistCountTask extends NeteaseAsyncTask {

        @Override
        protected void realOnPostExecute(Object result) {
            onArtistCount((Integer) result);
        }

        @Override
        protected Object realDoInBackground(Object[] params) {
            return fetchArtistCount((Void[]) params);
        }

        public ArtistCountTask(Context context) {
            super(context);
        }

        protected Integer fetchArtistCount(Void... params) {
            return ApiClient.getInstance().getArtistNewCount();
        }

        protected void onArtistCount(Integer result) {
            artistEntry.setProgress(result);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
