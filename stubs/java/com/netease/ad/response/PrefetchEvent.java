package com.netease.ad.response;

import com.netease.ad.model.PrefetchItem;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the ad SDK's prefetch notice: whether the ad list is ready, and its items. */
public class PrefetchEvent {
    private final boolean ready;
    private final List<PrefetchItem> items;

    public PrefetchEvent(boolean ready, List<PrefetchItem> items) {
        this.ready = ready;
        this.items = items == null ? new ArrayList<PrefetchItem>() : items;
    }

    public boolean isReady() {
        return ready;
    }

    public List<PrefetchItem> getItems() {
        return items;
    }
}
