package com.netease.ad.util;

// SKELETON
public class UrlHelper {
}
