/*
 * Hosts the local-music screen: a tabbed pager of song lists backed by a list cached through
 * LocalMusicManager, and a top panel that reports three background jobs, which are playlist
 * matching, fetching cover images and lyrics, and upgrading files to higher quality. The jobs run
 * in LocalMusicMatchService and LocalMusicTaskService. The activity starts them with command
 * intents and learns their progress through broadcasts, whose receivers update progress bars,
 * status text and edit mode. Fields such as taskType, localMusicList, the upgrade counters and
 * pendingRefresh carry state between receivers, menu handlers and lifecycle callbacks. When a job
 * or scan ends, refreshFragments drops the cached list and reloads the visible page, and other
 * pages reload when they are next selected. Static helpers query MediaStore for one file, for all
 * paths or for the duration-filtered song list.
 */
package com.netease.cloudmusic.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.fragment.BaseFragment;
import com.netease.cloudmusic.fragment.FragmentStatusBar;
import com.netease.cloudmusic.fragment.LocalMusicCustomScanFragment;
import com.netease.cloudmusic.fragment.LocalMusicFragment;
import com.netease.cloudmusic.fragment.LocalMusicOtherFragment;
import com.netease.cloudmusic.fragment.LocalMusicScanFragment;
import com.netease.cloudmusic.fragment.LocalMusicSearchFragment;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.dao.LocalMusicDao;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.module.datapackage.DataPackageManager;
import com.netease.cloudmusic.service.LocalMusicMatchService;
import com.netease.cloudmusic.service.download.DownloadJobState;
import com.netease.cloudmusic.service.upgrade.ImageLyricManager;
import com.netease.cloudmusic.service.upgrade.LocalMusicTaskService;
import com.netease.cloudmusic.service.upgrade.TotalUpgradeManager;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.DeleteLocalMusicTask;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.ui.NeteaseMusicViewFlipper;
import com.netease.cloudmusic.ui.NeteaseMusicViewPager;
import com.netease.cloudmusic.ui.PagerSlidingTabStrip;
import com.netease.cloudmusic.ui.StatusBarHolderView;
import com.netease.cloudmusic.ui.dialog.ChoiceListAdapter;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.ConnectionUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extends TabPagerActivity, from which viewPager, tabTitles, paused, getCurrentTab, selectTab and
 * the tab setup calls used below are inherited, since none of them is declared here.
 */
public class ScanMusicActivity extends TabPagerActivity {
    private static final String className = ScanMusicActivity.class.getName();

    /**
     * Static, so it outlives this instance. It is written by setPlayingState and by the playlist
     * result in onActivityResult, and read when a match finishes to choose which dialog an
     * anonymous user sees.
     */
    private static boolean anonymousCreateOver = false;

    /**
     * Set by startActionMode. exitActionMode finishes it, and updateSelectionCount changes its
     * title and select-all item only while it is non-null.
     */
    private ActionMode actionMode;
    /**
     * True while a background job runs or a selection is open. setEditMode keeps it in step with
     * the page fragments, and updateOverflowMenu disables the lyric and upgrade items while it is
     * set.
     */
    private boolean inEditMode = false;
    /**
     * Set by musicCacheReceiver for the refresh-cache action and by onNewIntent. onResume consumes
     * it by popping an open other-choose fragment so that it does not show stale songs.
     */
    private boolean needRefreshCache = false;

    /**
     * Select-all toggle for action-mode item 12. It is cleared when the action mode is created,
     * flipped on each tap, and overwritten from the fragment's own state in updateSelectionCount.
     */
    private boolean allSelected = false;

    /**
     * Records that a refresh broadcast came while the activity was paused, so onResume runs
     * refreshFragments once instead of reloading pages nobody sees.
     */
    private boolean pendingRefresh = false;

    /**
     * Minimum song length in milliseconds, 60 seconds, that queryLocalMusicList requires when the
     * duration filter preference is on. It is public and static, so a change made elsewhere
     * affects later queries.
     */
    public static int minMusicDuration = 60000;

    private View topContainerLine;
    /**
     * Flipper whose children are picked with the TabIndex values; setListVisible hides or shows it
     * together with topContainerLine.
     */
    private NeteaseMusicViewFlipper topContainer;

    /**
     * Flipper for the match and image-lyric panel: child 0 shows progress with the control
     * buttons, child 1 shows the result text.
     */
    private NeteaseMusicViewFlipper matchContainer;
    private TextView matchingText, controlButton;
    private ProgressBar matchProgressBar,upgradeProgressBar;
    private TextView  upgradingText,upgradeProcessText,cancelUpgradeView;

    private StatusBarHolderView statusBarHolder;

    private final String shareUrl = ApiRequest.httpBase + "";

    /**
     * Pager adapter for the tabs. Page fragments are created once by FragmentPagerAdapter and
     * later found again through their tag, which is why the rest of the class looks pages up by
     * tag instead of keeping references.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0: {
                    Bundle args = new Bundle();
                    // Page 0 receives the cached list as it stands at creation, which is null
                    // before the first load; the fragment then loads through loadMusicList.
                    args.putBoolean(IntentKeys.keyShowAll, true);
                    args.putSerializable(IntentKeys.keyMusicList, (Serializable) localMusicList);
                    fragment = Fragment.instantiate(ScanMusicActivity.this, LocalMusicFragment.class.getName(), args);
                    break;
                }
                default:
                    // Every page after the first uses the same fragment class with no arguments;
                    // its list type arrives later through reload with keyType.
                    fragment = Fragment.instantiate(ScanMusicActivity.this, LocalMusicOtherFragment.class.getName(), null);
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles and page count both come from tabTitles, so setTabTitles must run before this
            // adapter is installed.
            return tabTitles[position];
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }
    }

    /**
     * Implemented by the page fragments that take a sort order. The sort dialog casts the current
     * page to this type and calls applySort with one of the LocalMusicDao.SortType values.
     */
    public interface Sortable {
        boolean applySort(int sort);
    }

    /**
     * Argument and extra keys read by the fragments. refreshFragments and onPageSelected reuse
     * keyType, keyRefreshBackground and keyMusicList, and launch and onNewIntent share keyMusicId.
     */
    public static class IntentKeys {
        public static String keyShowAll = "";
        public static String keyMusicList = "";
        public static String keyEditMode = "";
        public static String keyCanDelete = "";
        public static String keyTitle = "";
        public static String keyExtra = "";
        public static String keyRefreshBackground = "refreshBackground";
        public static String keyType = "type";
        public static String keyAllowSelect = "";
        public static String keyMusicId = "musicId";
    }

    /**
     * Child positions in topContainer. VIEW_LIST is chosen for match and image-lyric broadcasts,
     * VIEW_PROGRESS for upgrade broadcasts, and VIEW_EMPTY in overlay mode at creation.
     */
    public static class TabIndex {
        public static int VIEW_LIST = 0;
        public static int VIEW_EMPTY = 1;
        public static int VIEW_PROGRESS = 2;
    }

    /**
     * Selects which job the shared cancel, pause/continue and close buttons act on. matchReceiver
     * sets 0, image-lyric and upgrade-progress broadcasts set 1, and upgrade task broadcasts set
     * 2. The button handlers act on 0 and 1 and do nothing for 2.
     */
    private int taskType = 0;

    /**
     * Overwrites the static anonymousCreateOver flag. In this class the value is read only in
     * matchReceiver's finished branch.
     */
    public static void setPlayingState(boolean isPlaying){
        anonymousCreateOver = isPlaying;
    }

    /**
     * Reacts to the end of an automatic scan broadcast through LocalBroadcastManager.
     */
    private BroadcastReceiver autoScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the empty placeholder is the displayed child, a scan report hides the whole top
            // container and its divider.
            if (topContainer.getDisplayedChild() == TabIndex.VIEW_EMPTY) {
                setListVisible(false);
            }

