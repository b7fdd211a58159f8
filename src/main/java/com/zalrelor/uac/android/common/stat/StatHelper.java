/*
 * Collects key/value stats as JSON and posts them in the background to the passport hosts, with
 * each body gzipped. A caller fills a StatBuilder and calls info or error. Error stats go straight
 * to the error endpoint. Other stats pass through the shared pending buffer and go to the info
 * endpoint. Uploads run one at a time on a single-threaded executor.
 */
package com.zalrelor.uac.android.common.stat;

import android.net.Uri;
import android.text.TextUtils;

import com.zalrelor.uac.android.common.net.HostConfig;
import com.zalrelor.uac.android.common.net.HttpTransporter;
import com.zalrelor.uac.android.common.util.ContextUtils;
import com.zalrelor.uac.android.common.util.DeviceInfo;
import com.zalrelor.uac.android.common.util.GzipUtils;
import com.zalrelor.uac.android.common.util.TimeUtils;
import com.zalrelor.uac.android.common.util.UacLog;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class StatHelper {

    /**
     * Shared by all reports; its one worker thread means a slow post delays every later one, and
     * tasks run in submission order.
     */
    private static ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Pending info text, created lazily and null whenever nothing is pending; only read or written
     * inside the synchronized drainBuffer.
     */
    private static StringBuffer buffer = null;
    
    public static StatBuilder newBuilder() {
        return new StatBuilder();
    }
    
    /**
     * Null or empty stats are dropped. The type is matched by exact string: only "error" takes the
     * direct path, so "info" or any other value such as "warn" goes through the buffer to the info
     * endpoint.
     */
    private static void report(String t, String stat) {
        if(!isEmpty(stat)) {
            if ("error".equals(t)) {
                executor.execute(new Runnable() {
                    
                    @Override
                    public void run() {
                        post(baseUri("uac/m/statreport/error").toString(), stat);
                    }
                    
                });
            } else {
                // Drained on the caller's thread before scheduling, so the task posts a fixed
                // snapshot; null means nothing is pending to send.
                final String pack = drainBuffer(stat);
                if (pack != null) {
                    executor.execute(new Runnable() {
                        
                        @Override
                        public void run() {
                            post(baseUri("uac/m/statreport/info").toString(), pack);
                        }
                        
                    });
                }
            }
        }
    }
    
    /**
     * Returns null rather than throwing if encoding or compression fails; post treats null as a
     * failed report and only logs it.
     */
    protected static byte[] gzip(String text) {
        byte[] zip = null;
        try {
            zip = GzipUtils.gzip(text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            UacLog.warn("StatHelper", "gzip failed(UnsupportedEncodingException)", e);
        } catch (Exception e) {
            UacLog.warn("StatHelper", "gzip failed(Exception)", e);
        }
        return zip;
    }
    
    // Appends the stat to the pending buffer, then returns everything collected and clears the buffer.
    private synchronized static String drainBuffer(String stat) {
        String pack = null;
        if (!isEmpty(stat)) {
            if (buffer == null) {
                buffer = new StringBuffer(4096);
            } else {
                // A newline separates stats only when text is already pending, e.g. pending "a"
                // plus stat "b" drains as "a\nb".
                if (buffer.length() > 0) {
                    buffer.append("\n");
                }
            }
            buffer.append(stat);
        }
        if (buffer.length() > 0) {
            pack = buffer.toString();
            // Clearing here hands the collected text to the caller, so each stat is posted at most
            // once by this path.
            buffer = null;
        }
        return pack;
    }
    
    private static void post(String url, final String stat) {
        HttpTransporter client = HttpTransporter.create();
        client.setLogEnabled(false);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept-Encoding", "gzip");
        headers.put("Content-Type", "application/octet-stream");
        headers.put("Charset", "UTF-8");
        byte[] content = gzip(stat);
        if (content == null) {
            UacLog.error("StatHelper", "[stat:" + stat + "] zip failed");
        } else {
            // The callback only logs the response code; a failed post is not retried or put back
            // in the buffer.
            client.postToHosts(
                    HostConfig.PassportHosts.getPassportHosts(),
                    url,
                    headers,
                    content,
                    new HttpTransporter.PostCallback() {
                        
                        @Override
                        public void onComplete(int resCode, byte[] response) {
                            UacLog.info("StatHelper", "[stat:" + stat + "] post stat done(" + resCode + ")");
                        }
                    }
            );
        }
    }
    
    /**
     * Builds a relative URI with no scheme or host, since postToHosts gets the host list
     * separately. Device and time values are read when the task runs, so each post carries the
     * current network type and timestamp.
     */
    protected static Uri.Builder baseUri(String path) {
        Uri.Builder builder = new Uri.Builder();
        builder.appendEncodedPath(path);
        appendParam(builder, "clientype", DeviceInfo.getClientType());
        appendParam(builder, "devid", DeviceInfo.getDeviceId(ContextUtils.getAppContext()));
        appendParam(builder, "devmodel", DeviceInfo.getDeviceModel());
        appendParam(builder, "netype", DeviceInfo.getNetworkType(ContextUtils.getAppContext()));
        appendParam(builder, "gz", "1");
        appendParam(builder, "prov", "1");
        appendParam(builder, "t", TimeUtils.getCurrentTime());
        return builder;
    }
    
    /**
     * Skips pairs with an empty key or value, so an empty device id leaves devid out of the query
     * rather than sending "devid=".
     */
    protected static Uri.Builder appendParam(Uri.Builder builder, String key, String value) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            builder.appendQueryParameter(key, value);
        }
        return builder;
    }

    private static JSONObject putJson(JSONObject json, String key, String value) {
        try {
            if (!isEmpty(key) && !isEmpty(value)) {
                json.put(key, value);
            }
        } catch (JSONException e) {
            UacLog.warn("StatHelper", "[" + key + ":" + value + "] put to json failed(JSONException): " + e.getMessage());
        }
        return json;
    }
    
    private static boolean isEmpty(String text) {
        return text == null || text.length() <= 0;
    }

    public static class StatBuilder {
        private JSONObject json;

        public StatBuilder() {
            json = new JSONObject();
        }
        
        public StatBuilder put(String key, String value) {
            putJson(json, key, value);
            return this;
        }
        
        /**
         * Serializes the pairs collected so far; the same builder can be sent again, and later
         * puts add to the same object.
         */
        public void send(String t) {
            StatHelper.report(t, json.toString());
        }
        
        public void info() {
            send("info");
        }
        
        public void error() {
            send("error");
        }
    }
}
