/*
 * Runs a local-music scan page and its background scan. The fragment hides the screen's toolbar
 * and shows its own. 400 ms after its view is built, it starts a ScanTask through startScan, which
 * keeps one task in the static currentTask and cancels any earlier one. The task walks storage
 * folders (or chosen folders) and finished download tracks, saves new or changed audio files
 * through LocalMusicManager, deletes stored entries not found again, and then sends new entries to
 * a match task or queues their ids in preferences. In manual mode it drives the page's text and
 * icon animations; in auto mode it reports through local broadcasts instead.
 */
package com.netease.cloudmusic.fragment;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.activity.ScanMusicActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.dao.LocalMusicDao;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.task.LocalMusicMatchTask;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.StatusBarHolderView;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.AudioMetaReader;
import com.netease.cloudmusic.utils.AudioTagIO;
import com.netease.cloudmusic.utils.ConnectionUtils;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.FileUtils;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.JsonUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Shown through openScan, which adds it over contentContainer on the back stack; the static
 * helpers let callers start or query a scan without holding an instance.
 */
public class FragmentStatusBar extends ToolbarFragment {
    /**
     * Page widgets, handed to the scan task in startScan under the task's own role names.
     */
    private TextView processText, detailText, scanButton, backButton;
    private ImageView scanIcon, scanDownMask;
    private ValueAnimator spinAnimator;

    /**
     * Handed to each new task; the task builds its own animators in onPreExecute when the ones it
     * receives are null.
     */
    private TranslateAnimation sweepUapAnimation, downAnimation;

    /**
     * A 180-degree rotated copy of local_scan_down, built in onCreateView; the task shows it while
     * the sweeping icon travels from the bottom back to the top.
     */
    private Bitmap scanDownBitmap;

    /**
     * Static, so only one scan runs across all instances. startScan cancels the previous one, and
     * onResult, or onTaskCancelled of the task still held here, sets this back to null.
     */
    private static ScanTask currentTask;

    /**
     * Title of the activity before this page took over, captured in onActivityCreated and put back
     * in onDetach.
     */
    private String savedTitle = null;

    /** The screen's own toolbar, hidden while this page shows its own. */
    private Toolbar screenToolbar;

    /**
     * Builds the rotated bitmap before inflating, wires the two buttons and schedules the first
     * scan; the bitmap has to exist before startScan, which hands it to the task.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A 180-degree matrix in createBitmap gives an upside-down copy with the same width and
        // height.
        Matrix m = new Matrix();
        m.postRotate(180);
        Bitmap srcBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.local_scan_down);
        scanDownBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), m, false);

        View rootView = inflater.inflate(R.layout.fragment_localmusic_scan, container, false);
        applyBackground(rootView);
        backButton = (TextView) rootView.findViewById(R.id.localmusicLrcPicBtn);
        backButton.setBackgroundDrawable(NeteaseMusicUtils.createStateDrawable(getActivity(), R.drawable.local_scan_btn, R.drawable.local_scan_btn_prs, 0, 0));
        // getShareBitmap runs before the pop, while this page is still attached; the cast requires
        // the host to be a ScanMusicActivity.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ScanMusicActivity) (getActivity())).getShareBitmap();
                popBackStackSafely();
            }
        });


        scanIcon = (ImageView) rootView.findViewById(R.id.scaningIcon);
        scanDownMask = (ImageView) rootView.findViewById(R.id.scanDownMask);
        scanButton = (TextView) rootView.findViewById(R.id.localmusicScanBtn);
        scanButton.setBackgroundDrawable(NeteaseMusicUtils.createStateDrawable(getActivity(), R.drawable.local_scan_btn, R.drawable.local_scan_btn_prs, 0, 0));
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts as a toggle. With no task, or with one that is pending or finished, a new
                // manual scan starts. With a running task, the tap cancels it, and the task's
                // onTaskCancelled puts the button label back.
                if (currentTask == null || currentTask.getStatus() != AsyncTask.Status.RUNNING) {
                    FragmentStatusBar.startScan(false, getActivity(), FragmentStatusBar.this);
                } else if (currentTask.getStatus() == AsyncTask.Status.RUNNING) {
                    LogWriter.logEvent("d1392");
                    if (currentTask != null) {
                        currentTask.cancel(true);
                    }
                }
            }
        });
        processText = (TextView) rootView.findViewById(R.id.localmusicScanProcess);
        detailText = (TextView) rootView.findViewById(R.id.localmusicScanDetail);

        // The first scan starts 400 ms after the view is built; isActivityGone guards against the
        // page having left in the meantime.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isActivityGone()) {
                    startScan(false, getActivity(), FragmentStatusBar.this);
                }
            }
        }, 400);
        return rootView;
    }

    /**
     * Cancels any earlier task, then creates, configures and runs a new one. Manual mode needs a
     * fragment, because onPreExecute and onResult write to the bound views, which stay unset when
     * fragment is null.
     */
    public static void startScan(boolean autoMode, Context context, FragmentStatusBar fragment) {
        if (currentTask != null) {
            currentTask.cancel(true);
        }
        currentTask = new ScanTask(context, fragment);
        if (fragment != null) {
            // The argument order maps roles: scanDownMask fills the task's scanIcon slot, scanIcon
            // its doneIcon slot, backButton its doneText slot and scanButton its statusText slot.
            currentTask.setViews(fragment.detailText, fragment.processText, fragment.spinAnimator, fragment.scanDownMask
                    , fragment.sweepUapAnimation, fragment.downAnimation, fragment.scanDownBitmap, fragment.scanIcon, fragment.backButton, fragment.scanButton);
        }
        // This has to come after construction, because in auto mode setAutoMode replaces the paths
        // read from the fragment arguments with the saved custom scan folders.
        currentTask.setAutoMode(autoMode);
        currentTask.doExecute();
    }

