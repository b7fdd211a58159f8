/*
 * Calls DnsCache.onNetworkChanged for each connectivity broadcast received after registration.
 */
package com.netease.httpdns.cache.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.netease.httpdns.cache.DnsCache;

/**
 * Tells the cache of each connectivity change after the one current at registration.
 */
public class NetworkMonitor extends BroadcastReceiver {

    public void register(Context context) {
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // CONNECTIVITY_ACTION is sticky, so registering delivers the current state at once.
        // Skipping it reports only real changes.
        if (isInitialStickyBroadcast()) {
            return;
        }
        DnsCache.getInstance().onNetworkChanged();
    }
}
