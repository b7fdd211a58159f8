/*
 * Sets up each app process according to the kind found from its process name: type 1 for a name
 * without a colon, type 3 and type 2 for names ending in the playProcess and browserProcess
 * strings, and 100 for a process that returns at once. In the main process it binds to PlayService
 * and registers a callback. Each message from that callback is posted to a main-thread handler,
 * which keeps the current track, program, position and source as shared state and then forwards
 * the message to the resumed PlayControlActivity. Activity lifecycle callbacks turn resumes and
 * pauses into foreground and background events for registered listeners, with a one-second delay
 * before a background event. Broadcast receivers keep the network type, data-package state, theme,
 * crash user id and a track cache map in step across processes. Version upgrade steps run once for
 * each version crossed.
 */
package com.netease.cloudmusic;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.MemoryFile;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.StrictMode;
import android.os.TransactionTooLargeException;
import android.support.multidex.MultiDex;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.netease.ad.AdCore;
import com.netease.analytics.Analytics;
import com.netease.cloudmusic.activity.MainActivity;
import com.netease.cloudmusic.activity.PlayControlActivity;
import com.netease.cloudmusic.activity.PlayerActivity;
import com.netease.cloudmusic.activity.PlayerProgramActivity;
import com.netease.cloudmusic.activity.PlayerRadioActivity;
import com.netease.cloudmusic.activity.RedirectActivity;
import com.netease.cloudmusic.activity.ThemeDetailActivity;
import com.netease.cloudmusic.aidl.PlayControlCallback;
import com.netease.cloudmusic.aidl.PlayController;
import com.netease.cloudmusic.aidl.PlayControllCallbackObject;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.log.DebugLogger;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.module.alarm.AlarmManagerHelper;
import com.netease.cloudmusic.module.datapackage.DataPackageManager;
import com.netease.cloudmusic.module.floatlyric.FloatLyricManager;
import com.netease.cloudmusic.module.push.PushManager2;
import com.netease.cloudmusic.service.PlayNannyService;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.service.connection.ServiceConnector;
import com.netease.cloudmusic.service.download.DownloadManager;
import com.netease.cloudmusic.service.upload.UploadManager;
import com.netease.cloudmusic.dao.DownloadDao;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.CustomThemeManager;
import com.netease.cloudmusic.theme.core.ThemeConstants;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.ConfigFile;
import com.netease.cloudmusic.utils.CrashHandler2;
import com.netease.cloudmusic.utils.DebugModeUtils;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.DomainSelector;
import com.netease.cloudmusic.utils.EventLogger;
import com.netease.cloudmusic.utils.FileUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.HttpDnsManager;
import com.netease.cloudmusic.utils.LegacyDataMigrator;
import com.netease.cloudmusic.utils.LyricLoaderManager;
import com.netease.cloudmusic.utils.MessageHandler;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.PlayHelper;
import com.netease.cloudmusic.utils.StringUtils;
import com.netease.mam.agent.android.instrumentation.HttpInstrumentation;
import com.netease.nis.bugrpt.CrashHandler;
import com.netease.nis.bugrpt.ReLinker;
import com.netease.nis.bugrpt.UserStrategy;
import com.netease.wakeup.WakeUpManager;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * application主类, 负责与播放服务交换信息.
 */
