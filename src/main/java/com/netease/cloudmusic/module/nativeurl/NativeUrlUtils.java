package com.netease.cloudmusic.module.nativeurl;

import android.net.Uri;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

/**
 * 应用内链接的判断.
 */
public class NativeUrlUtils {

    /** 本应用的 scheme, 或本站主机上的 http(s) 链接 */
    public static boolean isNeteaseHost(String url) {
        if (StringUtils.isBlank(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (AppConstants.SCHEME.equalsIgnoreCase(scheme)) {
            return true;
        }
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && uri.getHost() != null && NeteaseMusicUtils.isInnerHost(uri.getHost());
    }
}
