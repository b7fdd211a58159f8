/*
 * Gathers a device and app diagnostic report and uploads it as a zipped JSON payload. One shared
 * reporter reads the annotation below into a config and feeds it to a report data builder. submit
 * runs on a background task: it adds extra fields (memory, CPU, ping output, storage, installed
 * packages, root check, recent stack trace files, I/O stats), builds the field map, serializes it
 * to JSON, zips it and hands the bytes to the API client. After each submission, whether it
 * succeeds or fails, the singleton and its state are dropped, so the next getInstance call starts
 * a fresh reporter.
 */
package com.netease.cloudmusic.log;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Debug;
import android.os.Environment;
import android.text.format.Formatter;
import android.util.Log;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.log.collector.ReportDataBuilder;
import com.netease.cloudmusic.log.config.BugReportConfig;
import com.netease.cloudmusic.log.util.ReportField;
import com.netease.cloudmusic.log.util.ReportFieldMap;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StreamUtils;
import com.netease.cloudmusic.utils.TextFileUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read at construction through getAnnotation. The logcat arguments ask for the last 2000 lines
 * with timestamps, and reportFields names what the report data builder collects.
 */
@BugReportConfig(logcatArguments = { "-t", "2000", "-v",
        "time" }, reportFields = {
        ReportField.APP_VERSION_CODE,
        ReportField.APP_VERSION_NAME,
        ReportField.ANDROID_VERSION,
        ReportField.PHONE_MODEL,
        ReportField.CUSTOM_DATA,
        ReportField.STACK_TRACE,
        ReportField.LOGCAT,
        ReportField.BRAND,
        ReportField.ENVIRONMENT,
        ReportField.DEVICE_FEATURES,
        ReportField.DUMPSYS_MEMINFO,
        ReportField.USER_IP,
        ReportField.MEDIA_CODEC_LIST,
        ReportField.FILE_PATH,
        ReportField.SETTINGS_SECURE,
        ReportField.SETTINGS_GLOBAL,
        ReportField.SETTINGS_SYSTEM,
        ReportField.EVENTSLOG,
        ReportField.THREAD_DETAILS,
        ReportField.PACKAGE_NAME,
        ReportField.AVAILABLE_MEM_SIZE,
        ReportField.PRODUCT
})
public class BugReporter {

    public static String tag = NeteaseMusicApplication.TAG;
    // Cleared by release after every submit, so each instance serves one report.
    private static BugReporter instance = null;
    // Field initializers run in textual order, so config is already set when the builder on the
    // next line is created from it.
    private BugReportConfig config = this.getClass().getAnnotation(BugReportConfig.class);
    private ReportDataBuilder builder = new ReportDataBuilder(NeteaseMusicApplication.getInstance(), config);

    private BugReporter() {
    }

    // Creates the reporter lazily. Once release has nulled the field, the next call builds a new
    // one with a fresh config and builder.
    public synchronized static BugReporter getInstance() {
        if (instance == null) {
            instance = new BugReporter();
        }
        return instance;
    }

    public void submit() {

        // Collection runs off the caller's thread because it runs shell commands, pings hosts and
        // reads files.
        NeteaseAsyncTask.submit(new Runnable() {
            @Override
            public void run() {
                // Any Throwable is caught so a failing collection or upload never escapes the
                // task, and finally releases the state in every case.
                try {
                    final ReportFieldMap report = collectReport();
                    final String reportString = report.toJson().toString();
                    byte[] data = zipReport(reportString);
                    ApiClient.getInstance().uploadBugReport(data);
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    release();
                }
            }
        });
    }

    // Drops the shared instance and its config and builder. This object must not be used again
    // afterwards, since its builder is null.
    private void release() {
        instance = null;
        config = null;
        builder = null;
    }

