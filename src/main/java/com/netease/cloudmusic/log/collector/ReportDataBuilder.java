/*
 * Builds an error report from a BugReportConfig. build walks the configured fields, asks collect
 * for each value and stores it in a ReportFieldMap keyed by field. collect reads app and build
 * data, thread stacks, system settings, memory and codec lists, and runs logcat or dumpsys as a
 * child process through run. Key-values given to addField stay in customData until a build reads
 * them into CUSTOM_DATA, so addField must come before build.
 */
package com.netease.cloudmusic.log.collector;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.netease.cloudmusic.log.config.BugReportConfig;
import com.netease.cloudmusic.log.util.ReportField;
import com.netease.cloudmusic.log.util.ReportFieldMap;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the parts of an error report as configured. Extra key-values (addField) go together as CUSTOM_DATA.
 */
public class ReportDataBuilder {
    private final Context context;
    private final BugReportConfig config;
    /**
     * LinkedHashMap keeps keys in the order they were first added, and adding a key again replaces
     * its value but keeps its place.
     */
    private final Map<String, String> customData = new LinkedHashMap<String, String>();

    public ReportDataBuilder(Context context, BugReportConfig config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Only reports built after this call include it, and only when CUSTOM_DATA is among the
     * configured fields.
     */
    public void addField(String key, String value) {
        customData.put(key, value);
    }

    /**
     * Each field is caught on its own, so one failing part leaves the others in the report. A
     * field listed twice is collected twice and the later value wins. Entries follow ReportField's
     * declaration order, not the config's order.
     */
    public ReportFieldMap build() {
        ReportFieldMap map = new ReportFieldMap();
        for (ReportField field : config.reportFields()) {
            try {
                String value = collect(field);
                // A null, as the default case returns, leaves the field out instead of storing an
                // empty entry.
                if (value != null) {
                    map.put(field, value);
                }
            } catch (Exception e) {
                // The exception's class and message follow this prefix, so the report shows which
                // part failed and why.
                map.put(field, "collect failed: " + e);
            }
        }
        return map;
    }

    private String collect(ReportField field) throws Exception {
        switch (field) {
            case APP_VERSION_CODE:
                return String.valueOf(NeteaseMusicUtils.getVersionCode(context));
            case APP_VERSION_NAME:
                return NeteaseMusicUtils.getVersionName(context);
            case PACKAGE_NAME:
                return context.getPackageName();
            case ANDROID_VERSION:
                return Build.VERSION.RELEASE;
            case PHONE_MODEL:
                return Build.MODEL;
            case BRAND:
                return Build.BRAND;
            case PRODUCT:
                return Build.PRODUCT;
            // With no addField calls this is an empty string, which is still stored. Example:
            // adding a=1 and then b=2 gives "a = 1\nb = 2\n".
            case CUSTOM_DATA:
                StringBuilder custom = new StringBuilder();
                for (Map.Entry<String, String> e : customData.entrySet()) {
                    custom.append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
                }
                return custom.toString();
            // Both fields share one walk over a snapshot of all live threads. THREAD_DETAILS stops
            // at each thread's name and state, and STACK_TRACE adds one "at" line per frame.
            case STACK_TRACE:
            case THREAD_DETAILS:
                StringBuilder threads = new StringBuilder();
                for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                    threads.append(e.getKey().getName()).append(" (").append(e.getKey().getState()).append(")\n");
                    if (field == ReportField.STACK_TRACE) {
                        for (StackTraceElement el : e.getValue()) {
                            threads.append("\tat ").append(el).append('\n');
                        }
                    }
                }
                return threads.toString();
            case LOGCAT:
                // With the config's default arguments this runs "logcat -d -t 200 -v time". The -d
                // flag makes logcat dump and exit, so run's read loop ends.
                return run(concat(new String[]{"logcat", "-d"}, config.logcatArguments()));
            case EVENTSLOG:
                // Same as LOGCAT but reads the events buffer, giving "logcat -d -b events -t 200
                // -v time" by default.
                return run(concat(new String[]{"logcat", "-d", "-b", "events"}, config.logcatArguments()));
            case DUMPSYS_MEMINFO:
                return run(new String[]{"dumpsys", "meminfo", String.valueOf(android.os.Process.myPid())});
            case ENVIRONMENT:
                return "externalStorage=" + Environment.getExternalStorageDirectory() + "\nstate=" + Environment.getExternalStorageState()
                        + "\ndata=" + Environment.getDataDirectory() + "\nroot=" + Environment.getRootDirectory();
            case DEVICE_FEATURES:
                StringBuilder features = new StringBuilder();
                FeatureInfo[] infos = context.getPackageManager().getSystemAvailableFeatures();
                if (infos != null) {
                    for (FeatureInfo info : infos) {
                        features.append(info.name != null ? info.name : "glEsVersion=" + info.getGlEsVersion()).append('\n');
                    }
                }
                return features.toString();
            case AVAILABLE_MEM_SIZE:
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
                return String.valueOf(memoryInfo.availMem);
            case USER_IP:
                return NeteaseMusicUtils.getHostAddress(false);
            case MEDIA_CODEC_LIST:
                StringBuilder codecs = new StringBuilder();
                for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                    codecs.append(info.getName()).append(info.isEncoder() ? " encoder " : " decoder ")
                            .append(Arrays.toString(info.getSupportedTypes())).append('\n');
                }
                return codecs.toString();
            case FILE_PATH:
                return context.getFilesDir().getAbsolutePath();
            case SETTINGS_SECURE:
                // Only whether ANDROID_ID is set is written, as "android_id set" or an empty
                // string, never the id itself.
                return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) == null ? "" : "android_id set";
            case SETTINGS_GLOBAL:
                return "airplane_mode_on=" + Settings.Global.getString(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON);
            case SETTINGS_SYSTEM:
                return "screen_brightness=" + Settings.System.getString(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            default:
                return null;
        }
    }

    private static String[] concat(String[] a, String[] b) {
        List<String> list = new ArrayList<String>(Arrays.asList(a));
        list.addAll(Arrays.asList(b));
        return list.toArray(new String[list.size()]);
    }

    /**
     * Merging stderr into stdout lets one reader drain all output, so the child cannot block on a
     * full error pipe. Each line gets its '\n' back, and no output gives an empty string. The
     * finally block closes the reader and destroys the process even if reading throws; the exit
     * code is not checked.
     */
    private static String run(String[] command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder out = new StringBuilder();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
        } finally {
            reader.close();
            process.destroy();
        }
        return out.toString();
    }
}
