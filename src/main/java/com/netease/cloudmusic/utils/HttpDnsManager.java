package com.netease.cloudmusic.utils;

import android.content.Context;

import com.netease.cloudmusic.AppConstants;
import com.netease.httpdns.cache.DnsCache;
import com.netease.httpdns.cache.model.EncryptMode;
import com.netease.httpdns.cache.util.DnsLogger;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

/**
 * HTTP-DNS's set-up and its log. The log goes in a folder of its own, rotated and uploaded the way LogWriter does it.
 */
public class HttpDnsManager extends LogWriter {
    private static HttpDnsManager instance;

    public static synchronized HttpDnsManager getInstance() {
        if (instance == null) {
            instance = new HttpDnsManager();
        }
        return instance;
    }

    /** Queries go in plain JSON in every process: nothing hands DnsCache an AES key, iv and secret. */
    public static void init(Context context, boolean playProcess) {
        DnsCache.init(context, EncryptMode.NONE);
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

    /** Makes sure the log folder is there, so that later DNS logs can be written */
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
        // Beside LOG_DIR, not inside it: LogWriter reads every name in LOG_DIR as a log id.
        return AppConstants.BASE_DIR + File.separator + "HttpDnsLog";
    }
}