    // Adds extra named fields to the builder; it must run before build. Most helpers catch their
    // own errors and return an empty or placeholder string. An exception from one that does not,
    // such as getInstalledApps, skips the remaining fields and is handled in collectReport.
    private void collectMemoryInfo() {
        builder.addField("TotalMemory", NeteaseMusicUtils.formatSize(Runtime.getRuntime().totalMemory(), false));
        // Used heap is the allocated heap minus its free part; for example, 64 MB total with 20 MB
        // free gives 44 MB.
        builder.addField("UsedMemory", NeteaseMusicUtils.formatSize(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory(), false));
        builder.addField("MaxMemory", NeteaseMusicUtils.formatSize(Runtime.getRuntime().maxMemory(), false));
        builder.addField("NativeHeapAllocatedSize", NeteaseMusicUtils.formatSize(Debug.getNativeHeapAllocatedSize(), false));
        builder.addField("NativeHeapFreeSize", NeteaseMusicUtils.formatSize(Debug.getNativeHeapFreeSize(), false));
        builder.addField("NativeHeapSize", NeteaseMusicUtils.formatSize(Debug.getNativeHeapSize(), false));
        builder.addField("AvailbleMemory", getAvailableMemory());
        builder.addField("TotalMemory", getTotalMemory());
        builder.addField("CpuInfo", getCpuInfo());
        // Ping can take up to 15 seconds per host, which is one reason this runs on a background
        // task.
        builder.addField("PingTest", pingHosts());
        builder.addField("SD check", getStorageInfo());
        builder.addField("InstalledApp", getInstalledApps());
        builder.addField("Root", "" + isRooted());
        // At most the 10 newest stack trace files are included.
        builder.addField("StackTrace", getRecentStackTraces(10));
        builder.addField("IOStat", getIoStats());
    }

