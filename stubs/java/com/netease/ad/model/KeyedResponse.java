package com.netease.ad.model;

// SKELETON
public class KeyedResponse {
}
