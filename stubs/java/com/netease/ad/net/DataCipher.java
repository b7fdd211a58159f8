package com.netease.ad.net;

// SKELETON
public class DataCipher {
}
