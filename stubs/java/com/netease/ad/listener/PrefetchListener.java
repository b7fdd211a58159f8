package com.netease.ad.listener;

// SKELETON
public interface PrefetchListener {
}
