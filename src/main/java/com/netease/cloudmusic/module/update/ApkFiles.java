/*
 * Keeps the update state on disk. It reads the saved update info from the "UpdateInfo" preferences
 * and derives the APK and temp file paths from the update directory, the app label and the saved
 * version name. It accepts a downloaded APK only when its MD5 matches the saved hash and its
 * signature set equals the installed app's. hasNewVersion compares the saved version code with the
 * installed one, and it gates both the APK check and UpdateManager's choice to prompt or download.
 * shouldRemindUpdate and saveRemindTime work as a pair to space out reminders, and the callback
 * and click listeners lead back into UpdateManager.checkForUpdate.
 */
package com.netease.cloudmusic.module.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.view.View;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.MainActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.utils.DateUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;

public class ApkFiles {

    /**
     * A null argument throws NullPointerException inside the try, and the catch swallows it, so
     * getFileMd5 can pass a stream that never opened.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (Throwable t) {
            // do nothing
        }
    }

    /**
     * Every read and write in this class and in UpdateManager goes through this one private
     * preferences file.
     */
    public static SharedPreferences getUpdatePrefs(Context context) {
        return context.getSharedPreferences("UpdateInfo", Context.MODE_PRIVATE);
    }

    /** The update check that offers the new version, under the name the song identify page calls. */
    public static void startUpgrade(Context context) {
        UpdateManager.checkForUpdate(context);
    }

    public static boolean hasNewVersion(Context context) {
        // Both sides are 0 when nothing is saved or the package lookup fails, so there is no new
        // version until a positive code is stored.
        return getSavedVersionCode(context) > getLocalVersionCode(context);
    }

    public static boolean isForceUpdate(Context context) {
        return getUpdatePrefs(context).getBoolean("forceUpdate", false);
    }

