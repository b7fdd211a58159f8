/*
 * Runs the launch screen, choosing where the app goes after it starts. onCreate drops repeat
 * launcher starts and shortcut-creation requests, then calls handleLaunchIntent either directly or
 * after UpgradeDataTask has migrated legacy data behind a progress dialog. handleLaunchIntent
 * starts download recovery and background work, then posts message 0 on jumpHandler after a short
 * delay. That message sets adFinished, may ask before using mobile data, and starts checkUacLogin,
 * whose account lookup passes through afterLoginCheck and routeAfterLogin to the main screen, an
 * account check, a login screen or a guest login. onPause and onResume save and restore the video
 * position and countdown, and onResume reschedules the finish message.
 */
package com.netease.cloudmusic.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.ad.AdCore;
import com.netease.ad.AdLoader;
import com.netease.ad.cache.ImagePrefetcher;
import com.netease.ad.callback.AdListener;
import com.netease.ad.callback.UrlRewriter;
import com.netease.analytics.Analytics;
import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalProgram;
import com.netease.cloudmusic.module.abtest.AbTestManager;
import com.netease.cloudmusic.module.binding.AccountBindingHelper;
import com.netease.cloudmusic.module.binding.OAuthToken;
import com.netease.cloudmusic.module.datapackage.DataPackageManager;
import com.netease.cloudmusic.service.LocalMusicMatchService;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.service.download.DownloadManager;
import com.netease.cloudmusic.service.download.DownloadService;
import com.netease.cloudmusic.service.download.MusicDownloadTask;
import com.netease.cloudmusic.service.download.ProgramDownloadTask;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.GuestLoginTask;
import com.netease.cloudmusic.task.LocalMusicMatchTask;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.ui.SimpleVideoView;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.ConnectionUtils;
import com.netease.cloudmusic.utils.DateUtils;
import com.netease.cloudmusic.utils.EventLogger;
import com.netease.cloudmusic.utils.HttpDnsManager;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.JsonFileUtils;
import com.netease.cloudmusic.utils.LegacyDataMigrator;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.PinyinUtils;
import com.netease.cloudmusic.utils.PrefsUtils;
import com.netease.cloudmusic.utils.StringUtils;
import com.netease.cloudmusic.utils.TextFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 启动加载页面
 */
public class LoadingActivity extends BaseActivity {
    private final String TAG = LoadingActivity.class.getName();
    /**
     * Only used in onDestroy, where its listener is cleared so no ad callback reaches this
     * activity after it is destroyed.
     */
    private AdLoader adLoader;
    /**
     * Read from the "firstOpenApp" preference, which defaults to true. When true,
     * handleLaunchIntent starts the download recovery, and afterLoginCheck writes the preference
     * back as false on the path that skips the introduction.
     */
    private boolean isFirstOpen;
    /**
     * Guards initSdk per activity instance, because startBackgroundTasks can be reached from
     * handleLaunchIntent (off mobile data) and from checkUacLogin (on mobile data).
     */
    private boolean sdkInitialized;
    /**
     * Remaining skip countdown in milliseconds. The runnable lowers it by 1000 per tick, and
     * getSkipText shows it as whole seconds.
     */
    private int countdownMillis;
    /**
     * Total ad length in milliseconds. onResume subtracts the saved video position from it to get
     * the time left before the finish message.
     */
    private int adDurationMillis;
    private TextView skipBtnText;
    private SimpleVideoView videoView;
    /**
     * Set in onPause only when the video was playing, so onResume restarts playback only in that
     * case.
     */
    private boolean videoWasPlaying;
    /**
     * Becomes true only when the account lookup succeeds. routeAfterLogin uses it to choose
     * between the token fast path, server verification and the other fallbacks.
     */
    private boolean loggedIn;
    /**
     * The "uid" returned by the account lookup. It is compared with the bound token's uid and sent
     * to LoginVerifyTask.
     */
    private String userId;
    /**
     * Data uri of the launch intent, passed on to MainActivity.startWithUrl. When it is not blank,
     * the finish message is sent with no delay.
     */
    private String externalUri = null;
    /**
     * Set once jumpHandler handles message 0. After that, handleLaunchIntent and scheduleAdFinish
     * post nothing, so the login flow cannot start twice.
     */
    private boolean adFinished = false;
    /**
     * -1 means no position has been saved. onResume acts only on values above 0.
     */
    private int videoPosition = -1;
    /**
     * Carries only the countdown runnable. onPause removes all of its callbacks at once.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the same "_" prefix that migrateDownloadedMusicTags writes in front of program ids so
     * they stay apart from music ids.
     */
    private final String programKeyPrefix;