    /**
     * True only while an auto-mode task is running; a running manual scan reports false.
     */
    public static boolean isScanning() {
        return currentTask != null && currentTask.autoMode && currentTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    @Override
    public void loadData(Bundle savedInstanceState) {
    }

    @Override
    public boolean keepsToolbar() {
        return true;
    }

    /**
     * Undoes onAttach and onActivityCreated: brings back the screen toolbar and title and calls
     * notifyPagerListViews with true, the opposite of onAttach. It also cancels whatever task is
     * current, auto or manual, since currentTask is static.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        ((BaseActivity) getActivity()).initToolbar(screenToolbar);
        ((BaseActivity) getActivity()).setToolbarVisible(true);
        if (currentTask != null) {
            currentTask.cancel(true);
        }
        ((BaseActivity) getActivity()).setTitle(savedTitle);
        ((BaseActivity) getActivity()).invalidateOptionsMenu();
        ((ScanMusicActivity) getActivity()).notifyPagerListViews(true);
    }

    /**
     * Stores the screen toolbar before hiding it so onDetach can reinstate it; the host must be a
     * ScanMusicActivity because of the casts here and in onDetach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        screenToolbar = ((BaseActivity) activity).getToolbar();
        ((BaseActivity) activity).setToolbarVisible(false);
        ((BaseActivity) getActivity()).invalidateOptionsMenu();
        ((ScanMusicActivity) getActivity()).notifyPagerListViews(false);
    }

    /**
     * Runs after onAttach; the title is saved here, before it is replaced, so onDetach can restore
     * it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        savedTitle = getActivity().getTitle().toString();
        getActivity().setTitle(R.string.headerTitleLocalMusicScan);
        inflateToolbarMenu(R.menu.localmusic_scan);

    }

    /**
     * Turns off the translucent status bar where overlay windows are supported, and paints it with
     * the day or night background colour.
     */
    @Override
    protected void addStatusBarHolder(StatusBarHolderView statusBar) {
        super.addStatusBarHolder(statusBar);
        if (DeviceUtils.supportsOverlayWindow()) {
            statusBar.setStatusBarTranslucent(false);
        }
        statusBar.setBackgroundColor(getResources().getColor(getThemeManager().isNightMode() ? R.color.nightNormalBackground : R.color.normalBackground));
    }

    @Override
    protected void attachToolbar(Toolbar toolbar) {
        super.attachToolbar(toolbar);
        // The toolbar has the screen's toolbar colours and no navigation icon; leaving goes
        // through the back button or the close menu item.
        toolbar.setBackgroundDrawable(((BaseActivity) getActivity()).getToolbarBackground());
        toolbar.setTitleTextColor(((BaseActivity) getActivity()).getToolbarTitleColor());
        toolbar.setNavigationIcon(null);
    }

    /**
     * The close item leaves the page the same way as the back button, but without the share bitmap
     * call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuClose) {
            popBackStackSafely();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return false;
    }

    /**
     * Opens the page with the enter animation and no path set, so the page's own scan covers all
     * storage roots.
     */
    public static void openScan(BaseActivity activity) {
        openScan(activity, true);
    }

    public static void openScan(BaseActivity activity, boolean animation) {
        openScan(activity, null, animation);
    }

    /**
     * Same as startScan with the same arguments.
     */
    public static void update(boolean autoMode, Context context, FragmentStatusBar fragment) {
        startScan(autoMode, context, fragment);
    }

    /**
     * This only opens the page; the page then starts its scan itself 400 ms after its view is
     * built.
     */
    public static void startScan(BaseActivity activity) {
        openScan(activity);
    }

    /**
     * Reports whether an auto scan is running, exactly as isScanning does.
     */
    public static boolean isOverlayMode() {
        return isScanning();
    }

    /**
     * Opens the page, with or without the enter animation.
     */
    public static void setOverlayMode(BaseActivity activity, boolean animation) {
        openScan(activity, animation);
    }

    public static void openScan(BaseActivity activity, Set<String> paths) {
        openScan(activity, paths, true);
    }

    /**
     * Adds the page on top of contentContainer rather than replacing it. It puts the page on the
     * back stack so back or popBackStackSafely removes it, and commits allowing state loss so a
     * call after the activity saved its state does not throw.
     */
    public static void openScan(BaseActivity activity, Set<String> paths, boolean animation) {
        Bundle args = new Bundle();
        // paths may be null, and the task then scans every storage root; the cast requires a
        // serializable set such as HashSet.
        args.putSerializable(PrefKeys.SCAN_PATHS_KEY, (Serializable) paths);
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        if (animation) {
            // slide_up plays on enter and slide_down_2 when popped; the zeros leave exit and
            // pop-enter unanimated.
            ft.setCustomAnimations(R.anim.slide_up, 0, 0, R.anim.slide_down_2);
        }
        ft.add(R.id.contentContainer, Fragment.instantiate(activity, FragmentStatusBar.class.getName(), args), "LocalMusicListScanFragmentTag")
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Argument key shared by openScan, which writes it, and the ScanTask constructor, which reads
     * it.
     */
    private static class PrefKeys {
        public static String SCAN_PATHS_KEY = "scanPaths";
    }

    /**
     * runInBackground does the file and database work off the main thread, and the UI callbacks
     * update either the bound views (manual) or broadcasts (auto). Counters, maps and sets belong
     * to one task, so each new scan starts from empty.
     */
    public static class ScanTask extends NeteaseAsyncTask<Void, String, Boolean> {
        /**
         * Durations must exceed this to be kept; it is zero when the duration filter preference is
         * off.
         */
        private int minDuration;
        /**
         * Tracks found in this scan, whether kept from before or newly saved; shown as the total.
         */
        private int addedCount = 0;
        /**
         * Tracks newly saved, plus, in manual mode, known tracks found again and removed from the
         * cache.
         */
        private int importedCount = 0;
        /**
         * Maps a path to its stored entry for tracks not yet found again; whatever is left after
         * the walk is deleted.
         */
        private Map<String, LocalMusicInfo> existingMusic = new HashMap<String, LocalMusicInfo>();
        /**
         * Entries saved in this scan, passed on to matching in onResult.
         */
        private List<LocalMusicInfo> newMusic = new ArrayList<LocalMusicInfo>();
        /**
         * Paths of finished download tracks already handled, so the folder walk skips them.
         */
        private Set<String> scannedPaths = new HashSet<String>();
        /**
         * Folders to skip, stored with a trailing separator; not checked when scanAllPaths is set.
         */
        private Set<String> excludedPaths = new HashSet<String>();
        /**
         * Filled from all stored entries when a fragment is bound; without one it is handed to
         * queryLocalMusics.
         */
        private Set<String> knownPaths = new HashSet<String>();
        private boolean autoMode;
        private FragmentStatusBar fragment;
        /**
         * Folders chosen for this scan; null or empty means all storage roots.
         */
        private Set<String> customPaths;
        /**
         * Set when custom folders are scanned, which turns off the excludedPaths check in
         * scanDirectory.
         */
        private boolean scanAllPaths;
        /**
         * App data, cache and download folders under each storage root, with a trailing separator,
         * that the walk does not enter.
         */
        private Set<String> skipDirs = new HashSet<String>();
        private ValueAnimator spinAnimator;
        private TranslateAnimation sweepUapAnimation, downAnimation;
        private Bitmap scanDownBitmap;

        //扫描完成之后的状态
        private TextView doneText;
        private ImageView doneIcon;
        private TextView statusText;

        //扫描的拟人状态
        private TextView processText, detailText;
        private ImageView scanIcon;

        /**
         * fragment must be a FragmentStatusBar or null, since it is cast. With a fragment, its
         * arguments must exist, and their scanPaths entry becomes customPaths.
         */
        public ScanTask(Context context, BaseFragment fragment) {
            super(context, fragment);
            this.fragment = (FragmentStatusBar) fragment;
            if (fragment != null) {
                customPaths = (Set<String>) fragment.getArguments().getSerializable(PrefKeys.SCAN_PATHS_KEY);
            }
        }

        /**
         * Auto mode takes its folders from the saved custom scan folders, whatever the fragment
         * arguments supplied.
         */
        public void setAutoMode(boolean autoMode) {
            this.autoMode = autoMode;
            if (autoMode) {
                customPaths = AppPreferences.getCustomScanFolders();
            }
        }

        /**
         * The views bound here are used only in manual mode; in auto mode they can stay unset.
         */
        public void setViews(TextView detailText, TextView processText, ValueAnimator spinAnimator, ImageView scanIcon
                , TranslateAnimation sweepUapAnimation, TranslateAnimation downAnimation, Bitmap scanDownBitmap, ImageView doneIcon, TextView doneText, TextView statusText) {
            this.statusText = statusText;
            this.doneText = doneText;
            this.doneIcon = doneIcon;
            this.scanDownBitmap = scanDownBitmap;
            this.detailText = detailText;
            this.processText = processText;
            this.spinAnimator = spinAnimator;
            this.scanIcon = scanIcon;
            this.downAnimation = downAnimation;
            this.sweepUapAnimation = sweepUapAnimation;
        }

        /**
         * Sent through LocalBroadcastManager, so only receivers inside the app process get it.
         * scanDone is false after a cancel and true after onResult, whatever the result.
         */
        private void sendAutoScanBroadcast(boolean scanDone) {
            Intent intent = new Intent("com.netease.cloudmusic.action.AUTO_SCAN_DONE");
            intent.putExtra("scanDone", scanDone);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        /**
         * Clears currentTask only if it still points here. Cancelling an old task from startScan
         * therefore does not drop the newer task already stored.
         */
        @Override
        protected void onTaskCancelled() {
            super.onTaskCancelled();
            if (currentTask == this) {
                currentTask = null;
            }
            if (autoMode) {
                sendAutoScanBroadcast(false);
            } else {
                // Manual mode puts the button back to its scan label, hides the progress lines and
                // stops both animations.
                statusText.setText(R.string.localMusicScanNow);
                processText.setVisibility(View.INVISIBLE);
                detailText.setVisibility(View.INVISIBLE);
                spinAnimator.end();
                scanIcon.setVisibility(View.GONE);
                scanIcon.clearAnimation();
            }
        }

        /**
         * In manual mode, switches the button to its cancel label and shows 0%. It then starts two
         * animations: the done icon circling, and the sweep icon alternating between two images.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!autoMode) {
                statusText.setText(R.string.localMusicScanCancel);
                processText.setVisibility(View.VISIBLE);
                processText.setText(fragment.getString(R.string.localMusicScanProcess, "0%"));
                detailText.setVisibility(View.VISIBLE);
                detailText.setText("");
                if (spinAnimator == null) {
                    // Runs from 0 to 2 over 2000 ms, linearly and repeating without end, which
                    // makes one full turn every 2 seconds.
                    spinAnimator = ValueAnimator.ofFloat(0, 2f);
                    spinAnimator.setDuration(2000);
                    spinAnimator.setRepeatCount(-1);
                    spinAnimator.setInterpolator(new LinearInterpolator());
                    spinAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float animatedValue = (Float) animation.getAnimatedValue();
                            // Moves the icon on a circle of 10 dp radius. At value 0 it sits 10 dp
                            // up, at 0.5 10 dp left, at 1 10 dp down and at 1.5 10 dp right, so it
                            // turns anticlockwise.
                            doneIcon.setTranslationX(-(float) (NeteaseMusicUtils.dpToPx(10) * Math.sin(Math.PI * animatedValue)));
                            doneIcon.setTranslationY(-(float) (NeteaseMusicUtils.dpToPx(10) * Math.cos(Math.PI * animatedValue)));
                        }
                    });
                }
                // sweepHeight pads both ends of the travel beyond the mobile image height.
                final int sweepHeight = context.getResources().getDimensionPixelOffset(R.dimen.scanDownMaskHeight);
                if (downAnimation == null) {
                    // Moves from mobile height plus sweepHeight back to minus sweepHeight over 2.5
                    // s. When it ends, the normal image returns and the sweep starts again, so the
                    // two animations alternate.
                    downAnimation = new TranslateAnimation(0, 0, context.getResources().getDimensionPixelSize(R.dimen.localScanMobileHeight) + sweepHeight, -sweepHeight);
                    downAnimation.setDuration(2500);
                    downAnimation.setRepeatCount(0);
                    downAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            scanIcon.setImageResource(R.drawable.local_scan_down);
                            // setImageResource sets a fresh drawable, so the theme tint has to be
                            // applied again.
                            ThemeUtils.applyThemeTint(scanIcon.getDrawable(), NeteaseMusicApplication.getInstance().getThemeManager().getThemeColor());
                            scanIcon.startAnimation(sweepUapAnimation);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
                if (sweepUapAnimation == null) {
                    // Moves from minus sweepHeight to mobile height plus sweepHeight. For example,
                    // with sweepHeight 40 and mobile height 300 it runs from -40 to 340 px, and
                    // downAnimation then runs from 340 back to -40.
                    sweepUapAnimation = new TranslateAnimation(0, 0, -sweepHeight, context.getResources().getDimensionPixelSize(R.dimen.localScanMobileHeight) + sweepHeight);
                    sweepUapAnimation.setDuration(2500);
                    sweepUapAnimation.setRepeatCount(0);
                    // fillAfter holds the icon at its end position until downAnimation takes over.
                    sweepUapAnimation.setFillAfter(true);
                    sweepUapAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The rotated bitmap shows while the icon moves back, and is tinted
                            // like the normal image.
                            scanIcon.setImageBitmap(scanDownBitmap);
                            ThemeUtils.applyThemeTint(scanIcon.getDrawable(), NeteaseMusicApplication.getInstance().getThemeManager().getThemeColor());
                            scanIcon.startAnimation(downAnimation);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
                // Starts with the normal image and the sweep; the view is made visible after the
                // animation is set.
                scanIcon.setImageResource(R.drawable.local_scan_down);
                ThemeUtils.applyThemeTint(scanIcon.getDrawable(), NeteaseMusicApplication.getInstance().getThemeManager().getThemeColor());
                scanIcon.startAnimation(sweepUapAnimation);
                scanIcon.setVisibility(View.VISIBLE);
                spinAnimator.start();
            }
        }

        /**
         * Time of the last detail line update, used for the 30 ms throttle.
         */
        private long lastUpdateTime = 0;

        @Override
        protected void onProgress(String... values) {
            super.onProgress(values);
            if (!autoMode) {
                if (StringUtils.isNotBlank(values[0])) {
                    processText.setText(context.getString(R.string.localMusicScanProcess, values[0]));
                }
                if (values.length > 1 && (System.currentTimeMillis() - lastUpdateTime) > 30) {
                    detailText.setText(values[1]);
                    lastUpdateTime = System.currentTimeMillis();
                }
            }
        }


        /**
         * Folder paths, with a trailing separator, that are entered even when hidden, and whose
         * files are taken whatever their extension.
         */
        private Set<String> ignoredPaths;

        @Override
        protected Boolean runInBackground(Void... params) {
            try {
                boolean excludePrivateFolder = true;

                List<String> storagePaths = NeteaseMusicUtils.getStoragePaths(false);

                //do not scan download dirs here
                for (String storagePath : storagePaths) {
                    String normalizedPath = AppConstants.normalizePath(storagePath);
                    skipDirs.add(AppConstants.getDataDirPath(normalizedPath) + File.separator);
                    skipDirs.add(AppConstants.getCacheDirPath(normalizedPath) + File.separator);
                    skipDirs.add(AppConstants.getDownloadDirPath(normalizedPath) + File.separator);
                    // Also skips the Documents folder under the app's external files directory,
                    // built from the raw storage path.
                    skipDirs.add(AppConstants.getDataDirPath(storagePath + "/Android/data/com.netease.cloudmusic/files/Documents") + File.separator);
                }
                ignoredPaths = AppConstants.getIgnoredPaths();
                minDuration = AppPreferences.isFilterLocalMusicDuration() ? ScanMusicActivity.minMusicDuration : 0;
                List<File> dirsToScan = new ArrayList<File>();

                List<LocalMusicInfo> musics;
                // With a fragment, stored entries come from the activity's list; without one, they
                // come from LocalMusicManager, which also receives knownPaths.
                if (fragment != null) {
                    musics = ((ScanMusicActivity) (fragment.getActivity())).loadMusicList(LocalMusicDao.SortType.sortNone, null);
                } else {
                    musics = LocalMusicManager.getInstance().queryLocalMusics(null, knownPaths);
                }

                //加载已扫描的路径
                if (fragment != null) {
                    for (LocalMusicInfo musicInfo : LocalMusicManager.getInstance().getAllLocalMusics()) {
                        knownPaths.add(musicInfo.getFilePath());
                        // With a fragment, existingMusic starts with every removed entry in the
                        // folders to scan (all of them without custom folders), so in a manual
                        // scan one not found again there is deleted at the end.
                        boolean inScannedFolders = customPaths == null || customPaths.size() == 0;
                        if (!inScannedFolders) {
                            for (String path : customPaths) {
                                inScannedFolders = inScannedFolders || musicInfo.getFilePath().contains(path);
                            }
                        }
                        if (inScannedFolders) {
                            existingMusic.put(musicInfo.getFilePath(), musicInfo);
                        }
                    }
                }

                // Each custom folder becomes a top-level scan entry, and stored entries whose path
                // contains it start as existing. Matching is by substring, so /sdcard/Music also
                // matches /sdcard/Music2/a.mp3.
                if (customPaths != null && customPaths.size() > 0) {
                    scanAllPaths = true;
                    for (String path : customPaths) {
                        dirsToScan.add(new File(path));
                        //这里可以保留现有的文件路径
                        for (LocalMusicInfo info : musics) {
                            if (info.getFilePath().contains(path)) {
                                existingMusic.put(info.getFilePath(), info);
                            }
                        }
                        // The private storage folder stays excluded unless some custom folder lies
                        // inside it. If it does, download tracks are imported below.
                        excludePrivateFolder = excludePrivateFolder && (!path.startsWith(AppConstants.PRIVATE_STORAGE_PATH + File.separator));
                    }
                } else {
                    // In a whole-storage scan, the private folder counts as excluded only when the
                    // excluded list holds it with a trailing separator.
                    excludedPaths = NeteaseMusicUtils.getExcludedScanPaths();
                    excludePrivateFolder = excludedPaths.contains(AppConstants.PRIVATE_STORAGE_PATH + File.separator);

                    // Stored entries inside an excluded private folder are deleted right away; the
                    // rest start as existing.
                    List<Long> deleteIds = new ArrayList<Long>();
                    for (LocalMusicInfo info : musics) {
                        if (excludePrivateFolder && info.getFilePath().startsWith(AppConstants.PRIVATE_STORAGE_PATH + File.separator)) {
                            deleteIds.add(info.getId());
                        } else {
                            existingMusic.put(info.getFilePath(), info);
                        }
                    }

                    publishProgress("5%");

                    if (deleteIds.size() > 0) {
                        LocalMusicManager.getInstance().deleteMusicIds(deleteIds, false);
                    }

                    // Top-level entries of each storage root, files included, become scan entries;
                    // a root that can't be listed adds none.
                    for (String storagePath : storagePaths) {
                        File root = new File(storagePath);
                        File[] files = root.listFiles();
                        if (files != null) {
                            for (File file : files) {
                                dirsToScan.add(file);
                            }
                        }
                    }


                    // Ignored paths are also added as scan entries of their own.
                    for (String ignoredPath : ignoredPaths) {
                        dirsToScan.add(new File(ignoredPath));
                    }
                }

                // When the private folder is not excluded, finished download tracks are imported
                // straight from the download manager, without reading tags.
                if (!excludePrivateFolder) {

                    for (LocalMusicInfo downloadInfo : NeteaseMusicApplication.getInstance().getDownloadManager().getFinishedTracks()) {

                        // Recorded before the checks, even if the file then fails them, so the
                        // folder walk skips this path.
                        scannedPaths.add(downloadInfo.getFilePath());

                        publishProgress("", downloadInfo.getFilePath());

                        // Only non-empty files with a duration above minDuration count.
                        if (FileUtils.isFileNonEmpty(new File(downloadInfo.getFilePath()))) {
                            if (downloadInfo.getDuration() > minDuration) {
                                //扫描到已存在音频,
                                if (existingMusic.containsKey(downloadInfo.getFilePath())) {
                                    addedCount++;
                                    // Removing the entry keeps it out of the delete at the end of
                                    // the scan.
                                    LocalMusicInfo oldInfo = existingMusic.remove(downloadInfo.getFilePath());
                                    if (knownPaths.contains(downloadInfo.getFilePath()) && !autoMode) {
                                        LocalMusicManager.getInstance().removeMusicsFromCache(Arrays.asList(oldInfo.getId()), false);
                                        importedCount++;
                                    }
                                } else {
                                    // Bitrate is file bytes times 8 divided by duration, cut to
                                    // int, then times 1000. For example, 4,000,000 bytes over
                                    // 240,000 gives 133, and then 133000.
                                    downloadInfo.setBitrate((int) (new File(downloadInfo.getFilePath()).length() * 8.0 / downloadInfo.getDuration()) * 1000);
                                    // The download id is used for both match ids, so the offline
                                    // queue in onResult skips these unless that id is 0.
                                    downloadInfo.setMatchId(downloadInfo.getId());
                                    downloadInfo.setRealMatchId(downloadInfo.getId());
                                    downloadInfo.setDuration(downloadInfo.getDuration());
                                    LocalMusicManager.getInstance().saveLocalMusic(downloadInfo, false, true);
                                    newMusic.add(downloadInfo);
                                    importedCount++;
                                    addedCount++;
                                }
                            }
                        }
                    }
                }

                publishProgress("10%");

                int totalPaths = dirsToScan.size();
                for (int i = 0; i < totalPaths; i++) {
                    // Checked between top-level folders; returning null ends the task without
                    // running the delete below.
                    if (isCancelled()) {
                        return null;
                    }
                    scanDirectory(dirsToScan.get(i), 0);
                    // Progress after folder i (counting from 0) is 10 + i*100/total*0.85, cut to
                    // int. With 20 folders, the last report here is 10 + 19*5*0.85 = 90.75, shown
                    // as 90%, before the final 100%.
                    publishProgress((int) (10 + i * 100.0 / totalPaths * 0.85) + "%");
                }
                List<Long> deleteIds = new ArrayList<Long>();
                // Every entry still here was either not found again or did not pass the checks on
                // the way, and is removed from the database.
                for (Map.Entry<String, LocalMusicInfo> entry : existingMusic.entrySet()) {
                    deleteIds.add(entry.getValue().getId());
                }
                LocalMusicManager.getInstance().deleteMusicIds(deleteIds, false);
                publishProgress("100%");
                return true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onResult(Boolean result) {
            if (!autoMode) {
                spinAnimator.end();
                scanIcon.setVisibility(View.GONE);
                scanIcon.clearAnimation();
                doneIcon.setImageResource(R.drawable.local_scan_ok);
            } else {
                sendAutoScanBroadcast(true);
            }
            if (result) {//扫描成功
                if (!autoMode) {
                    // The button turns into a themed back-to-list button that logs an event and
                    // leaves the page.
                    statusText.setBackgroundDrawable(NeteaseMusicUtils.createStateDrawable(context, R.drawable.local_scan_btn_red, R.drawable.local_scan_btn_red_prs, 0, 0));
                    ThemeUtils.applyThemeTint(statusText.getBackground(), NeteaseMusicApplication.getInstance().getThemeManager().getThemeColor());
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(R.string.localMusicBackToList);
                    statusText.setTextColor(0xffffffff);
                    statusText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LogWriter.logEvent("d1393");
                            fragment.popBackStackSafely();
                        }
                    });
                    doneText.setVisibility(View.VISIBLE);
                    // The text is HTML: the total from addedCount, plus a second sentence with
                    // importedCount only when that count is above zero. For example, 12 found with
                    // 3 new gives both parts, and 12 found with 0 new gives only the first.
                    processText.setText(Html.fromHtml(context.getString(R.string.localMusicScanDoneText, addedCount) + (importedCount > 0 ? context.getString(R.string.localMusicScanDoneText2, importedCount) : "")));
                    detailText.setVisibility(View.GONE);
                    ((ScanMusicActivity) context).refreshFragments();
                } else if (importedCount > 0) {
                    AppPreferences.setLocalMusicAutoScanIncreaseCount(importedCount);
                    Intent intent = new Intent("com.netease.cloudmusic.action.LOCAL_MUSIC_AUTO_SCAN_DONE");
                    intent.putExtra("count", importedCount);
                    intent.putExtra("total_count", addedCount);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }

                // With a connection, new entries go to LocalMusicMatchTask. Without one, the ids
                // of new entries whose match id is 0 are merged into the needID3MatchMusicIds
                // preference for later.
                if (newMusic.size() > 0) {
                    if (ConnectionUtils.canConnect()) {
                        new LocalMusicMatchTask(context, new LocalMusicMatchTask.MatchResultCallback() {
                            @Override
                            public void onMatchResult(boolean match, Context context) {
                                if (match && !autoMode) {
                                    ((ScanMusicActivity) context).refreshFragments();
                                }
                            }
                        }).doExecute(newMusic);
                    } else {
                        // Stored as ids joined by LIST_SEPARATOR. The set merges old and new ids
                        // and drops duplicates, so stored ids 5 and 7 plus new ids 7 and 9 are
                        // written back as three ids.
                        String musicIdCache = AppPreferences.getPreferences().getString("needID3MatchMusicIds", "");
                        Set<Long> pendingIds = new HashSet<Long>();
                        if (StringUtils.isNotBlank(musicIdCache)) {
                            String[] musicIds = musicIdCache.split(AppConstants.LIST_SEPARATOR);
                            for (String musicId : musicIds) {
                                pendingIds.add(Long.parseLong(musicId));
                            }
                        }
                        for (LocalMusicInfo musicInfo : newMusic) {
                            if (musicInfo.getMatchId() == 0) {
                                pendingIds.add(musicInfo.getId());
                            }
                        }
                        DeviceUtils.commitPreferences(AppPreferences.getPreferences().edit().putString("needID3MatchMusicIds", StringUtils.join(pendingIds, AppConstants.LIST_SEPARATOR)));
                    }
                }
            } else {
                if (!autoMode) {
                    statusText.setText(R.string.localMusicScanNow);
                    processText.setText(R.string.localMusicScanError);
                    detailText.setVisibility(View.INVISIBLE);
                }
            }
            // Cleared without the identity check that onTaskCancelled makes.
            currentTask = null;
        }

        /**
         * Checks scannedPaths, the download tracks already handled: an exact match first, then a
         * case-insensitive pass over the set, so /a/B.mp3 matches a stored /a/b.mp3.
         */
        private boolean isInExcludedPaths(String filepath) {
            if (scannedPaths.contains(filepath)) {
                return true;
            } else {
                for (String excludedPath : scannedPaths) {
                    if (excludedPath.equalsIgnoreCase(filepath)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Walks dir depth first. level counts depth below the top-level entry, and anything past
         * level 60 is left out. Skip entries are compared with a trailing separator, because they
         * were stored that way.
         */
        private void scanDirectory(File dir, int level) {
            if (skipDirs.contains(dir.getAbsolutePath() + File.separator)) {
                return;
            }
            //APP的默认下载目录不扫描
            //限制扫描层数
            if (level > 60) {
                return;
            }
            // Unreadable entries are skipped, and hidden ones (names starting with a dot) are
            // entered only when listed in ignoredPaths.
            if (dir.canRead() && (!dir.getName().startsWith(".") || ignoredPaths.contains(dir.getAbsolutePath() + File.separator))) {
                String dirPath = dir.getAbsolutePath() + File.separator;
                // excludedPaths applies only to whole-storage scans.
                if (scanAllPaths || !excludedPaths.contains(dirPath)) {
                    File[] files;
                    // A plain file passed as dir, such as a file at a storage root, is handled as
                    // a one-entry list.
                    if (dir.isDirectory()) {
                        files = dir.listFiles();
                    } else {
                        files = new File[]{dir};
                    }
                    if (files != null) {
                        for (File file : files) {
                            if (isCancelled()) {
                                return;
                            }
                            if (file.canRead()) {
                                if (file.isDirectory()) {
                                    scanDirectory(file, level + 1);
                                } else {
                                    // Every readable file is sent as the detail line, subject to
                                    // the throttle in onProgress.
                                    publishProgress("", file.getAbsolutePath());
                                    //音頻格式相同或者在忽略的列表中
                                    if ((AudioTagIO.getSupportedExtensions().contains(FileUtils.getFileExtension(file))
                                            || ignoredPaths.contains((dir.isFile() ? dir.getParentFile().getAbsolutePath() : dir.getAbsolutePath()) + File.separator))) {
                                        // Download tracks imported earlier in this scan are not
                                        // read again.
                                        if (isInExcludedPaths(file.getAbsolutePath())) {
                                            continue;
                                        }
                                        //这里需要判断下音頻文件是否被修改过，
                                        //内部逻辑是只在lastmodifytime保持一致的情况下才保留缓存
                                        boolean increased = existingMusic.containsKey(file.getAbsolutePath());
                                        LocalMusicInfo musicInfo;
                                        // A stored entry with the same modification time is kept
                                        // without reading tags. One whose time differs falls
                                        // through and is read again as if new.
                                        if (increased) {//音频已经存在
                                            musicInfo = existingMusic.get(file.getAbsolutePath());
                                            if (musicInfo.getLastModifyTime() == file.lastModified()) {
                                                // Unchanged entries at or below minDuration stay in
                                                // existingMusic, so they are deleted at the end.
                                                if (musicInfo.getDuration() > minDuration) {
                                                    existingMusic.remove(file.getAbsolutePath());
                                                    addedCount++;
                                                    if (knownPaths.contains(file.getAbsolutePath()) && !autoMode) {
                                                        LocalMusicManager.getInstance().removeMusicsFromCache(Arrays.asList(musicInfo.getId()), false);
                                                        importedCount++;
                                                    }
                                                }
                                                continue;
                                            }
                                        }
                                        musicInfo = new LocalMusicInfo();

                                        // The result's slots 1 to 3 serve as the title, album and
                                        // artist fallbacks below.
                                        String[] musicArgs = ScanMusicActivity.queryMediaInfo(context, file.getAbsolutePath());
                                        if (musicArgs == null) {
                                            //如果查询得到的结果为空，则要求系统扫描此文件
                                            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                                            // With no media-store result, a system media scan is
                                            // requested for the file, and four empty slots stand
                                            // in for the missing values.
                                            musicArgs = new String[4];
                                        }
                                        AudioMetaReader.Meta meta = AudioMetaReader.readMeta(file.getAbsolutePath());
                                        // Files whose metadata can't be read, or whose duration is
                                        // at or below minDuration, are skipped; if they were
                                        // stored, they end up deleted.
                                        if (meta != null && meta.getDuration() > minDuration) {
                                            AudioTagIO.TagResult result = AudioTagIO.readTags(file.getAbsolutePath(), meta.formatString);
                                            if(result!=null) {
                                                if (result.getCoverBytes() != null && result.getCoverBytes().length > 0) {
                                                    //保存到本地
                                                    String picPath = ImageUrlUtils.getEncodedCachePath(file.getAbsolutePath());
                                                    FileUtils.writeFileBytes(picPath, result.getCoverBytes());
                                                    musicInfo.setInnerAlbumImage("file://" + picPath);
                                                }
                                                musicInfo.setFilePath(file.getAbsolutePath());
                                                musicInfo.setBitrate(meta.getBitrate());
                                                musicInfo.setDuration(meta.getDuration());
                                                boolean jsonValid = false;
                                                // parseTagJson gives a flag and a JSON object; flag
                                                // 1 means the JSON fields fill the entry directly.
                                                Object[] parseResult = AudioTagIO.parseTagJson(result.getJsonPayload());
                                                if (parseResult != null) {
                                                    if ((Integer) parseResult[0] == 1) {
                                                        try {
                                                            JSONObject neteaseTags = (JSONObject) parseResult[1];
                                                            musicInfo.getArtists().clear();
                                                            // artist is an array of [name, id] pairs, so
                                                            // [["A",12],["B",34]] gives two artists.
                                                            for (int i = 0; i < neteaseTags.optJSONArray("artist").length(); i++) {
                                                                Artist artist = new Artist();
                                                                artist.setName(neteaseTags.optJSONArray("artist").getJSONArray(i).getString(0));
                                                                artist.setId(neteaseTags.optJSONArray("artist").getJSONArray(i).getLong(1));
                                                                musicInfo.getArtists().add(artist);
                                                            }
                                                            musicInfo.getAlbum().setName(neteaseTags.getString("album"));
                                                            musicInfo.getAlbum().setImage(neteaseTags.getString("albumPic"));
                                                            musicInfo.getAlbum().setImageDocId(neteaseTags.getLong("albumPicDocId"));
                                                            musicInfo.getAlbum().setId(neteaseTags.getLong("albumId"));
                                                            musicInfo.setMvId(neteaseTags.getLong("mvId"));
                                                            musicInfo.setMatchId(neteaseTags.getLong("musicId"));
                                                            musicInfo.setRealMatchId(musicInfo.getMatchId());
                                                            musicInfo.setMusicName(neteaseTags.getString("musicName"));
                                                            musicInfo.setAlias(JsonUtils.jsonArrayToStringList(neteaseTags.optJSONArray("alias")));
                                                            musicInfo.setTransNames(JsonUtils.jsonArrayToStringList(neteaseTags.optJSONArray("transNames")));
                                                            jsonValid = true;
                                                        } catch (Throwable t) {
                                                            t.printStackTrace();
                                                        }
                                                    }
                                                }

                                                // The name falls back from the tag title, to the
                                                // media-store title, to the file name without its
                                                // last extension. So song.live.mp3 becomes
                                                // song.live, while .mp3, with its dot at position 0,
                                                // stays whole.
                                                if (!jsonValid) {
                                                    String title = result.getTitle();
                                                    if (StringUtils.isBlank(title)) {
                                                        title = musicArgs[1];
                                                    }
                                                    if (StringUtils.isBlank(title)) {
                                                        int dotPos = file.getName().lastIndexOf(".");
                                                        if (dotPos > 0) {
                                                            musicInfo.setMusicName(file.getName().substring(0, dotPos));
                                                        } else {
                                                            musicInfo.setMusicName(file.getName());
                                                        }
                                                    } else {
                                                        musicInfo.setMusicName(title);
                                                    }
                                                    // The album and a single artist come from the tags,
                                                    // or else from the media-store values.
                                                    musicInfo.getAlbum().setName(StringUtils.isBlank(result.getAlbum()) ? musicArgs[2] : result.getAlbum());
                                                    musicInfo.getArtists().clear();
                                                    Artist artist = new Artist();
                                                    artist.setName(StringUtils.isBlank(result.getArtist()) ? musicArgs[3] : result.getArtist());
                                                    musicInfo.getArtists().add(artist);
                                                }

                                                // Checked before the database write, so a cancelled
                                                // scan saves no further files.
                                                if (isCancelled()) {
                                                    return;
                                                }
                                                // The second save argument is knownPaths membership
                                                // in auto mode and false in manual mode. A non-zero
                                                // return counts as saved: the entry leaves
                                                // existingMusic, joins newMusic and adds to the
                                                // total.
                                                if (LocalMusicManager.getInstance().saveLocalMusic(musicInfo, autoMode ? knownPaths.contains(file.getAbsolutePath()) : false, false) != 0) {
                                                    existingMusic.remove(file.getAbsolutePath());
                                                    newMusic.add(musicInfo);
                                                    addedCount++;
                                                    // importedCount rises only for paths not stored
                                                    // before; a changed stored file adds to the total
                                                    // alone.
                                                    if (!increased) {
                                                        importedCount++;
                                                    }
                                                }

                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }
    }
}
