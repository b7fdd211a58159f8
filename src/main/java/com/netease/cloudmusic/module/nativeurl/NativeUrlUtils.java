package com.netease.cloudmusic.module.nativeurl;

import android.net.Uri;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

/**
 * Tells the app's own links.
 */
public class NativeUrlUtils {

    /** This app's scheme, or an http(s) link on the service's own host */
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
