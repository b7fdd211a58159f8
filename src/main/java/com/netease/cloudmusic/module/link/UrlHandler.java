/*
 * Handles links whose url1 and url2 query parameters name two targets. A url1 on an inner host
 * opens inside the app; otherwise url2 opens in the embedded browser. Clicks are logged with the
 * chosen target and a flag.
 */
package com.netease.cloudmusic.module.link;

import android.content.Context;
import android.net.Uri;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.EmbedBrowserActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

public class UrlHandler {

    /**
     * Usable when url1 is on an inner host or url2 is non-blank. A blank link is never usable.
     */
    public static boolean isLinkUsable(String url) {
        if (!StringUtils.isBlank(url)) {
            Uri uri = Uri.parse(url);
            String url1 = uri.getQueryParameter("url1");
            String url2 = uri.getQueryParameter("url2");
            if (isNeteaseHost(url1) || StringUtils.isNotBlank(url2))
                return true;
        }
        return false;
    }

    /**
     * 打开h5
     */
    public static void openLink(Context context, String url) {
        if (isLinkUsable(url)) {
            Uri uri = Uri.parse(url);
            String url1 = uri.getQueryParameter("url1");
            String url2 = uri.getQueryParameter("url2");
            if (isNeteaseHost(url1)) {
                NeteaseMusicUtils.openInnerUrl(context, url1);
            } else {
                EmbedBrowserActivity.startWithShareTarget(context, url2);
            }
        }
    }

    /**
     * 记录链接点击
     */
    public static void logLinkClick(String url, long rowData) {
        Uri uri = Uri.parse(url);
        String url1 = uri.getQueryParameter("url1");
        String url2 = uri.getQueryParameter("url2");
        // Flag 1 marks an inner url1 and 0 marks url2. Nothing is logged when neither applies.
        if (StringUtils.isNotBlank(url1) && isNeteaseHost(url1)) {
            LogWriter.logJson("click", NeteaseMusicApplication.getInstance().getString(R.string.json_listid_common_message, "private", rowData, url1, 1));
        } else if (StringUtils.isNotBlank(url2)) {
            LogWriter.logJson("click", NeteaseMusicApplication.getInstance().getString(R.string.json_listid_common_message, "private", rowData, url2, 0));
        }
    }

    public static boolean isNeteaseHost(String link) {
        if (StringUtils.isBlank(link)) {
            return false;
        }
        // A link without a host, such as a bare path, returns false.
        String host = Uri.parse(link).getHost();
        if (StringUtils.isNotBlank(host) && NeteaseMusicUtils.isInnerHost(host)) {
            return true;
        }
        return false;
    }
}