    // Ticks the skip countdown once per second
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Trace from 3000: the first tick leaves 2000 and shows "2", the next leaves 1000 and
            // shows "1", and the third leaves 0 and stops rescheduling. A missing skip text view
            // also ends the chain.
            LoadingActivity.this.countdownMillis = LoadingActivity.this.countdownMillis - 1000;
            if (LoadingActivity.this.countdownMillis > 0 && LoadingActivity.this.skipBtnText != null) {
                LoadingActivity.this.skipBtnText.setText(LoadingActivity.this.getSkipText());
                LoadingActivity.this.skipBtnText.setMovementMethod(LinkMovementMethod.getInstance());
                LoadingActivity.this.mainHandler.postDelayed(this, 1000L);
            }
        }
    };

    public LoadingActivity() {
        programKeyPrefix = "_";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        hideSystemUi();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        TextView copyRightTv = (TextView) findViewById(R.id.loadingCopyRight);
        copyRightTv.setText(NeteaseMusicApplication.getInstance().getString(R.string.copyright, DateUtils.getCurrentYear()));
        // When this activity is not the task root and was started by a plain launcher MAIN intent,
        // it finishes at once, leaving the already running task in front instead of stacking a
        // second launch screen on it.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent.hasCategory("android.intent.category.LAUNCHER") && "android.intent.action.MAIN".equals(intent.getAction())) {
                finish();
                return;
            }
        }
        Intent intent = getIntent();
        // The negated condition holds only for a non-null intent whose action equals
        // CREATE_SHORTCUT. The component class name then picks the shortcut intent, which is
        // returned with result code -1 (RESULT_OK). A name that matches neither falls through to
        // normal startup.
        if (!(intent == null || TextUtils.isEmpty(intent.getAction()) || !intent.getAction().equals("android.intent.action.CREATE_SHORTCUT"))) {
            Intent shortcutIntent = null;
            String className = intent.getComponent().getClassName();
            if (className.contains("IdentifyShortcutActivity")) {
                shortcutIntent = IdentifyActivity.createShortcutIntent(this);
            } else if (className.contains("RadioShortcutActivity")) {
                shortcutIntent = PlayerRadioActivity.createRadioShortcutIntent(this);
            }
            if (shortcutIntent != null) {
                setResult(-1, shortcutIntent);
                finish();
                return;
            }
        }

        // Channel launch logo, shown only within the configured time range
        if (System.currentTimeMillis() >= 0L && System.currentTimeMillis() <= 0L) {
            Map<String, Integer> logoMap = new HashMap<>();
            logoMap.put("", R.drawable.start_huawei_logo);
            logoMap.put("", R.drawable.start_mionly_logo);
            logoMap.put("oppo1", R.drawable.start_oppo_logo);
            logoMap.put("360", R.drawable.start_360_logo);
            logoMap.put("baidu", R.drawable.start_baidu_logo);
            logoMap.put("tencent", R.drawable.start_yyb_logo);
            logoMap.put("temp00019", R.drawable.start_ptu_logo);
            for (String s : "".split(",")) {
                if (AppConstants.CHANNEL.equals(s)) {
                    if (logoMap.containsKey(s)) {
                        ImageView bdLogo = (ImageView) findViewById(R.id.bdLogo);
                        bdLogo.setVisibility(View.VISIBLE);
                        bdLogo.setImageResource(logoMap.get(s));
                    }
                    break;
                }
            }
        }

        // Read here so the upgrade path also sees the value before handleLaunchIntent reads it
        // again.
        isFirstOpen = AppPreferences.getPreferences().getBoolean("firstOpenApp", true);
        SharedPreferences up = getSharedPreferences("version_update", 0);
        // Startup goes on directly when the "update_to_v32_suc" key is absent or true. Only when
        // the key exists and holds false does UpgradeDataTask migrate first and call
        // handleLaunchIntent afterwards. Example: a stored false sends the launch through the
        // progress dialog.
        if (!up.contains("update_to_v32_suc") || up.getBoolean("update_to_v32_suc", false)) {
            handleLaunchIntent(intent);
            // The image migration runs on the async executor so the launch screen is not held up
            // by it.
            if (AppPreferences.getPreferences().getBoolean("needUpgradeDownloadImage", false)) {
                NeteaseAsyncTask.submit(new Runnable() {
                    @Override
                    public void run() {
                        LegacyDataMigrator.migrateDownloadImages(null);
                    }
                });
            }
        } else {
            new UpgradeDataTask(this, intent).doExecute(new Void[0]);
        }
        // Stored on every launch that gets this far, including the upgrade path, before that
        // migration has finished.
        PrefsUtils.commitPreferences(AppPreferences.getPreferences().edit().putLong("lastSeenLoadingAdTime", System.currentTimeMillis()));
    }

    /**
     * Acts on API 19 exactly and on 21 and above; API 20 and anything older get nothing here. Each
     * branch sets a fixed flag set on the decor view and adds a listener that sets it again
     * whenever bit 4 is cleared in the reported visibility, so the bars hide again after the
     * system shows them. On 21 and above, window flag Integer.MIN_VALUE is also added each time.
     */
    private void hideSystemUi() {
        if (Build.VERSION.SDK_INT == 19) {
            getWindow().getDecorView().setSystemUiVisibility(4870);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & 4) == 0) {
                        decorView.setSystemUiVisibility(4870);
                    }
                }
            });
        }
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(5894);
            getWindow().addFlags(Integer.MIN_VALUE);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & 4) == 0) {
                        decorView.setSystemUiVisibility(5894);
                        getWindow().addFlags(Integer.MIN_VALUE);
                    }
                }
            });
        }
    }

    /**
     * Runs on the main thread, either from onCreate or from UpgradeDataTask.onMigrationDone after
     * a successful migration. It is the single point where the timed jump to the login flow is
     * scheduled.
     */
    private void handleLaunchIntent(Intent intent) {
        if (AppPreferences.getPreferences().contains("")) {
            // 2592000000 ms is 30 days. A stored time younger than that starts tag migration on a
            // plain new thread; an older one only deletes the old download.db.
            if (System.currentTimeMillis() - AppPreferences.getPreferences().getLong("", 0) < 2592000000L) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingActivity.this.migrateDownloadedMusicTags();
                    }
                }).start();
            } else {
                new File(AppConstants.APP_ROOT_DIR, "download.db").delete();
            }
        }
        // Read again because this method also runs after the upgrade migration, which happens
        // after onCreate's read.
        isFirstOpen = AppPreferences.getPreferences().getBoolean("firstOpenApp", true);
        // Recovery runs on first open, or when an earlier run wrote the flag false and never
        // reached true, for example because the process died mid-import. The flag is written false
        // before the work and true in the finally block, so a thrown error still marks recovery as
        // done, while a killed process leaves it false for the next launch.
        if (isFirstOpen || (AppPreferences.getPreferences().contains("hadDoneMusicDownloadRecover") && !AppPreferences.getPreferences().getBoolean("hadDoneMusicDownloadRecover", false))) {
            AppPreferences.getPreferences().edit().putBoolean("hadDoneMusicDownloadRecover", false).commit();
            NeteaseAsyncTask.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        MyDownloadMusicActivity.importDownloadedFiles(1);
                        MyDownloadMusicActivity.importDownloadedFiles(2);
                        MyDownloadMusicActivity.importDownloadedFiles(3);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    } finally {
                        AppPreferences.getPreferences().edit().putBoolean("hadDoneMusicDownloadRecover", true).commit();
                    }
                }
            });
        }
        DownloadService.start(this);
        if (intent != null && intent.getData() != null) {
            this.externalUri = intent.getData().toString();
        }
        // Default delay is 500 ms, 0 with an external uri, and 300 when the session has ads
        // hidden. If message 0 is already pending, only an external uri changes anything, by
        // rescheduling it for immediate delivery through scheduleAdFinish(0).
        if (!this.adFinished) {
            long delayed = 500;
            if (!this.jumpHandler.hasMessages(0)) {
                if (StringUtils.isNotBlank(this.externalUri)) {
                    delayed = 0;
                } else if (SessionManager.getInstance().isAdHidden()) {
                    delayed = 300;
                }
                this.jumpHandler.sendEmptyMessageDelayed(0, delayed);
            } else if (StringUtils.isNotBlank(this.externalUri)) {
                scheduleAdFinish(0);
            }
        }
        // Off mobile data, background tasks start now. On mobile data they wait for checkUacLogin,
        // which runs only after the data-use prompt.
        if (!NeteaseMusicUtils.isMobileNetwork()) {
            startBackgroundTasks();
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(6);
        // 0 means no first-open time was stored yet, so the time is written once and kept after
        // that.
        if (AppPreferences.getPreferences().getLong("firstOpenAppTime", 0) == 0) {
            PrefsUtils.commitPreferences(AppPreferences.getPreferences().edit().putLong("firstOpenAppTime", System.currentTimeMillis()));
        }
    }

    // Writes ID3 tags into already downloaded files, tracking each id's state in preferences
    private void migrateDownloadedMusicTags() {
        // Runs on its own thread, started by handleLaunchIntent. It lowers its priority to 1, the
        // lowest, and sleeps for long stretches between steps.
        Log.d(this.TAG, "begin writeId3ToDownloadMusics");
        Thread.currentThread().setPriority(1);
        DownloadManager downloadManager = NeteaseMusicApplication.getInstance().getDownloadManager();
        // The old download database is migrated only when the "downloadDBFileCopyed" flag is set,
        // and no progress listener is passed.
        if (AppPreferences.getPreferences().getBoolean("downloadDBFileCopyed", false)) {
            downloadManager.migrateDownloadDb((ProgressListener) null);
        }
        // Per-id state: music ids are stored as plain keys and program ids with the "_" prefix.
        // false means pending, and true means written or no longer needing a write.
        SharedPreferences pIdWrited = getSharedPreferences("", 0);
        SharedPreferences.Editor editor;
        // On the first pass every downloaded music and program id is seeded as false and the
        // "hadPrepareUpgradeTo24" flag is set. The thread then sleeps 900000 ms (15 minutes)
        // before writing any tag.
        if (!AppPreferences.getPreferences().getBoolean("hadPrepareUpgradeTo24", false)) {
            editor = pIdWrited.edit();
            for (Object mid : downloadManager.getDownloadedMusicIds()) {
                editor.putBoolean("" + mid, false);
            }
            for (Object pid : downloadManager.getDownloadedProgramIds()) {
                editor.putBoolean("_" + pid, false);
            }
            editor.commit();
            AppPreferences.getPreferences().edit().putBoolean("hadPrepareUpgradeTo24", true).commit();
            SystemClock.sleep(900000);
        }
        if (TextFileUtils.isFileExists(AppConstants.MUSIC_DOWNLOAD_DIR)) {
            try {
                HashSet set;
                List<Long> mIds = new ArrayList<>();
                List<Long> pIds = new ArrayList<>();
                // Gathers pending ids, splitting them by the "_" prefix. A non-Boolean value or a
                // key that does not parse as a long throws, and the outer catch ends this pass.
                for (Map.Entry<String, ?> entry : pIdWrited.getAll().entrySet()) {
                    if (!((Boolean) entry.getValue()).booleanValue()) {
                        if (entry.getKey().startsWith("_")) {
                            pIds.add(Long.valueOf(Long.parseLong(entry.getKey().substring("_".length()))));
                        } else {
                            mIds.add(Long.valueOf(Long.parseLong(entry.getKey())));
                        }
                    }
                }
                // Ids that are not in the returned set are marked true, so entries the download
                // manager no longer reports do not block completion.
                set = downloadManager.filterExistingMusicIds(mIds);
                for (Long mid : mIds) {
                    if (!set.contains(mid)) {
                        pIdWrited.edit().putBoolean("" + mid, true).commit();
                    }
                }
                set = downloadManager.filterExistingProgramIds(pIds);
                for (Long pid : pIds) {
                    if (!set.contains(pid)) {
                        pIdWrited.edit().putBoolean("_" + pid, true).commit();
                    }
                }
                for (MusicInfo musicInfo : downloadManager.getMusicInfosByIds(mIds)) {
                    File destFile = new File(((LocalMusicInfo) musicInfo).getFilePath());
                    // && binds tighter than ||. A file that exists but is not writable is marked
                    // done without writing, while a missing file goes straight to writeId3Tag. The
                    // thread pauses 2 s after each entry it marks.
                    if (destFile.exists() && !destFile.canWrite() || MusicDownloadTask.writeId3Tag(musicInfo, destFile.getAbsolutePath())) {
                        pIdWrited.edit().putBoolean("" + musicInfo.getId(), true).commit();
                        SystemClock.sleep(2000);
                    }
                }
                for (Program program : downloadManager.getProgramsByIds(pIds)) {
                    File destFile = new File(((LocalProgram) program).getFilePath());
                    if (destFile.exists() && !destFile.canWrite() || ProgramDownloadTask.writeId3Tag(program, destFile.getAbsolutePath())) {
                        pIdWrited.edit().putBoolean("_" + program.getId(), true).commit();
                        SystemClock.sleep(2000);
                    }
                }
                // Only when every entry is true is the old download.db deleted and the timestamp
                // preference removed, so handleLaunchIntent stops starting this migration.
                // Otherwise the next launch within 30 days repeats the pass.
                boolean allSetted = true;
                for (Map.Entry<String, ?> entry2 : pIdWrited.getAll().entrySet()) {
                    if (!((Boolean) entry2.getValue()).booleanValue()) {
                        allSetted = false;
                        break;
                    }
                }
                if (allSetted) {
                    new File(AppConstants.APP_ROOT_DIR, "download.db").delete();
                    AppPreferences.getPreferences().edit().remove("").commit();
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

    }

    /**
     * Order: SDK init once, crash handler, HTTP DNS, analytics, the base network tasks, the
     * data-package refresh on the async executor, and finally the local music scan.
     */
    private void startBackgroundTasks() {
        ensureSdkInit();
        NeteaseMusicApplication.getInstance().initCrashHandlerAsync();
        HttpDnsManager.init(NeteaseMusicApplication.getInstance(), NeteaseMusicApplication.getInstance().isPlayProcess());
        Analytics.getInstance().init();
        // Calls the base version directly, so the data-prompt gate in this class's
        // startNetworkTasks override does not apply. On mobile data this point is reached only
        // after checkUacLogin, which comes after the prompt.
        super.startNetworkTasks();
        NeteaseAsyncTask.submit(new Runnable() {
            @Override
            public void run() {
                String auth;
                try {
                    // Refreshes only when a data package exists or a proxy refresh is due. Each
                    // non-empty entry is compared with the stored value, and a changed one is
                    // saved and broadcast under the data-package permission. Empty entries send
                    // nothing but still advance i. Example: ["a","","c"] checks proxy type 0
                    // against "a", skips type 1, and treats "c" as the auth value.
                    if (DataPackageManager.hasDataPackage() || DataPackageManager.needRefreshProxy()) {
                        DataPackageManager.refreshProxyState();
                        String[] ghosts = ApiClient.getInstance().getDataPackageProxies();
                        if (ghosts != null) {
                            int i = 0;
                            int length = ghosts.length;
                            int x = 0;
                            while (x < length) {
                                auth = ghosts[x];
                                if (!TextUtils.isEmpty(auth)) {
                                    Context context = NeteaseMusicApplication.getInstance();
                                    Intent serviceIntent;
                                    // index 2 carries the auth value, the others are proxies by type
                                    if (i == 2) {
                                        if (!DataPackageManager.getAuth().equals(auth)) {
                                            DataPackageManager.setAuth(auth);
                                            DataPackageManager.saveAuth(auth);
                                            serviceIntent = new Intent("com.netease.cloudmusic.action.UPDATE_DATA_PACKAGE_AUTH");
                                            serviceIntent.putExtra("auth", auth);
                                            context.sendBroadcast(serviceIntent, "com.netease.cloudmusic.permission.DATA_PACKAGE");
                                        }
                                    } else if (!DataPackageManager.getProxy(i).equals(auth)) {
                                        DataPackageManager.setProxy(i, auth);
                                        DataPackageManager.saveProxy(i, auth);
                                        serviceIntent = new Intent("com.netease.cloudmusic.action.UPDATE_DATA_PACKAGE_PROXY");
                                        serviceIntent.putExtra("type", i);
                                        serviceIntent.putExtra("proxy", auth);
                                        context.sendBroadcast(serviceIntent, "com.netease.cloudmusic.permission.DATA_PACKAGE");
                                    }
                                }
                                x++;
                                i++;
                            }
                        }
                    }
                    // The domain whitelist is fetched even when no data package exists. Any
                    // failure in this block is only printed.
                    DataPackageManager.setDomainWhiteList(ApiClient.getInstance().getDomainWhiteList());
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
        new LocalMusicScanTask(this).doExecute(new Void[0]);
    }

    private void ensureSdkInit() {
        if (!this.sdkInitialized) {
            initSdk();
            this.sdkInitialized = true;
        }
    }

    /**
     * Static and public, so it runs without an activity instance. It sets up the ad core singleton
     * with device id, channel and app version. The image url rewriter leaves a url unchanged when
     * it is empty or when character 63 occurs after its first position; otherwise it adds the
     * screen width and height through ImageUrlUtils.getParamUrl.
     */
    public static void initSdk() {
        AdCore core = AdCore.getInstance();
        core.init(NeteaseMusicApplication.getInstance(), "");
        core.setDeviceId(ApiRequest.getDeviceId());
        core.setChannel(AppConstants.CHANNEL);
        core.setAppVersion(NeteaseMusicUtils.getAppVersion());
        ImagePrefetcher.setUrlRewriter(new UrlRewriter() {
            @Override
            public String rewrite(String url) {
                return (TextUtils.isEmpty(url) || url.indexOf(63) > 0) ? url : ImageUrlUtils.getParamUrl(url, NeteaseMusicApplication.getInstance().getResources().getDisplayMetrics().widthPixels, NeteaseMusicApplication.getInstance().getResources().getDisplayMetrics().heightPixels, 0, "");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == -1 && requestCode == 1) {
            routeAfterLogin(data.getBooleanExtra("coolpad_login", false));
        } else {
            finish();
        }
    }

    private void checkUacLogin() {
        // On mobile data, background work starts here, after the data prompt has been passed.
        if (NeteaseMusicUtils.isMobileNetwork()) {
            startBackgroundTasks();
        }
        // The introduction is due when the stored "introduceVersion", defaulting to 0, is below
        // AppConstants.INTRODUCE_VERSION.
        boolean showIntroduce = AppPreferences.getPreferences().getInt("introduceVersion", 0) < AppConstants.INTRODUCE_VERSION;
        // Hides the video and its overlay views before the account lookup, but only when the video
        // is visible.
        if (this.videoView != null && this.videoView.getVisibility() == View.VISIBLE) {
            this.videoView.setVisibility(View.GONE);
            findViewById(R.id.skipBtn).setVisibility(View.GONE);
            findViewById(R.id.loadedOnWifi).setVisibility(View.GONE);
            findViewById(R.id.adText).setVisibility(View.GONE);
        }
        Bundle options = new Bundle();
        options.putString("appId", "");
        // Callbacks come through a main-looper handler. Each of the three outcomes ends in
        // afterLoginCheck, and only onSuccess sets loggedIn and userId first. Error code 4016
        // suppresses the toast.
        com.zalrelor.uac.android.api.account.AccountClient.getInstance(this, "").getDefaultAccount(this, options, new Handler(Looper.getMainLooper()), new com.zalrelor.uac.android.api.ApiCallback<Bundle>() {
            @Override
            public void onError(com.zalrelor.uac.android.api.ApiError error) {
                if (error.getCode() != 4016) {
                    PlaybackDialogs.showToast(LoadingActivity.this, error.getMessage());
                }
                LoadingActivity.this.afterLoginCheck(showIntroduce);
            }

            @Override
            public void onSuccess(Bundle args) {
                LoadingActivity.this.loggedIn = true;
                LoadingActivity.this.userId = args.getString("uid");
                LoadingActivity.this.afterLoginCheck(showIntroduce);
            }

            @Override
            public void onCancel() {
                LoadingActivity.this.afterLoginCheck(showIntroduce);
            }
        });
    }

    private void afterLoginCheck(boolean showIntroduce) {
        // When the introduction is due, IntroduceActivity starts with request code 1 and routing
        // resumes in onActivityResult. In that case the first-open flag is not cleared here.
        if (!showIntroduce) {
            if (this.isFirstOpen) {
                PrefsUtils.commitPreferences(AppPreferences.getPreferences().edit().putBoolean("firstOpenApp", false));
            }
            routeAfterLogin(false);
            return;
        }
        IntroduceActivity.start(this, 1, this.loggedIn);
    }

    private void routeAfterLogin(boolean fromCoolPadLogin) {
        // Fast path: the account lookup succeeded, a stored non-anonymous login user exists, and
        // the bound token of type 12 carries the same uid. Only then does the app go straight to
        // the main screen with the current session.
        if (this.loggedIn && NeteaseMusicUtils.hasLoginUser() && !NeteaseMusicUtils.isAnonymousUser()) {
            OAuthToken token = AccountBindingHelper.getToken(12);
            if (token != null && this.userId.equals(token.getUid())) {
                goMain();
                return;
            }
        }
        // Every other case first wipes per-user state: AB test data, user preferences, import
        // state, the song url cache, local match preferences, star ids and the MUSIC_U cookie. The
        // stored user id becomes -1004. The next step therefore starts from an empty user.
        AbTestManager.getInstance().clear();
        PrefsUtils.clearUserPreferences(this);
        SessionManager.getInstance().remove("importState");
        PlayService.clearSongUrlCacheStatic();
        NeteaseMusicUtils.saveUserId(-1004);
        LocalMusicMatchService.getMatchStatePreferences().edit().clear().apply();
        LocalMusicMatchService.getMatchResultPreferences().edit().clear().apply();
        AppPreferences.getPreferences().edit().remove("starMusicIdCheckPoint").apply();
        Profile.clearStarMusicIds();
        NeteaseMusicUtils.removeCookie("MUSIC_U");
        // A successful lookup leads to server verification. Otherwise the boolean from the
        // introduction result sends the user to the login screen, and all remaining cases get a
        // guest login.
        if (this.loggedIn) {
            new LoginVerifyTask(this).doExecute(new String[]{this.userId});
        } else if (fromCoolPadLogin) {
            LoginActivity.start(this);
            finishWithAnimation();
        } else {
            showAgreement();
        }
    }

    private void goMain() {
        // Only logs the uri; a null uri is still passed on to MainActivity.startWithUrl.
        if (this.externalUri != null) {
            Log.d(this.TAG, "got externalUri:" + this.externalUri);
        }
        MainActivity.startWithUrl(this, this.externalUri);
        finishWithAnimation();
    }

    private void finishWithAnimation() {
        // overridePendingTransition right after finish() applies the zoom pair to this closing
        // transition.
        finish();
        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
    }

    private void showAgreement() {
        // Runs GuestLoginTask. Success opens the main screen, and failure opens the login screen
        // and closes this one.
        new GuestLoginTask(this, new GuestLoginTask.LoginCallback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    LoadingActivity.this.goMain();
                } else {
                    LoginActivity.start(LoadingActivity.this);
                    LoadingActivity.this.finishWithAnimation();
                }
            }
        }).doExecute(new Void[0]);
    }

    private SpannableString getSkipText() {
        // Integer division shows whole seconds, so 2999 ms reads "2".
        String text = getResources().getString(R.string.loadingAdSkipText, Integer.toString(countdownMillis / 1000));
        int length = text.length();
        SpannableString spannable = new SpannableString(text);
        // All characters but the last are sized 15 dip and the last one 13 dip, using
        // AbsoluteSizeSpan with its dip flag set to true.
        spannable.setSpan(new AbsoluteSizeSpan(15, true), 0, length - 1, 33);
        spannable.setSpan(new AbsoluteSizeSpan(13, true), length - 1, length, 33);
        return spannable;
    }

    /**
     * Verifies the looked-up uid with the server in the background. A result of 200 opens the main
     * screen, -1 opens account binding, and any other value falls back to the guest login. Results
     * that arrive after the activity has begun finishing are ignored.
     */
    class LoginVerifyTask extends NeteaseAsyncTask {
        @Override
        protected void realOnPostExecute(Object result) {
            handleVerifyResult((Integer) result);
        }

        @Override
        protected Object runInBackground(Object[] params) {
            return verifyToken((String[]) params);
        }

        LoginVerifyTask(Context context) {
            super(context, "");
        }

        protected Integer verifyToken(String... params) {
            return ApiClient.getInstance().loginByCoolpadUid(params[0]);
        }

        protected void handleVerifyResult(Integer result) {
            if (!LoadingActivity.this.isFinishing()) {
                if (result.intValue() == 200) {
                    LoadingActivity.this.goMain();
                } else if (result.intValue() == -1) {
                    LoginActivity.startBindAccount(LoadingActivity.this);
                    LoadingActivity.this.finishWithAnimation();
                } else {
                    LoadingActivity.this.showAgreement();
                }
            }
        }

        @Override
        protected void onError(Throwable e) {
            LoadingActivity.this.showAgreement();
        }
    }

    /**
     * Receives migration progress. UpgradeDataTask passes each value to publishProgress, while
     * migrateDownloadedMusicTags passes null to migrateDownloadDb.
     */
    public interface ProgressListener {
        void onProgress(double d);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity. Only
     * message 0 is acted on. handleLaunchIntent and scheduleAdFinish post it, and onDestroy
     * removes any that are pending.
     */
    private Handler jumpHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                LoadingActivity.this.adFinished = true;
                // The prompt appears only while "needDisplayFlowPrompt", defaulting to true, is
                // set and the device is on mobile data. The dialog cannot be cancelled: OK goes on
                // to checkUacLogin and stores false when the box is checked, and Cancel finishes
                // the activity.
                if (!AppPreferences.getPreferences().getBoolean("needDisplayFlowPrompt", true) || !NeteaseMusicUtils.isMobileNetwork()) {
                    LoadingActivity.this.checkUacLogin();
                } else {
                    final View dialogView = LayoutInflater.from(LoadingActivity.this).inflate(R.layout.dialog_with_checkbox, null);
                    ((TextView) dialogView.findViewById(android.support.design.R.id.text)).setText(R.string.promptUseFlow3);
                    MaterialDialog.Builder builder = DialogHelper.createThemedBuilder(LoadingActivity.this).customView(dialogView, true).positiveText(R.string.ok);
                    builder.negativeText(R.string.cancel).cancelable(false).callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            if (((CheckBox) dialogView.findViewById(android.support.design.R.id.checkbox)).isChecked()) {
                                AppPreferences.getPreferences().edit().putBoolean("needDisplayFlowPrompt", false).commit();
                            }
                            LoadingActivity.this.checkUacLogin();
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                            LoadingActivity.this.finish();
                        }
                    }).show();
                }
            }
        }
    };

    /**
     * Scans local music in the background. The one-time import from the system library is gated by
     * "needLoadLocalMusicFromSystem". Matching, reporting and logging steps run on every launch.
     */
    private class LocalMusicScanTask extends NeteaseAsyncTask {
        @Override
        protected void realOnPostExecute(Object result) {
            onResult((Void) result);
        }

        @Override
        protected Object runInBackground(Object[] params) {
            return scanLocalMusic((Void[]) params);
        }

        public LocalMusicScanTask(Context context) {
            super(context);
        }

        protected Void scanLocalMusic(Void... params) {
            try {
                Iterator iterator;
                int index;
                List<LocalMusicInfo> notHQMusics = new ArrayList<>();
                int notHQMusicCount = 0;
                int musicCount = 0;
                if (AppPreferences.getPreferences().getBoolean("needLoadLocalMusicFromSystem", true)) {
                    // The loading state stays -1 while the import runs and becomes 0 after it,
                    // including when the import is skipped.
                    AppPreferences.getPreferences().edit().putInt("localMusicLoadingState", -1).commit();
                    List<LocalMusicInfo> musicList = ScanMusicActivity.queryLocalMusicList(this.context);
                    iterator = musicList.iterator();
                    while (iterator.hasNext()) {
                        LocalMusicInfo musicInfo = (LocalMusicInfo) iterator.next();
                        // Files under the app root or cache directory are skipped. The separator
                        // is added so only paths inside those folders match: for a root "/x/app",
                        // "/x/app/a.mp3" is skipped but "/x/app2/a.mp3" is kept.
                        if (!(musicInfo.getFilePath().startsWith(AppConstants.APP_ROOT_DIR + File.separator) || musicInfo.getFilePath().startsWith(AppConstants.getCacheDirPath() + File.separator))) {
                            if (new File(musicInfo.getFilePath()).exists()) {
                                // Applies stored match results keyed by song id or match id. The
                                // current name, album and first artist stay as defaults when
                                // nothing is stored.
                                musicInfo.setMatchId(ScanMusicActivity.getMatchAllSp().getLong(String.valueOf(musicInfo.getId()), 0));
                                musicInfo.getAlbum().setName(ScanMusicActivity.getAlbumSp().getString(String.valueOf(musicInfo.getMatchId()), musicInfo.getAlbum().getName()));
                                musicInfo.setMusicName(ScanMusicActivity.getMusicNameSp().getString(String.valueOf(musicInfo.getMatchId()), musicInfo.getMusicName()));
                                if (musicInfo.getArtists().size() > 0) {
                                    musicInfo.getArtists().get(0).setName(ScanMusicActivity.getArtistSp().getString(String.valueOf(musicInfo.getMatchId()), musicInfo.getArtists().get(0).getName()));
                                }
                                // A non-zero return from saveLocalMusic counts as saved. Saved
                                // songs with no match id are collected for matching, and those
                                // that are not HQ are counted.
                                if (LocalMusicManager.getInstance().saveLocalMusic(musicInfo, ScanMusicActivity.getRemoveSp().contains(String.valueOf(musicInfo.getId())), false, false) != 0) {
                                    if (musicInfo.getMatchId() <= 0) {
                                        notHQMusics.add(musicInfo);
                                    }
                                    if (!musicInfo.isHQ()) {
                                        notHQMusicCount++;
                                    }
                                }
                            }
                        }
                    }
                    // musicCount is the number of unmatched songs, not of all songs. The event is
                    // logged 2 minutes later, and its non-HQ count is captured before the
                    // downloads loop below adds to it.
                    musicCount = notHQMusics.size();
                    final int finalMusicCount = musicCount;
                    final int finalNotHQMusicCount = notHQMusicCount;
                    NeteaseMusicApplication.getInstance().getGlobalHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventLogger.logWithArgs("initLocalMusic", new Object[]{"musicCount", Integer.valueOf(finalMusicCount), "hqCount", Integer.valueOf(finalNotHQMusicCount)});
                        }
                    }, 120000);
                    Collection<LocalMusicInfo> downloads = NeteaseMusicApplication.getInstance().getDownloadManager().getDownloadedMusics();
                    iterator = downloads.iterator();
                    while (iterator.hasNext()) {
                        LocalMusicInfo dowload = (LocalMusicInfo) iterator.next();
                        if (TextFileUtils.isFileExists(new File(dowload.getFilePath()))) {
                            // Bitrate is file bytes times 8 divided by duration, truncated, then
                            // multiplied by 1000. Example: 4,000,000 bytes over a duration of
                            // 200,000 gives 160, which is stored as 160000.
                            dowload.setBitrate(((int) ((((double) new File(dowload.getFilePath()).length()) * 8.0d) / ((double) dowload.getDuration()))) * 1000);
                            // Downloaded songs are stored as matched to their own id.
                            dowload.setMatchId(dowload.getId());
                            dowload.setRealMatchId(dowload.getId());
                            LocalMusicManager.getInstance().saveDownloadedMusic(dowload, false, true);
                            if (!dowload.isHQ()) {
                                notHQMusicCount++;
                            }
                        }
                    }
                    // Only the first-import path sends this broadcast, clears the import flag and
                    // uploads the installed package list.
                    LocalBroadcastManager.getInstance(LoadingActivity.this).sendBroadcast(new Intent("com.netease.cloudmusic.action.LOCAL_MUSIC_INIT_DONE"));
                    AppPreferences.getPreferences().edit().putBoolean("needLoadLocalMusicFromSystem", false).commit();
                    new InstalledPackagesTask(this.context).doExecute(new Void[0]);
                }
                NeteaseMusicUtils.logDebug(LoadingActivity.this.TAG, ">> not loading finish , notHQMusicCount:" + notHQMusicCount);
                AppPreferences.getPreferences().edit().putInt("localMusicLoadingState", 0).commit();
                ApiClient.getInstance().reportRomInfo(PrefsUtils.isMiui(), Build.MANUFACTURER);
                EventLogger.logJson("proxyAnalysis", JsonFileUtils.buildJsonString(new String[]{"msg", "domainWhiteList:" + DataPackageManager.getDomainWhiteList()}));
                // When the first match has not run yet and this scan found no unmatched songs,
                // stored local songs without a match id are matched instead. With no network, the
                // flag stays true so a later launch retries. When nothing needs matching, the flag
                // is cleared.
                if (AppPreferences.getPreferences().getBoolean("firstOpenLocalMusic2", true)) {
                    if (notHQMusics.size() == 0) {
                        iterator = LocalMusicManager.getInstance().queryLocalMusics(Boolean.valueOf(false), null).iterator();
                        while (iterator.hasNext()) {
                            LocalMusicInfo dowload = (LocalMusicInfo) iterator.next();
                            if (dowload.getMatchId() <= 0) {
                                notHQMusics.add(dowload);
                            }
                        }
                    }
                    if (notHQMusics.size() > 0) {
                        if (ConnectionUtils.isNetworkAvailable()) {
                            LocalMusicMatchTask matchTask = new LocalMusicMatchTask(LoadingActivity.this, null);
                            matchTask.enableForce();
                            matchTask.setMatchCallback(new LocalMusicMatchTask.MatchCallback() {
                                @Override
                                public void onMatch(boolean result, Context context) {
                                    if (result) {
                                        LocalBroadcastManager.getInstance(LoadingActivity.this).sendBroadcast(new Intent("com.netease.cloudmusic.action.LOCAL_MUSIC_INIT_DONE"));
                                    }
                                }
                            });
                            matchTask.doExecute(new List[]{notHQMusics});
                            AppPreferences.getPreferences().edit().putBoolean("firstOpenLocalMusic2", false).commit();
                        }
                    } else {
                        AppPreferences.getPreferences().edit().putBoolean("firstOpenLocalMusic2", false).commit();
                    }
                }
                // Reads a saved separator-joined id list. It is removed before matching so it is
                // used only once. One id that does not parse throws into the catch and skips the
                // rest of the try block.
                String savedIds = AppPreferences.getPreferences().getString("", "");
                if (StringUtils.isNotBlank(savedIds) && ConnectionUtils.isNetworkAvailable()) {
                    List<Long> aIds = new ArrayList<>();
                    String[] idStrings = savedIds.split(AppConstants.ID_SEPARATOR);
                    int idCount = idStrings.length;
                    index = 0;
                    while (index < idCount) {
                        aIds.add(Long.valueOf(Long.parseLong(idStrings[index])));
                        index++;
                    }
                    AppPreferences.getPreferences().edit().remove("").commit();
                    LocalMusicMatchTask matchTask = new LocalMusicMatchTask(LoadingActivity.this, null);
                    matchTask.setMatchCallback(new LocalMusicMatchTask.MatchCallback() {
                        @Override
                        public void onMatch(boolean result, Context context) {
                            if (result) {
                                LocalBroadcastManager.getInstance(LoadingActivity.this).sendBroadcast(new Intent("com.netease.cloudmusic.action.LOCAL_MUSIC_INIT_DONE"));
                            }
                        }
                    });
                    matchTask.doExecute(new List[]{LocalMusicManager.getInstance().queryLocalMusicsByIds(aIds)});
                }
                PinyinUtils.initDictionary("");
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // Placed after the try block, so the activeclient event is logged even when the scan
            // fails.
            EventLogger.logWithArgs("activeclient", new Object[]{"source", AppConstants.CHANNEL, "device", NeteaseMusicUtils.getDeviceModel(), "resolution", NeteaseMusicUtils.getResolution(), "carrier", NetworkUtils.getCarrierName(), "network", NeteaseMusicUtils.getNetworkType(true), "flowfree", Integer.valueOf(DataPackageManager.isFlowFree() ? 1 : 0), "brand", Build.BRAND, "manufacturer", Build.MANUFACTURER});
            return null;
        }

        protected void onResult(Void result) {
        }
    }

    /**
     * Uploads the names of installed packages, leaving out null names and those starting with
     * "com.android.". Failures are printed and logged as an event.
     */
    private static class InstalledPackagesTask extends NeteaseAsyncTask {
        @Override
        protected void realOnPostExecute(Object result) {
            onResult((Void) result);
        }

        @Override
        protected Object runInBackground(Object[] params) {
            return uploadInstalledPackages((Void[]) params);
        }

        public InstalledPackagesTask(Context context) {
            super(context);
        }

        protected Void uploadInstalledPackages(Void... params) {
            try {
                List<String> packageNames = new ArrayList<>();
                for (PackageInfo pi : this.context.getPackageManager().getInstalledPackages(0)) {
                    if (!(pi.packageName == null || pi.packageName.startsWith("com.android."))) {
                        packageNames.add(pi.packageName);
                    }
                }
                ApiClient.getInstance().uploadInstalledPackages(packageNames);
            } catch (Throwable t) {
                t.printStackTrace();
                EventLogger.logWithArgs("installedPackageError", new Object[]{"", t.toString()});
            }
            return null;
        }

        protected void onResult(Void result) {
        }
    }

    /**
     * Migrates legacy data while a progress dialog is shown. On success it resumes normal startup
     * through handleLaunchIntent; on failure it ends the launch.
     */
    class UpgradeDataTask extends NeteaseAsyncTask {
        private MaterialDialog progressDialog;
        /**
         * Running sum of reported progress increments, capped at 99. The dialog is moved only by
         * whole steps.
         */
        private double progressValue = 0.0d;
        private Intent launchIntent;
        private ProgressListener progressListener;

        @Override
        protected void realOnPostExecute(Object result) {
            onMigrationDone((Boolean) result);
        }

        @Override
        protected void realOnProgressUpdate(Object[] values) {
            onMigrationProgress((Double[]) values);
        }

        @Override
        protected Object runInBackground(Object[] params) {
            return migrateData((Void[]) params);
        }

        public UpgradeDataTask(Context context, Intent launchIntent) {
            super(context);
            this.launchIntent = launchIntent;
            // Passes each migration progress value to publishProgress so it reaches the dialog
            // through onMigrationProgress.
            this.progressListener = new ProgressListener() {
                @Override
                public void onProgress(double progress) {
                    UpgradeDataTask.this.publishProgress(new Double[]{Double.valueOf(progress)});
                }
            };
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MaterialDialog.Builder builder = DialogHelper.createThemedBuilder(this.context);
            builder.title(R.string.updateVersion).content(R.string.migrateData).cancelable(false).progress(false, 100, true);
            this.progressDialog = builder.show();
        }

        protected Boolean migrateData(Void... params) {
            boolean success = true;
            try {
                LegacyDataMigrator.migrateLegacyData(this.progressListener);
                // The flag is set to true only after the migration returns normally, so onCreate
                // skips the migration on later launches. A failure leaves the flag as it was.
                this.context.getSharedPreferences("version_update", 0).edit().putBoolean("update_to_v32_suc", true).commit();
            } catch (Throwable e) {
                e.printStackTrace();
                success = false;
            }
            return Boolean.valueOf(success);
        }

        protected void onMigrationDone(Boolean result) {
            // On failure the activity shows a toast and finishes. The flag was not set, so the
            // next launch tries the migration again.
            if (result.booleanValue()) {
                LoadingActivity.this.handleLaunchIntent(this.launchIntent);
                this.progressDialog.dismiss();
                return;
            }
            PlaybackDialogs.showToast(R.string.updateVersionFailed);
            LoadingActivity.this.finish();
        }

        protected void onMigrationProgress(Double... values) {
            super.realOnProgressUpdate(values);
            // Example with 0.4 per update: after 1.2 the dialog is moved by 1, after 1.6 nothing
            // changes, and after 2.0 it is moved by 1 again. The cap at 99 keeps the bar below 100
            // until the dialog is dismissed.
            this.progressValue += values[0].doubleValue();
            if (this.progressValue > 99.0d) {
                this.progressValue = 99.0d;
            }
            int currentValue = this.progressDialog.getCurrentProgress();
            if (this.progressValue - ((double) currentValue) >= 1.0d) {
                this.progressDialog.incrementProgress((int) (this.progressValue - ((double) currentValue)));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.videoView != null) {
            this.videoView.releasePlayer();
        }
        this.jumpHandler.removeCallbacksAndMessages(null);
        if (this.adLoader != null) {
            this.adLoader.setAdListener((AdListener) null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Acts only while the video is playing: it saves the position, pauses playback and cancels
        // the countdown ticks by clearing all mainHandler callbacks.
        if (this.videoView != null && this.videoView.isVideoPlaying()) {
            this.videoWasPlaying = this.videoView.isVideoPlaying();
            this.videoPosition = this.videoView.getCurrentPosition();
            this.videoView.pauseVideo();
            this.mainHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes only when onPause saved a playing state and a position above 0.
        if (this.videoView != null && this.videoWasPlaying && this.videoPosition > 0) {
            this.videoView.seekVideoTo(this.videoPosition);
            this.videoView.startVideo();
            // Delay until the next whole second of the countdown
            int leftMillis = 1000 - (this.countdownMillis + this.videoPosition - this.adDurationMillis);
            // Example: adDurationMillis 5000, position 2300 and countdownMillis 3000 give
            // leftMillis 1000 - 300 = 700. The finish message comes in 2700 ms and the next tick
            // in 700 ms. Values outside 1 to 999 use a full second.
            scheduleAdFinish((long) (this.adDurationMillis - this.videoPosition));
            if (leftMillis <= 0 || leftMillis >= 1000) {
                this.mainHandler.postDelayed(this.countdownRunnable, 1000);
            } else {
                this.mainHandler.postDelayed(this.countdownRunnable, (long) leftMillis);
            }
        }
    }

    /**
     * Does nothing once adFinished is set. It replaces any pending message 0, and any positive
     * delay becomes 0 when an external uri is present.
     */
    private void scheduleAdFinish(long delayed) {
        if (!this.adFinished) {
            if (this.jumpHandler.hasMessages(0)) {
                this.jumpHandler.removeMessages(0);
            }
            if (delayed > 0 && StringUtils.isNotBlank(this.externalUri)) {
                delayed = 0;
            }
            this.jumpHandler.sendEmptyMessageDelayed(0, delayed);
        }
    }

    @Override
    protected void startNetworkTasks() {
        if (!AppPreferences.getPreferences().getBoolean("needDisplayFlowPrompt", true) || !NeteaseMusicUtils.isMobileNetwork()) {
            super.startNetworkTasks();
        }
    }

    @Override
    protected boolean needToolbar() {
        return false;
    }

    @Override
    protected void initToolbar() {
    }

    /**
     * Posts the launch to a new Handler, which needs a Looper on the calling thread, so the
     * activity starts after the current message. The given uri becomes the intent data and later
     * externalUri.
     */
    public static void start(final Context context, final Uri uri) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, LoadingActivity.class);
                intent.setData(uri);
                context.startActivity(intent);
            }
        });
    }
}
