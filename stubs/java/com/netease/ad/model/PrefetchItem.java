package com.netease.ad.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the ad SDK's prefetch item: its kind (0 image, 1 large media) and the urls to fetch. */
public class PrefetchItem {
    private final int type;
    private final List<String> urls;

    public PrefetchItem(int type, List<String> urls) {
        this.type = type;
        this.urls = urls == null ? new ArrayList<String>() : urls;
    }

    public int getType() {
        return type;
    }

    public List<String> getUrls() {
        return urls;
    }
}
