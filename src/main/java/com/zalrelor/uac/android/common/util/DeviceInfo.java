package com.zalrelor.uac.android.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.UUID;

/**
 * Facts about the device that the account servers take with each request.
 */
public class DeviceInfo {

    public static class SimInfo {
        private final String imsi;
        private final String ccid;

        public SimInfo(String imsi, String ccid) {
            this.imsi = imsi;
            this.ccid = ccid;
        }

        public String getImsi() {
            return imsi;
        }

        public String getCcid() {
            return ccid;
        }
    }

    public static String getClientType() {
        return "android";
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /** ANDROID_ID, or a random id made once and kept in the SDK's preferences. */
    @SuppressLint("HardwareIds")
    public static synchronized String getDeviceId(Context context) {
        if (context == null) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!StringUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences("uacConfig", Context.MODE_PRIVATE);
        id = prefs.getString("devid", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("devid", id).apply();
        }
        return id;
    }

    /** "wifi", "mobile", "none", or another connection's type name in lower case. */
    public static String getNetworkType(Context context) {
        if (context == null) {
            return "";
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                return info.getTypeName().toLowerCase();
        }
    }

    /** The SIM's subscriber id and serial, or null without a SIM or the phone-state permission. */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static SimInfo getSimInfo(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
                return null;
            }
            return new SimInfo(tm.getSubscriberId(), tm.getSimSerialNumber());
        } catch (Throwable e) {
            UacLog.warn("DeviceInfo", "get sim info failed(Throwable): " + e.getMessage());
            return null;
        }
    }

    /** Where downloaded user photos are cached. */
    public static String getPhotoDir() {
        Context context = ContextUtils.getAppContext();
        File dir = new File(context.getCacheDir(), "uac_photo");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