    /**
     * Returns 32 lowercase hex characters, or null if the digest or any read throws, for example
     * when the file is missing.
     */
    public static String getFileMd5(String filepath) {
        MessageDigest digest;
        InputStream is = null;
        String md5 = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            File f = new File(filepath);
            is = new FileInputStream(f);
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream, and with a non-empty buffer it never returns 0, so
            // the loop stops exactly at EOF.
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            md5 = toHexString(md5sum);
        } catch (Exception e) {
            // do nothing
        } finally {
            closeQuietly(is);
        }
        return md5;
    }

    /**
     * Writes two characters per byte, high nibble first, so a 16-byte digest becomes 32
     * characters.
     */
    private static String toHexString(byte[] bytes) {

        char[] hexChars = {'0', '1',
                '2', '3', '4', '5',
                '6', '7', '8', '9',
                'a', 'b', 'c', 'd',
                'e', 'f'};
        int numBytes = bytes.length;
        char[] buffer = new char[numBytes * 2];

        int index = 0;
        for (int i = 0; i < numBytes; i++) {
            // The mask undoes sign extension: byte 0xAF is -81 as an int, and masking gives 175,
            // so the shift yields index 10 ('a') and the low nibble 15 ('f').
            int b = bytes[i] & 0xFF;
            buffer[index++] = hexChars[b >>> 4];
            buffer[index++] = hexChars[b & 0xF];
        }

        return new String(buffer);
    }

    /**
     * Returns true for null, for "" and for strings made only of whitespace, such as "  \t".
     */
    public static boolean isBlank(String cs) {
        int strLen;
        if (cs == null || (strLen = cs.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasValidApk(final Context context) {
        File apkFile = getApkFile(context);
        return isApkValid(context, apkFile);
    }

    /**
     * All of these must hold: a newer saved version, an existing file, a non-blank saved MD5, a
     * matching hash and matching signatures. With a blank saved MD5 it returns false and leaves
     * the file in place.
     */
    public static boolean isApkValid(final Context context, File apkFile) {
        boolean valid = false;
        if (hasNewVersion(context) && apkFile != null && apkFile.exists()) {
            String md5 = getSavedMd5(context);
            if (!isBlank(md5)) {
                // The comparison ignores case because toHexString produces lowercase hex while the
                // stored hash may be in either case. The signature check runs only when the hashes
                // match.
                valid = md5.equalsIgnoreCase(ApkFiles.getFileMd5(apkFile.getAbsolutePath()))
                        && isSignedLikeInstalledApp(context, apkFile);
                if (!valid) {
                    // A failed check removes the file at getApkFile's path, so the next check
                    // downloads again.
                    deleteApkFile(context);
                }
            }
        }
        return valid;
    }

    /**
     * Returns false when either package cannot be read, when the archive's package name differs
     * from the app's, or when either side has no signatures.
     */
    private static boolean isSignedLikeInstalledApp(Context context, File apkFile) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || installed == null || !context.getPackageName().equals(archive.packageName)
                    || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // Comparing sets ignores order and duplicates, so both sides must carry exactly the
            // same distinct signatures.
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            // Any failure counts as a mismatch, so an unreadable archive is never accepted.
            return false;
        }
    }

    public static File getTempApkFile(Context context) {
        return new File(getApkBaseName(context) + ".temp");
    }

    public static File getApkFile(Context context) {
        return new File(getApkBaseName(context) + ".apk");
    }

    /**
     * For label "Music" and saved version name "2.0.1" this gives "<updateDir>/Music_2.0.1", which
     * then takes ".apk" or ".temp". A changed version name therefore points at a new file.
     */
    private static String getApkBaseName(Context context) {
        return getUpdateDir(context) + File.separator + getAppLabel(context) + "_" + getSavedVersionName(context);
    }

    /**
     * Returns true when no file exists, and false only when a delete is attempted and fails.
     */
    public static boolean deleteApkFile(final Context context) {
        File apkFile = getApkFile(context);
        if (apkFile.exists()) {
            return apkFile.delete();
        }
        return true;
    }

    /**
     * Lists AppConstants.UPDATE_DIR directly and does not create it, so listFiles returns null
     * when the directory is absent and nothing happens.
     */
    public static void clearApkFiles(final Context context) {
        File file = new File(AppConstants.UPDATE_DIR);
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                // The test is a substring match, so a name such as "a.apk.bak" is deleted too,
                // along with files for any version name.
                if (f != null && f.exists() && (f.getName().contains(".apk")
                        || f.getName().contains(".temp"))) {
                    f.delete();
                }
            }
        }
    }

    public static String getAppLabel(Context context) {
        PackageManager pm = null;
        ApplicationInfo ai = null;
        try {
            pm = context.getPackageManager();
            ai = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // 不会吧
        }
        // Falls back to the appName string resource when the package lookup fails.
        return (pm != null && ai != null) ? (String) pm.getApplicationLabel(ai) : NeteaseMusicApplication.getInstance().getString(
                R.string.appName);
    }
    
    /**
     * Gives 0 when the package is not found, and hasNewVersion then treats any positive saved code
     * as newer.
     */
    public static int getLocalVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static String getSavedVersionName(final Context context) {
        // The "1.0.0" default means the file name and the blank check in showUpdatePrompt still
        // get a version name when none is saved.
        return getUpdatePrefs(context).getString("versionName", "1.0.0");
    }

    public static int getSavedVersionCode(final Context context) {
        return getUpdatePrefs(context).getInt("versionCode", 0);
    }

    public static String getSavedMd5(final Context context) {
        return getUpdatePrefs(context).getString("md5", "");
    }

    public static String getUpdateUrl(final Context context) {
        // The fallback argument is evaluated on every call, even when a URL is saved.
        return getUpdatePrefs(context).getString("updateUrl", UpdateUrls.getLatestDownloadUrl());
    }

    /**
     * mkdir creates only the last path level and its result is ignored, so the File is returned
     * whether or not the directory now exists.
     */
    public static File getUpdateDir(Context context) {
        File cacheDir = new File(AppConstants.UPDATE_DIR);
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
        return cacheDir;
    }

    /**
     * Remind when the saved version is newer than the one last reminded about. Otherwise stay
     * quiet while the last reminder is inside the DateUtils.daysToMillis(3) window.
     */
    public static boolean shouldRemindUpdate(Context context) {
        boolean shouldRemind = true;
        try {
            if (getSavedVersionCode(context) > getUpdatePrefs(context).getInt("apkRemindVersionCode", 0)) {
                // A release newer than the last reminded version always triggers a reminder,
                // whatever the time since the last one.
                return shouldRemind;
            }
            // 检查上次提示时间
            long timeDelta = System.currentTimeMillis() - getUpdatePrefs(context).getLong("apkRemindTime", 0);
            // A delta of zero or less, for example after the clock moved back, falls outside the
            // window and allows a reminder. Any exception above also leaves the result true.
            if (timeDelta > 0 && timeDelta < DateUtils.daysToMillis(3)) {
                shouldRemind = false;
            }
        } catch (Exception e) {
        }
        return shouldRemind;
    }

    /**
     * Stores both keys together so that shouldRemindUpdate both measures the window and ties it to
     * this exact version code.
     */
    public static void saveRemindTime(Context context) {
        getUpdatePrefs(context).edit()
                .putLong("apkRemindTime", System.currentTimeMillis())
                .putInt("apkRemindVersionCode", getSavedVersionCode(context)).apply();
    }

    /**
     * Only onCheckResult and onUpdateConfirmed act; the other four hooks do nothing.
     */
    public static UpdateCallback createUpdateCallback(final Context context) {
        return new UpdateCallback() {
            @Override
            public void onCheckError() {
            }

            @Override
            public void onCheckResult(boolean toast) {
                // checkUpdate passes its force flag here, so the "no new version" toast appears
                // only for checks started with force set to true.
                if (toast) {
                    PlaybackDialogs.showToastResId(R.string.noNewVersionHint);
                }
            }

            @Override
            public void onUpdateConfirmed() {
                // showUpdatePrompt's close listener calls this hook when the update is forced.
                if (context != null) {
                    MainActivity.startForExit(context, false, true);
                }
            }

            @Override
            public void onDownloadStart() {
                // 开始下载
            }

            @Override
            public void onDownloadSuccess() {
                // 下载成功
            }

            @Override
            public void onDownloadFailed() {
                // 下载失败
            }
        };
    }


    /** createUpgradeClickListener: the name PrivateMsgAdapter calls createInstallListener by. */
    public static View.OnClickListener createUpgradeClickListener(final Context context) {
        return createInstallListener(context);
    }

    /**
     * Despite its name, the click does not install anything. It starts a fresh
     * UpdateManager.checkForUpdate, which may prompt, download or install.
     */
    public static View.OnClickListener createInstallListener(final Context context) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateManager.checkForUpdate(context);
            }
        };
    }


}
