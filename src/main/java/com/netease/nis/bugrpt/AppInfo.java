/*
 * Static lookups of the app's label, version, apk MD5 and the bug reporter's manifest meta-data.
 * Every lookup catches its own failures and returns "", so a report can always be built.
 */
package com.netease.nis.bugrpt;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * The reporting app's name, version, apk hash, and the settings it declares as meta-data in its
 * manifest: the bug reporter's app id, channel and upload server.
 */
public class AppInfo {
    /**
     * Meta-data names read from the manifest's application element.
     */
    static final String META_APP_ID = "BUGRPT_APPID";
    static final String META_CHANNEL = "BUGRPT_CHANNEL";
    static final String META_SERVER = "BUGRPT_SERVER";

    public AppInfo() {
    }

    public static String getAppName(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            CharSequence label = context.getPackageManager().getApplicationLabel(info);
            // The label may be a string resource or, failing that, the package name, as the
            // package manager resolves it.
            return label != null ? label.toString() : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Gives "" when the package lookup fails or no version name is declared.
        return info != null && info.versionName != null ? info.versionName : "";
    }

    /** The version name and code, such as "3.1.0(96)", for the start-up report. */
    public static String getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionName + "(" + info.versionCode + ")" : "";
    }

    /** MD5 of the installed apk, which tells builds of the same version apart. */
    public static String getFileHash(Context context) {
        // Kept outside the try so the finally block can close a stream that was opened before a
        // read or digest failure.
        InputStream in = null;
        try {
            in = new FileInputStream(context.getApplicationInfo().sourceDir);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            // Reads the whole apk 8192 bytes at a time, so a large apk is never held in memory at
            // once.
            while ((n = in.read(buffer)) != -1) {
                md5.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md5.digest()) {
                // %02x gives two lower-case hex digits per byte, so the hash is always 32
                // characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, such as an unreadable sourceDir, gives "" instead of a partial hash.
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static String getChannel(Context context) {
        return getMetaData(context, META_CHANNEL);
    }

    public static String getAppId(Context context) {
        return getMetaData(context, META_APP_ID);
    }

    public static String getUploadServer(Context context) {
        return getMetaData(context, META_SERVER);
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Bundle.get and toString keep values the manifest parser stored as numbers or booleans, so an
     * all-digit app id comes back as its text. A missing key or a failed lookup gives "".
     */
    private static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData != null ? metaData.get(key) : null;
            return value != null ? value.toString() : "";
        } catch (Exception e) {
            return "";
        }
    }
}
