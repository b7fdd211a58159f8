/*
 * Installs itself as the process-wide uncaught exception handler and turns Java crashes, caught
 * exceptions, user logs and bridge reports into encrypted uploads. init must run first: it stores
 * the context and user strategy, records the start time and crash log folder, sets up optional
 * native and ANR monitoring, and schedules the daily upload and log cleanup. Each report becomes a
 * ReportInfo run by a CrashHandleThread, which calls back into buildRequestBody to gather app,
 * device, thread and user data, encrypt it, and wrap it with a header and the params JSON into a
 * form body. Fatal crashes are sent by a thread that is joined for up to the upload timeout, while
 * other reports run on the cached executor. A per-day counter in shared preferences caps how many
 * crashes are uploaded.
 */
package com.netease.nis.bugrpt;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Process;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.netease.mam.agent.android.instrumentation.HttpInstrumentation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final String VERSION = "3.6.16";
    public static final String TAG = "bugrpt";
    /**
     * Created on the first getInstance call and reused by every static entry point.
     */
    private static CrashHandler instance;
    /**
     * Shared by all static setters, which do nothing until init assigns it; getAppID dereferences
     * it directly, so building a report assumes init has run.
     */
    private static UserStrategy userStrategy = null;
    /**
     * URL of the last WebView passed to setJavascriptMonitor; a repeat call for the same URL
     * returns true without installing again.
     */
    private static String lastWebViewUrl = null;
    private static final int MAX_CRASHES_PER_DAY = 1000;
    private static final int MAX_TRACK_LENGTH = 1024;
    private static final int MAX_STACK_LENGTH = 98304;
    /**
     * Handler that was installed before init; crashes are passed on to it after reporting, so the
     * platform's normal crash handling still runs.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private boolean initialized = false;
    Context mContext = null;
    /**
     * SDK version fields, sent as the sdkversion form field of every report; addParam fills it
     * during init.
     */
    private JSONObject params = new JSONObject();
    private long startTime = 0L;
    String crashLogPath = "";
    /**
     * Set at the end of init; once it is set, later init calls do nothing.
     */
    private boolean isInit = false;
    /**
     * Runs queued report threads and the daily upload task; as a cached pool it can give each
     * concurrent report its own thread.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    private AnrMonitor anrMonitor = null;
    /**
     * Size notes on the report being built; dumpTrackLogOnOom copies them into the breadcrumb log.
     */
    private List<String> trackLogs = new ArrayList(16);

    /**
     * Copies every static field of Build into info as a string, with ABI arrays formatted by
     * DeviceInfo and MODEL values longer than 32 cut to their first 31 characters. Fields that
     * read as null are looked up in JSON from the native library, which is fetched at most once.
     * Returns true when that native lookup ran or threw, and getMachineInfo then marks the report
     * with java=fail. Any other exception stops the copy and returns the flag as it stands.
     */
    private static boolean collectBuildInfo(JSONObject info, Context ctx) {
        String nativeDevInfo = null;
        boolean nativeInfoCollected = false;

        try {
            info.put("OSVERSION", Build.VERSION.RELEASE);

            final Field[] fields = Build.class.getDeclaredFields();
            if (fields != null) {
                for (Field field : fields) {
                    field.setAccessible(true);
                    final String fieldName = field.getName();
                    String fieldValue = field.get(null).toString();

                    if (fieldName.equalsIgnoreCase("SUPPORTED_32_BIT_ABIS") ||
                            fieldName.equalsIgnoreCase("SUPPORTED_64_BIT_ABIS") ||
                            fieldName.equalsIgnoreCase("SUPPORTED_ABIS")) {
                        fieldValue = DeviceInfo.toAbiString(field.get(null));
                    } else {
                        if (fieldName.equalsIgnoreCase("MODEL") && fieldValue != null &&
                                fieldValue.length() > 32) {
                            fieldValue = fieldValue.substring(0, 31);
                        }
                    }

                    if (fieldValue == null || fieldValue.equalsIgnoreCase("null")) {
                        if (!nativeInfoCollected) {
                            try {
                                nativeDevInfo = NativeCrashHandler.collectJniDeviceInfo(ctx, null);
                                nativeInfoCollected = true;
                            } catch (Exception ignored) {
                                return true;
                            }
                        }

                        // A field the native JSON lacks is left out of info.
                        if (nativeDevInfo != null && nativeDevInfo.length() > 0) {
                            JSONObject nativeInfoJson = new JSONObject(nativeDevInfo);
                            if (nativeInfoJson.has(fieldName)) {
                                fieldValue = nativeInfoJson.getString(fieldName);
                                info.put(fieldName, fieldValue);
                            }
                        }
                    } else {
                        info.put(fieldName, fieldValue);
                    }
                }

                // Append supplement info
                if (DeviceInfo.getSupplementInfo() != "") {
                    info.put("", DeviceInfo.getSupplementInfo());
                }

                info.put("", "");
            }
        } catch (Exception e) {
        }

        return nativeInfoCollected;
    }

    /**
     * Private, so getInstance is the only way to obtain the handler.
     */
    private CrashHandler() {
    }

    public static void addUserParam(String key, String value) {
        if (userStrategy != null) {
            userStrategy.addUserDefinedParam(key, value);
        }

    }

    /**
     * Same steps as the reporting part of uncaughtException: formats the stack, records its length
     * and sends it synchronously. Returns false only for a null throwable.
     */
    private boolean reportThrowable(Throwable tr) {
        if (tr == null) {
            return false;
        } else {
            String log = BugReportUtils.stackTraceToString(tr);
            this.addTrackLog(tr.toString());
            this.addTrackLog("stack length:" + log.length());
            this.sendReportsToServer(log, "java");
            return true;
        }
    }

    /**
     * Uses the thread dump carried by the report when there is one, and otherwise captures all
     * current thread stacks now. If a step fails, the failure is written as a breadcrumb and the
     * keys put so far are kept.
     */
    private static JSONObject buildExtendsInfo(Context context, ReportInfo report) {
        JSONObject extendsInfo = new JSONObject();

        try {
            Object threadInfo = null;
            threadInfo = report.threads != null ? report.threads : LogCollector.getAllThreadStacks();
            extendsInfo.put("ThreadInfo", threadInfo);
            extendsInfo.put("Syslog", LogCollector.getLogcat(context));
            extendsInfo.put("AnrMessage", report.anrMessage);
            extendsInfo.put("AnrTrace", report.logs);
        } catch (Exception e) {
            leaveBreadcrumb("getCrashExtendsInfo:" + e.toString());
        }

        return extendsInfo;
    }

    /**
     * Called from CrashHandleThread.run. Builds the head, sdkversion and data form fields and
     * records each length in trackLogs. Returns an empty body when data is empty or any step
     * throws, and flush never saves an empty body.
     */
    final String buildRequestBody(ReportInfo report) {
        String body = "";

        try {
            boolean addComplete = true;
            Map<String, String> params = new HashMap();
            String head = CrashUploader.buildHeader(this.getAppID(), true);
            params.put("head", head);
            this.addTrackLog("head:" + head.length());
            String extraParams = this.getParamsString();
            params.put("sdkversion", extraParams);
            this.addTrackLog("sdkversion:" + extraParams.length());
            String data = this.buildReportData(report);
            if (!data.equals("")) {
                params.put("data", data);
                this.addTrackLog("data:" + data.length());
            } else {
                addComplete = false;
            }

            if (addComplete) {
                body = CrashUploader.buildFormBody(params, "UTF-8");
            }
        } catch (Exception e) {
        }

        return body;
    }

    /**
     * Gathers the crash text, app identity, extended thread and log info, machine info, user
     * extras and user params into one JSON object and returns it encrypted. Returns empty if
     * anything throws, and buildRequestBody then builds no body.
     */
    private String buildReportData(ReportInfo report) {
        String encryptedData = "";
        JSONObject crashInfo = new JSONObject();

        try {
            Context ctx = this.mContext;
            new AppInfo();
            String appName = AppInfo.getAppName(ctx);
            String appVersion = getAppVersion(ctx);
            String pkgName = ctx.getPackageName();
            String crashData = report.appId;
            // Text longer than MAX_STACK_LENGTH (98304) is cut to its first 98303 characters, and
            // the cut is logged as a breadcrumb.
            if (crashData.length() > MAX_STACK_LENGTH) {
                crashData = crashData.substring(0, 98303);
                leaveBreadcrumb("stack trucated");
            }

            crashInfo.put("crashinfo", crashData);
            crashInfo.put("appname", appName);
            crashInfo.put("version", appVersion);
            crashInfo.put("packagename", pkgName);
            crashInfo.put("tag", report.appInfo);
            crashInfo.put("exceptiontype", report.logName);
            crashInfo.put("crashinfoExtends", buildExtendsInfo(ctx, report));
            crashInfo.put("machineInfo", getMachineInfo(ctx));
            // Runs before getExtraInfo reads the strategy's track log, so the breadcrumbs it
            // appends reach this report's UserLog.
            this.dumpTrackLogOnOom(crashData);
            crashInfo.put("extraInfo", getExtraInfo(ctx));
            JSONObject userParam = new JSONObject();
            if (userStrategy != null) {
                userParam = userStrategy.getUserDefineParam();
            }

            crashInfo.put("userParam", userParam);
            encryptedData = encodeData(crashInfo.toString());
        } catch (Exception e) {
        }

        return encryptedData;
    }

    /**
     * Skips an empty key or value; a repeated key replaces the earlier value in params.
     */
    private void addParam(String key, String value) {
        if (!key.equals("") && !value.equals("")) {
            try {
                this.params.put(key, value);
            } catch (JSONException e) {
            }

        }
    }

    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }

        return instance;
    }

    /**
     * Both static overloads pass an empty upload URL, so init falls back to the server from
     * AppInfo.
     */
    public static void init(Context ctx) {
        CrashHandler handler = getInstance();
        if (handler != null) {
            handler.init(ctx, (UserStrategy) null, "");
        }

    }

    public static void init(Context ctx, UserStrategy strategy) {
        CrashHandler handler = getInstance();
        if (handler != null) {
            handler.init(ctx, strategy, "");
        }

    }

    /**
     * Builds the device snapshot: timing, file hash, device ids, Build fields, memory, CPU, root
     * status, resolution and orientation. Whatever was put before an exception is still returned.
     */
    private JSONObject getMachineInfo(Context context) {
        JSONObject machineInfo = new JSONObject();

        try {
            machineInfo.put("", "android");
            machineInfo.put("STARTTIME", this.startTime);
            machineInfo.put("CRASHTIME", System.currentTimeMillis());
            new AppInfo();
            machineInfo.put("FILEHASH", AppInfo.getFileHash(context));
            DeviceInfo deviceInfo = new DeviceInfo();
            machineInfo.put("IMEI", deviceInfo.getImei(context));
            machineInfo.put("DEVICEID", DeviceInfo.getDeviceId(context));
            boolean javaFail = collectBuildInfo(machineInfo, context);
            if (javaFail) {
                machineInfo.put("java", "fail");
            }

            machineInfo.put("MemoryInfo", DeviceInfo.getMemoryInfo(context));
            machineInfo.put("CpuUsage", DeviceInfo.getCpuUsage());
            // A non-empty answer from the native check decides root status: "True" means rooted
            // and any other text means not rooted. With no answer, the device counts as rooted
            // when su exists and is executable in /system/bin or /system/xbin.
            String rootResult = NativeCrashHandler.isRoot(context, null);
            boolean isRoot;
            if (rootResult != null && !rootResult.equals("")) {
                isRoot = rootResult.compareTo("True") == 0;
                if (rootResult.compareTo("False") == 0) {
                    isRoot = false;
                }
            } else {
                isRoot = (new File("/system/bin/su")).exists() && DeviceInfo.isExecutable("/system/bin/su") || (new File("/system/xbin/su")).exists() && DeviceInfo.isExecutable("/system/xbin/su");
            }

            machineInfo.put("IsRoot", isRoot);
            machineInfo.put("RESOLUTION", DeviceInfo.getResolution(context));
            // Configuration orientation 2 (landscape) is sent as 1 and 1 (portrait) as 0; any
            // other value is sent as -1.
            int orientation = -1;
            Configuration conf = context.getResources().getConfiguration();
            if (conf.orientation == 2) {
                orientation = 1;
            } else if (conf.orientation == 1) {
                orientation = 0;
            }

            machineInfo.put("DIRECTION", orientation);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return machineInfo;
    }

    /**
     * A null or empty channel from the strategy, or the lack of a strategy, falls back to the
     * channel from AppInfo; the other user fields stay empty when there is no strategy.
     */
    private static JSONObject getExtraInfo(Context context) {
        String channel = "";
        String userId = "";
        String userTag = "";
        String scene = "";
        String userLog = "";
        if (userStrategy != null) {
            channel = userStrategy.getChannel();
            userId = userStrategy.getUserId();
            userTag = userStrategy.getUserTag();
            scene = userStrategy.getScene();
            userLog = userStrategy.getTrackLog();
        }

        if (channel == null || channel.equals("")) {
            channel = AppInfo.getChannel(context);
        }

        JSONObject userInfo = new JSONObject();

        try {
            userInfo.put("Channel", channel);
            userInfo.put("UserId", userId);
            userInfo.put("UserTag", userTag);
            userInfo.put("Scene", scene);
            userInfo.put("UserLog", userLog);
        } catch (Exception e) {
        }

        return userInfo;
    }

    /**
     * Version name from AppInfo, plus an underscore and the strategy's suffix when it is
     * non-empty; for example 2.1.0 with suffix beta gives 2.1.0_beta. Empty if anything throws.
     */
    private static String getAppVersion(Context context) {
        String version = "";

        try {
            StringBuilder appVersion = new StringBuilder();
            new AppInfo();
            appVersion.append(AppInfo.getAppVersionName(context));
            if (userStrategy != null) {
                String versionSuffix = userStrategy.getVersionSuffix();
                if (!versionSuffix.equals("")) {
                    appVersion.append("_").append(versionSuffix);
                }
            }

            version = appVersion.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * The strategy's app id wins, and an empty one falls back to AppInfo; needs init, because
     * userStrategy is read without a check.
     */
    public String getAppID() {
        String appId = userStrategy.getAppId();
        if (appId.equals("")) {
            new AppInfo();
            appId = AppInfo.getAppId(this.mContext);
        }

        return appId;
    }

    /**
     * Derives a key through CryptoUtil and encrypts data with it; returns empty if either step
     * throws, which buildRequestBody treats as missing data.
     */
    private static String encodeData(String data) {
        String encoded = "";

        try {
            String password = "";
            byte[] secretKey = CryptoUtil.deriveKey(password);
            encoded = CryptoUtil.encrypt(secretKey, data);
        } catch (Exception e) {
        }

        return encoded;
    }

    /**
     * Static route into trackBreadcrumb, used across this class to note internal failures in the
     * user track log.
     */
    public static void leaveBreadcrumb(String log) {
        CrashHandler handler = getInstance();
        if (handler != null) {
            handler.trackBreadcrumb(log);
        }

    }

    /**
     * Only the first call takes effect. Order matters: mContext and userStrategy are set before
     * anything reads them, the previous default handler is captured before this object replaces
     * it, and crashLogPath is set before the cleanup task is given the folder.
     */
    public void init(Context context, UserStrategy strategy, String uploadUrl) {
        if (!this.isInit) {
            this.mContext = context;
            String server = uploadUrl != null && !uploadUrl.equals("") ? uploadUrl : AppInfo.getUploadServer(context);
            if (!server.equals("")) {
                CrashUploader.setBaseUrl(server);
            }
            if (strategy != null) {
                userStrategy = strategy;
            } else {
                userStrategy = new UserStrategy(this.mContext);
            }

            this.addParam("java", "bugrpt" + VERSION);
            String appVer = this.getAppVersionFromApp();
            // The version returned by getAppVersionFromApp, or an empty string, becomes the
            // initial user tag.
            userStrategy.setUserTag(appVer);
            this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
            // Native setup runs only when libbugrpt.so is not already mapped into this process.
            if (!this.isNativeLibLoaded()) {
                String nativeInitVer = NativeCrashHandler.initNative(context);
                if (nativeInitVer != null && nativeInitVer.length() > 0) {
                    int openParen = nativeInitVer.indexOf("(");
                    if (openParen != -1) {
                        int closeParen = nativeInitVer.indexOf(")", openParen);
                        if (closeParen != -1) {
                            this.addParam("", nativeInitVer.substring(openParen + 1, closeParen));
                        }

                        this.addParam("", "native" + nativeInitVer.substring(0, openParen - 1));
                    }
                }
            }

            this.startTime = System.currentTimeMillis();
            this.initCrashLogPath();
            if (userStrategy.getAnrMonitorStatus()) {
                this.anrMonitor = new AnrMonitor(this.mContext);
                AnrMonitor monitor = this.anrMonitor;
                // A failure while starting the monitor leaves fileObserver null, though the
                // handler thread may already be running.
                monitor.fileObserver = new AnrFileObserver(monitor, "");
                // Start the monitor's handler thread, optional watch thread and file observer
                try {
                    monitor.handlerThread = new HandlerThread("anr_monitor");
                    monitor.handlerThread.start();
                    monitor.mHandler = new AnrHandler(monitor, monitor.handlerThread.getLooper());
                    if (monitor.watchThreadEnabled) {
                        monitor.watchThread = new AnrWatchThread(monitor);
                        monitor.watchThread.start();
                    }
                    if (monitor.fileObserver != null) {
                        monitor.fileObserver.startWatching();
                    }
                } catch (Throwable e) {
                    monitor.fileObserver = null;
                }
            }

            // The daily upload task is queued whether or not the device is online.
            this.executor.execute(new DailyUploadTask(this.mContext));
            // Old crash logs are cleaned only when online and the folder exists, after
            // logManager.delayTime milliseconds on a single-thread scheduler.
            if (BugReportUtils.isNetworkConnected(this.mContext)) {
                LogFileManager logManager = LogFileManager.getInstance();
                String logFolder = this.crashLogPath;
                if (BugReportUtils.isFileExist(logFolder)) {
                    Executors.newScheduledThreadPool(1).schedule(new LogCleanupThread(logManager, logFolder), logManager.delayTime, TimeUnit.MILLISECONDS);
                } else {
                    StringBuilder builder = new StringBuilder();
                    builder.append("checkCrashLog:").append(logFolder).append(" not exists");
                }
            }
            this.isInit = true;
        }

    }

    /**
     * crashLogPath stays empty when the files directory is null or the lookup throws.
     */
    private void initCrashLogPath() {
        try {
            File file = this.mContext.getFilesDir();
            if (file != null) {
                this.crashLogPath = file.getAbsolutePath() + "/crashlog";
            }
        } catch (Exception e) {
        }

    }

    private void addTrackLog(String tag) {
        try {
            if (this.trackLogs != null) {
                this.trackLogs.add(tag);
            }

        } catch (Exception e) {
            leaveBreadcrumb(e.toString());
        }
    }

    /**
     * Writes every trackLogs entry to the breadcrumb log, but only when the crash text names
     * OutOfMemoryError and also contains the TAG text.
     */
    private void dumpTrackLogOnOom(String crashInfo) {
        if (crashInfo.contains("java.lang.OutOfMemoryError") && crashInfo.contains(TAG)) {
            for (String s : this.trackLogs) {
                leaveBreadcrumb(s);
            }
        }

    }

    public boolean sendReportsToServer(String body) {
        return this.sendReportsToServer(body, (String) null);
    }

    /**
     * Synchronous path for fatal crashes. It runs the upload thread with async false, waits up to
     * the upload timeout, then flushes, so a report that was not uploaded in time is saved to
     * disk. Returns true whenever a context is set, even if sending failed, and false before init.
     */
    public boolean sendReportsToServer(String body, String tag) {
        boolean status = false;
        if (this.mContext != null) {
            try {
                ReportInfo report = new ReportInfo(body, tag);
                report.setLogName("exception");
                CrashHandler$CrashHandleThread handler = (new CrashHandler$CrashHandleThread(this, report)).setAsyn(false);
                handler.start();
                handler.join(CrashUploader.getUploadTimeout());
                handler.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }

            status = true;
        }

        return status;
    }

    /**
     * Wraps the body and path in a ReportInfo named logName; that name decides in
     * CrashHandleThread whether the daily limit applies.
     */
    protected final boolean submitReport(String body, String path, String logName) {
        ReportInfo report = new ReportInfo(body, path);
        report.setLogName(logName);
        return this.enqueueReport(report);
    }

    /**
     * Asynchronous path: the executor runs the thread object as a task rather than starting it.
     * Returns false only before init.
     */
    protected final boolean enqueueReport(ReportInfo report) {
        if (this.mContext == null) {
            return false;
        } else {
            CrashHandler$CrashHandleThread handler = new CrashHandler$CrashHandleThread(this, report);
            this.executor.execute(handler);
            return true;
        }
    }

    /**
     * Reads the CrashTimes preferences. On the same calendar day, a count of MAX_CRASHES_PER_DAY
     * (1000) or more means over the limit. On a new day, the date is stored and the count reset to
     * 0, so the first check of a day always passes. Dates are yyyy-MM-dd in the default time zone.
     */
    final boolean isOverDailyLimit() {
        Boolean isMax = false;
        ReentrantLock reentrantLock = new ReentrantLock();
        reentrantLock.lock();

        try {
            SharedPreferences prefs = this.mContext.getSharedPreferences("CrashTimes", 0);
            String preDate = prefs.getString("date", "");
            int crashTimes = prefs.getInt("crashTimes", 0);
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            String currentDate = sdf.format(calendar.getTime());
            if (preDate.equals(currentDate)) {
                if (crashTimes >= MAX_CRASHES_PER_DAY) {
                    isMax = true;
                }
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("date", currentDate);
                editor.putInt("crashTimes", 0);
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            reentrantLock.unlock();
        }

        return isMax;
    }

    /**
     * Called by CrashHandleThread after a successful crash upload; adds one to crashTimes, which
     * isOverDailyLimit resets on each new day.
     */
    void incrementCrashTimes() {
        ReentrantLock reentrantLock = new ReentrantLock();
        reentrantLock.lock();

        try {
            SharedPreferences prefs = this.mContext.getSharedPreferences("CrashTimes", 0);
            int crashTimes = prefs.getInt("crashTimes", 0);
            ++crashTimes;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("crashTimes", crashTimes);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            reentrantLock.unlock();
        }

    }

    private String getParamsString() {
        return this.params.toString();
    }

    private static JSONObject getUserDefineParams() {
        JSONObject param = new JSONObject();
        if (userStrategy != null) {
            param = userStrategy.getUserDefineParam();
        }

        return param;
    }

    /**
     * Only for this exact class and not subclasses: looks up a class by name through
     * HttpInstrumentation.forName and calls its static getVersion. Any failure, including the
     * class being absent, yields an empty string.
     */
    private String getAppVersionFromApp() {
        try {
            String className = this.getClass().getName();
            if (className.equals("com.netease.nis.bugrpt.CrashHandler")) {
                Class cls = HttpInstrumentation.forName("com.netease.nis.wrapper.MyApplication");
                if (cls != null) {
                    return (String) cls.getMethod("getVersion").invoke(null);
                }
            }
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Scans /proc/self/maps for libbugrpt.so to tell whether the native library is already mapped
     * into this process. Subclasses always get false, and an IOException counts as not loaded. The
     * reader is closed on every path.
     */
    private boolean isNativeLibLoaded() {
        boolean rtn = false;
        String className = this.getClass().getName();
        if (className.equals("com.netease.nis.bugrpt.CrashHandler")) {
            BufferedReader reader = null;

            label92:
            {
                try {
                    String line = null;
                    reader = new BufferedReader(new FileReader("/proc/self/maps"));

                    do {
                        line = reader.readLine();
                        if (line == null) {
                            break label92;
                        }
                    } while (!line.contains("libbugrpt.so"));

                    rtn = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    break label92;
                } finally {
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (IOException closeError) {
                        ;
                    }

                }

                return rtn;
            }

            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException closeError) {
                ;
            }
        }

        return rtn;
    }

    /**
     * Reports the crash synchronously first, so the upload or disk save finishes before the
     * process dies. It then passes the crash to the previous handler, or, when there is none,
     * brings up the home screen and kills this process. A null throwable is not reported but is
     * still passed on.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (ex != null) {
            String log = BugReportUtils.stackTraceToString(ex);
            this.addTrackLog(ex.toString());
            this.addTrackLog("stack length:" + log.length());
            this.sendReportsToServer(log, "java");
        }

        if (this.defaultHandler != null) {
            this.defaultHandler.uncaughtException(thread, ex);
        } else {
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.HOME");
            this.mContext.startActivity(intent);
            Process.killProcess(Process.myPid());
            ActivityManager am = (ActivityManager) this.mContext.getSystemService("activity");
            am.killBackgroundProcesses(this.mContext.getPackageName());
        }

    }

    /**
     * logPath may carry a suffix after its first &: for example js&1.2 splits into path js and
     * version 1.2, and js alone becomes the report path. Without &, logPath is used unchanged.
     * Returns false only when the report cannot be queued.
     */
    public static boolean sendReportsBridge(String logBody, String logPath) {
        CrashHandler handler = getInstance();
        if (handler != null) {
            String version = "";
            int i = logPath.indexOf("&");
            if (i != -1) {
                String path = logPath.substring(0, i);
                version = logPath.substring(i + 1);
                if (path.contains("")) {
                    handler.addParam("", path + version);
                    logPath = path;
                } else {
                    handler.addParam(path, path + version);
                    logPath = path;
                }
            }

            StringBuilder debug = new StringBuilder();
            debug.append("sendReportsBridge tag:").append(logPath).append(" version:").append(version);
            return handler.submitReport(logBody, logPath, "exception");
        } else {
            return false;
        }
    }

    /**
     * Calls the three-argument form with ignoreSDKVersion false.
     */
    public static boolean setJavascriptMonitor(WebView webView, boolean onPageFinished) {
        return setJavascriptMonitor(webView, onPageFinished, false);
    }

    /**
     * Turns JavaScript on and exposes the H5JavaScriptInterface as exceptionUploader. Returns true
     * when installed now or earlier for the same URL. Returns false when the WebView has no URL
     * yet, or when the SDK is below 19 and ignoreSDKVersion is false.
     */
    public static boolean setJavascriptMonitor(WebView webView, boolean onPageFinished, boolean ignoreSDKVersion) {
        boolean isInstalled = false;
        if (webView.getUrl() != null) {
            if (lastWebViewUrl != null && lastWebViewUrl.equals(webView.getUrl())) {
                isInstalled = true;
            } else {
                lastWebViewUrl = webView.getUrl();
                if (ignoreSDKVersion || Build.VERSION.SDK_INT >= 19) {
                    WebSettings setting = webView.getSettings();
                    if (!setting.getJavaScriptEnabled()) {
                        setting.setJavaScriptEnabled(true);
                    }

                    H5JavaScriptInterface jsInterface = H5JavaScriptInterface.getInstance(webView);
                    if (jsInterface != null) {
                        webView.addJavascriptInterface(jsInterface, "exceptionUploader");
                    }

                    if (onPageFinished) {
                        String js = encodeData("");
                        webView.loadUrl("javascript:" + js);
                    }

                    isInstalled = true;
                }
            }
        }

        return isInstalled;
    }

    public static void setUserScene(String scene) {
        if (userStrategy != null) {
            userStrategy.setScene(scene);
        }

    }

    public static void setUserTag(String userTag) {
        if (userStrategy != null) {
            userStrategy.setUserTag(userTag);
        }

    }

    public static void setUserTrackLog(String trackLog) {
        if (userStrategy != null) {
            userStrategy.appendTrackLog(trackLog);
        }

    }

    /**
     * The length check uses the full entry before it is cut. For example, a 300-character entry
     * with 102000 characters already stored passes (102300 is within 102400) and 200 characters
     * are appended; with 102200 stored it is dropped (102500). Entries longer than 200 characters
     * are cut to 200.
     */
    public synchronized void trackBreadcrumb(String log) {
        String data = log;
        if (log != null) {
            if (userStrategy != null && log.length() + userStrategy.getTrackLog().length() <= 102400) {
                if (log.length() > 200) {
                    data = log.substring(0, 200);
                }

                userStrategy.appendTrackLog(data);
            }

        }
    }

    private static void reserved() {
    }

    /**
     * Uses the application context and a fresh strategy that carries appId, so getAppID reports
     * that id; it has no effect if init already ran.
     */
    public static void u3dInit(Context ctx, String appId) {
        CrashHandler handler = getInstance();
        if (handler != null) {
            Context appCtx = ctx.getApplicationContext();
            UserStrategy strategy = new UserStrategy(appCtx);
            strategy.setAppId(appId);
            handler.init(appCtx, strategy, "");
        }

    }

    /**
     * Queued under the name catchedexception, which CrashHandleThread treats like a user log:
     * exempt from the daily limit and not counted. An empty stack text is not sent.
     */
    public static void uploadCatchedException(Throwable tr) {
        CrashHandler handler = getInstance();
        if (handler != null) {
            String callStack = BugReportUtils.stackTraceToString(tr);
            if (callStack != null && callStack.compareTo("") != 0) {
                handler.submitReport(callStack, "java", "catchedexception");
            }
        }

    }

    /**
     * userLog is cut to 1024 characters before its length is written, so Length never exceeds
     * 1024. The stack part skips the first two frames and any frame whose text contains bugrpt.
     * Sent as a userlog, so it bypasses the daily limit.
     */
    public static void uploadTrackRecord(String userLog) {
        CrashHandler handler = getInstance();
        if (handler != null && userLog != null) {
            if (userLog.length() > 1024) {
                userLog = userLog.substring(0, 1024);
            }

            StringBuffer log = new StringBuffer();
            log.append("User Track Record\nCheck for detail\nLength:");
            log.append(userLog.length());
            log.append("\nTrack record:").append(userLog).append("\n\nCurrent stack trace:\n");
            StackTraceElement[] traces = Thread.currentThread().getStackTrace();

            for (int i = 2; i < traces.length; ++i) {
                String s = traces[i].toString();
                if (!s.contains("bugrpt")) {
                    log.append("\t");
                    log.append(s);
                    log.append("\n");
                }
            }

            handler.submitReport(log.toString(), "java", "userlog");
        }

    }

    /**
     * Does nothing when an argument is null or the tag is longer than 50 characters. callstack is
     * cut to 1024 characters and sent as a userlog, so it bypasses the daily limit.
     */
    public static void uploadUserDefineLog(String logTag, String callstack) {
        CrashHandler handler = getInstance();
        if (handler != null && logTag != null && callstack != null && logTag.length() <= 50) {
            String userLog = callstack;
            if (callstack.length() > 1024) {
                userLog = callstack.substring(0, 1024);
            }

            StringBuffer log = new StringBuffer();
            log.append("name=").append(logTag).append("\n").append("comment=this is a user-defined exception\n").append("\n").append("callstack=\n").append(userLog);
            handler.submitReport(log.toString(), "java", "userlog");
        }

    }
}
