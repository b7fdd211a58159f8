package com.netease.ad.net;

// SKELETON
public interface ResponseListener {
}