    // If collecting or building throws, the empty map created up front is returned instead, and
    // the upload still proceeds.
    private ReportFieldMap collectReport() {
        ReportFieldMap report = new ReportFieldMap();
        try {
            collectMemoryInfo();
            report = builder.build();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return report;
    }

    // Wraps the JSON text as a single zip entry in memory and returns null for null or empty
    // input.
    private byte[] zipReport(String reportString) {
        if (reportString == null || reportString.length() == 0) {
            return null;
        }
        ByteArrayOutputStream bao = null;
        ZipOutputStream zos = null;
        try {
            bao = new ByteArrayOutputStream();
            zos = new ZipOutputStream(bao);
            // The entry name starts with the logged-in user's id, or with the current time in
            // milliseconds when there is no profile, followed by a timestamp; for example, user 42
            // at time 1000 gives 42-bugreport1000.
            long id = System.currentTimeMillis();
            if (SessionManager.getInstance().getProfile() != null) {
                id = SessionManager.getInstance().getProfile().getUserId();
            }
            zos.putNextEntry(new ZipEntry(id + "-bugreport" + System.currentTimeMillis()));
            zos.write(reportString.getBytes());
            // finish writes the zip central directory so the buffer holds a complete archive
            // before its bytes are copied out.
            zos.finish();
            zos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(bao);
            StreamUtils.closeQuietly(zos);
        }
        // Closing a ByteArrayOutputStream does not discard its contents, so the bytes are still
        // readable after the finally block.
        return bao != null ? bao.toByteArray() : null;
    }

    // Lists every installed package as label--packageName--versionName, one per line. Flags of 0
    // request no extra package details.
    public static String getInstalledApps() {
        StringBuilder sb = new StringBuilder();
        List<PackageInfo> packages = NeteaseMusicApplication.getInstance().getPackageManager().getInstalledPackages(0);
        for (PackageInfo packageInfo : packages) {
            sb.append(packageInfo.applicationInfo.loadLabel(NeteaseMusicApplication.getInstance().getPackageManager()).toString() + "--" + packageInfo.packageName + "--" + packageInfo.versionName + "\n");
        }
        return sb.toString();
    }

    // Runs ping against each host in turn, with five packets and a 15-second deadline, and maps
    // each host to the command output in a JSON object. Any error replaces the whole result with a
    // fixed message.
    public static String pingHosts() {
        String ret = "";
        try {
            JSONObject object = new JSONObject();
            String[] hosts = new String[]{"baidu.com", "m1.cdn.example", "m2.cdn.example", "www.service.example"};
            for (int i = 0; i < hosts.length; ++i) {
                object.put(hosts[i], NeteaseMusicUtils.runShellCommand("ping -c 5 -w 15 " + hosts[i]));
            }
            ret = object.toString();
        } catch (Throwable throwable) {
            ret = "ping failed!!";
            throwable.printStackTrace();
        }
        return ret;
    }

    // Collects the iostat CPU and device report line by line. If the command is missing or reading
    // fails, it returns whatever lines were read so far, possibly none.
    public String getIoStats() {
        Runtime runtime = Runtime.getRuntime();
        StringBuilder sb = new StringBuilder();
        try {
            Process process = runtime.exec("iostat -c -d");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line + "\n");
            }
            bufferedReader.close();
            process.destroy();
        } catch (Exception e) {
            // Ignored; return whatever was read so far
        }
        return sb.toString();
    }

    // 系统可用内存
    private static String getAvailableMemory() {
        // Asks ActivityManager for free system memory and formats it as a human-readable size;
        // returns an empty string on failure.
        String availableMem = "";
        try {
            ActivityManager am = (ActivityManager) NeteaseMusicApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            availableMem = Formatter.formatFileSize(NeteaseMusicApplication.getInstance(), memoryInfo.availMem);// 将获取的内存大小规格化

        } catch (Exception e) {
            return availableMem;
        }
        return availableMem;
    }

    // 系统内存大小
    private static String getTotalMemory() {
        String memSize = "";
        long initialMemory = 0;
        try {
            // Reads only the first line of /proc/meminfo and takes its second whitespace-separated
            // token; for example, "MemTotal: 3900000 kB" splits into three tokens and yields
            // 3900000.
            FileReader localFileReader = new FileReader("/proc/meminfo");
            BufferedReader localBufferedReader = new BufferedReader(
                    localFileReader, 8192);
            String line = localBufferedReader.readLine();
            String[] mem_item = line.split("\\s+");
            for (String i : mem_item) {
                // Logs each token using the whole line as the tag.
                Log.i(line, i + "\t");
            }
            // Any parse or read error returns an empty string rather than a formatted zero.
            initialMemory = Integer.valueOf(mem_item[1]).intValue() * 1024L;// 获得系统总内存，单位是KB，乘以1024转换为Byte
            localBufferedReader.close();
        } catch (Exception e) {

            return memSize;
        }
        memSize = Formatter.formatFileSize(NeteaseMusicApplication.getInstance(), initialMemory);

        return memSize;
    }

    private static String getCpuInfo() {
        String[] cpuInfo = {"", ""};
        // 1-cpu型号 //2-cpu频率
        try {
            // For the type, takes every token after the first two on the first line; for example,
            // "Processor : ARMv7 rev 1" yields "ARMv7 rev 1 ". For the frequency, takes the third
            // token of the second line.
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader localBufferedReader = new BufferedReader(fr, 8192);
            String text = localBufferedReader.readLine();
            // cpu型号
            String[] array_text = text.split("\\s+");
            for (int i = 2; i < array_text.length; i++) {

                cpuInfo[0] = cpuInfo[0] + array_text[i] + " ";
            }
            text = localBufferedReader.readLine();
            // cpu频率
            array_text = text.split("\\s+");
            cpuInfo[1] += array_text[2];
            localBufferedReader.close();

        } catch (IOException e) {
            // Only I/O errors are caught here and give an empty string.
            return "";
        }
        return "1-cpu type:" + cpuInfo[0]
                + "2-cpu frequence:" + cpuInfo[1];
    }

    // Returns a JSON object mapping file name to file text for the newest count files in the stack
    // trace directory, or a fixed message when the directory or its files are absent.
    private static String getRecentStackTraces(int count) {
        File stackTraceDir = new File(AppConstants.STACKTRACE_DIR);
        if (!stackTraceDir.exists())
            return "No Stacktrace Dir";
        File[] files = stackTraceDir.listFiles();
        if (files == null || files.length == 0)
            return "No Stacktrace Files";
        JSONObject all = new JSONObject();
        List<File> fileList = Arrays.asList(files);
        // Newest files first
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return compareByModified(lhs, rhs);
            }

            public int compareByModified(File lhs, File rhs) {
                // The reversed difference sorts in descending order of modification time, and
                // returning only the sign avoids truncating the long to an int.
                long diff = rhs.lastModified() - lhs.lastModified();
                return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
            }
        });
        // A count larger than the number of files is clamped to the list size.
        for (int i = 0; i < Math.min(fileList.size(), count); ++i) {
            File file = fileList.get(i);
            if (file != null) {
                try {
                    // A JSONException skips only that file; the other files are still added.
                    all.put(file.getName(), TextFileUtils.readFileText(file.getPath()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return all.toString();
    }

    /**
     * 检查手机Root权限
     */
    public static boolean isRooted() {
        // Returns true as soon as any listed directory contains a file named su; no command is
        // executed.
        String[] paths = {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
                "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};
        for (String path : paths) {
            if (new File(path + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    // Builds "--path write:flag" and "--path read:flag" lines for primary external storage when it
    // is mounted. It then does the same for read-write mounts of the listed filesystem types found
    // in mount output, and finally for the app storage path.
    private static String getStorageInfo() {
        StringBuilder sb = new StringBuilder();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            sb.append("--" + Environment.getExternalStorageDirectory().getPath() + "write:"
                    + TextFileUtils.isDirectoryWritable(Environment.getExternalStorageDirectory().getPath()) + "\n");
            sb.append("--" + Environment.getExternalStorageDirectory().getPath() + "read:"
                    + new File(Environment.getExternalStorageDirectory().getPath()).canRead() + "\n");
        }

        final String dangerous = "asec";

        BufferedReader reader = null;
        try {
            final ProcessBuilder builder = new ProcessBuilder().command(
                    "mount").redirectErrorStream(true);
            final Process process = builder.start();
            reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines that mention asec, obb or secure, in any case, are skipped.
                if (line.toLowerCase(Locale.US).contains(dangerous)) {
                    continue;
                }
                if (line.toLowerCase(Locale.US).contains("obb")) {
                    continue;
                }
                if (line.toLowerCase(Locale.US).contains("secure")) {
                    continue;
                }
                // Keeps only lines where one of the listed filesystem types appears as a
                // space-delimited word and rw appears later on the line.
                if (line.matches(".* (vfat|ntfs|exfat|fat32|fuse|fuseblk|texfat|sdcardfs) .*rw.*")) {
                    String[] pathArr = line.split(" ");
                    // Starts at index 1 to skip the device column and takes the first token that
                    // begins with "/" as the mount point; for example, "/dev/fuse /storage/sdcard1
                    // fuse rw,nosuid 0 0" yields /storage/sdcard1.
                    for (int i = 1; i < pathArr.length; ++i) {
                        String path = pathArr[i];
                        if (path.startsWith("/")) {
                            sb.append("--" + path + "write:"
                                    + TextFileUtils.isDirectoryWritable(path) + "\n");
                            sb.append("--" + path + "read:"
                                    + new File(path).canRead() + "\n");
                            break;
                        }
                    }
                }
            }
            // Waits for mount to exit only after its output has been fully read.
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The app storage path is reported even when listing the mounts failed.
        sb.append("--" + AppConstants.STORAGE_PATH + "write:" + TextFileUtils.isDirectoryWritable(AppConstants.STORAGE_PATH) + "\n");
        sb.append("--" + AppConstants.STORAGE_PATH + "read:" + new File(AppConstants.STORAGE_PATH).canRead() + "\n");
        return sb.toString();
    }
}
