/*
 * Builds form-encoded upload bodies and POSTs them to one of two endpoints under a configurable
 * base URL. Callers create a JSON header with buildHeader and join it with the other fields
 * through buildFormBody. They then pass the result to upload, which picks the endpoint through
 * UploadTypeMap and calls post for the HTTP exchange. The static timeout and baseUrl are shared by
 * every call and read when each request is made.
 */
package com.netease.nis.bugrpt;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CrashUploader {
    private static final String SDK_VERSION = "1.0.0";
    /**
     * Base timeout in milliseconds, used for both connect and read in post; it is public and
     * static, so a change affects every later request.
     */
    public static int timeout = 1500;
    private static int retryCount = 3;
    /**
     * Prefix for both endpoint URLs; the getters below append the path at call time, so setBaseUrl
     * affects only later uploads.
     */
    private static String baseUrl = "http://upload.example";

    static void setBaseUrl(String url) {
        baseUrl = url;
    }

    private static String getCrashUploadUrl() {
        return baseUrl + "/uploadCrashLogInfo.do";
    }

    private static String getStartUpUploadUrl() {
        return baseUrl + "/client/api/uploadStartUpInfo.do";
    }
    
    public static long getUploadTimeout() {
        // Derived from the current timeout: with 1500 ms this gives 1500 * 2 + 500 = 3500 ms.
        return timeout * 2 + 500;
    }

    /**
     * Returns the header as a JSON string with the SDK version, the app id, the current time in
     * milliseconds and an isencoded flag of "1" or "0"; if JSON building fails it returns an empty
     * string.
     */
    public static String buildHeader(String appid, boolean isEncoded) {
        String head = "";
        JSONObject jo = new JSONObject();
        try {
            jo.put("version", SDK_VERSION);
            jo.put("appid", appid);
            jo.put("uploadtime", System.currentTimeMillis());
            if (isEncoded)
                jo.put("isencoded", "1");
            else
                jo.put("isencoded", "0");
            head = jo.toString();
        } catch (JSONException e) {
        }
        return head;
    }

    /**
     * Joins entries as key=value pairs separated by '&'; only values are URL-encoded with the
     * given charset and null values become empty, so {head: "a b"} gives "head=a+b". An empty map
     * or an encoding failure yields an empty string.
     */
    public static String buildFormBody(Map<String, String> params, String encode) {
        String postData = "";
        try {
            StringBuilder postString = new StringBuilder();
            if (!params.isEmpty()) {
                Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    postString.append(entry.getKey()).append("=");
                    String value = entry.getValue();
                    if (value == null)
                        value = "";
                    postString.append(URLEncoder.encode(value, encode)).append("&");
                }
                
                // Removes the trailing '&' left by the last pair.
                postString.deleteCharAt(postString.length() - 1);
            }
            postData = postString.toString();
        } catch (Exception e) {
        }
        return postData;
    }
    

    /**
     * Returns false without any network call for a null or empty body; uploadtype must be 1 or 2,
     * since it indexes typeIndexMap after subtracting one. Exceptions from post are printed and
     * reported as false.
     */
    public static boolean upload(String body, int uploadtype, boolean slowNetwork) {
        boolean ret = false;
        if (body == null || body.equals(""))
            return ret;
        
        String realUrl = "";
        // 1: crash log upload, 2: start-up info upload
        switch (UploadTypeMap.typeIndexMap[uploadtype - 1])
        {
            case 2:
                realUrl = getStartUpUploadUrl();
                break;
            case 1:
                realUrl = getCrashUploadUrl();
                break;
            // Any other mapped value also goes to the crash endpoint.
            default:
                realUrl = getCrashUploadUrl();
        }

        try {
            ret = post(body, realUrl, slowNetwork);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    // Crash Upload Post
    private static boolean post(String data, String urlstring, boolean slowNetwork) {
        boolean ret;
        HttpURLConnection conn = null;
        try {
            long t1 = System.nanoTime();
            byte[] postData = data.getBytes();
            URL url = new URL(urlstring);
            conn = (HttpURLConnection)url.openConnection();
            // A slow network triples the base timeout for both connect and read, so 1500 ms
            // becomes 4500 ms.
            int postTimeout = timeout;
            if (slowNetwork) {
                postTimeout = 3 * postTimeout;
            }           
            conn.setConnectTimeout(postTimeout);
            conn.setReadTimeout(postTimeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The length is counted in the bytes produced with the platform default charset, which
            // are the same bytes written below.
            conn.setRequestProperty("Content-Length", String.valueOf(postData.length));
            OutputStream os = conn.getOutputStream();
            try {
                os.write(postData);
            } finally {
                os.close();
            }

            int respCode = conn.getResponseCode();
            // Only HTTP 200 counts as success; 403 and every other code return false.
            if (respCode == HttpURLConnection.HTTP_OK) {
                ret = true;
            } else if (respCode == HttpURLConnection.HTTP_FORBIDDEN) {
                ret = false;
            } else {
                new StringBuilder().append(urlstring).append(" ").append(conn.getResponseMessage());
                ret = false;
            }

            long t2 = System.nanoTime();
            new StringBuilder("Elapsed time (ms): ").append((t2 - t1) / 1000000L);
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        } finally {
            // Disconnect runs on both success and failure, so the connection is released either
            // way.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return ret;
    }
}
