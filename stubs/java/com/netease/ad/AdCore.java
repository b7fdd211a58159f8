package com.netease.ad;

import android.content.Context;
import android.util.DisplayMetrics;

import com.netease.ad.listener.PrefetchListener;

/**
 * Stand-in for the ad SDK's core. There is no ad service here: it keeps the app's settings (context, key, device id,
 * channel, version, Wi-Fi only) and the screen size that ad requests report, and it serves no ad, so the prefetch
 * listener is never told of ads to fetch.
 */
public final class AdCore {
    private static final String SDK_VERSION = "1.0";
    private static AdCore instance;

    public int screenWidth;
    public int screenHeight;

    private Context context;
    private String appKey;
    private String deviceId;
    private String channel;
    private String appVersion;
    private boolean wifiOnly;
    private PrefetchListener prefetchListener;

    private AdCore() {
    }

    public static synchronized AdCore getInstance() {
        if (instance == null) {
            instance = new AdCore();
        }
        return instance;
    }

    public static AdCore getInstance(Context context) {
        AdCore core = getInstance();
        if (core.context == null && context != null) {
            core.setContext(context);
        }
        return core;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public void init(Context context, String appKey) {
        setContext(context);
        this.appKey = appKey;
    }

    private void setContext(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    public Context getContext() {
        return context;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    public void setPrefetchListener(PrefetchListener listener) {
        prefetchListener = listener;
    }
}
