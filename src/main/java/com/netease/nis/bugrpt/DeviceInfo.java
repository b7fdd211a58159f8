/*
 * Gathers device, network and system facts as strings for reports. Lookups that go through system
 * services or /proc files catch their failures and return "", and getNetworkType also returns
 * "none" when offline, while the plain Build getters pass the field straight through. Two ids take
 * a stable value from one shared place: getDaid always, and getDeviceId when the Android id is
 * unusable, both use the random id that getFallbackId stores once in private preferences, so the
 * two agree within an installation.
 */
package com.netease.nis.bugrpt;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.UUID;

/**
 * The device facts that go into crash and start-up reports. Each returns "" when the fact can't be
 * read (no permission, no such file).
 */
public class DeviceInfo {

    public DeviceInfo() {
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public String getImei(Context context) {
        // Any failure, such as a SecurityException when the phone-state permission is missing,
        // lands in the catch and gives "".
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm != null ? tm.getDeviceId() : null;
            return imei != null ? imei : "";
        } catch (Throwable e) {
            return "";
        }
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getModel() {
        return Build.MODEL;
    }

    @SuppressLint("HardwareIds")
    public String getMacAddress(Context context) {
        try {
            // The Wi-Fi service is taken from the application context rather than the given one; a
            // null manager or a null connection info falls through to "".
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi != null ? wifi.getConnectionInfo() : null;
            String mac = info != null ? info.getMacAddress() : null;
            return mac != null ? mac : "";
        } catch (Throwable e) {
            return "";
        }
    }

    @SuppressLint("HardwareIds")
    public String getAndroidId(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id != null ? id : "";
        } catch (Throwable e) {
            return "";
        }
    }

    /** The reporter's own id of this installation. */
    public String getDaid(Context context) {
        return getFallbackId(context);
    }

    /** A random id made once per installation and kept in the reporter's preferences. */
    public static synchronized String getFallbackId(Context context) {
        // Static and synchronized, so two threads asking at once can't each make a different id;
        // commit writes synchronously, so the id is stored before it is returned.
        SharedPreferences prefs = context.getSharedPreferences("bugrpt_device", Context.MODE_PRIVATE);
        String id = prefs.getString("uuid", "");
        // An absent key reads as "", so the first call makes a fresh UUID and every later call
        // returns that stored one until the app's data is cleared.
        if (id.equals("")) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", id).commit();
        }
        return id;
    }

    public static String getDeviceId(Context context) {
        String id = new DeviceInfo().getAndroidId(context);
        // An empty Android id, and this one listed fixed value in any letter case, are both
        // replaced by the installation's fallback id.
        if (id.equals("") || id.equalsIgnoreCase("9774d56d682e549c")) {
            id = getFallbackId(context);
        }
        return id;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("HardwareIds")
    public static String getSerial() {
        String serial = Build.SERIAL;
        // A null serial, or Build.UNKNOWN compared ignoring case, becomes "".
        return serial == null || serial.equalsIgnoreCase(Build.UNKNOWN) ? "" : serial;
    }

    public static String getCompany() {
        return Build.MANUFACTURER;
    }

    public static String getCarrier(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String name = tm != null ? tm.getNetworkOperatorName() : null;
            return name != null ? name : "";
        } catch (Throwable e) {
            return "";
        }
    }

    /** "wifi", the mobile subtype name (such as "LTE"), another type's name, or "none". */
    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null ConnectivityManager makes this call throw, which the catch turns into "".
            NetworkInfo info = cm.getActiveNetworkInfo();
            // No active network, or one that exists but isn't connected, both give "none".
            if (info == null || !info.isConnected()) {
                return "none";
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return info.getSubtypeName();
            }
            return info.getTypeName();
        } catch (Throwable e) {
            return "";
        }
    }

    /** Build.SUPPORTED_ABIS and its 32/64-bit lists as one comma-separated string. */
    public static String toAbiString(Object abis) {
        // Anything that isn't a String array, null included, goes through String.valueOf, so null
        // gives "null". For {"arm64-v8a", "armeabi-v7a"} the loop gives "arm64-v8a,armeabi-v7a",
        // and an empty array gives "".
        if (!(abis instanceof String[])) {
            return String.valueOf(abis);
        }
        StringBuilder sb = new StringBuilder();
        for (String abi : (String[]) abis) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(abi);
        }
        return sb.toString();
    }

    /** The hardware line of /proc/cpuinfo, which Build doesn't carry. */
    public static String getSupplementInfo() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Only the first line starting with "Hardware" counts. Its value is the text after
                // the first colon, trimmed, so "Hardware\t: abc" gives "abc", and a line with no
                // colon gives "". The finally still closes the reader on this early return.
                if (line.startsWith("Hardware")) {
                    int i = line.indexOf(':');
                    return i != -1 ? line.substring(i + 1).trim() : "";
                }
            }
        } catch (Exception e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        return "";
    }

    public static String getMemoryInfo(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            Runtime runtime = Runtime.getRuntime();
            // heapUsed is this process's Java heap now in use, total heap minus its free part;
            // availMem, totalMem and lowMemory are system-wide figures from ActivityManager.
            return "availMem:" + info.availMem + ",totalMem:" + info.totalMem + ",lowMemory:" + info.lowMemory
                    + ",heapUsed:" + (runtime.totalMemory() - runtime.freeMemory()) + ",heapMax:" + runtime.maxMemory();
        } catch (Throwable e) {
            return "";
        }
    }

    /** Share of cpu time not idle since boot, from the first line of /proc/stat, as "12.3%". */
    public static String getCpuUsage() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/stat"));
            // The first line holds a label and then cumulative tick counters. Field 0 is skipped,
            // every counter is added to the total, and field 4 is the idle one. With "cpu 100 0 50
            // 850" the total is 1000 and idle is 850, giving "15.0%". A missing line, a short line
            // or a non-number field throws and gives "".
            String[] fields = reader.readLine().trim().split("\\s+");
            long total = 0;
            for (int i = 1; i < fields.length; i++) {
                total += Long.parseLong(fields[i]);
            }
            long idle = Long.parseLong(fields[4]);
            return total > 0 ? String.format("%.1f%%", (total - idle) * 100.0 / total) : "";
        } catch (Exception e) {
            return "";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static boolean isExecutable(String path) {
        File file = new File(path);
        // False when the file is missing, and also when it exists but this process can't execute
        // it.
        return file.exists() && file.canExecute();
    }

    public static String getResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Pixel width then height, joined by "*", such as "1080*1920".
        return dm.widthPixels + "*" + dm.heightPixels;
    }
}
