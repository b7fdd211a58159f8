/*
 * Builds the update endpoints: the download address sits under ApiRequest.apiBase, the version
 * path is relative, and the official address equals the latest one.
 */
package com.netease.cloudmusic.module.update;

import com.netease.cloudmusic.api.ApiRequest;

public class UpdateUrls {
    public static String getOfficialDownloadUrl() {
        return getLatestDownloadUrl();
    }

    public static String getLatestDownloadUrl() {
        return ApiRequest.apiBase + "android/download/latest";
    }

    public static String getVersionPath() {
        return "v1/android/version";
    }
}