            // A missing extra counts as done, so a bare broadcast still reloads the lists.
            boolean scanDone = intent.getBooleanExtra("scanDone", true);
            if (scanDone) {
                refreshFragments();
            }
        }
    };

    /**
     * Listens for the music-cache initialization and refresh-needed actions registered in
     * onCreate.
     */
    private BroadcastReceiver musicCacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions lead to a refresh. Only NEED_REFRESH_MUSIC_CACHE also arms
            // needRefreshCache, and LOCAL_MUSIC_INIT_DONE clears it.
            if (intent.getAction().equals("com.netease.cloudmusic.action.NEED_REFRESH_MUSIC_CACHE")) {
                needRefreshCache = true;
            } else {
                needRefreshCache = false;
            }
            // paused belongs to the superclass. While paused, the reload waits for onResume
            // through pendingRefresh.
            if (!paused) {
                refreshFragments();
            } else {
                pendingRefresh = true;
            }
        }
    };

    /**
     * Registered with the global registerReceiver rather than LocalBroadcastManager, so onDestroy
     * removes it with unregisterReceiver. It follows the same defer-while-paused rule as
     * musicCacheReceiver and does nothing once the activity is finishing.
     */
    private BroadcastReceiver imageLyricReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isFinishing()) {
                if(!paused){
                    refreshFragments();
                }else {
                    pendingRefresh = true;
                }
            }

        }
    };

    private BroadcastReceiver downloadStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads only for job type 1 whose parsed state, the first element of the pair, is 2.
            // A missing type reads as -1 and is ignored like any other type or state.
            int type = intent.getIntExtra("job_type", -1);
            int state = DownloadJobState.parseState(intent.getLongExtra("job_state", DownloadJobState.defaultState)).first;
            intent.getLongExtra("job_id", -1L);
            if (type == 1 && state == 2) {
                refreshFragments();
            }
        }
    };

    /**
     * Upgrade figures copied from the task service's broadcasts. updateUpgradeProgress and
     * handleUpgradeResult fill them, and resetUpgradeState zeroes them after each result.
     * upgradeProgress is the highest whole percentage shown so far and only grows until that
     * reset.
     */
    private int upgradeProgress = 0;
    private String processDescribe = "";
    private long completeByteSize = 0;
    private long totalByteSize = 0;
    private long rawByteSize = 0;
    private long newByteSize = 0;
    private int failAmount = 0;
    private int successAmount = 0;
    private int finishAmount = 0;
    private int totalAmount = 0;

    /**
     * Image-lyric counts from the progress broadcast. handleImageLyricResult overwrites
     * lyricComplete with the success count before the summary is shown.
     */
    private int lyricTotal = 0;
    private int lyricComplete = 0;


    /**
     * Handles the four task-service actions registered in onCreate: upgrade commands, upgrade
     * progress, image-lyric commands and image-lyric progress.
     */
    private BroadcastReceiver upgradeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing()) {
                return;
            }
            String action = intent.getAction();
            // Every handled broadcast first makes the top container visible, progress-only updates
            // included.
            setListVisible(true);
            if (action.equals("UPGRADE_BROADCAST_TASK_ACTION")) {
                // taskType 2 marks an upgrade. The upgrade panel has its own cancel view, and the
                // shared match buttons do nothing for this value.
                taskType = 2;
                TotalUpgradeManager.UpgradeCommand changeCommand = (TotalUpgradeManager.UpgradeCommand) intent.getSerializableExtra("UPGRADE_BROADCAST_COMMAND_TYPE");
                switch (changeCommand) {
                    case UPGRADE_TOTAL_START:
                        // A fresh run switches to the upgrade panel, resets the bar to 0 of 100
                        // and enters edit mode on the pages.
                        topContainer.setDisplayedChild(TabIndex.VIEW_PROGRESS);
                        updateUpgradeStatus(changeCommand);
                        upgradeProgressBar.setProgress(0);
                        upgradeProgressBar.setMax(100);
                        setEditMode(true);
                        break;
                    case UPGRADE_TOTAL_RESUME_FROM_INTERRUPT:
                    case UPGRADE_TOTAL_RESUME:
                        // Resume broadcasts carry current figures and the real state under
                        // UPGRADE_BROADCAST_CUR_STATE. Progress is forced through with resumeState
                        // true, and the status text follows the carried state rather than the
                        // resume command itself.
                        topContainer.setDisplayedChild(TabIndex.VIEW_PROGRESS);
                        setEditMode(true);
                        updateUpgradeProgress(intent,true);
                        TotalUpgradeManager.UpgradeCommand upgradeCommand = (TotalUpgradeManager.UpgradeCommand) intent.getSerializableExtra("UPGRADE_BROADCAST_CUR_STATE");
                        updateUpgradeStatus(upgradeCommand);
                        break;
                    case UPGRADE_TOTAL_WIFI_PAUSE:
                    case UPGRADE_TOTAL_CONTROL_PAUSE:
                        // Pauses only change the status text; progress and edit mode keep their
                        // current values.
                        topContainer.setDisplayedChild(TabIndex.VIEW_PROGRESS);
                        updateUpgradeStatus(changeCommand);
                        break;
                    case UPGRADE_TOTAL_CONTINUE:
                        topContainer.setDisplayedChild(TabIndex.VIEW_PROGRESS);
                        updateUpgradeStatus(changeCommand);
                        break;
                    case UPGRADE_COMPLETE:
                        // One song finished inside a longer run: the lists reload but the panel
                        // stays as it is.
                        refreshFragments();
                        break;
                    case UPGRADE_TOTAL_COMPLETE:
                    case UPGRADE_TOTAL_CANCEL:
                        // Completion and cancel share the end path. The result is shown and the
                        // counters reset, then the lists reload and the playing song's info is
                        // read again.
                        handleUpgradeResult(intent, changeCommand);
                        refreshFragments();
                        refreshPlayingState();
                        break;
                    default:
                        break;
                }
            } else if (action.equals("UPGRADE_BROADCAST_PROCESS_ACTION")) {
                // Per-file upgrade progress sets taskType 1, the same value used for image-lyric
                // fetching, so the shared buttons treat the job as image-lyric work afterwards.
                taskType = 1;
                // With resumeState false the update is dropped while TotalUpgradeManager reports
                // paused.
                updateUpgradeProgress(intent, false);
            } else if (action.equals("GET_IMAGE_LYRIC_ACTION")) {
                taskType = 1;
                ImageLyricManager.ImageLyricCommand type = (ImageLyricManager.ImageLyricCommand) intent.getSerializableExtra("GET_IMAGE_LYRIC_TYPE");
                // A missing command type ends handling here, after the top container has already
                // been made visible.
                if (type == null) {
                    return;
                }
                switch (type) {
                    case GET_IL_START:
                    case GET_IL_RESUME:
                        // Start and resume switch to the list child and the match panel's progress
                        // child. Only START shows the running state; RESUME shows the paused look
                        // until a continue broadcast comes.
                        topContainer.setDisplayedChild(TabIndex.VIEW_LIST);
                        matchContainer.setDisplayedChild(0);
                        if (type == ImageLyricManager.ImageLyricCommand.GET_IL_START) {
                            updateImageLyricState(true, type);
                        } else {
                            updateImageLyricState(false, type);
                        }
                        // setMatchingState(false) enters edit mode while fetching runs; the same
                        // call follows each running or paused state below.
                        setMatchingState(false);
                        break;
                    case GET_IL_CONTINUE_FROM_INTERUPT:
                        updateImageLyricState(true, type);
                        setMatchingState(false);
                        break;
                    case GET_IL_CONTINUE:
                        updateImageLyricState(true, type);
                        setMatchingState(false);
                        break;
                    case GET_IL_RESULT:
                        // A result returns the top panel to the list child before the summary is
                        // filled in.
                        topContainer.setDisplayedChild(TabIndex.VIEW_LIST);
                        setMatchingState(false);
                        handleImageLyricResult(intent, type);
                        break;
                    case GET_IL_PAUSE_FROM_INTERUPT:
                        topContainer.setDisplayedChild(TabIndex.VIEW_LIST);
                        updateImageLyricState(false, type);
                        setMatchingState(false);
                        break;
                    case GET_IL_NETWORK_PAUSE:
                        updateImageLyricState(false, type);
                        setMatchingState(false);
                        break;
                    case GET_IL_CONTROL_PAUSE:
                        updateImageLyricState(false, type);
                        setMatchingState(false);
                        break;
                    case GET_IL_CANCEL:
                    case GET_IL_COMPLETE:
                        // Cancel and complete go straight to the summary without changing
                        // topContainer or edit mode first; showImageLyricResultToast leaves edit
                        // mode itself.
                        handleImageLyricResult(intent, type);
                        break;
                    default:
                        break;
                }
            } else if (action.equals("GET_IMAGE_LYRIC_PROGRESS_ACTION")) {
                // Missing progress extras read as 0 of 0.
                lyricTotal = intent.getIntExtra("GET_IMAGE_LYRIC_PROGRESS_TOTAL", 0);
                lyricComplete = intent.getIntExtra("GET_IMAGE_LYRIC_PROGRESS_COMPLETE", 0);
                if(lyricComplete>lyricTotal){
                    // The completed count is capped at the total, so 15 reported against 12 shows
                    // 12/12.
                    lyricComplete=lyricTotal;
                }
                // Max is set before progress because ProgressBar clamps progress to the current
                // max. For example, 7 of 20 fills 35 percent of the bar and shows the text 7/20.
                matchProgressBar.setMax(lyricTotal);
                matchProgressBar.setProgress(lyricComplete);
                TextView progressPercent = (TextView) matchContainer.findViewById(R.id.localMusicMatchProcess);
                progressPercent.setText(lyricComplete + "/" + lyricTotal);
            }
        }

    };

    /**
     * Reloads the lists, then reads the success extra, not the completed count used for progress,
     * into lyricComplete. It switches the match panel to its result child before building the
     * summary.
     */
    private void handleImageLyricResult(Intent intent, ImageLyricManager.ImageLyricCommand type) {
        refreshFragments();
        lyricTotal = intent.getIntExtra("GET_IMAGE_LYRIC_PROGRESS_TOTAL", 0);
        lyricComplete = intent.getIntExtra("GET_IMAGE_LYRIC_PROGRESS_SUCCESS", 0);
        matchContainer.setDisplayedChild(1);
        showImageLyricResultToast(lyricTotal, lyricComplete, type);
    }

    /**
     * Closes the image-lyric job on the screen side. It leaves edit mode, sends the task service
     * its show-destroy action, hides the retry link and fills the summary text.
     */
    private void showImageLyricResultToast(int lyricTotal, int lyricComplete, ImageLyricManager.ImageLyricCommand type) {
        setMatchingState(true);
        stopImageLyricService();
        TextView toast = (TextView) matchContainer.findViewById(R.id.localMusicMatchDoneToast);
        TextView retry = (TextView) matchContainer.findViewById(R.id.localMusicMatchDoneToast2);
        retry.setVisibility(View.GONE);
        toast.setVisibility(View.VISIBLE);

        toast.setCompoundDrawablesWithIntrinsicBounds(R.drawable.local_fb_icn_ok, 0, 0, 0);
        // Any nonzero success count shows the count message, and so does a total equal to the
        // successes, which covers 0 of 0. For example, 3 of 10 shows 3.
        if (lyricTotal == lyricComplete || lyricComplete != 0) {
            toast.setText(getString(R.string.getLIResultHint, lyricComplete));
        } else{
            // Otherwise nothing succeeded out of a nonzero total, so the failure icon replaces the
            // OK icon set just above.
            if (lyricComplete == 0) {
                toast.setCompoundDrawablesWithIntrinsicBounds(R.drawable.local_fb_icn_fail, 0, 0, 0);
                toast.setText(R.string.getLIFailHint);
            } else {
                if (type != ImageLyricManager.ImageLyricCommand.GET_IL_CANCEL){
                    toast.setText(getString(R.string.getLINoResultHint));
                }
            }
        }
    }

    /**
     * Inverted wrapper around setEditMode. true means a job is over and edit mode is left; false
     * means a job is running and edit mode is entered.
     */
    private void setMatchingState(boolean state) {
        setEditMode(!state);
    }

    /**
     * Sets the upgrade panel's headline from a command. Start and continue show the upgrading
     * text.
     */
    private void updateUpgradeStatus(TotalUpgradeManager.UpgradeCommand currentState) {

        switch (currentState) {
            case UPGRADE_TOTAL_START:
                upgradingText.setText(getString(R.string.localMusicUpgrading));
                break;
            case UPGRADE_TOTAL_CONTINUE:
                upgradingText.setText(getString(R.string.localMusicUpgrading));
                break;
            case UPGRADE_TOTAL_RESUME_FROM_INTERRUPT:
            case UPGRADE_TOTAL_WIFI_PAUSE:
            case UPGRADE_TOTAL_CONTROL_PAUSE:
                // Interrupted resume and both pauses share one text. The span shrinks everything
                // from the fourth character to the end to 12dp, so the first three characters keep
                // the normal size.
                String upgradeStateText = getString(R.string.localMusicUpgradingWifiAutoResume);
                Spannable upgradeStateSpan = new SpannableString(upgradeStateText);
                upgradeStateSpan.setSpan(new AbsoluteSizeSpan(NeteaseMusicUtils.dpToPx(12.0f)), 3, upgradeStateText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                upgradingText.setText(upgradeStateSpan);
                break;
            // Other commands leave the headline as it was.
            default:
                break;
        }
    }

    /**
     * Copies progress figures from a broadcast into the fields and onto the bar and the process
     * text.
     */
    private void updateUpgradeProgress(Intent intent, boolean resumeState) {
        // Skipped while the manager reports paused unless this call comes from a resume broadcast,
        // so progress that arrives late cannot replace the paused display.
        if (!TotalUpgradeManager.isPaused() || resumeState) {
            finishAmount = intent.getIntExtra("UPGRADE_TOTAL_FINISH_AMOUNT", 0);
            // Missing size extras default to 1 byte.
            completeByteSize = intent.getLongExtra("UPGRADE_TOTAL_COMPLETE_BYTE_SIZE", 1);
            totalByteSize = intent.getLongExtra("UPGRADE_TOTAL_BYTE_SIZE", 1);

            // The bar works in units of 1000 bytes so the values fit in int: 5,000,000 of
            // 20,000,000 bytes becomes 5000 of 20000. A completed size under 1000 bytes counts as
            // 1, and a total under 1000 bytes falls back to a max of 10485760.
            int smallComplete = completeByteSize / 1000 <= 0 ? 1 : (int) (completeByteSize / 1000);
            int smallTotal = (int) (totalByteSize / 1000 <= 0 ? 10485760L : totalByteSize / 1000);

            // Whole percentage used for the growth check: 25 for the sizes above, or 0 when the
            // total is not positive.
            int percent = totalByteSize <= 0 ? 0 : (int) (completeByteSize * 100 / totalByteSize);
            String intentProcessDescribe = intent.getStringExtra("UPGRADE_TOTAL_COMPLETE_PROGRESS");

            // Only an equal or higher percentage moves the bar, so it does not go backward until
            // resetUpgradeState zeroes upgradeProgress.
            if (upgradeProgress <= percent) {
                upgradeProgress = percent;
                // On resume the bar gets the percentage itself, 0 to 100, rather than the
                // 1000-byte units used for normal progress.
                if (resumeState) {upgradeProgressBar.setProgress(upgradeProgress);
                } else {
                    upgradeProgressBar.setProgress(smallComplete);
                    upgradeProgressBar.setMax(smallTotal);
                }
            }
            // Shows the broadcast's description when it has one that differs from the last.
            // Otherwise the previous text is shown again, and whatever is displayed becomes the
            // new processDescribe.
            upgradeProcessText.setText((intentProcessDescribe != null && !processDescribe.equals(intentProcessDescribe)) ? intentProcessDescribe : processDescribe);
            processDescribe = upgradeProcessText.getText().toString();
        }
    }

    /**
     * Final step of an upgrade. It stores the last figures, shows the counter, schedules the panel
     * to close, picks a failure message and shows it in a form that depends on the run pattern,
     * then resets state and ends the service's job.
     */
    private void handleUpgradeResult(Intent intent, TotalUpgradeManager.UpgradeCommand currentState) {
        // Missing extras default to 1 for sizes and for the total count, and to 0 for the fail and
        // success counts.
        completeByteSize = intent.getLongExtra("UPGRADE_TOTAL_COMPLETE_BYTE_SIZE", 1);
        totalByteSize = intent.getLongExtra("UPGRADE_TOTAL_BYTE_SIZE", 1);
        rawByteSize = intent.getLongExtra("UPGRADE_TOTAL_RAW_BYTE_SIZE", 1);
        newByteSize = intent.getLongExtra("UPGRADE_TOTAL_NEW_BYTE_SIZE", 1);
        failAmount = intent.getIntExtra("UPGRADE_TOTAL_FAILE_AMOUNT", 0);
        successAmount = intent.getIntExtra("UPGRADE_TOTAL_SUCCESS_AMOUNT", 0);
        totalAmount = intent.getIntExtra("UPGRADE_TOTAL_AMOUNT", 1);
        // Handled over total: 8 successes and 2 failures out of 12 show 10/12.
        upgradeProcessText.setText((failAmount + successAmount) + "/" + totalAmount);
        TotalUpgradeManager.FailReason failReason = (TotalUpgradeManager.FailReason) intent.getSerializableExtra("UPGRADE_FAIL_REASON");

        // After 500 ms the top panel is hidden and edit mode is left, unless the activity is
        // finishing by then. The dialog or toast chosen below appears at once.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isFinishing()){
                    return;
                }
                setListVisible(false);
                setMatchingState(true);
            }
        }, 500);
        String failMessage = "";

        // A missing reason leaves failMessage empty, which the code below treats the same as
        // SUCCESS.
        if (failReason != null) {
            switch (failReason) {
                case FILE_OPRATE_EXCEPTION:
                case FILE_ALREADY_DELETE_EXCEPTION:
                    failMessage = getString(R.string.localMusicUpgradeMusicFileReason);
                    break;
                case IDENTIFY_EXCEPTION:
                    // The single-song wording is used only when nothing succeeded and exactly one
                    // song failed. No successes with 3 failures, or any run with a success, gets
                    // the batch wording. The URL, HQ-privilege and no-HQ cases follow the same
                    // rule.
                    failMessage = ((successAmount < 1 && failAmount == 1) ? getString(R.string.localMusicUpgradeMusicIdentifyFail) : getString(R.string.localMusicUpgradeMusicIdentifyFailBatch));
                    break;
                case GET_EXCEPTION_URL_FAIL:
                    failMessage = ((successAmount < 1 && failAmount == 1) ? getString(R.string.localMusicUpgradeMusicUrlFail) : getString(R.string.localMusicUpgradeMusicUrlFailBatch));
                    break;
                case GET_EXCEPTION_NO_HQ_PRIVILEGE:
                    failMessage = ((successAmount < 1 && failAmount == 1) ? getString(R.string.localMusicUpgradeMusicHQPrivilege) : getString(R.string.localMusicUpgradeMusicHQPrivilegeBatch));
                    break;
                case GET_EXCEPTION_NO_HQ:
                    failMessage = ((successAmount < 1 && failAmount == 1) ? getString(R.string.localMusicUpgradeMusicNoHQ) : getString(R.string.localMusicUpgradeMusicNoHQBatch));
                    break;
                case SUCCESS:
                    break;
                case OTHER_EXCEPTION:
                    failMessage = getString(R.string.localMusicUpgradeMusicExeptionReason);
                    break;
                case CANCEL_EXCEPTION:
                    failMessage = getString(R.string.localMusicAlreadyCancel);
                    break;
                case STORAGE_INSUFFICIENT_EXCEPTION:
                    failMessage = getString(R.string.localMusicUpgradeMusicStorageInsufficient);
                    break;
                default:
                    break;
            }
        }

        // Whole-library runs: any success opens the share dialog with the reason as a footnote,
        // and with no success a non-blank reason appears in a plain dialog. A cancel is recognised
        // by comparing the text with the cancel string and shows nothing.
        if (TotalUpgradeManager.isTotalMusicPattern()) {
           if (!failMessage.equals(getString(R.string.localMusicAlreadyCancel))) {
                if (successAmount > 0) {
                    showUpgradeResultDialog(TotalUpgradeManager.MusicPattern.TOTAL_MUSIC_UPGRADE, failMessage);
                }else{
                    logMiniBarClick(failMessage);
                }
           }
        } else {
            // Single-song runs: a reason is shown as a toast after the localMusicUpgradePart
            // wording is replaced by the localMusicUpgradeThis wording, and no reason opens the
            // success dialog.
            if (!failMessage.equals(getString(R.string.localMusicAlreadyCancel))) {
                if (StringUtils.isNotBlank(failMessage)) {
                    failMessage = failMessage.replace(getString(R.string.localMusicUpgradePart), getString(R.string.localMusicUpgradeThis));
                    PlaybackDialogs.showToastMessage(failMessage);
                } else {
                    showUpgradeResultDialog(TotalUpgradeManager.MusicPattern.ONE_MUSIC_UPGRADE, failMessage);
                }
            }
        }
        // Counters are zeroed and the service is told to end the upgrade whatever was shown,
        // cancels included.
        resetUpgradeState(currentState);
        stopUpgradeService();
    }

    /**
     * Does not call stopService. It delivers a destroy action to LocalMusicTaskService through
     * startService and leaves the handling to the service; stopImageLyricService works the same
     * way with its own action.
     */
    private void stopUpgradeService() {
        Intent intent =new Intent(ScanMusicActivity.this, LocalMusicTaskService.class);
        intent.setAction("UPGRADE_SERVICE_DESTROY_ACTION");
        startService(intent);
    }

    private void stopImageLyricService() {
        Intent intent = new Intent(ScanMusicActivity.this, LocalMusicTaskService.class);
        intent.setAction("GET_IMAGE_LYRIC_SHOW_DESTROY_ACTION");
        startService(intent);
    }

    /**
     * Zeroes the size and count fields and leaves edit mode. A completed run leaves the bar full
     * at 100 of 100; a cancel leaves the bar as it last was.
     */
    private void resetUpgradeState(TotalUpgradeManager.UpgradeCommand currentState) {
        upgradeProgress = 0;
        completeByteSize = 0;
        totalByteSize = 0;
        rawByteSize = 0;
        newByteSize = 0;
        failAmount = 0;
        successAmount = 0;
        totalAmount = 0;
        if (currentState == TotalUpgradeManager.UpgradeCommand.UPGRADE_TOTAL_COMPLETE) {
            upgradeProgressBar.setProgress(100);
            upgradeProgressBar.setMax(100);
        }
        setEditMode(false);
    }

    /**
     * Shows message in a simple dialog when it is not blank. It is used for whole-library runs
     * that had no success.
     */
    private void logMiniBarClick(String message) {
        if (!StringUtils.isBlank(message)) {
            DialogHelper.showSimpleDialog(this, message);
        }
    }

    /**
     * Builds the share dialog for a finished upgrade: a size-growth percentage, a success line
     * that depends on the pattern, an optional failure reason, and buttons to share or dismiss.
     */
    private void showUpgradeResultDialog(TotalUpgradeManager.MusicPattern pattern, String failMessage) {
        long promotion = 100;
        long ratio;
        if (rawByteSize <= 0) {
            ratio = 100;
        } else {
            // new size as a percentage of the raw size, rounded down to whole tens
            ratio = newByteSize * 100 / rawByteSize - newByteSize * 100 / rawByteSize % 10;
        }
        // promotion starts at 100 and takes the rounded ratio only when that is at least 100, and
        // the result is then capped at 900. New 13,700,000 over raw 10,000,000 gives 137, rounded
        // to 130, shown as 130%. A smaller new file shows 100%, and a twelvefold one shows 900%.
        if (ratio >= 100) {
            promotion = ratio;
        }
        final int percent = (int) (promotion > 900 ? 900 : promotion);
        final String percentText = percent + "%";
        View view = LayoutInflater.from(this).inflate(R.layout.localmusic_upgrade_result_dialog, null);
        if (view != null) {
            TextView promotionTitle = (TextView) view.findViewById(R.id.upgradePromotoTitle);
            TextView successInfo = (TextView) view.findViewById(R.id.upgradeSuccessInfo);
            if (pattern == TotalUpgradeManager.MusicPattern.TOTAL_MUSIC_UPGRADE) {
                Spannable successSpan = new SpannableString(getString(R.string.localMusicUpgradeMusicSuccessInfo, successAmount));
                // Colours the first digits-plus-one characters red, so 12 successes colour the
                // first three characters of the formatted text.
                successSpan.setSpan(new ForegroundColorSpan(0xffe51313), 0, String.valueOf(successAmount).length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                promotionTitle.setText(getString(R.string.localMusicUpgradeMusicPromotoTitle));
                successInfo.setText(successSpan);
            } else {
                promotionTitle.setText(getString(R.string.localMusicUpgradeOneMusicPromotoTitle));
                successInfo.setText(getString(R.string.localMusicUpgradeOneMusicSuccessInfo));
            }
            ((TextView) view.findViewById(R.id.upgradePromotoRange)).setText(percentText);
            TextView failReasonView = (TextView) view.findViewById(R.id.upgradeMusicFailReason);
            if (StringUtils.isBlank(failMessage)) {
                failReasonView.setVisibility(View.GONE);
            } else {
                failReasonView.setVisibility(View.VISIBLE);
                failReasonView.setText(failMessage);
            }
            // The success count and percent are copied into finals for the share callback, because
            // handleUpgradeResult zeroes successAmount with resetUpgradeState right after this
            // dialog is shown.
            final int successCount = successAmount;
            DialogHelper.createDialogBuilder(this)
                    .title(R.string.localMusicUpgradeShareResult).customView(view, true)
                    .negativeText(R.string.iKnown)
                    .positiveText(R.string.localMusicUpgradeShare).cancelable(false)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            LogWriter.logEvent("");
                            // The description task starts only when both checks return false. It
                            // receives the success count and the capped percent, in that order, as
                            // its two parameters.
                            if (!PlaybackDialogs.checkNetworkAvailable(ScanMusicActivity.this) && !PlaybackDialogs.checkWifiOnly(ScanMusicActivity.this)) {
                                new LyricImageTask(ScanMusicActivity.this, percentText).execute(new Integer[]{successCount, percent});
                            }
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                            LogWriter.logEvent("");
                        }
                    }).show();
        }
    }

    /**
     * Opens the share panel. The first argument is passed on as the image URL, and the link is
     * built from shareUrl, the signed-in user's id and the percent without its '%': 250% adds
     * &percent=250.
     */
    private void loadAlbumCover(String albumImageUrl, String percent) {
        String shareContent;
        shareContent = getString(R.string.localMusicUpgradeMusicShareContent, percent);

        String weixinShareContent = getString(R.string.localMusicUpgradeMusicShareWXContent);
        SharePanelActivity.launch(this,
                shareContent,
                albumImageUrl,
                null,
                shareUrl + SessionManager.getInstance().getProfile().getUserId() + "&percent=" + percent.replaceAll("%", ""),
                weixinShareContent,
                "", -2);
    }

    /**
     * Shows the dialog saying upgrading needs Wi-Fi. The cancel dialog's keep-upgrading button
     * calls it when Wi-Fi is not active.
     */
    public void bindViews() {
        LogWriter.logEvent("");
        DialogHelper.showSimpleResDialog(this, Integer.valueOf(R.string.localMusicUpgradeMustInWifi));
    }

    /**
     * Sends a command to LocalMusicTaskService. A null id list or pattern is left out of the
     * intent; the cancel button passes both as null with the cancel command.
     */
    public void startUpgradeService(TotalUpgradeManager.UpgradeCommand command, final ArrayList<Long> musicIds, TotalUpgradeManager.MusicPattern pattern) {
        Intent intent = new Intent(this, LocalMusicTaskService.class);
        intent.setAction("UPGRADE_SERVICE_START_ACTION");
        intent.putExtra("UPGRADE_COMMAND", command);
        if (musicIds != null) {
            intent.putExtra("UPGRADE_MUSIC_IDS", musicIds);
        }
        if (pattern != null) {
            intent.putExtra("UPGRADE_MUSIC_PATTERN", pattern);
        }
        startService(intent);
    }

    /**
     * Menu entry for fetching cover images and lyrics. Nothing happens when the network is
     * blocked, and a running job only shows a hint.
     */
    public void getShareBitmap() {
        if (!PlaybackDialogs.checkNetworkBlocked(this)) {
            if (ImageLyricManager.isRunning()) {
                PlaybackDialogs.showToastRes(this, R.string.getLIGettingControlStartHint);
            } else if (NetworkUtils.isMobileConnected() && !DataPackageManager.isActive()) {
                DialogHelper.showMessageDialog(ScanMusicActivity.this, R.string.getLIOnMibileNetworkHint, R.string.goon, new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         startImageLyricService(ImageLyricManager.ImageLyricCommand.GET_IL_START);
                     }
                });
            } else {
                startImageLyricService(ImageLyricManager.ImageLyricCommand.GET_IL_START);
            }
        }
    }

    /**
     * Every image-lyric command, whether start, pause, continue or cancel, goes through this
     * single action with the command as an extra.
     */
    public void startImageLyricService(ImageLyricManager.ImageLyricCommand command) {
        Intent intent = new Intent(this, LocalMusicTaskService.class);
        intent.setAction("GET_IMAGE_LYRIC_ACTION");
        intent.putExtra("GET_LI_COMMAND", command);
        startService(intent);
    }

    /**
     * Fills the match result view. failType 1 and 2 show their own failure texts. 0 shows success
     * with the jump link and a toast when successCount is above 0, and a failure text otherwise. 4
     * hides the top panel. Other values keep the OK icon and the old text.
     */
    private void showMatchResult(int successCount, int failType) {
        TextView toast = (TextView) findViewById(R.id.localMusicMatchDoneToast);
        TextView retry = (TextView) findViewById(R.id.localMusicMatchDoneToast2);
        retry.setVisibility(View.GONE);
        // The link is underlined once here, even though it stays hidden unless the success branch
        // shows it.
        retry.setPaintFlags(retry.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        toast.setCompoundDrawablesWithIntrinsicBounds(R.drawable.local_fb_icn_ok, 0, 0, 0);
        if (failType == 1) {
            toast.setText(R.string.localMusicMatchDesc1);
            toast.setCompoundDrawablesWithIntrinsicBounds(R.drawable.local_fb_icn_fail, 0, 0, 0);
        } else if (failType == 2) {
            toast.setText(R.string.localMusicMatchDesc2);
            toast.setCompoundDrawablesWithIntrinsicBounds(R.drawable.local_fb_icn_fail, 0, 0, 0);
        } else if (failType == 0) {
            if (successCount > 0) {
                toast.setText(getResources().getString(R.string.localMusicMatchSucToast1));
                retry.setVisibility(View.VISIBLE);

                PlaybackDialogs.showToastResId(R.string.addMusicToPlayListSuc);

            } else {
                toast.setText(getResources().getString(R.string.localMusicMatchDesc3));
                toast.setCompoundDrawablesWithIntrinsicBounds(R.drawable.local_fb_icn_fail, 0, 0, 0);
            }
        } else if (failType == 4) {
            setListVisible(false);
        }
    }

    /**
     * The tag stores the running flag that the control button's click handler reads back. true
     * shows the pause icon and text; false shows play and continue.
     */
    private void updateControlButton(boolean isPlaying) {
        if (isPlaying) {
            controlButton.setTag(true);
            controlButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_icn_pause, 0, 0, 0);
            matchingText.setText(R.string.localMusicMatching);
        } else {
            controlButton.setTag(false);
            controlButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_icn_play, 0, 0, 0);
            matchingText.setText(R.string.localMusicMatchPause2);
        }
        controlButton.setText(isPlaying ? R.string.pause : R.string.goon);
    }

    /**
     * Same button state as matching, but the label is overwritten with the image-lyric running or
     * paused text.
     */
    private void updateImageLyricState(boolean isPlaying, ImageLyricManager.ImageLyricCommand type) {
        updateControlButton(isPlaying);
        if (isPlaying) {
         matchingText.setText(R.string.getLIGettingHintForScanActivity);
        } else {
            matchingText.setText(R.string.getLIGettingControlPauseHint);
        }
    }

    /**
     * Saves nothing: super is not called, so the bundle stays empty and fragments are not restored
     * from it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Cached song list shared by the pages through loadMusicList. refreshFragments nulls it to
     * force a reload, and the overflow menu and sort item treat null or empty as no music.
     */
    private List<LocalMusicInfo> localMusicList = null;

    /**
     * Handles the playlist picked for import. Only request code 2 with RESULT_OK starts the match
     * service.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 2) {
                // A missing extra resets the static flag to false.
                anonymousCreateOver = data.getBooleanExtra("anonimousCreatePlayListOver",false);
                Intent intent = new Intent(this, LocalMusicMatchService.class);
                // The playlist id comes back under EXTRA_RETURN_RESULT, 0 when absent.
                long playListId = data.getLongExtra(Intent.EXTRA_RETURN_RESULT, 0);
                intent.putExtra("playListId", playListId);
                intent.setAction("start");
                Fragment local = getSupportFragmentManager().findFragmentByTag("LocalMusicListChooseFragmentTag");
                // Without a live choose fragment the ids come from the result intent; an empty
                // list returns before the service starts.
                if (local == null || local.isRemoving()) {
                    List list = (List) data.getSerializableExtra("musicIds");
                    if (list.size() == 0) {
                        return;
                    }
                    intent.putExtra("musicPaths", (Serializable) list);
                    LogWriter.logJson("localadd", NeteaseMusicApplication.getInstance().getString(R.string.json_listid_ids, playListId, list.get(0)));
                } else {
                    // With the choose fragment open, its selection is sent and the action mode
                    // ended, which also pops that fragment through onDestroyActionMode.
                    intent.putExtra("musicPaths", (Serializable) ((LocalMusicFragment) local).getSelectedIds());
                    exitActionMode();
                }
                startService(intent);
                PlaybackDialogs.showToastRes(this, R.string.localMusicImportBeginToast);
            }
        }
    }

    /**
     * Id of the song currently highlighted as playing, 0 for none, as computed by
     * updateSelectedId.
     */
    private long selectedId = 0;

    /**
     * Called by the superclass when playback changes; the new ids are passed on to every visible
     * list.
     */
    @Override
    protected void onPlayingMusicChanged(long sourceId, long musicId) {
        super.onPlayingMusicChanged(sourceId, musicId);
        updateSelectedId(sourceId, musicId);

    }

    public long getSelectedId(){
        return selectedId;
    }

    /**
     * The local files changed once the upgrade ended: the playing song is read again
     */
    private void refreshPlayingState() {
        if (hasPlayback()) {
            updatePlaybackInfo(getPlaybackSourceId(), getPlaybackType(), getCurrentPlayId());
        }
    }

    /**
     * Only songs played from source -1 are highlighted; any other source clears the highlight by
     * using 0. Source -1 with song 42 marks 42, and source 7 with song 42 marks 0.
     */
    public void updateSelectedId(long sourceId, long musicId) {
        long id = musicId;
        if (sourceId != -1) {
            id = 0;
        }

        selectedId = id;

        // Page fragments are found by the pager tag with the position appended. A page not created
        // yet returns null and is skipped.
        LocalMusicFragment localMusicFragment = (LocalMusicFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:2131755623:0");
        if (localMusicFragment != null) {
            localMusicFragment.setPlayingMusicId(id);
        }

        // Pages from index 1 on are other-fragments, so the cast matches what the adapter creates.
        for (int i = 1; i < viewPager.getAdapter().getCount(); i++) {
            LocalMusicOtherFragment other = (LocalMusicOtherFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:2131755623:" + i);
            if (other != null) {
                other.setPlayingId(id);
            }
        }

        // An open other-choose fragment is a list outside the pager, so it is updated separately.
        LocalMusicFragment local = (LocalMusicFragment) getSupportFragmentManager().findFragmentByTag("LocalMusicListOtherChooseFragmentTag");
        if (local != null) {
            local.setPlayingMusicId(id);
        }
    }

    /**
     * The toolbar's back arrow first closes overlaid fragments on the back stack, and leaves the
     * activity only when none are left.
     */
    @Override
    public void onNavigationClick() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onNavigationClick();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs one deferred refresh if a broadcast arrived while paused, then clears the flag in
        // either case.
        if (pendingRefresh){
            refreshFragments();
        }
        pendingRefresh =false;

        // Clears the flag before acting, so the pop happens once per request.
        if (needRefreshCache) {
            needRefreshCache = false;
            Fragment localListChoose = getSupportFragmentManager().findFragmentByTag("LocalMusicListOtherChooseFragmentTag");
            if (localListChoose != null && !localListChoose.isRemoving()) {
                getSupportFragmentManager().popBackStack();
            }

        }


    }

    @Override
    public void onBackPressed() {
        // An open custom scan fragment gets first chance at the back key. When handleBackPressed
        // returns false, or the fragment is absent or being removed, the normal back handling
        // runs.
        LocalMusicCustomScanFragment fragmentCustom = (LocalMusicCustomScanFragment) getSupportFragmentManager().findFragmentByTag("LocalMusicListScanCustomFragmentTag");
        if (fragmentCustom == null || fragmentCustom.isRemoving() || !fragmentCustom.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Any new intent arms the cache flag, so the next onResume closes an open other-choose
        // fragment.
        needRefreshCache = true;

        // A nonzero song id from launch switches to the first tab and scrolls that list to the
        // song.
        final long musicId = intent.getLongExtra(IntentKeys.keyMusicId, 0);
        if (musicId != 0) {
            LocalMusicFragment local = (LocalMusicFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:2131755623:0");
            if (local != null) {
                View v = local.getView();
                // Scrolls only when page 0 already has a view; otherwise the id is dropped.
                if (v != null) {
                    selectTab(0);
                    local.scrollToMusic(musicId);
                }
            }
        }
    }

    /**
     * Safe to call without an action mode. Finishing it runs onDestroyActionMode, which pops the
     * back stack.
     */
    public void exitActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Public alias of exitActionMode with the same effect.
     */
    public void finishActionMode() {
        exitActionMode();
    }

    /**
     * Hides or shows the top flipper and its divider together, so both always share one
     * visibility.
     */
    private void setListVisible(boolean visible) {
        if (visible) {
            topContainer.setVisibility(View.VISIBLE);
            topContainerLine.setVisibility(View.VISIBLE);
        } else {
            topContainer.setVisibility(View.GONE);
            topContainerLine.setVisibility(View.GONE);
        }
    }

    /**
     * Folder-prefix to display-name map built in onCreate and read by other code through
     * getPathNameMap.
     */
    private ArrayMap<String, String> pathNameMap = new ArrayMap<String, String>();

    public ArrayMap<String, String> getPathNameMap() {
        return pathNameMap;
    }

    /**
     * Overridden with an empty body, so the superclass version does not run.
     */
    @Override
    public void setupToolbarShadow() {

    }

    @Override
    protected void initStatusBar() {
        super.initStatusBar();
        // A separate holder view is added straight onto the decor view; notifyPagerListViews shows
        // or hides it.
        statusBarHolder = createStatusBarHolder(R.id.statusBarViewForActionMode);
        ((ViewGroup)getWindow().getDecorView()).addView(statusBarHolder);
    }

    /**
     * Shows the status-bar holder in overlay mode and removes it from layout otherwise. It does
     * nothing before initStatusBar has created the holder.
     */
    public void notifyPagerListViews(boolean isOverlay) {
        if (statusBarHolder != null) {
            statusBarHolder.setVisibility(isOverlay ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        String[] pathNameKeys = res.getStringArray(R.array.localMusicPathNameKey);
        String[] pathNameValues = res.getStringArray(R.array.localMusicPathNameValue);
        List<String> storagePaths = NeteaseMusicUtils.getStoragePaths(false);
        // Every key is paired with every storage root. Root R and key K give the entry R/K/ with a
        // trailing separator, mapped to value K's display name, so the key and value arrays must
        // have matching order and length.
        for (int i = 0; i < pathNameKeys.length; i++) {
            for (String path : storagePaths) {
                pathNameMap.put(path + File.separator + pathNameKeys[i] + File.separator, pathNameValues[i]);
            }
        }


        setTitle(R.string.headerTitleLocalMusic);
        setContentView(R.layout.activity_scan_music);

        topContainerLine = findViewById(R.id.topContainerLine);
        topContainer = (NeteaseMusicViewFlipper) findViewById(R.id.topContainer);
        int colorId = R.color.tabColor;

        // Night mode swaps the panel background from the tab colour to the night background
        // colour.
        if (getThemeManager().isNightMode()){
            colorId= R.color.nightNormalBackground;
        }
        topContainer.setBackgroundColor(getResources().getColor(colorId));
        // In overlay mode the panel starts on the empty child and visible.
        if (FragmentStatusBar.isOverlayMode()) {
            topContainer.setDisplayedChild(TabIndex.VIEW_EMPTY);
            setListVisible(true);
        }
        // Titles must be set before the adapter, because TabPagerAdapter.getCount reads tabTitles.
        setTabTitles(getResources().getStringArray(R.array.localMusicTabText));
        setViewPager((NeteaseMusicViewPager) findViewById(R.id.commonViewPager));
        setTabStrip((PagerSlidingTabStrip) findViewById(R.id.matchTab));
        setPagerAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        setupDefaultTabs();

        // Wires the upgrade panel: bar, counter text, headline and the cancel view with a stop
        // icon and pressed-state background.
        RelativeLayout upgradeViewLayout = (RelativeLayout) findViewById(R.id.upgradeView);
        cancelUpgradeView = (TextView) findViewById(R.id.controlUpgradeCancelView);
        upgradeProgressBar = (ProgressBar) upgradeViewLayout.findViewById(R.id.upgradeProcessBar);
        upgradeProcessText = (TextView) upgradeViewLayout.findViewById(R.id.localMusicUpgradeProcess);

        cancelUpgradeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_icn_stop, 0, 0, 0);
        cancelUpgradeView.setBackgroundDrawable(NeteaseMusicUtils.createStateDrawable(this, R.drawable.btn_white_normal, R.drawable.btn_white_normal_prs, -1, -1));
        cancelUpgradeView.setPadding(NeteaseMusicUtils.dpToPx(7.0f), 0, 0, 0);
        upgradingText = (TextView) upgradeViewLayout.findViewById(R.id.upgradingText);

        cancelUpgradeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("");
                // The dialog is offered only while an upgrade runs or can be resumed; otherwise
                // the tap only logs.
                if (TotalUpgradeManager.isUpgrading() || TotalUpgradeManager.canResume()) {
                    String dialogMessage = TotalUpgradeManager.isTotalMusicPattern() ? getString(R.string.localMusicUpgradeMusicCancelHint) : getString(R.string.localMusicUpgradeOneCancel);
                    DialogHelper.showSimpleActionDialog(ScanMusicActivity.this, null, dialogMessage,
                            R.string.stopUpgrade, R.string.goonUpgrade, new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    LogWriter.logEvent("");
                                    // Stop sends the cancel command unless the manager is already
                                    // idle; the result arrives later as an UPGRADE_TOTAL_CANCEL
                                    // broadcast.
                                    if (!TotalUpgradeManager.isIdle()) {
                                        startUpgradeService(TotalUpgradeManager.UpgradeCommand.UPGRADE_TOTAL_CANCEL, null, null);
                                    }
                                }
                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    LogWriter.logEvent("");
                                    // Continue shows the Wi-Fi requirement dialog only when all
                                    // three network checks return false and Wi-Fi is not active.
                                    if (!PlaybackDialogs.checkNetworkAvailable(ScanMusicActivity.this) && !PlaybackDialogs.checkWifiOnly(ScanMusicActivity.this) && !PlaybackDialogs.checkNetworkBlocked(ScanMusicActivity.this) && !ConnectionUtils.isWifiActive()) {
                                        ScanMusicActivity.this.bindViews();
                                    }
                                }
                            });
                }
            }
        });
        matchingText = (TextView) findViewById(R.id.matchingText);

        matchContainer = (NeteaseMusicViewFlipper) findViewById(R.id.matchContainer);
        matchContainer.findViewById(R.id.localMusicMatchDoneToast2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result link jumps to MainActivity at page 1.
                MainActivity.startAtPageWithScroll(ScanMusicActivity.this, 1, true);
            }
        });

        matchProgressBar = (ProgressBar) matchContainer.findViewById(R.id.identifyProcessBar);
        TextView cancelBtn = (TextView) findViewById(R.id.controlCancelBtn);
        cancelBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_icn_stop, 0, 0, 0);
        cancelBtn.setBackgroundDrawable(NeteaseMusicUtils.createStateDrawable(this, R.drawable.btn_white_normal, R.drawable.btn_white_normal_prs, -1, -1));
        cancelBtn.setPadding(NeteaseMusicUtils.dpToPx(7.0f), 0, 0, 0);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For matching, the user confirms and the match service gets its stop action. For
                // image-lyric work the cancel command is sent after a confirmation. taskType 2
                // does nothing.
                if (taskType == 0) {
                    DialogHelper.showMessageDialog(ScanMusicActivity.this, R.string.matchCancel, R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ScanMusicActivity.this, LocalMusicMatchService.class);
                            intent.setAction("stop");
                            startService(intent);
                        }
                    });
                } else if ((taskType == 1)) {
                    DialogHelper.showMessageDialog(ScanMusicActivity.this, R.string.getLIStopHint, R.string.getLIStopHintBtn, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startImageLyricService(ImageLyricManager.ImageLyricCommand.GET_IL_CANCEL);
                        }
                    });
                }
            }
        });
        controlButton = (TextView) matchContainer.findViewById(R.id.controlBtn);

        controlButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_icn_pause, 0, 0, 0);
        controlButton.setBackgroundDrawable(NeteaseMusicUtils.createStateDrawable(this, R.drawable.btn_white_normal, R.drawable.btn_white_normal_prs, -1, -1));
        controlButton.setPadding(NeteaseMusicUtils.dpToPx(7.0f), 0, 0, 0);
        controlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (taskType == 0) {
                    String serviceAction;
                    // The tag holds the running flag written by updateControlButton. A missing tag
                    // counts as not running, so the first tap tries to resume.
                    if(controlButton.getTag()!=null&& Boolean.valueOf(controlButton.getTag().toString())){
                        updateControlButton(false);
                        serviceAction = "";
                    } else {
                        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                        NetworkInfo info = manager.getActiveNetworkInfo();
                        // With no connected network only a toast is shown and the button keeps its
                        // state.
                        if (info == null || (!info.isConnected())) {
                            PlaybackDialogs.showToastRes(ScanMusicActivity.this, R.string.noNetwork);
                            return;
                        }
                        // Off Wi-Fi the handler always returns. Resume is sent only from the
                        // dialog's continue button, and no dialog appears when checkWifiOnly
                        // returns true.
                        if (info.getType() != ConnectivityManager.TYPE_WIFI) {
                            if (!PlaybackDialogs.checkWifiOnly(ScanMusicActivity.this)) {
                                DialogHelper.showMessageDialog(ScanMusicActivity.this, R.string.localMusicNoWifi, R.string.goon, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        updateControlButton(true);
                                        Intent intent = new Intent(ScanMusicActivity.this, LocalMusicMatchService.class);
                                        intent.setAction("resume");
                                        startService(intent);
                                    }
                                });
                            }
                            return;
                        }
                        // On Wi-Fi the button switches to running before the service is told.
                        updateControlButton(true);
                        serviceAction = "";
                    }
                    Intent intent = new Intent(ScanMusicActivity.this, LocalMusicMatchService.class);
                    intent.setAction(serviceAction);
                    startService(intent);
                } else if ((taskType == 1)) {
                    // Running image-lyric work is paused with the control-pause command; the
                    // button changes later, when the broadcast arrives.
                    if(controlButton.getTag()!=null&& Boolean.valueOf(controlButton.getTag().toString())){
                        startImageLyricService(ImageLyricManager.ImageLyricCommand.GET_IL_CONTROL_PAUSE);
                    } else {
                        if (!PlaybackDialogs.checkNetworkBlocked(ScanMusicActivity.this)) {
                            if (NetworkUtils.isMobileConnected() && !DataPackageManager.isActive()) {
                                DialogHelper.showMessageDialog(ScanMusicActivity.this, R.string.getLIOnMibileNetworkHint, R.string.getLIOnMibileNetworkHintBtn, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The continue command is FROM_INTERUPT when
                                        // ImageLyricManager reports paused, and plain CONTINUE
                                        // otherwise.
                                        startImageLyricService(ImageLyricManager.isPaused() ? ImageLyricManager.ImageLyricCommand.GET_IL_CONTINUE_FROM_INTERUPT
                                                : ImageLyricManager.ImageLyricCommand.GET_IL_CONTINUE);
                                    }
                                });
                            } else if (NetworkUtils.isWifiConnected()) {
                                startImageLyricService(ImageLyricManager.isPaused() ? ImageLyricManager.ImageLyricCommand.GET_IL_CONTINUE_FROM_INTERUPT
                                        : ImageLyricManager.ImageLyricCommand.GET_IL_CONTINUE);
                            }
                        }
                    }
                }
            }
        });


        ImageView closeBtn = (ImageView) matchContainer.findViewById(R.id.localMusicCloseBtn);
        closeBtn.setImageDrawable(NeteaseMusicUtils.createStateDrawable(this, R.drawable.local_fb_icn_close, R.drawable.local_fb_icn_close_prs, -1, -1));

        matchContainer.findViewById(R.id.localMusicCloseBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For matching, closing also drops the stored result, so the next onCreate does
                // not show it again.
                if (taskType == 0) {
                    setListVisible(false);
                    LocalMusicMatchService.pendingResult = null;
                } else if ((taskType == 1)) {
                    setListVisible(false);
                }
            }
        });

        // Match broadcasts go through LocalBroadcastManager to matchReceiver; onDestroy removes
        // every receiver registered here.
        IntentFilter matchFilter = new IntentFilter("com.netease.cloudmusic.action.MATCH_MUSIC_START");
        matchFilter.addAction("com.netease.cloudmusic.action.MATCH_MUSIC_PROCESS");
        matchFilter.addAction("com.netease.cloudmusic.action.MATCH_MUSIC_FINISHED");
        matchFilter.addAction("com.netease.cloudmusic.action.MATCH_MUSIC_PAUSE");
        matchFilter.addAction("com.netease.cloudmusic.action.MATCH_MUSIC_RESUME");
        LocalBroadcastManager.getInstance(this).registerReceiver(matchReceiver, matchFilter);

        IntentFilter upgradeIntentFilter = new IntentFilter("UPGRADE_BROADCAST_TASK_ACTION");
        upgradeIntentFilter.addAction("UPGRADE_BROADCAST_PROCESS_ACTION");
        upgradeIntentFilter.addAction("GET_IMAGE_LYRIC_ACTION");
        upgradeIntentFilter.addAction("GET_IMAGE_LYRIC_PROGRESS_ACTION");
        LocalBroadcastManager.getInstance(this).registerReceiver(upgradeReceiver, upgradeIntentFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadStateReceiver, new IntentFilter("com.netease.cloudmusic.action.DOWNLOAD_STATE_CHANGE"));
        // This receiver uses a system-wide registration, unlike the local ones around it.
        registerReceiver(imageLyricReceiver, new IntentFilter("com.netease.cloudmusic.action.GET_MUSIC_IMAGE_LYRIC"));

        IntentFilter musicCacheFilter = new IntentFilter("com.netease.cloudmusic.action.LOCAL_MUSIC_INIT_DONE");
        musicCacheFilter.addAction("com.netease.cloudmusic.action.NEED_REFRESH_MUSIC_CACHE");
        LocalBroadcastManager.getInstance(this).registerReceiver(musicCacheReceiver, musicCacheFilter);

        LocalBroadcastManager.getInstance(this).registerReceiver(autoScanReceiver, new IntentFilter("com.netease.cloudmusic.action.AUTO_SCAN_DONE"));

        // The match service leaves a two-element result, success count then failure type, when it
        // finishes without a screen to receive it. It is shown here once and then cleared.
        if (LocalMusicMatchService.pendingResult != null) {
            taskType = 0;
            matchContainer.setVisibility(View.VISIBLE);
            matchContainer.setDisplayedChild(1);
            showMatchResult(LocalMusicMatchService.pendingResult[0], LocalMusicMatchService.pendingResult[1]);
            LocalMusicMatchService.pendingResult = null;
        }

        // Started with no action on each creation.
        Intent matchService = new Intent(this, LocalMusicMatchService.class);
        startService(matchService);

        // At most one upgrade action is sent: resume from interruption, else resume a running job,
        // else show a stored result. The service answers with broadcasts that rebuild the panel.
        Intent upgradeIntent = new Intent(ScanMusicActivity.this, LocalMusicTaskService.class);
        if (TotalUpgradeManager.canResume()) {
            upgradeIntent.setAction("UPGRADE_SERVICE_RESUME_FROM_INTERRUPT_ACTION");
            startService(upgradeIntent);
        } else if (TotalUpgradeManager.isUpgrading()) {
            upgradeIntent.setAction("UPGRADE_SERVICE_RESUME_ACTION");
            startService(upgradeIntent);
        } else if (TotalUpgradeManager.hasResult()) {
            upgradeIntent.setAction("UPGRADE_SERVICE_SHOW_RESULT_ACTION");
            startService(upgradeIntent);
        }

        // The image-lyric job is checked the same way: running, else stored result, else paused by
        // interruption.
        Intent imageLyricIntent = new Intent(ScanMusicActivity.this, LocalMusicTaskService.class);
        if (ImageLyricManager.isRunning()) {
            imageLyricIntent.setAction("GET_IMAGE_LYRIC_RESUME_ACTION");
            startService(imageLyricIntent);
        } else if (ImageLyricManager.hasResult()) {
            imageLyricIntent.setAction("GET_IMAGE_LYRIC_SHOW_RESULT_ACTION");
            startService(imageLyricIntent);
        } else if (ImageLyricManager.isPaused()) {
            imageLyricIntent.setAction("GET_IMAGE_LYRIC_PAUSE_FROM_INTERUPT");
            startService(imageLyricIntent);
        }

        // After the first scan request, overlay mode is turned off and the new-user flag cleared
        // so this happens once.
        if (AppPreferences.needsLocalMusicScan()) {
            FragmentStatusBar.setOverlayMode(this, false);
            AppPreferences.setNeedScanLocalMusicForNewUser(false);
        }
    }

    /**
     * Each of these getters opens its own preferences file in mode 0, MODE_PRIVATE, through the
     * application context.
     */
    @Deprecated
    public static SharedPreferences getMusicNameSp() {
        return NeteaseMusicApplication.getInstance().getSharedPreferences("localmusic_musicname", 0);
    }

    @Deprecated
    public static SharedPreferences getAlbumSp() {
        return NeteaseMusicApplication.getInstance().getSharedPreferences("localmusic_album", 0);
    }

    @Deprecated
    public static SharedPreferences getArtistSp() {
        return NeteaseMusicApplication.getInstance().getSharedPreferences("localmusic_artist", 0);
    }

    @Deprecated
    public static SharedPreferences getMatchAllSp() {
        return NeteaseMusicApplication.getInstance().getSharedPreferences("localmusic_matchall", 0);
    }

    @Deprecated
    public static SharedPreferences getRemoveSp() {
        return NeteaseMusicApplication.getInstance().getSharedPreferences("localmusic_remove", 0);
    }

    /**
     * Looks up one file in MediaStore by exact path. It returns album-art URI, title, album and
     * artist in that order, with '<unknown>' values and nulls as empty strings, or null when there
     * is no cursor, no row, or a SQLite or state error.
     */
    public static String[] queryMediaInfo(Context context, String filePath) {
        String[] mediaInfo = null;
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            // Only the first row with a matching DATA value is read.
            cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.AudioColumns.DATA + "=?",
                    new String[]{filePath}, null);
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToNext()) {
                String[] tempStrings = new String[4];
                int idInt = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
                int titleInt = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
                int artistInt = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
                int albumInt = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
                String title = cursor.isNull(titleInt) ? "" : cursor.getString(titleInt);
                String artist = cursor.isNull(artistInt) ? "" : cursor.getString(artistInt);
                String album = cursor.isNull(albumInt) ? "" : cursor.getString(albumInt);
                tempStrings[0] = cursor.isNull(idInt) ? "" : ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), cursor.getLong(idInt)).toString();
                tempStrings[1] = "<unknown>".equals(title) ? "" : title;
                tempStrings[2] = "<unknown>".equals(album) ? "" : album;
                tempStrings[3] = "<unknown>".equals(artist) ? "" : artist;
                mediaInfo = tempStrings;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed in every case, including the early return for a null cursor.
            if (cursor != null) {
                cursor.close();
            }
        }
        return mediaInfo;
    }

    /**
     * Collects every DATA path in the external audio table into a set; duplicate paths collapse
     * into one entry.
     */
    public static Set<String> queryAllMusicPaths(Context context) {
        Cursor cursor = null;
        Set<String> allMusicPath;
        try {
            ContentResolver cr = context.getContentResolver();
            cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.AudioColumns.DATA}, null, null, null);
            allMusicPath = new HashSet<String>();
            // A null cursor gives an empty mutable set, while a query error gives
            // Collections.emptySet(), which cannot be modified.
            while (cursor != null && cursor.moveToNext()) {
                allMusicPath.add(cursor.getString(0));
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            allMusicPath = Collections.emptySet();
        } catch (SQLiteException e) {
            e.printStackTrace();
            allMusicPath = Collections.emptySet();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return allMusicPath;
    }

    /**
     * Builds the song list straight from MediaStore. Query errors or a null cursor return an empty
     * list.
     */
    public static List<LocalMusicInfo> queryLocalMusicList(Context context) {
        Cursor cursor;
        List<LocalMusicInfo> localMusicList = new ArrayList<LocalMusicInfo>();
        try {
            ContentResolver cr = context.getContentResolver();
            StringBuilder selectionBuilder = new StringBuilder();
            selectionBuilder.append(MediaStore.Audio.Media.DURATION);
            // With the filter on the selection reads duration>=60000; with it off, duration>=0
            // passes any row with a non-negative duration.
            int currentMinDuration = AppPreferences.isFilterLocalMusicDuration() ? minMusicDuration : 0;
            selectionBuilder.append(">=").append(currentMinDuration);
            cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selectionBuilder.toString(), null, null);
            if (cursor == null) {
                return localMusicList;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return localMusicList;
        } catch (SQLiteException e) {
            e.printStackTrace();
            return localMusicList;
        }
        // The loop stops after getCount rows or when moveToNext fails, and rows rejected by
        // buildMusicInfo are skipped.
        for (int i = 0; i < cursor.getCount() && cursor.moveToNext(); i++) {
            LocalMusicInfo localMusicInfo = buildMusicInfo(cursor);
            if (localMusicInfo != null) {
                localMusicList.add(localMusicInfo);
            }
        }
        cursor.close();
        return localMusicList;
    }

    /**
     * Turns the current cursor row into a LocalMusicInfo without moving the cursor. It returns
     * null for excluded types and unusable paths.
     */
    private static LocalMusicInfo buildMusicInfo(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        LocalMusicInfo musicInfo = null;
        int mimeTypeInt = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.MIME_TYPE);
        // The MIME type is compared in lower case; OGG, MIDI and AMR rows fall through and return
        // null.
        String mimeType = cursor.isNull(mimeTypeInt) ? "" : cursor.getString(mimeTypeInt).toLowerCase();
        if (!mimeType.equals("application/ogg") && !mimeType.equals("audio/midi") && !mimeType.equals("audio/amr")) {
            int durationInt = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);
            int duration = cursor.isNull(durationInt) ? 0 : cursor.getInt(durationInt);
            int idInt = cursor.getColumnIndex("");
            long id = cursor.isNull(idInt) ? 0 : cursor.getLong(idInt);
            int titleInt = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
            int artistInt = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
            int albumInt = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
            int albumIdInt = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
            int dataInt = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
            int displayNameInt = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME);
            String data = cursor.isNull(dataInt) ? "" : cursor.getString(dataInt);
            // A row is kept only when its path is not blank and contains '/'.
            if (!StringUtils.isBlank(data) && data.lastIndexOf("/") != -1) {
                String title = cursor.isNull(titleInt) ? "" : cursor.getString(titleInt);
                String artist = cursor.isNull(artistInt) ? "" : cursor.getString(artistInt);
                String album = cursor.isNull(albumInt) ? "" : cursor.getString(albumInt);
                String displayName = cursor.isNull(displayNameInt) ? "" : cursor.getString(displayNameInt);

                musicInfo = new LocalMusicInfo();
                musicInfo.setDuration(duration);
                // MediaStore ids are stored negated, so row 42 becomes -42, and the match id
                // copies that value. Album ids are negated the same way, with a null album id
                // becoming 0.
                musicInfo.setId(-id);
                musicInfo.setMatchId(musicInfo.getId());
                musicInfo.getAlbum().setId(cursor.isNull(albumIdInt) ? 0 : -cursor.getLong(albumIdInt));
                // The art URI is built from the negated album id, so album 7 gives an albumart URI
                // ending in -7.
                musicInfo.setInnerAlbumImage(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), musicInfo.getAlbum().getId()).toString());
                musicInfo.getAlbum().setName("<unknown>".equals(album) ? "" : album);
                // A blank title falls back to the file's display name.
                musicInfo.setMusicName(!StringUtils.isBlank(title) ? title : displayName);
                Artist artistItem = new Artist();
                artistItem.setName("<unknown>".equals(artist) ? "" : artist);
                musicInfo.getArtists().add(artistItem);
                musicInfo.setFilePath(data);
                // File bits per millisecond, truncated, times 1000: a 4,000,000-byte file lasting
                // 240,000 ms gives 8*4,000,000/240,000 = 133.3, so 133, stored as 133000.
                musicInfo.setBitrate((int) (8d * (new File(musicInfo.getFilePath()).length()) / musicInfo.getDuration()) * 1000);
            }
        }
        return musicInfo;
    }

    /**
     * Default form: reuse the cache when possible, with batches of 100.
     */
    public List<LocalMusicInfo> loadMusicList(int type, LocalMusicDao.BatchCallback fragment) {
        return loadMusicList(type, fragment,false,100);
    }
    /**
     * Synchronized so concurrent callers share one load. A null or empty cache, or forceReload,
     * queries LocalMusicManager and replaces the cache. Otherwise a given callback receives the
     * whole cached list in one onBatchLoaded call marked true.
     */
    public synchronized List<LocalMusicInfo> loadMusicList(int type, LocalMusicDao.BatchCallback fragment,boolean forceReload,int batchSize) {
        if (localMusicList == null || localMusicList.size() == 0 || forceReload) {
            localMusicList = LocalMusicManager.getInstance().queryLocalMusics(false, null, type, fragment,batchSize);
        } else {
            if (fragment != null) {
                fragment.onBatchLoaded(localMusicList, true);
            }
        }
        return localMusicList;
    }

    /**
     * Delegates to LocalMusicManager's count.
     */
    public static int getLocalMusicCount(Context context){
        return LocalMusicManager.getInstance().getLocalMusicCount();
    }

    public boolean isInEditMode() {
        return inEditMode;
    }

    /**
     * Stores the mode and pushes it to each existing pager page, to an open search fragment and to
     * an open other-choose fragment. The options menu is rebuilt only when the mode actually
     * changed, so repeated calls from progress broadcasts do not rebuild it.
     */
    private void setEditMode(boolean state) {
        boolean stateChanged = inEditMode != state;
        this.inEditMode = state;
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:2131755623:" + i);
            // Page 0 switches its list mode; the other pages only show or hide their check boxes.
            if (fragment instanceof LocalMusicFragment) {
                ((LocalMusicFragment) fragment).setEditMode(state);
            } else if (fragment instanceof LocalMusicOtherFragment) {
                ((LocalMusicOtherFragment) fragment).setCheckBoxVisible(state);
            }
        }
        LocalMusicSearchFragment search = (LocalMusicSearchFragment) getSupportFragmentManager().findFragmentByTag("LocalMusicListSearchFragmentTag");
        if (search != null) {
            // The search fragment receives the mode through setAllSelected.
            search.setAllSelected(state);
        }
        LocalMusicFragment local = (LocalMusicFragment) getSupportFragmentManager().findFragmentByTag("LocalMusicListOtherChooseFragmentTag");
        if (local != null) {
            local.applyEditMode(state,true);
        }
        if (stateChanged) {
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onDestroy() {
        // Removes the six receivers registered in onCreate. imageLyricReceiver uses
        // unregisterReceiver because it was registered system-wide.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadStateReceiver);
        super.onDestroy();
        unregisterReceiver(imageLyricReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(matchReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(upgradeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(musicCacheReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(autoScanReceiver);
    }

    /**
     * Items 11 (lyric images) and 14 (upgrade) are enabled only with no upgrade or image-lyric job
     * running, a non-empty cached list, and edit mode off.
     */
    @Override
    protected void updateOverflowMenu(MenuItem shareMenuItem) {
        boolean state = true;
        if (TotalUpgradeManager.isUpgrading() || ImageLyricManager.isRunning() || localMusicList == null || localMusicList.size() <= 0) {
            state = false;
        }
        if (inEditMode) {
            state = false;
        }


        // Each item is looked up in the share item's submenu and may be absent, hence the null
        // checks.
        MenuItem item = shareMenuItem.getSubMenu().findItem(11);
        if (item != null) {
            item.setEnabled(state);
        }
        item = shareMenuItem.getSubMenu().findItem(14);
        if (item != null) {
            item.setEnabled(state);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // An open choose or search fragment suppresses the menu: true is returned with no items
        // added.
        Fragment chooseFragment = getSupportFragmentManager().findFragmentByTag("LocalMusicListChooseFragmentTag");
        if (chooseFragment != null && !chooseFragment.isRemoving()) {
            return true;
        }

        Fragment searchFragment = getSupportFragmentManager().findFragmentByTag("LocalMusicListSearchFragmentTag");
        if (searchFragment != null && !searchFragment.isRemoving()) {
            return true;
        }
        boolean result = true;
        // During scanning, only the scan-settings fragment adds item 10, an OK button that pops
        // the back stack.
        Fragment fragmentScan = getSupportFragmentManager().findFragmentByTag("LocalMusicListScanFragmentTag");
        if (fragmentScan != null && !fragmentScan.isRemoving()) {
            Fragment fragmentScanSetting = getSupportFragmentManager().findFragmentByTag("LocalMusicListScanSettingFragmentTag");
            if (fragmentScanSetting != null && !fragmentScanSetting.isRemoving()) {
                MenuItemCompat.setShowAsAction(menu.add(0, 10, 1, R.string.ok), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            }
        } else {

            // An other-choose list shows only item 15, titled for the artist page when its list
            // type is 1 and for the album page otherwise, and only when the fragment has a valid
            // link.
            Fragment local = getSupportFragmentManager().findFragmentByTag("LocalMusicListOtherChooseFragmentTag");
            if (local != null && !local.isRemoving()) {
                if (((LocalMusicFragment) local).hasValidLink()) {
                    MenuItemCompat.setShowAsAction(menu.add(0, 15, 1, ((LocalMusicFragment) local).getListType() == 1 ? R.string.menuViewArtistPage : R.string.menuViewAlbumPage), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
                }
            } else {
                // The normal screen adds search (8), scan (9), sort (13), lyric images (11) and
                // upgrade (14).
                MenuItemCompat.setShowAsAction(menu.add(0, 8, 1, R.string.menuSystemSearch).setIcon(R.drawable.actionbar_search), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

                MenuItemCompat.setShowAsAction(menu.add(0, 9, 3, R.string.menuScanMusics).setIcon(R.drawable.actionbar_menu_icn_scan), MenuItemCompat.SHOW_AS_ACTION_NEVER);

                MenuItemCompat.setShowAsAction(menu.add(0, 13, 5, R.string.sortManner).setIcon(R.drawable.actionbar_menu_icn_order_default), MenuItemCompat.SHOW_AS_ACTION_NEVER);

                MenuItem item = menu.add(0, 11, 6, R.string.menuObtainLyricImage)
                        .setIcon(NeteaseMusicUtils.createStateDrawable(this, R.drawable.actionbar_menu_icn_lrc, -1, -1, R.drawable.actionbar_menu_icn_lrc_dis));
                MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_NEVER);
                // Lyric images and upgrade start disabled during an upgrade; updateOverflowMenu
                // adds the other conditions.
                item.setEnabled(!TotalUpgradeManager.isUpgrading());

                MenuItem upgradeItem = menu.add(0, 14, 7, R.string.menuUpgradeMusic)
                        .setIcon(NeteaseMusicUtils.createStateDrawable(this, R.drawable.actionbar_menu_icn_upquality, -1, -1, R.drawable.actionbar_menu_icn_upquality_dis));
                MenuItemCompat.setShowAsAction(upgradeItem, MenuItemCompat.SHOW_AS_ACTION_NEVER);
                upgradeItem.setEnabled(!TotalUpgradeManager.isUpgrading());

                // Only this branch lets the superclass add its own items.
                result = super.onCreateOptionsMenu(menu);
            }
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
           // Item 15 opens the artist or album page and then continues to the superclass, because
           // it has no return of its own.
           if (item.getItemId() == 15) {
            Fragment local = getSupportFragmentManager().findFragmentByTag("LocalMusicListOtherChooseFragmentTag");
            if (local != null && !local.isRemoving()) {
                ((LocalMusicFragment) local).openArtistOrAlbum();
            }
        } else if (item.getItemId() == 11) {
            LogWriter.logEvent("");
            getShareBitmap();
            return true;
        } else if (item.getItemId() == 9) {
            LogWriter.logEvent("");
            // Scan and search are added over the pager on the back stack. commitAllowingStateLoss
            // lets the transaction go ahead even after state has been saved.
            getSupportFragmentManager().beginTransaction().add(R.id.localMusicContainer, Fragment.instantiate(this, LocalMusicScanFragment.class.getName(), null),
                    "LocalMusicListScanFragmentTag").addToBackStack(null).commitAllowingStateLoss();
            return true;
        } else if (item.getItemId() == 10) {
            LogWriter.logEvent("");
            getSupportFragmentManager().popBackStack();
            return true;
        } else if (item.getItemId() == 8) {
            LogWriter.logEvent("");
            getSupportFragmentManager().beginTransaction().add(R.id.localMusicContainer, Fragment.instantiate(this, LocalMusicSearchFragment.class.getName(), null),
                    "LocalMusicListSearchFragmentTag").addToBackStack(null).commitAllowingStateLoss();
            return true;
        } else if (item.getItemId() == 7) {
            // Item 7 opens the delete list for an open other-choose fragment.
            showDeleteFragment();
            return true;
        } else if (item.getItemId() == 13) {
            // With no cached songs the sort dialog is not shown.
            if (localMusicList == null || localMusicList.size() == 0) {
                PlaybackDialogs.showToastRes(ScanMusicActivity.this, R.string.noMusicInResouce);
                return true;
            }
            LogWriter.logEvent("");
            // The stored sort for the current tab is read under the key from mapSortType: tab 0
            // uses 1 and tab 1 uses 2.
            final int sortType = AppPreferences.getLocalMusicSortType(mapSortType(getCurrentTab()));
            String[] items;
            int[] sortTypes;
            // The first tab offers four orders; the others offer time and the reserved order.
            if (getCurrentTab() == 0) {
                items = getResources().getStringArray(R.array.localMusicSortType);
                sortTypes = new int[]{LocalMusicDao.SortType.sortByTime, LocalMusicDao.SortType.sortByMusic, LocalMusicDao.SortType.sortByAlbum, LocalMusicDao.SortType.sortByArtist};
            } else {
                items = getResources().getStringArray(R.array.localMusicSortTypeOther);
                sortTypes = new int[]{LocalMusicDao.SortType.sortByTime, LocalMusicDao.SortType.sortReserved};
            }
            // The dialog preselects the row whose sort type equals the stored one, or row 0 when
            // none does.
            int selectedTmp = 0;
            for (int i = 0; i < sortTypes.length; i++) {
                if (sortType == sortTypes[i]) {
                    selectedTmp = i;
                    break;
                }
            }
            DialogHelper.showListDialog(this, getString(R.string.sortManner), items, new int[]{}, selectedTmp, new ChoiceListAdapter.ItemSelectListener() {

                @Override
                public void onSelection(MaterialDialog dialog, View view, int position, CharSequence text) {
                    super.onSelection(dialog, view, position, text);
                    int sort = sortTypes[position];
                    // An unchanged choice does nothing. A new one is applied only when the current
                    // page exists and has a view; the page is cast to Sortable.
                    if (sort != sortType) {
                        Sortable sortable = (Sortable) getSupportFragmentManager().findFragmentByTag("android:switcher:2131755623:" + getCurrentTab());
                        if (sortable != null && ((BaseFragment) sortable).getView() != null) {
                            sortable.applySort(sort);
                        }
                    }
                    if (getCurrentTab() == 0) {
                        if (sort == LocalMusicDao.SortType.sortByMusic) {
                            LogWriter.logEvent("");
                        } else if (sort == LocalMusicDao.SortType.sortByTime) {
                            LogWriter.logEvent("");
                        } else if (sort == LocalMusicDao.SortType.sortByAlbum) {
                            LogWriter.logEvent("");
                        } else if (sort == LocalMusicDao.SortType.sortByArtist) {
                            LogWriter.logEvent("");
                        } else if (sort == LocalMusicDao.SortType.sortReserved) {
                            LogWriter.logEvent("");
                        }
                    }
                }
            });
            return true;
        } else if (item.getItemId() == 14) {
            LogWriter.logEvent("");
            // The upgrade dialog belongs to page 0, so the menu does nothing when that page has
            // not been created.
            LocalMusicFragment localMusicFragment = ((LocalMusicFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:2131755623:0"));
            if (localMusicFragment != null) {
                localMusicFragment.showUpgradeDialog();
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * context must be an Activity, because it is cast before startActivityForResult.
     * REORDER_TO_FRONT brings an existing instance forward instead of creating another.
     */
    public static void launchForResult(Context context, int requestCode) {
        Intent intent = new Intent(context, ScanMusicActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * With REORDER_TO_FRONT an existing instance receives the id in onNewIntent and scrolls to
     * that song.
     */
    public static void launch(Context context, long musicId) {
        Intent intent = new Intent(context, ScanMusicActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(IntentKeys.keyMusicId, musicId);
        context.startActivity(intent);
    }
    /**
     * Fetches a share description in the background with a loading indicator, then opens the share
     * panel or shows a load failure.
     */
    class LyricImageTask extends NeteaseAsyncTask<Integer, Void, String> {
        private String shareText;

        public LyricImageTask(Context context, String shareText) {
            super(context, R.string.loading);
            this.shareText = shareText;
        }

        @Override
        protected String runInBackground(Integer... params) {
            return queryCachedText(params);
        }

        @Override
        protected void onResult(String result) {
            showResult(result);
        }

        protected String queryCachedText(Integer... params) {
            String description = "";
            String key = "";
            // The cache key joins the parameters with trailing spaces: 12 and 250 give "12 250 ".
            for (Integer id : params) {
                key += id + " ";
            }
            if (cachedDescriptions.containsKey(key)) {
                description = cachedDescriptions.get(key);
            } else {
                // The first two parameters go to the API. An error yields an empty description
                // that is not cached, so a later tap tries again.
                try {
                    description = ApiClient.getInstance().getDescription(params[0], params[1]);
                    cachedDescriptions.put(key, description);
                } catch (Throwable error) {
                    description = "";
                }
            }
            return description;
        }

        protected void showResult(String text) {
            // A non-blank result goes to loadAlbumCover together with the percent text; a blank
            // one shows the load-failure toast.
            if (StringUtils.isNotBlank(text)) {
                loadAlbumCover(text, shareText);
            } else {
                PlaybackDialogs.showToastRes(context,R.string.loadFail);
            }
        }
    }

    /**
     * Maps a tab position to its sort-preference key: 0→1, 1→2, 2→3, anything else →4.
     */
    public static int mapSortType(int pos) {
        if (pos == 0) {
            return 1;
        } else if (pos == 1) {
            return 2;
        } else if (pos == 2) {
            return 3;
        } else {
            return 4;
        }
    }


    /**
     * Selection toolbar shown over a choose or delete list. It offers select-all and removes the
     * list when it closes.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed on prepare.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Closing the mode removes the list pushed with it. An IllegalStateException from
            // popBackStack, which it throws after state has been saved, is ignored.
            if (!isFinishing()) {
                try {
                    getSupportFragmentManager().popBackStack();
                } catch (IllegalStateException e) {
                    // ignored
                }
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Item 12 is the select-all toggle. The title starts at zero selected, and allSelected
            // is reset for the new mode.
            MenuItemCompat.setShowAsAction(menu.add(0, 12, 0, R.string.localMusicAll), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            mode.setTitle(getString(R.string.alreadySelectedCount, 0));
            allSelected = false;
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem itemMenu) {
            if (itemMenu.getItemId() == 12) {
                LogWriter.logEvent("");
                allSelected = !allSelected;

                // The toggle goes to the choose fragment when one is open, else to the
                // delete-choose fragment; with neither, only the title changes.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("LocalMusicListChooseFragmentTag");
                if (fragment instanceof LocalMusicFragment) {
                    ((LocalMusicFragment) fragment).setSelectAll(allSelected);
                } else if (fragment instanceof LocalMusicOtherFragment) {
                    ((LocalMusicOtherFragment) fragment).selectAll(allSelected);
                } else {
                    fragment = getSupportFragmentManager().findFragmentByTag("LocalMusicDelChooseFragmentTag");
                    if (fragment instanceof LocalMusicFragment) {
                        ((LocalMusicFragment) fragment).setSelectAll(allSelected);
                    }
                }

                itemMenu.setTitle(allSelected ? R.string.localMusicAllCancel : R.string.localMusicAll);
                return true;
            }
            return false;
        }
    };

    /**
     * The returned mode is kept so exitActionMode and updateSelectionCount can reach it.
     */
    public void startActionMode() {
        actionMode = startSupportActionMode(actionModeCallback);
    }

    /**
     * Called by the lists as the selection changes; it updates the count title and syncs the
     * toggle with the list's own all-selected state.
     */
    public void updateSelectionCount(int selectedCount, boolean allSelected) {
        if (actionMode != null) {
            actionMode.setTitle(getString(R.string.alreadySelectedCount, selectedCount));
            this.allSelected = allSelected;
            actionMode.getMenu().findItem(12).setTitle(allSelected ? R.string.localMusicAllCancel : R.string.localMusicAll);
        }
    }

    /**
     * 刷新所有Fragment
     */
    public void refreshFragments() {
        // Clearing the cache first makes the next loadMusicList query again. Each existing page is
        // marked unloaded, and only the current tab reloads now; the rest reload in
        // onPageSelected.
        localMusicList = null;

        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:2131755623:" + i);
            if (fragment != null) {
                fragment.setLoaded(false);
                if (getCurrentTab() == i) {
                    Bundle args = new Bundle();
                    if (i == 0) {
                        args.putBoolean(IntentKeys.keyShowAll, true);
                        // The list argument is null here because the cache was just cleared, so
                        // page 0 loads afresh.
                        args.putSerializable(IntentKeys.keyMusicList, (Serializable) localMusicList);
                        args.putBoolean(IntentKeys.keyRefreshBackground, true);
                    } else {
                        // Tabs 1 and 2 get list types 1 and 2; any later tab gets type 3.
                        args.putInt(IntentKeys.keyType, i == 1 ? 1 : i == 2 ? 2 : 3);
                    }
                    fragment.reload(args);
                }
            }
        }
    }

    /**
     * Reloads the selected page when refreshFragments or creation left it unloaded, then logs
     * which tab was chosen.
     */
    @Override
    public void onPageSelected(final int position) {
        super.onPageSelected(position);
        BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:2131755623:" + position);
        if (!fragment.isLoaded()) {
            Bundle args = new Bundle();
            // Every page receives the current cached list; pages after the first also get their
            // list type, and page 0 the background-refresh flag.
            args.putSerializable(IntentKeys.keyMusicList, (Serializable) localMusicList);
            if (position != 0) {
                args.putInt(IntentKeys.keyType, position == 1 ? 1 : position == 2 ? 2 : 3);
            } else {
                args.putBoolean(IntentKeys.keyRefreshBackground, true);
            }
            fragment.reload(args);
        }

        if (position == 0) {
            LogWriter.logEvent("");
        } else if (position == 1) {
            LogWriter.logEvent("");
        } else if (position == 2) {
            LogWriter.logEvent("");
        } else if (position == 3) {
            LogWriter.logEvent("");
        }
    }

    /**
     * Does nothing for a null context, task or list, or an empty list. After confirmation the task
     * deletes files too when the box was checked, and runs with the list as its single parameter.
     */
    public static void confirmDelete(Context context,final DeleteLocalMusicTask task,final List<LocalMusicInfo> list) {
        if (context==null||task == null || list == null || list.size() == 0) {
            return;
        }
        DialogHelper.showDeleteConfirm(context, R.string.localMusicDelPrompt1, R.string.deleteLocalFileSameTime, new DialogHelper.CheckCallback() {
            @Override
            public void onChecked(boolean isChecked) {
                LogWriter.logEvent("");
                task.setDeleteFiles(isChecked);
                task.execute(new List[]{list});
            }
        });
    }

    /**
     * Opens an edit list over an open other-choose fragment with deletion enabled and selection
     * allowed in album mode, then starts the action mode whose closing pops it. An empty list only
     * shows a toast.
     */
    public void showDeleteFragment() {
        LocalMusicFragment local = (LocalMusicFragment) getSupportFragmentManager().findFragmentByTag("LocalMusicListOtherChooseFragmentTag");
        if (local != null && !local.isRemoving()) {
            List<LocalMusicInfo> musicList = local.getAllMusics();
            if (musicList.size() != 0) {
                Bundle args = new Bundle();
                args.putBoolean(IntentKeys.keyEditMode, true);
                args.putBoolean(IntentKeys.keyCanDelete, true);
                args.putBoolean(IntentKeys.keyAllowSelect, local.isAlbumMode());
                args.putSerializable(IntentKeys.keyMusicList, (Serializable) musicList);
                args.putString(IntentKeys.keyTitle, getResources().getString(R.string.manageDownloadMusic));
                Fragment fragment = Fragment.instantiate(this, LocalMusicFragment.class.getName(), args);
                getSupportFragmentManager().beginTransaction().add(R.id.localMusicContainer, fragment, "LocalMusicDelChooseFragmentTag").addToBackStack(null).commitAllowingStateLoss();
                startActionMode();
            } else {
                PlaybackDialogs.showToastRes(this, R.string.noMusicToEdit);
            }
        }
    }
    /**
     * Per-instance cache for LyricImageTask, keyed by the space-joined parameters; it is lost when
     * the activity is destroyed.
     */
    private Map<String, String> cachedDescriptions = new HashMap<String, String>();

    /**
     * Receives match-service broadcasts. Each one sets taskType to 0, shows the list child and
     * makes the panel visible before the action-specific work.
     */
    private BroadcastReceiver matchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing()) {
                return;
            }
            taskType = 0;
            String action = intent.getAction();
            topContainer.setDisplayedChild(TabIndex.VIEW_LIST);
            setListVisible(true);
            if (action.equals("com.netease.cloudmusic.action.MATCH_MUSIC_START")) {
                // A new match shows the progress child at 0%, sets the button to running and
                // enters edit mode.
                matchContainer.setDisplayedChild(0);
                updateControlButton(true);
                matchProgressBar.setProgress(0);
                matchProgressBar.setMax(100);
                TextView progressPercent = (TextView) matchContainer.findViewById(R.id.localMusicMatchProcess);
                progressPercent.setText("0%");
                setEditMode(true);
            } else if (action.equals("com.netease.cloudmusic.action.MATCH_MUSIC_FINISHED")) {
                TextView done = (TextView)matchContainer.findViewById(R.id.localMusicMatchDoneToast2);
                done.setVisibility(View.VISIBLE);
                matchContainer.setDisplayedChild(1);
                // Missing counts read as 0. The total comes from
                // AddToPlayListActivity.countAllMusic(0).
                int sucPlayListCount = intent.getIntExtra("sucPlayListCount", 0);
                int sucMusicCount = intent.getIntExtra("sucMusicCountAddedToPlaylist", 0);
                int allMusicCount = AddToPlayListActivity.countAllMusic(0);
                // Anonymous users who added at least one song may get a login dialog. When
                // anonymousCreateOver is set, the dialog cites the playlist total; otherwise it
                // appears only at the large-count or step-multiple thresholds that
                // AddToPlayListActivity defines.
                if(NeteaseMusicUtils.isAnonymous()&&sucMusicCount>0){
                    if (anonymousCreateOver) {
                        AddToPlayListActivity.showAnonymousLoginDialog(ScanMusicActivity.this,
                                getString(R.string.anonimousCreatePlayListOverCountTitle,
                                        AddToPlayListActivity.getPlayListTotal()),
                                getString(R.string.anonimousCreatePlaylistOverCount));
                    }else{
                        if (AddToPlayListActivity.isLargeCountStep(allMusicCount)||AddToPlayListActivity.isMultipleOfStep(allMusicCount,sucMusicCount)) {
                            AddToPlayListActivity.showAnonymousLoginDialog(ScanMusicActivity.this, getString(R.string.anonimousSubscribeOverCountTitle,allMusicCount),
                                    getString(R.string.anonimousSubscribeOverCountContent));
                        }
                    }
                }
                // The stored result is cleared once shown here, so onCreate does not show it
                // again.
                int failType = intent.getIntExtra("failType", 0);
                showMatchResult(sucPlayListCount, failType);
                LocalMusicMatchService.pendingResult = null;
                // A clean finish that added no playlist entries also shows the import-failed
                // toast.
                if(failType==0&&sucPlayListCount<=0){
                    PlaybackDialogs.showToastRes(ScanMusicActivity.this, R.string.localMusicImportFailToast);
                }
                setEditMode(false);
                // Lists reload only for failure types 0 and 1.
                if (failType == 0 || failType == 1) {
                    refreshFragments();
                }

            } else if (action.equals("com.netease.cloudmusic.action.MATCH_MUSIC_PROCESS")) {
                matchContainer.setDisplayedChild(0);
                // Progress arrives as "done/total" text: "12/40" sets max 40 and progress 12, and
                // the same text is shown. Max is set first so the progress is not clamped.
                String process = intent.getStringExtra(Intent.EXTRA_RETURN_RESULT);
                String[] percent = process.split("/");
                matchProgressBar.setMax(Integer.parseInt(percent[1]));
                matchProgressBar.setProgress(Integer.parseInt(percent[0]));
                TextView progressPercent = (TextView) matchContainer.findViewById(R.id.localMusicMatchProcess);
                progressPercent.setText(intent.getStringExtra(Intent.EXTRA_RETURN_RESULT));

                setEditMode(true);

            } else if (action.equals("com.netease.cloudmusic.action.MATCH_MUSIC_PAUSE")) {
                // A pause keeps edit mode on and switches the button to continue.
                matchContainer.setDisplayedChild(0);
                updateControlButton(false);
                setEditMode(true);


            } else if (action.equals("com.netease.cloudmusic.action.MATCH_MUSIC_RESUME")) {
                // A resume switches the button back to running without changing edit mode.
                matchContainer.setDisplayedChild(0);
                updateControlButton(true);

            }
        }
    };


}
