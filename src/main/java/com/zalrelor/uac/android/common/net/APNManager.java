/*
 * Reports the proxy of the active mobile access point. One shared instance keeps the context from
 * the first getInstance call. getWapApn reads the connectivity service and the system's default
 * proxy on each call, so its answer follows network changes.
 */
package com.zalrelor.uac.android.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.text.TextUtils;

/**
 * The proxy of a WAP access point, which requests that can't reach a host directly retry through.
 */
public class APNManager {
    private static APNManager instance = null;
    private final Context context;

    public static class ApnInfo {
        private final String apn;
        private final String proxy;
        private final int port;

        public ApnInfo(String apn, String proxy, int port) {
            this.apn = apn;
            this.proxy = proxy;
            this.port = port;
        }

        public String getApn() {
            return apn;
        }

        public String getProxy() {
            return proxy;
        }

        public int getPort() {
            return port;
        }
    }

    private APNManager(Context context) {
        this.context = context;
    }

    /**
     * The first caller's context is kept; contexts passed in later calls are ignored.
     */
    public static synchronized APNManager getInstance(Context context) {
        if (instance == null) {
            instance = new APNManager(context);
        }
        return instance;
    }

    /** The current mobile access point and its proxy, or null on Wi-Fi or without a proxy. */
    @SuppressWarnings("deprecation")
    public ApnInfo getWapApn() {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // Only an active mobile network counts; Wi-Fi, other network types and no network all give
        // null.
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return null;
        }
        String host = Proxy.getDefaultHost();
        int port = Proxy.getDefaultPort();
        // A missing host, or a port of zero or below, gives null, so a mobile network without a
        // proxy is not reported.
        if (TextUtils.isEmpty(host) || port <= 0) {
            return null;
        }
        String apn = info.getExtraInfo();
        // The access point name is lowercased, and a missing name becomes "".
        return new ApnInfo(apn != null ? apn.toLowerCase() : "", host, port);
    }
}
