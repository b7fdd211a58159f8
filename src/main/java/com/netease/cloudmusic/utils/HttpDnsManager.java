package com.netease.cloudmusic.utils;

import android.content.Context;

import com.netease.cloudmusic.AppConstants;
import com.netease.httpdns.cache.DnsCache;
import com.netease.httpdns.cache.model.EncryptMode;
import com.netease.httpdns.cache.util.DnsLogger;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

/**
 * HTTP-DNS 的初始化与它的日志. 日志写在单独的目录, 按 LogWriter 的方式轮转上传.
 */
public class HttpDnsManager extends LogWriter {
    private static HttpDnsManager instance;

    public static synchronized HttpDnsManager getInstance() {
        if (instance == null) {
            instance = new HttpDnsManager();
        }
        return instance;
    }

    /** 播放进程不加密查询 (只查音频 CDN), 主进程用 AES */
    public static void init(Context context, boolean playProcess) {
        DnsCache.init(context, playProcess ? EncryptMode.NONE : EncryptMode.AES);
        DnsCache.getInstance().setLogger(new DnsLogger() {
            @Override
            public void log(String tag, String message) {
                JSONObject obj = new JSONObject();
                obj.put("tag", tag);
                obj.put("msg", message);
                getInstance().writeLog("httpdns", obj);
            }
        });
    }

    /** 确保日志目录存在, 之后的 DNS 日志写得进去 */
    public static void openLogFile() {
        new File(getInstance().getLogDir()).mkdirs();
    }

    public void onAppBackground() {
        requestUpload();
    }

    @Override
    protected String getRotateAction() {
        return "com.netease.cloudmusic.action.ROTATE_HTTPDNS_LOGFILE";
    }

    @Override
    protected String getBiLogPrefName() {
        return "httpdns_bilog_perfer_file";
    }

    @Override
    protected String getOcPrefName() {
        return "httpdns_log_oc_prefer_file";
    }

    @Override
    protected String getLogDir() {
        return AppConstants.LOG_DIR + File.separator + "httpdns";
    }
}
