package com.netease.ad.callback;

// SKELETON
public interface AdListener {
}
