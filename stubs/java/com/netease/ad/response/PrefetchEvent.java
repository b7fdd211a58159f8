package com.netease.ad.response;

// SKELETON
public class PrefetchEvent {
}
