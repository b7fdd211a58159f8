/*
 * Parses the manifest's host list into a static map of service name to host array, which getHosts
 * reads. Both methods are synchronized on the class, so a lookup never sees a half-filled map.
 */
package com.zalrelor.uac.android.common.net;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zalrelor.uac.android.common.util.ContextUtils;
import com.zalrelor.uac.android.common.util.UacLog;

import java.util.HashMap;
import java.util.Map;

/**
 * The hosts of each account service, set in the host app's manifest meta-data {@value #META_DDNS}
 * as "service=host1,host2;service2=host3". A service not listed there uses its built-in host.
 */
public class DdnsManager {
    public static final String META_DDNS = "com.zalrelor.uac.DDNS";
    private static final Map<String, String[]> hosts = new HashMap<String, String[]>();

    public static synchronized void initialize() {
        // Clearing first means a repeated initialize drops services no longer listed, and an
        // absent context or setting leaves no services.
        hosts.clear();
        Context context = ContextUtils.getAppContext();
        if (context == null) {
            return;
        }
        String config = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            config = info.metaData != null ? info.metaData.getString(META_DDNS) : null;
        } catch (PackageManager.NameNotFoundException e) {
            UacLog.warn("DdnsManager", "own package not found");
        }
        if (TextUtils.isEmpty(config)) {
            return;
        }
        for (String entry : config.split(";")) {
            int eq = entry.indexOf('=');
            // eq > 0 skips entries with no '=' or an empty service name; "login= a.com , b.com"
            // stores "login" with ["a.com", "b.com"].
            if (eq > 0) {
                String[] list = entry.substring(eq + 1).trim().split("\\s*,\\s*");
                // "x=" splits to a single empty string, so a service with no hosts is not stored.
                if (list.length > 0 && list[0].length() > 0) {
                    hosts.put(entry.substring(0, eq).trim(), list);
                }
            }
        }
    }

    public static synchronized String[] getHosts(String service) {
        String[] list = hosts.get(service);
        // The clone keeps callers from changing the stored array; an unlisted service gives null.
        return list != null ? list.clone() : null;
    }
}
