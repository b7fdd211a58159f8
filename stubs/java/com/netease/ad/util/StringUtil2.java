package com.netease.ad.util;

// SKELETON
public class StringUtil2 {
}
