package com.netease.ad.listener;

import com.netease.ad.response.PrefetchEvent;

/** Stand-in for the ad SDK's listener of ad images to fetch ahead of time. */
public interface PrefetchListener {
    void onPrefetch(PrefetchEvent event);
}