public class NeteaseMusicApplication extends Application implements
        Application.ActivityLifecycleCallbacks {
    public static final String TAG = NeteaseMusicApplication.class.getName();
    private static NeteaseMusicApplication sInstance = null;

    {
        // Set in an instance initializer, so the reference exists as soon as the system constructs
        // the Application, before attachBaseContext and onCreate run; getInstance depends on this.
        sInstance = this;
    }

    /**
     * 运行进程
     */
    private int processType;
    /**
     * Non-null once initCrashHandler has run; it is the guard that lets that method set things up
     * at most once, and lets updateCrashUserId do nothing before then.
     */
    private UserStrategy userStrategy;
    /**
     * The delayed background check posted by onActivityPaused, kept so that a later pause or
     * resume can remove it from uiHandler before it fires.
     */
    private Runnable pendingBackgroundCheck;
    /**
     * Created only in the main process (type 1) and null elsewhere; isPlayServiceConnected,
     * startCoreServices and release check for null before using it.
     */
    private ServiceConnector playServiceConnection;
    /**
     * Connection to PlayNannyService, also created only in the main process; its disconnect
     * callback connects it again.
     */
    private ServiceConnector nannyServiceConnection;

    private boolean carMode;

    /**
     * Playback position as last reported by the play service in messages 50 and 51.
     */
    private int playPosition;

    /**
     * 当前活动的任务
     */
    private Activity currentActivity;

    /**
     * Set from message 51: the MusicInfo itself for most player types, or the program's main song
     * for types 1 and 8; null for type 3 and after resetPlayState.
     */
    private MusicInfo currentMusic;

    /**
     * Main process only (null elsewhere): maps a track id to the set of (bitrate, md5) pairs
     * announced by cache broadcasts; the outer map is concurrent, and each inner HashSet is
     * changed only by musicCacheReceiver on the main thread.
     */
    public ConcurrentHashMap<Long, Set<Pair<Integer, String>>> musicCacheMap;

    /**
     * Set only for player types 1 and 8 by message 51; message 29 changes its liked state and
     * count in place.
     */
    private Program currentProgram;

    /**
     * Created on first use in getDownloadManager.
     */
    private DownloadManager downloadManager;
    /**
     * Never assigned in the play process (type 3), so getThemeManager and its three aliases return
     * null there.
     */
    private ThemeResourceManager themeManager;

    /**
     * Runs on the GlobalHandlerThread started in onCreate, so work posted here runs off the main
     * thread, one task at a time in posting order.
     */
    private MessageHandler globalHandler;

    /**
     * The source of the current track, taken from currentMusic in message 51 and cleared by
     * resetPlayState; getPlaySourceName and getPlaySourceUrl read it.
     */
    private PlayExtraInfo playExtraInfo;

    /**
     * Set when the play service connects while no PlayControlActivity is current; the next such
     * activity to resume then requests message 51 and clears the flag.
     */
    private boolean pendingPlayerUpdate = false;

    /**
     * Reacts only to the connectOnlyInWiFI key it is registered for in onCreate.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener wifiPrefListener;

    /**
     * Message 400 with a null payload calls this.
     */
    public void clearSongPair() {
        this.songPair = null;
    }

    /**
     * Holds the first two entries of the last non-null message 400 payload; it is null until one
     * arrives and after clearSongPair.
     */
    public Pair<String, String> getSongPair() {
        return songPair;
    }

    private Pair<String, String> songPair = null;

    /**
     * Also used by the binder death handler and by onAppForeground when the play process is no
     * longer running.
     */
    public void rebindPlayService() {
        Log.d(TAG, ">>>reBindPlayService");
        playServiceConnection.connectWithReset(true);
    }

    /**
     * release passes true only after setExiting(true); onBinderConnected passes false.
     */
    public void unbindPlayService(boolean force) {
        Log.d(TAG, ">>>unBindPlayService");
        playServiceConnection.disconnect(force);
    }

    public void bindPlayService() {
        Log.d(TAG, ">>>bindPlayService");
        playServiceConnection.connect();
    }

    public boolean isPlayServiceConnected() {
        return playServiceConnection != null && playServiceConnection.isConnected();
    }

    /**
     * When the service is not connected the message is not queued, and the call only starts a
     * connection. onBinderConnected, or the pendingPlayerUpdate flag, then requests state again
     * with messages 49 and 51.
     */
    public void sendMessageToService(int what, int arg1, int arg2, Object obj) {
        DebugLogger.log(TAG, "sendMessageToService:" + playServiceConnection.isConnecting() + "," + playServiceConnection.isConnected() + "," + what);
        if (!playServiceConnection.isConnected()) {
            playServiceConnection.connect();
        } else {
            PlayHelper.getInstance().sendMessage(what, arg1, arg2, obj);
        }
    }

    /**
     * 获得Application对象
     *
     * @return Application对象
     */
    public static NeteaseMusicApplication getInstance() {
        // Throws instead of returning null, so a missing <application> manifest entry shows up at
        // the first call.
        if (sInstance == null) {
            throw new RuntimeException("NeteaseMusicApplication is not configured as <application>. Please check AndroidManifest.xml <application> section.");
        }
        return sInstance;
    }

    /**
     * A SecurityException is logged and reported as false, the same result as when no service was
     * stopped.
     */
    @Override
    public boolean stopService(Intent name) {
        boolean res = false;
        try {
            res = super.stopService(name);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * A SecurityException gives null. Any other failure is rethrown as a RuntimeException whose
     * message carries the intent and its extras. A TransactionTooLargeException is first logged as
     * event cm_16 with the intent and, when present, the extras.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public ComponentName startService(Intent service) {
        ComponentName res = null;
        try {
            res = super.startService(service);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            if (e instanceof TransactionTooLargeException) {
                Map<String, String> t = new HashMap<String, String>();
                t.put("service", service.toString());
                if (service.getExtras() != null) {
                    t.put("bundle", service.getExtras().toString());
                }
                EventLogger.logWithParams("cm_16", t);
            }
            e.printStackTrace();
            throw new RuntimeException(e.getMessage() + "," + e + "," + service + "," + service.getExtras());
        }
        return res;
    }


    /**
     * Runs in every process of the app. The steps shared by all matched processes come first, then
     * setup for each process type, and initDeferredServices last.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public void onCreate() {
        super.onCreate();
        // Loading AsyncTask here on the main thread makes its static setup happen on this thread
        // before any worker thread can load the class first.
        try {
            // 提前加载AsyncTask类
            HttpInstrumentation.forName(AsyncTask.class.getName());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // A type-100 process returns here without receivers, listeners or handlers, so every later
        // field keeps its default there.
        processType = detectProcessType();
        if (processType == 100) {
            return;
        }
        // Native libraries load only in the main (1) and play (3) processes; a failure shows a
        // toast and startup goes on.
        if (processType == 1 || processType == 3) {
            try {
                ReLinker.loadLibrary(this, "ijkffmpeg");
                ReLinker.loadLibrary(this, "fpGenerate");
            } catch (Throwable t) {
                PlaybackDialogs.showToastRes(this, R.string.cantInitSo);
                t.printStackTrace();
            }
        }
        // Registered before the listener below, so every resume and pause in this process drives
        // the foreground and background events.
        registerActivityLifecycleCallbacks(this);

        addAppStateListener(new AppStateListener() {

            @Override
            public void onAppForeground(Activity act) {
                DebugLogger.logObject(TAG, "onAppForeground >>>>>: " + act);
                PushManager2.getInstance().resumePush();
                if (FloatLyricManager.isFloatLyricEnabled()) {
                    sendBroadcast(new Intent("com.netease.cloudmusic.GONEKLOATLYRIC"));
                }
                // 当天还没看过开屏广告时重新打开主页
                if (com.netease.cloudmusic.service.PlayService.isPlayerIdle() && !(act instanceof RedirectActivity)) {
                    // The reload is tried only when the player is idle and the activity is not a
                    // RedirectActivity. fromTime is today's midnight plus three hours and toTime
                    // is today's 23:59:59 plus three hours, so the window runs from 03:00 today to
                    // 02:59:59 tomorrow. Example: with the ad last seen at 01:00 today,
                    // lastFetchTime < fromTime, so after 03:00 the main page is reopened once.
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(System.currentTimeMillis());
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    long fromTime = cal.getTimeInMillis() + 3 * 60 * 60 * 1000;
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);
                    cal.set(Calendar.SECOND, 59);
                    long toTime = cal.getTimeInMillis() + 3 * 60 * 60 * 1000;

                    long lastFetchTime = AppPreferences.getPreferences().getLong("lastSeenLoadingAdTime", 0L);
                    long lastReloadTime = AppPreferences.getPreferences().getLong("lastReloadToSeeLoadingAdTime", 0L);
                    if (System.currentTimeMillis() > fromTime && (lastFetchTime < fromTime || lastFetchTime > toTime) &&
                            (lastReloadTime < fromTime || lastReloadTime > toTime)) {
                        // The reload time is saved before MainActivity starts, so a later
                        // foreground event in the same window sees it and does not reload again;
                        // the return skips the play-process check below.
                        DeviceUtils.commitPreferences(AppPreferences.getPreferences().edit().putLong("lastReloadToSeeLoadingAdTime", System.currentTimeMillis()));
                        MainActivity.startForExitWithLoading(act, false, true, false, true);
                        return;
                    }
                }

                // In the main process, a play process that has stopped running is bound again.
                if (isPlayProcess() && !com.netease.cloudmusic.service.PlayService.isPlayProcessRunning()) {
                    NeteaseMusicApplication.getInstance().rebindPlayService();
                }
            }

            @Override
            public void onAppBackground(Activity act) {
                // The float lyric is shown only when the user setting allows it; then queued
                // events are asked to upload, and HTTP DNS and push are told the app left the
                // foreground.
                DebugLogger.logObject(TAG, "onAppBackground >>>>>: " + act);
                if (!NeteaseMusicUtils.shouldHideFloatLyric() && FloatLyricManager.isFloatLyricEnabled()) {
                    sendBroadcast(new Intent("com.netease.cloudmusic.VISUALKLOATLYRIC"));
                }
                EventLogger.getInstance().requestUpload();
                HttpDnsManager.getInstance().onAppBackground();
                PushManager2.getInstance().pauseIfOfflineDisabled();
            }
        });

        // 配置文件中有下载目录而偏好中没有时, 使用配置文件中的下载目录
        AppConstants.initDirectories(this);
        // The download directory is kept both in the config file and in the preferences. When only
        // the config file has it, it is adopted if it matches a known storage mount. When only the
        // preferences have it, it is written back to the config file.
        String dir = ConfigFile.getInstance().getValue(
                "musicDownloadDirectory");
        if (StringUtils.isNotBlank(dir)
                && !AppPreferences.getPreferences().contains(
                "musicDownloadDirectory")) {
            List<String> externalMounts = NeteaseMusicUtils.getStorageMounts();
            // From API 19 the second entry of getExternalFilesDirs is the secondary storage's app
            // folder, and cutting it at /Android/data/<package> gives that storage's root; e.g.
            // /storage/sdcard1/Android/data/<package>/files/Documents gives /storage/sdcard1.
            if (Build.VERSION.SDK_INT >= 19) {
                File[] dirs = getExternalFilesDirs(Environment.DIRECTORY_DOCUMENTS);
                if (dirs != null && dirs.length > 1 && dirs[1] != null) {
                    externalMounts.add(dirs[1].getAbsolutePath().substring(0, dirs[1].getAbsolutePath().indexOf("/Android/data/" + getPackageName())));
                }
            }

            // initDirectories runs a second time because the preferred directory has just changed.
            if (externalMounts.contains(dir)) {
                DeviceUtils.commitPreferences(AppPreferences.getPreferences().edit()
                        .putString("musicDownloadDirectory", dir));
                AppConstants.initDirectories(this);
            }
        } else if (StringUtils.isBlank(dir)
                && AppPreferences.getPreferences().contains(
                "musicDownloadDirectory")) {
            ConfigFile.getInstance()
                    .setValue(
                            "musicDownloadDirectory",
                            AppPreferences.getPreferences().getString(
                                    "musicDownloadDirectory", ""))
                    .flush();
        }

        // Only the network rule is set; every other thread-policy rule comes from the builder's
        // defaults.
        if (Build.VERSION.SDK_INT >= 9) {
            // 允许在主线程做网络操作
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .permitNetwork().build());
        }

        Log.d(TAG,
                "in NeteaseMusicApplication onCreate, Process:"
                        + processType);
        // The thread is not quit here, and globalHandler keeps using its looper for the life of
        // the process.
        HandlerThread thread = new HandlerThread("GlobalHandlerThread");
        thread.start();
        globalHandler = new MessageHandler(thread.getLooper());
        // The type is read before the connectivity receiver is registered, so that receiver
        // compares its first broadcast against the current type and does nothing when the type is
        // unchanged; a failure leaves networkType at 0.
        try {
            DataPackageManager.init();
            NetworkInfo networkInfo = NetworkUtils.getActiveNetworkInfo2();
            networkType = NetworkUtils.getNetworkTypeFromInfo(networkInfo);
            if (networkType == 1) {
                DataPackageManager.onApnChanged(networkInfo.getExtraInfo());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Acts only when the type differs from the last one seen: domain priorities reset, and
        // push pauses on type 1 and resumes on any other type.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo networkInfo = NetworkUtils.getActiveNetworkInfo2();
                int type = NetworkUtils.getNetworkTypeFromInfo(networkInfo);
                if (type != networkType) {
                    DomainSelector.resetPriorities();
                    if (type == 1) {
                        DataPackageManager.onApnChanged(networkInfo.getExtraInfo());
                        PushManager2.getInstance().pausePush();
                    } else {
                        PushManager2.getInstance().resumePush();
                    }
                    // In the main process, with a non-zero type and a carrier network or an active
                    // or pending data package, the package status is fetched on a worker thread.
                    if (type != 0
                            && processType == 1
                            && (DataPackageManager.isCarrierNetwork() || DataPackageManager.isActiveOrPending())) {
                        NeteaseAsyncTask.submit(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    DataPackageManager.fetchStatus();
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                        });
                    }
                    // networkType still holds the previous type at this point, so this runs on a
                    // change from type 0 to a connected network.
                    if (networkType == 0 && processType == 1 && networkInfo != null && networkInfo.isConnected()) {
                        LyricLoaderManager.getInstance().uploadPendingAdjustments();
                    }

                    // lastType is captured before the field changes, so listeners get both old and
                    // new values; the loop holds the same list lock that addNetworkListener and
                    // removeNetworkListener take.
                    int lastType = networkType;
                    networkType = type;
                    synchronized (networkListeners) {
                        int len = networkListeners.size();
                        for (int i = 0; i < len; i++) {
                            networkListeners.get(i).onNetworkChanged(lastType, networkType);
                        }
                    }
                }
            }
        }, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The default of 100 matches no running process type. A process therefore skips
                // only broadcasts tagged with its own type and applies those tagged by other
                // processes, and senders need the DATA_PACKAGE permission.
                if (intent.getIntExtra("process", 100) != processType) {
                    DataPackageManager.updateStatusSilently(intent.getIntExtra("status", 0),
                            intent.getIntExtra("type", -1), intent.getStringExtra("cellphone"));
                }
            }
        }, new IntentFilter("com.netease.cloudmusic.action.UPDATE_DATA_PACKAGE_STATUS"), "com.netease.cloudmusic.permission.DATA_PACKAGE", null);

        // Proxy and auth updates are received in every process except the main one.
        if (processType != 1) {
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    DataPackageManager.applyProxyConfig(intent.getIntExtra("type", -1),
                            intent.getStringExtra("proxy"));
                }
            }, new IntentFilter("com.netease.cloudmusic.action.UPDATE_DATA_PACKAGE_PROXY"), "com.netease.cloudmusic.permission.DATA_PACKAGE", null);

            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    DataPackageManager.applyUnicomAuth(intent.getStringExtra("auth"));
                }
            }, new IntentFilter("com.netease.cloudmusic.action.UPDATE_DATA_PACKAGE_AUTH"), "com.netease.cloudmusic.permission.DATA_PACKAGE", null);
        }

        // Pairs with notifyCrashUserIdChanged: each process that registered this receiver reads
        // the user id again from SessionManager.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NeteaseMusicUtils.setCrashUserId(SessionManager.getInstance().getUserId());
            }
        }, new IntentFilter("com.netease.cloudmusic.action.UPDATE_CRASH_HANDLER_USERID"));

        // Turning wifi-only off resumes analytics upload; when Analytics is null only ads and push
        // are updated.
        wifiPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                boolean wifiOnly = sharedPreferences.getBoolean("connectOnlyInWiFI", false);
                Analytics analytics = Analytics.getInstance();
                if (analytics != null) {
                    analytics.setWifiOnly(wifiOnly);
                    if (!wifiOnly) {
                        Analytics.getInstance().resumeUpload();
                    }
                }
                AdCore.getInstance(NeteaseMusicApplication.this).setWifiOnly(wifiOnly);
                if (wifiOnly) {
                    PushManager2.getInstance().pausePush();
                } else {
                    PushManager2.getInstance().resumePush();
                }
            }
        };
        // The key list limits the listener to this one key, and the cast requires AppPreferences
        // to return a TreasurePreferences.
        ArrayList<String> keys = new ArrayList<String>();
        keys.add("connectOnlyInWiFI");
        ((org.xjy.android.treasure.TreasurePreferences) AppPreferences.getPreferences()).registerOnSharedPreferenceChangeListener(wifiPrefListener, keys);

        // Changes to DEBUGLOG and FOREGROUND_ACTIVITY_VISUAL in the DebugModeUtils preferences go
        // to settingsPrefListener.
        keys = new ArrayList<String>();
        keys.add("DEBUGLOG");
        keys.add("FOREGROUND_ACTIVITY_VISUAL");
        DebugModeUtils.getPreferences().registerOnSharedPreferenceChangeListener(settingsPrefListener, keys);

        // A theme id left in additional_perfer_file is moved to the theme preferences and removed
        // from the old file, so the move happens only once.
        if (processType == 1) {
            SharedPreferences prefs = DeviceUtils.getPreferences("additional_perfer_file");
            int savedThemeId = prefs.getInt("current_theme", 0);
            if (savedThemeId > 0) {
                ThemeConstants.getPreferences().edit().putInt("current_theme", savedThemeId).commit();
                prefs.edit().remove("current_theme").commit();
            }
            try {
                // On first open, a download.db left in BASE_DIR is copied to the app's database
                // path; upgradeTo24Time and downloadDBFileCopyed are written only if the copy
                // succeeds.
                if (AppPreferences.getPreferences().getBoolean("firstOpenApp", true)) {
                    File dbFile = getDatabasePath("download.db");
                    if (!dbFile.exists()) {
                        dbFile.getParentFile().mkdirs();
                    }
                    File source = new File(AppConstants.BASE_DIR, "download.db");
                    if (NeteaseMusicUtils.copyFile(source, dbFile, true)) {
                        SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
                        editor.putLong("upgradeTo24Time", System.currentTimeMillis());
                        editor.putBoolean("downloadDBFileCopyed", true).commit();
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // Theme changes arrive as a local broadcast inside this process; a missing theme_id
            // applies theme 0.
            LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    new ThemeDetailActivity.ThemeApplyTask(NeteaseMusicApplication.this).executeTask(
                            new Integer[]{
                                    intent.getIntExtra("theme_id", 0)
                            });
                }
            }, new IntentFilter("com.netease.cloudmusic.action.CHANGE_THEME"));
            UploadManager.getInstance().scheduleRetry(0);
        } else if (processType == 2) {
            // The browser process (2) reloads its theme resources on this broadcast; themeManager
            // is assigned a few lines below, before the main looper can deliver the broadcast.
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    themeManager.reload();
                }
            }, new IntentFilter("com.netease.cloudmusic.action.RESET_THEME_RESOURCE"));
        }
        // Every process except the play process (3) gets the theme manager.
        if (processType != 3) {
            themeManager = ThemeResourceManager.getInstance();
        }

        FrescoImageHelper.initialize(this);
        if (processType == 1) {
            // The map is created before its receiver is registered, because the receiver writes
            // into it.
            musicCacheMap = new ConcurrentHashMap<Long, Set<Pair<Integer, String>>>();
            IntentFilter cacheFilter = new IntentFilter();
            cacheFilter.addAction("com.netease.cloudmusic.action.MUSIC_CACHE_CHANGEADD");
            cacheFilter.addAction("com.netease.cloudmusic.action.MUSIC_CACHE_CHANGEREMOVE");
            cacheFilter.addAction("com.netease.cloudmusic.action.CLEAR_MUSIC_CACHE");
            registerReceiver(musicCacheReceiver, cacheFilter);

            // preVersion is the stored value when present. When only firstOpenApp exists it is
            // versionCode - 1, so just the current version's step runs; on a fresh install it
            // equals versionCode and no step runs. It is saved before the upgrades, so a step that
            // throws is not run again on the next start.
            try {
                SharedPreferences pref = AppPreferences.getPreferences();
                int versionCode = NeteaseMusicUtils.getVersionCode(this);
                int preVersion = versionCode;
                if (pref.contains("preVersion")) {
                    preVersion = pref.getInt("preVersion", 1);
                } else if (pref.contains("firstOpenApp")) {
                    preVersion--;
                }

                DeviceUtils.commitPreferences(AppPreferences.getPreferences().edit()
                        .putInt("preVersion", versionCode));
                runVersionUpgrades(preVersion, versionCode);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            upgradeThemeResources();

            // WakeUp is loaded only when no flow prompt is waiting, the same condition
            // initDeferredServices checks.
            if (!(NeteaseMusicUtils.needFlowPrompt() && AppPreferences
                    .getPreferences().getBoolean("needDisplayFlowPrompt", true))) {
                // loading CMWakeUp
                ReLinker.loadLibrary(this, "wakeup");
                WakeUpManager.setDebug(false);
                WakeUpManager.init(this);
            }

            // Created on the main thread, so messages posted from the binder thread are handled on
            // the main looper; it exists only in the main process.
            playerHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // For message 51, states[0] is the content, states[1] the position and
                        // states[4] the cached flag.
                        case 51:
                            playIndex = msg.arg1;
                            playerType = msg.arg2;
                            Object states[] = (Object[]) msg.obj;
                            Object content = states[0];
                            boolean currentIsCached = (Boolean) states[4];

                            playPosition = (Integer) states[1];

                            PlayHelper.getInstance().setCachedFlag(currentIsCached);

                            // Type 3 clears both. Types 1 and 8 read a Program and use its main
                            // song as currentMusic, and every other type reads a MusicInfo.
                            // Example: type 8 with a program gives getCoverUrl the main song's
                            // album cover.
                            if (playerType == 3) {
                                currentProgram = null;
                                currentMusic = null;
                            } else if (playerType == 1 || playerType == 8) {
                                if (content != null) {
                                    currentProgram = (Program) content;
                                    currentMusic = currentProgram.getMainSong();
                                } else {
                                    currentProgram = null;
                                    currentMusic = null;
                                }
                            } else {
                                currentMusic = (MusicInfo) content;
                                currentProgram = null;
                            }

                            playExtraInfo = currentMusic != null ? currentMusic.getMusicSource() : null;
                            PlayService.logTag("Application On Music Info:"
                                    + "song name：" + (currentMusic != null ? currentMusic.getMusicName() : ">>>>>>>>>>>>current music is null<<<<<<<<<<<")
                                    + "-------index:" + playIndex
                                    + "-------player type:" + playerType
                                    + "-------player state:" + currentIsCached);
                            break;
                        case 50:
                            playPosition = msg.arg1;
                            break;
                        case 310:
                            resetPlayState();
                            PlayHelper.getInstance().setCachedFlag(false);
                            break;
                        // Messages 3, 6 and 220 mark the current item as not cached; message 8
                        // marks it as cached.
                        case 3:
                        case 6:
                        case 220:
                            PlayHelper.getInstance().setCachedFlag(false);
                            break;
                        case 8:
                            PlayHelper.getInstance().setCachedFlag(true);
                            break;
                        // Only for player type 1: the like flag flips and the count moves by one,
                        // never below zero; e.g. unliking at count 0 leaves 0, and liking at 4
                        // gives 5.
                        case 29:
                            if (playerType == 1) {
                                currentProgram.setLiked(!currentProgram.isLiked());
                                currentProgram.setLikedCount(currentProgram.isLiked() ? currentProgram
                                        .getLikedCount() + 1 : (currentProgram.getLikedCount() - 1 >= 0 ? currentProgram
                                        .getLikedCount() - 1 : 0));
                            }
                            break;
                        // A null payload clears the pair and returns, so that message is not
                        // forwarded to the current activity.
                        case 400:
                            if (msg.obj == null) {
                                clearSongPair();
                                return;
                            }
                            ArrayList<String> value = (ArrayList<String>) msg.obj;
                            NeteaseMusicApplication.this.songPair = new Pair<String, String>(value.get(0), value.get(1));
                            break;
                    }
                    // Every other message, whether handled above or not, reaches the current
                    // PlayControlActivity after the state fields are updated, so the activity
                    // reads the new values.
                    if (currentActivity instanceof PlayControlActivity) {
                        PlayControlActivity act = (PlayControlActivity) currentActivity;
                        act.dispatchMessage(msg);
                    }
                }

            };

            // After binding, the callback is registered, and a death recipient binds again when
            // the service's process dies.
            playServiceConnection = new ServiceConnector(this, new Intent(this, PlayService.class), "PlayService") {
                @Override
                protected void onBinderConnected(IBinder service) {
                    Log.d(TAG, ">>>onServiceConnected:" + processType);
                    final PlayController controller = PlayController.Stub
                            .asInterface(service);
                    try {
                        unbindPlayService(false);
                        controller.registerListener(playControlCallback);
                        service.linkToDeath(new IBinder.DeathRecipient() {
                            @Override
                            public void binderDied() {
                                Log.d(TAG, ">>>onServiceDisconnected:" + processType);
                                rebindPlayService();
                            }
                        }, 0);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    // The cached flag goes back to null, the same value resetPlayState uses,
                    // before any state is requested.
                    PlayHelper.getInstance(controller).setCachedFlag(null);

                    // With a PlayControlActivity current, state is requested now (49, then 51);
                    // otherwise the request waits for the next such resume through
                    // pendingPlayerUpdate.
                    if (currentActivity != null) {
                        Log.d(TAG, ">>>onServiceConnected: currentActivity != null" + currentActivity.toString());
                        sendMessageToService(49, 0, 0, null);
                        sendMessageToService(51, 0, 0, null);
                    } else {
                        pendingPlayerUpdate = true;
                    }
                    // 把一块共享内存的文件描述符交给播放服务
                    try {
                        // A one-byte MemoryFile holding the value 1 is created, and its descriptor
                        // is read through the hidden getFileDescriptor method by reflection. Below
                        // API 14 it is wrapped with ParcelFileDescriptor's non-public constructor;
                        // from 14 on it is duplicated with dup. Any failure here is only logged.
                        byte[] buffer = {1};
                        MemoryFile memoryFile = new MemoryFile(null, buffer.length);
                        memoryFile.writeBytes(buffer, 0, 0, buffer.length);
                        Method method = MemoryFile.class.getDeclaredMethod("getFileDescriptor");
                        FileDescriptor fileDescriptor = (FileDescriptor) method
                                .invoke(memoryFile);
                        ParcelFileDescriptor descriptor;
                        if (Build.VERSION.SDK_INT < 14) {
                            Constructor<ParcelFileDescriptor> constructor = ParcelFileDescriptor.class
                                    .getDeclaredConstructor(FileDescriptor.class);
                            constructor.setAccessible(true);
                            descriptor = constructor.newInstance(fileDescriptor);
                        } else {
                            descriptor = ParcelFileDescriptor.dup(fileDescriptor);
                        }
                        PlayHelper.getInstance().sendDescriptor(descriptor);
                        // The local ParcelFileDescriptor is closed only when the service runs in
                        // another process; the MemoryFile is closed in both cases.
                        if (PlayHelper.getInstance().isServiceInOtherProcess()) {
                            descriptor.close();
                        }
                        memoryFile.close();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            };
            playServiceConnection.connect();

            // 守护服务断开后重新连接
            nannyServiceConnection = new ServiceConnector(this, new Intent(this, PlayNannyService.class), "PlayNannayService") {
                @Override
                protected void onBinderDisconnected() {
                    nannyServiceConnection.connect();
                }
            };
            nannyServiceConnection.connect();
            // themeManager is non-null here because this is the main process; the two usage events
            // report the current skin and the alarm ring settings.
            AlarmManagerHelper.init(this);
            EventLogger.logWithArgs("skinusing", new Object[]{"id", ThemeConstants.getCurrentThemeId(),
                    "type", themeManager.getThemeName(false)});
            EventLogger.logWithArgs("alarmringusing", new Object[]{"id", AlarmManagerHelper.getRingId(),
                    "type", AlarmManagerHelper.getRingType(), "on", AlarmManagerHelper.isAlarmOn()});
        }
        // Runs in every process that did not return early above.
        initDeferredServices();
    }

    /**
     * Posted to the global background thread. When no flow prompt is waiting, the crash handler
     * and HTTP DNS start there; otherwise both wait, and initCrashHandlerAsync can start the crash
     * handler later.
     */
    private void initDeferredServices() {
        globalHandler.post(new Runnable() {
            @Override
            public void run() {
                // 1 only when the needDisplayFlowPrompt preference (default true) and
                // needFlowPrompt both hold.
                int flowEnable = (AppPreferences.getPreferences().getBoolean("needDisplayFlowPrompt", true)
                        && NeteaseMusicUtils.needFlowPrompt()) ? 1 : 0;

                if (flowEnable == 0) {
                    initCrashHandler();
                    HttpDnsManager.init(NeteaseMusicApplication.this, isPlayProcess());
                }
            }
        });

    }

    /**
     * Starts the crash handler on the global thread when initDeferredServices skipped it; a later
     * call does nothing once userStrategy is set.
     */
    public void initCrashHandlerAsync() {
        globalHandler.post(new Runnable() {
            @Override
            public void run() {
                initCrashHandler();
            }
        });
    }

    /**
     * Order: CrashHandler2 becomes the default uncaught-exception handler first, then the strategy
     * gets its version suffix and user id before it is passed to CrashHandler.init.
     */
    private void initCrashHandler() {
        if (userStrategy == null) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler2(this, AppConstants.CRASH_DIR));
            userStrategy = new UserStrategy(this);
            userStrategy.setVersionSuffix("179085");
            updateCrashUserId();
            CrashHandler.init(this, userStrategy);
        }
    }

    /**
     * The id is turned into text by string concatenation; nothing happens before initCrashHandler
     * has created the strategy.
     */
    public void updateCrashUserId() {
        if (userStrategy != null) {
            userStrategy.setUserId(SessionManager.getInstance().getUserId() + "");
        }
    }

    /**
     * Every process that registered the matching receiver in onCreate, this one included, updates
     * its crash user id.
     */
    public void notifyCrashUserIdChanged() {
        sendBroadcast(new Intent("com.netease.cloudmusic.action.UPDATE_CRASH_HANDLER_USERID"));
    }

    /**
     * Runs once: the flag is cleared first. A non-official theme is reset to the default,
     * lockScreenPattern becomes 0 when the remote control was turned off (else 2 below API 14, 3
     * from 14), and local music records are cleared on a worker thread.
     */
    private void upgradeThemeResources() {
        SharedPreferences sp = AppPreferences.getPreferencesByName("update258File");
        if (sp.getBoolean("needUpgradeTo58", false)) {
            sp.edit().putBoolean("needUpgradeTo58", false).apply();
            ThemeResourceManager manager = ThemeResourceManager.getInstance();
            if (!manager.isOfficialRed()) {
                ThemeConstants.setCurrentTheme(0, -3, "", 0);
                manager.reload();
            }

            boolean rcDisabled = !AppPreferences.getPreferences().getBoolean("showRemoteControl", true);
            AppPreferences.getPreferences().edit()
                    .putInt("lockScreenPattern", rcDisabled ? 0 :
                            (Build.VERSION.SDK_INT < 14 ? 2 : 3)).apply();
            NeteaseAsyncTask.submit(new Runnable() {
                @Override
                public void run() {
                    LocalMusicManager.getInstance().clearLocalMusics();
                }
            });
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.d(TAG, "in onTerminate");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(TAG, "in onLowMemory");
    }

    /**
     * Only TRIM_MEMORY_COMPLETE clears Fresco's memory; other levels are just logged.
     */
    @Override
    public void onTrimMemory(int level) {
        Log.d(TAG, "in onTrimMemory:" + level);
        super.onTrimMemory(level);
        switch (level) {
            case TRIM_MEMORY_COMPLETE:
                FrescoImageHelper.trimMemory();
                break;
            default:
                break;
        }
    }

    public boolean isPlayProcess() {
        return processType == 1;
    }

    public int getProcessType() {
        return processType;
    }

    /**
     * Looks for this pid among the running processes, scanning from the end of the list. A name
     * with a colon is checked against the playProcess suffix before the browserProcess suffix. Any
     * other name, a null list, no match or an exception gives 100.
     */
    private int detectProcessType() {
        try {
            int pid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
            int startIndex = procInfos == null ? -1 : procInfos.size() - 1;
            for (int i = startIndex; i >= 0; --i) {
                ActivityManager.RunningAppProcessInfo procInfo = procInfos.get(i);
                if (procInfo.pid == pid) {
                    if (!procInfo.processName.contains(":")) {
                        return 1;
                    } else if (procInfo.processName.endsWith(getString(R.string.playProcess))) {
                        return 3;
                    } else if (procInfo.processName
                            .endsWith(getString(R.string.browserProcess))) {
                        return 2;
                    } else {
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return 100;
    }

    /**
     * Synchronized so that concurrent first calls create only one DownloadManager.
     */
    public synchronized DownloadManager getDownloadManager() {
        if (downloadManager == null) {
            downloadManager = new DownloadManager(this);
        }
        return downloadManager;
    }

    public ThemeResourceManager getThemeManager() {
        return themeManager;
    }

    public MessageHandler getGlobalHandler() {
        return globalHandler;
    }

    /**
     * getThemeManager, getThemeConfig, getThemeResources and getThemeResourceManager all return
     * the same field.
     */
    public ThemeResourceManager getThemeConfig() {
        return themeManager;
    }

    public ThemeResourceManager getThemeResources() {
        return themeManager;
    }

    public ThemeResourceManager getThemeResourceManager() {
        return themeManager;
    }

    /** Recolours for the current theme (night colours in night mode) */
    public CustomThemeManager getColorResolver() {
        return CustomThemeManager.getInstance();
    }

    public DownloadDao getDownloadDao() {
        return DownloadDao.getInstance();
    }

    public MusicInfo getPlayingMusic() {
        return getCurrentMusic();
    }

    public Program getPlayingProgram() {
        return getCurrentProgram();
    }

    public boolean isPlayerActive() {
        return hasPlayingItem();
    }

    public long getPlaySessionId() {
        return getCurrentPlayId();
    }

    /**
     * Null when no source is known for the current track.
     */
    public String getPlaySourceName() {
        return playExtraInfo != null ? playExtraInfo.getSourceName() : null;
    }

    /** The link to the page the playback came from: playlist, radio, album, artist; null for other sources */
    public String getPlaySourceUrl() {
        // Example: source type 9 with id 7 gives SCHEME followed by ://album/7; an id of 0 or
        // below, or another type such as 3, gives null.
        if (playExtraInfo == null || playExtraInfo.getSourceId() <= 0) {
            return null;
        }
        String page;
        switch (playExtraInfo.getSourceType()) {
            case 1:
                page = "playlist";
                break;
            case 2:
                page = "radio";
                break;
            case 9:
                page = "album";
                break;
            case 10:
                page = "artist";
                break;
            default:
                return null;
        }
        return AppConstants.SCHEME + "://" + page + "/" + playExtraInfo.getSourceId();
    }

    /** Handles one player event on the main thread, as the play service sends them */
    public void postPlayerEvent(int what, int arg1, int arg2, Object obj) {
        // Does nothing outside the main process, where playerHandler is never created.
        if (playerHandler != null) {
            playerHandler.sendMessage(playerHandler.obtainMessage(what, arg1, arg2, obj));
        }
    }

    /** After the login state changes: the session is read again from its file, and crash reports name the new user */
    public void refreshAccount() {
        // the push counts pulled for this user have no file: they stay (a new login drops them itself). Cleared under the
        // lock that getProfile holds: the main screen's profile load, started just before, read null between its check
        // of the cache and its read of it
        SessionManager session = SessionManager.getInstance();
        synchronized (session) {
            Object pushCounts = session.get("pushNewAll");
            session.clearCache();
            session.put("pushNewAll", pushCounts);
        }
        updateCrashUserId();
    }

    /** Connects to the play service once the main screen is up */
    public void startCoreServices() {
        if (playServiceConnection != null) {
            bindPlayService();
        }
    }

    /**
     * release reads this flag to decide whether to force the unbind.
     */
    private boolean exiting;

    public void setExiting(boolean exiting) {
        this.exiting = exiting;
    }

    /** Disconnects from the play service when the main screen closes; forced when the app exits */
    public void release() {
        // Cleared first, so player messages that arrive afterwards are not forwarded to the
        // closing activity.
        currentActivity = null;
        if (playServiceConnection != null) {
            unbindPlayService(exiting);
        }
    }

    /**
     * Volatile because the connectivity receiver writes it on the main thread while getNetworkType
     * can be called from any thread; it stays 0 if the startup read fails.
     */
    private volatile int networkType = 0;

    /**
     * Every access, in add, remove and dispatch, holds this list's own lock.
     */
    private ArrayList<NetworkChangeListener> networkListeners = new ArrayList<NetworkChangeListener>();

    public int getNetworkType() {
        return networkType;
    }

    /**
     * Called from the connectivity receiver with the previous and new type while the list lock is
     * held.
     */
    public interface NetworkChangeListener {
        void onNetworkChanged(int lastType, int curType);
    }

    public void addNetworkListener(NetworkChangeListener lis) {
        synchronized (networkListeners) {
            networkListeners.add(lis);
        }
    }

    public void removeNetworkListener(NetworkChangeListener lis) {
        synchronized (networkListeners) {
            networkListeners.remove(lis);
        }
    }

    /**
     * Runs each version's step once, in ascending order, for every version after prev up to cur;
     * e.g. prev 45 and cur 47 runs 46 then 47, and versions without a case do nothing. Steps
     * posted to the global handler or NeteaseAsyncTask finish after this method returns.
     */
    private void runVersionUpgrades(int prev, int cur) {
        for (int i = prev + 1; i <= cur; i++) {

            switch (i) {
                // The master offline switch is turned off only when all eight notification kinds
                // are off. The play mode moves into savePlayerSetting, and the user's Statistic
                // file is copied into STATISTIC_DIR when it is non-empty.
                case 22:
                    SharedPreferences pref = AppPreferences.getPreferences();
                    if (!pref.getBoolean("allowOfflinePrivateMessageNotify", true)
                            && !pref.getBoolean("allowOfflineCommentNotify", true)
                            && !pref.getBoolean("allowOfflineAtNotify", true)
                            && !pref.getBoolean("allowSubscriptionNotify", true)
                            && !pref.getBoolean("allowPlayListSharedNotify", true)
                            && !pref.getBoolean("allowDJRadioSubscriptionNotify", true)
                            && !pref.getBoolean("allowLikedNotify", true)
                            && !pref.getBoolean("allowNewFollowerNotify", true)) {
                        DeviceUtils.commitPreferences(pref.edit().putBoolean(
                                "allowOfflineNotify", false));
                    }
                    NeteaseMusicUtils.savePlayerSetting(2, getSharedPreferences(
                            "playerConfig", 0).getInt(
                            "playMode", NeteaseMusicUtils.PLAY_MODE_LIST));
                    File file = new File(AppConstants.BASE_DIR + File.separator + "Statistic"
                            + File.separator
                            + SessionManager.getInstance().getProfile().getUserId());
                    if (file.exists() && file.length() > 0) {
                        FileUtils
                                .copyFile(file.getAbsolutePath(), AppConstants.STATISTIC_DIR
                                        + File.separator
                                        + SessionManager.getInstance().getProfile().getUserId(), false);
                    }

                    getGlobalHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            NeteaseMusicUtils.upgradeLegacyData();
                        }
                    });
                    break;
                // Records when the version-24 step ran, the same key the first-open database copy
                // writes.
                case 24:
                    AppPreferences.getPreferences().edit().putLong("upgradeTo24Time", System.currentTimeMillis()).commit();
                    break;
                // Versions 32 and 38 reset their success flags to false in the version_update
                // preferences.
                case 32:
                    getSharedPreferences("version_update", 0)
                            .edit()
                            .putBoolean("update_to_v32_suc",
                                    false).commit();
                    break;
                case 38:
                    getSharedPreferences("version_update", 0)
                            .edit()
                            .putBoolean("migrate_theme_resources_suc",
                                    false).commit();
                    break;
                // Versions 39 and 44 run their migrations off the main thread, and a failure there
                // is only logged.
                case 39:
                    NeteaseAsyncTask.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                LegacyDataMigrator.initThemeFolders();
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    });
                    break;
                case 44:
                    getGlobalHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                LegacyDataMigrator.runPlayHistoryMigration();
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    });
                    break;
                // Theme folders 1 and 2 modified before a fixed cutoff are treated as invalid. If
                // the invalid one is in use, the default theme is set and reloaded before the
                // folders are deleted.
                case 46:
                    NeteaseAsyncTask.submit(new Runnable() {
                        @Override
                        public void run() {
                            File theme1 = new File(ThemeConstants.THEME_DIR, "1");
                            File theme2 = new File(ThemeConstants.THEME_DIR, "2");
                            boolean invalidTheme1 = theme1.exists() && theme1.lastModified() < 1426666860000L;
                            boolean invalidTheme2 = theme2.exists() && theme2.lastModified() < 1426666860000L;

                            if (invalidTheme1 && ThemeConstants.getCurrentThemeId() == 1) {
                                ThemeConstants.setCurrentTheme(0, -3, "", 0);
                                getThemeManager().reload();
                            } else if (invalidTheme2 && ThemeConstants.getCurrentThemeId() == 2) {
                                ThemeConstants.setCurrentTheme(0, -3, "", 0);
                                getThemeManager().reload();
                            }
                            if (invalidTheme1) {
                                NeteaseMusicUtils.deleteFile(theme1, true);
                            }
                            if (invalidTheme2) {
                                NeteaseMusicUtils.deleteFile(theme2, true);
                            }
                        }
                    });
                    break;
                // The same check as in version 46, for folders 3, 2, 5 and 8 with a later cutoff;
                // the toast is posted to the main looper because this code runs on a worker
                // thread.
                case 47:
                    NeteaseAsyncTask.submit(new Runnable() {
                        @Override
                        public void run() {
                            File theme3old = new File(ThemeConstants.THEME_DIR, "3");
                            File theme2old = new File(ThemeConstants.THEME_DIR, "2");
                            File theme5old = new File(ThemeConstants.THEME_DIR, "5");
                            File theme8old = new File(ThemeConstants.THEME_DIR, "8");

                            boolean invalidTheme3old = theme3old.exists() && theme3old.lastModified() < 1429783200000L;
                            boolean invalidTheme2old = theme2old.exists() && theme2old.lastModified() < 1429783200000L;
                            boolean invalidTheme5old = theme5old.exists() && theme5old.lastModified() < 1429783200000L;
                            boolean invalidTheme8old = theme8old.exists() && theme8old.lastModified() < 1429783200000L;

                            if (invalidTheme3old && ThemeConstants.getCurrentThemeId() == 3
                                    || invalidTheme2old && ThemeConstants.getCurrentThemeId() == 2
                                    || invalidTheme5old && ThemeConstants.getCurrentThemeId() == 5
                                    || invalidTheme8old && ThemeConstants.getCurrentThemeId() == 8
                                    ) {
                                ThemeConstants.setCurrentTheme(0, -3, "", 0);
                                getThemeManager().reload();
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        PlaybackDialogs.showToastResId(R.string.deleteOldThemeToast);
                                    }
                                });
                            }
                            if (invalidTheme3old) {
                                NeteaseMusicUtils.deleteFile(theme3old, true);
                            }
                            if (invalidTheme2old) {
                                NeteaseMusicUtils.deleteFile(theme2old, true);
                            }
                            if (invalidTheme5old) {
                                NeteaseMusicUtils.deleteFile(theme5old, true);
                            }
                            if (invalidTheme8old) {
                                NeteaseMusicUtils.deleteFile(theme8old, true);
                            }

                        }
                    });
                    break;
                // Moves selectedPlatform into binded_account as share_record after dropping one
                // trailing comma, e.g. "a,b," becomes "a,b"; expired_platforms_key is removed
                // either way.
                case 49:
                    NeteaseAsyncTask.submit(new Runnable() {
                        @Override
                        public void run() {
                            SharedPreferences.Editor preEditor = DeviceUtils.getPreferences("binded_account").edit();
                            SharedPreferences pref = getSharedPreferences("share_sns_record", 0);
                            String selectedPlatform = pref.getString("selectedPlatform", null);
                            if (selectedPlatform != null) {
                                int len = selectedPlatform.length();
                                if (len > 0 && selectedPlatform.charAt(len - 1) == ',') {
                                    selectedPlatform = selectedPlatform.substring(0, len - 1);
                                }
                                preEditor.putString("share_record", selectedPlatform);
                            }
                            preEditor.remove("expired_platforms_key");
                            preEditor.commit();
                        }
                    });
                    break;
                case 60:
                    // 将邮箱放入单独的保存位置
                    String email = AppPreferences.getPreferences().getString("loginSucAccount", null);
                    if (!TextUtils.isEmpty(email)) {
                        getInstance().getSharedPreferences("login_record", Context.MODE_PRIVATE).edit().putString("email", email).apply();
                    }

                    // A non-official theme is reset to the default, and every entry in THEME_DIR
                    // is renamed with the suffix _old60 on a worker thread; this local variable
                    // hides the field of the same name.
                    ThemeResourceManager themeManager = ThemeResourceManager.getInstance();
                    if (!themeManager.isOfficialRed()) {
                        ThemeConstants.setCurrentTheme(0, -3, "", 0);
                        themeManager.reload();
                    }
                    NeteaseAsyncTask.submit(new Runnable() {
                        @Override
                        public void run() {
                            File themePath = new File(ThemeConstants.THEME_DIR);
                            File[] themeFiles = themePath.listFiles();
                            if (themeFiles != null) {
                                for (File theme : themeFiles) {
                                    File newTheme = new File(theme.getAbsolutePath() + "_old60");
                                    theme.renameTo(newTheme);
                                }
                            }
                        }
                    });
                    PlaybackDialogs.showToastResId(R.string.deleteOldThemeToast);
                    break;
                // Local music infos are cleared on a worker thread.
                case 61:
                    NeteaseAsyncTask.submit(new Runnable() {
                        @Override
                        public void run() {
                            LocalMusicManager.getInstance().clearMusicInfos();
                        }
                    });
                    break;
                // Copies the showFreeflowInactiveFlag preference (default true) into
                // DataPackageManager.
                case 68:
                    DataPackageManager.setShowStatusPrompt(AppPreferences.getPreferences().getBoolean(
                            "showFreeflowInactiveFlag", true));
                    break;
            }
        }
    }

    /**
     * MultiDex.install runs after super, because it needs the base context, and before onCreate,
     * so classes in secondary dex files can be loaded there.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * True for anything that is not a PlayControlActivity, so only those activities become
     * currentActivity and take part in the service messages.
     */
    private boolean shouldSkipActivity(Activity act) {
        return !(act instanceof PlayControlActivity);
    }

    public boolean isCarMode() {
        return carMode;
    }

    public void setCarMode(boolean carMode) {
        this.carMode = carMode;
    }

    public Program getCurrentProgram() {
        return currentProgram;
    }

    public MusicInfo getCurrentMusic() {
        return currentMusic;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlayExtraInfo getPlayExtraInfo() {
        return playExtraInfo;
    }

    public long getCurrentMusicId() {
        return currentMusic != null ? currentMusic.getId() : 0;
    }

    /**
     * Example: type 1 gives the program id, type 3 gives 0, and any other type gives the current
     * music id; each is 0 when the object is missing.
     */
    public long getCurrentPlayId() {
        if (playerType == 1) {
            return currentProgram != null ? currentProgram.getId() : 0;
        } else {
            return getPlayerType() == 3 ? 0 : getCurrentMusicId();
        }
    }

    public boolean hasPlayingItem() {
        return currentMusic != null || currentProgram != null;
    }

    /**
     * Returns the program cover for type 1, nothing for type 3, and the album cover otherwise; a
     * blank result comes back as the empty string.
     */
    public String getCoverUrl() {
        String coverUrl = "";
        int playType = getPlayerType();
        if (playType == 1) {
            coverUrl = currentProgram != null ? currentProgram.getCoverUrl() : "";
        } else if (playType != 3) {
            coverUrl = currentMusic != null ? currentMusic.getAlbumCoverUrl() : "";
        }
        return StringUtils.isNotBlank(coverUrl) ? coverUrl : "";
    }

    /**
     * Returns the empty string for any current music that is not a LocalMusicInfo, null included.
     */
    public String getInnerAlbumImage2() {
        return currentMusic instanceof LocalMusicInfo ? ((LocalMusicInfo) currentMusic)
                .getInnerAlbumImage() : "";
    }

    public String getLocalFilePath() {
        return currentMusic instanceof LocalMusicInfo ? ((LocalMusicInfo) currentMusic)
                .getFilePath() : "";
    }

    public int getCurrentBitRate() {
        return currentMusic != null ? currentMusic.getCurrentBitRate() : 0;
    }

    public int getPlayIndex() {
        return playIndex;
    }

    /**
     * playerType 3 is the value the getters treat as having no item; the cached flag returns to
     * null and car mode is turned off.
     */
    public void resetPlayState() {
        currentMusic = null;
        currentProgram = null;
        playIndex = 0;
        playerType = 3;
        playExtraInfo = null;
        playPosition = 0;
        PlayHelper.getInstance().setCachedFlag(null);
        setCarMode(false);
    }

    /**
     * False when the map does not exist (outside the main process), when the id was never added,
     * or when all its pairs were removed.
     */
    public boolean hasCachedMusic(long musicId) {
        return musicCacheMap != null && musicCacheMap.containsKey(musicId)
                && musicCacheMap.get(musicId).size() > 0;
    }

    /**
     * Registered only in the main process. ADD creates the set on first use and adds the (bitrate,
     * md5) pair, REMOVE drops a pair equal in both fields, and CLEAR empties the whole map. A
     * missing trackId reads as 0.
     */
    private BroadcastReceiver musicCacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.netease.cloudmusic.action.CLEAR_MUSIC_CACHE")) {
                musicCacheMap.clear();
            } else {
                long trackId = intent.getLongExtra("trackId", 0);
                int bitrate = intent.getIntExtra("bitrate", 0);
                String md5 = intent.getStringExtra("md5");
                if (action.equals("com.netease.cloudmusic.action.MUSIC_CACHE_CHANGEADD")) {
                    if (!musicCacheMap.containsKey(trackId)) {
                        musicCacheMap.put(trackId, new HashSet<Pair<Integer, String>>());
                    }
                    musicCacheMap.get(trackId).add(Pair.create(bitrate, md5));
                } else {
                    if (musicCacheMap.containsKey(trackId)) {
                        musicCacheMap.get(trackId).remove(Pair.create(bitrate, md5));
                    }
                }

            }
        }
    };

    /**
     * Called on a binder thread; each message is re-posted to playerHandler with callbackObj.data
     * as msg.obj, so all play state changes on the main thread.
     */
    private PlayControlCallback.Stub playControlCallback = new PlayControlCallback.Stub() {
        @Override
        public void onPlayMessage(int msgWhat, int arg1, int arg2,
                                  PlayControllCallbackObject callbackObj) {
            playerHandler.sendMessage(playerHandler.obtainMessage(msgWhat, arg1, arg2, callbackObj.data));
        }

        @Override
        public boolean isAppInForeground() {
            return NeteaseMusicApplication.isAppInForeground();
        }
    };

    public int getPlayPosition() {
        return playPosition;
    }

    private Handler playerHandler;

    /**
     * 3 is the starting value and the one resetPlayState restores.
     */
    private int playerType = 3;
    private int playIndex = 0;

    public interface AppStateListener {
        void onAppForeground(Activity activity);

        void onAppBackground(Activity activity);
    }

    /**
     * Copy-on-write, so each dispatch walks a snapshot and listeners can be added during a
     * dispatch.
     */
    private List<AppStateListener> appStateListeners = new CopyOnWriteArrayList<AppStateListener>();

    public void addAppStateListener(AppStateListener listener) {
        appStateListeners.add(listener);
    }

    /**
     * Built during construction of the Application on the main thread, so the delayed background
     * check runs on the main looper.
     */
    private Handler uiHandler = new Handler();

    /**
     * Starts true so that the first resumed activity raises a foreground event.
     */
    private boolean inBackground = true;

    private boolean isInForeground() {
        return !inBackground;
    }

    private boolean isInBackground() {
        return inBackground;
    }

    /**
     * Returns DebugModeUtils.isForegroundActivityVisual(); both the background check and
     * settingsPrefListener depend on it.
     */
    public boolean isScreenOn() {
        return DebugModeUtils.isForegroundActivityVisual();
    }

    /**
     * The background state is read before the flag is set, so only a resume from the background
     * dispatches onAppForeground. Removing the pending check means that moving between activities
     * within the one-second delay raises no events.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        setPausedFlag(false);
        boolean wasInBackground = isInBackground();
        setForegroundFlag(true);
        if (pendingBackgroundCheck != null) {
            uiHandler.removeCallbacks(pendingBackgroundCheck);
        }
        if (wasInBackground) {
            dispatchAppForeground(activity);
        } else {
            DebugLogger.logObject(TAG, "still foreground");
        }
        // Message 49 carries arg1 1 for the three player screens and 0 for others; then 51 follows
        // when a connect left a pending update.
        if (!shouldSkipActivity(activity)) {
            currentActivity = activity;
            boolean isFullscreen = activity instanceof PlayerActivity
                    || activity instanceof PlayerProgramActivity
                    || activity instanceof PlayerRadioActivity;
            sendMessageToService(49, isFullscreen ? 1 : 0, 0, null);

            if (pendingPlayerUpdate) {
                pendingPlayerUpdate = false;
                sendMessageToService(51, 0, 0, null);
            }
        }
    }

    /**
     * DEBUGLOG updates the logger switch; FOREGROUND_ACTIVITY_VISUAL sets inBackground to the
     * negation of isScreenOn().
     */
    private SharedPreferences.OnSharedPreferenceChangeListener settingsPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String s) {
            if (s.equals("DEBUGLOG")) {
                DebugLogger.debugEnabled = DebugModeUtils.isDebugLogEnabled();
            } else if ("FOREGROUND_ACTIVITY_VISUAL".equals(s)) {
                inBackground = !isScreenOn();
            }
        }
    };

    /**
     * The paused flag is set at once, and a check runs 1000 ms later. It dispatches a background
     * event only when isScreenOn() holds and the flag is still set. A resume in between clears the
     * flag and removes the runnable; listeners receive the activity that was paused.
     */
    @Override
    public void onActivityPaused(final Activity activity) {
        setPausedFlag(true);
        if (pendingBackgroundCheck != null) {
            uiHandler.removeCallbacks(pendingBackgroundCheck);
        }
        uiHandler.postDelayed(pendingBackgroundCheck = new Runnable() {
            @Override
            public void run() {
                if (isScreenOn() && isBackgroundPending()) {
                    setForegroundFlag(false);
                    dispatchAppBackground(activity);
                } else {
                    DebugLogger.logObject(TAG, "still foreground");
                }
            }
        }, 1000);
    }

    /**
     * A null entry is skipped; both dispatch methods call the listeners on the main thread in the
     * order they were added.
     */
    private void dispatchAppBackground(Activity activity) {
        DebugLogger.logObject(TAG, "went background");
        for (AppStateListener l : appStateListeners) {
            if (l != null) l.onAppBackground(activity);
        }
    }

    private void dispatchAppForeground(Activity activity) {
        DebugLogger.logObject(TAG, "went foreground");
        for (AppStateListener l : appStateListeners) {
            if (l != null) l.onAppForeground(activity);
        }
    }

    private void setForegroundFlag(boolean value) {
        // The field holds whether the app is in the background, as settingsPrefListener sets it
        // from this flag; it is set here too, as a flag kept from the last run may not change.
        inBackground = !value;
        DebugModeUtils.setForeground(value);
    }

    private void setPausedFlag(boolean value) {
        DebugModeUtils.setPaused(value);
    }

    /**
     * The flag lives in DebugModeUtils and is written by setPausedFlag.
     */
    private boolean isBackgroundPending() {
        return DebugModeUtils.isPaused();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    /**
     * Only the stop of the current PlayControlActivity sends message 48; if another
     * PlayControlActivity has already resumed and replaced it, the old one's stop sends nothing.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
            sendMessageToService(48, 0, 0, null);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Static shortcuts through getInstance, so they throw before the Application has been
     * constructed.
     */
    public static boolean isAppInBackground() {
        return getInstance().isInBackground();
    }

    public static boolean isAppInForeground() {
        return getInstance().isInForeground();
    }
}
