/*
 * Names the current connection so the cache can keep separate records for each network. It reads
 * the active NetworkInfo and, on Wi-Fi, the SSID. PreferenceStore must be initialised first.
 */
package com.netease.httpdns.cache.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The name the cache files records under: "wifi_" and the network's SSID, "mobile_cellphone", the
 * lower-case type name of any other connection, or "" when offline.
 */
public class NetworkType {
    public static final String MOBILE = "mobile_cellphone";
    public static final String WIFI_PREFIX = "wifi_";

    public static String getCurrent() {
        Context context = PreferenceStore.getInstance().getContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // An offline device and a connection still being set up both give "".
        if (info == null || !info.isConnected()) {
            return "";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                String ssid = null;
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifi != null) {
                    WifiInfo wifiInfo = wifi.getConnectionInfo();
                    ssid = wifiInfo != null ? wifiInfo.getSSID() : null;
                }
                // The system reports the SSID in quotes, so "\"Home\"" becomes "wifi_Home". With
                // no Wi-Fi info the name is just "wifi_".
                return WIFI_PREFIX + (ssid != null ? ssid.replace("\"", "") : "");
            case ConnectivityManager.TYPE_MOBILE:
                return MOBILE;
            default:
                // For example, an ethernet connection gives its type name in lower case.
                return info.getTypeName().toLowerCase();
        }
    }
}
