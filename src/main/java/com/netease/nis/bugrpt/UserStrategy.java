/*
 * Holds caller-supplied report settings: channel, user id, tags, scene, app version data, the ANR
 * monitor flag and a bounded map of custom parameters, plus a growing track log. Most setters
 * ignore null, so those fields stay non-null strings that start as "". setUserId also records the
 * id as the custom parameter "UserID". appendTrackLog prefixes each entry with the time, process
 * id and thread id. setDelayTime writes to the LogFileManager singleton rather than to this
 * object.
 */
package com.netease.nis.bugrpt;

import android.content.Context;
import android.os.Process;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class UserStrategy {

    private String channel;
    private String userId;
    private String userTag;
    private String scene;
    private String trackLog;

    private String appVersion;
    private String appId;
    private String versionSuffix;

    private boolean anrMonitorEnabled;

    /**
     * Maps String keys to String values, with at most 20 entries.
     */
    private HashMap userDefinedParams = null;

    public UserStrategy(Context context)
    {
        channel = "";
        userId = "";
        userTag = "";
        scene = "";
        trackLog = "";
        appVersion = "";
        appId = "";
        versionSuffix = "";
        userDefinedParams = null;
        anrMonitorEnabled = true;

        userDefinedParams = new HashMap();
    }

    public void addUserDefinedParam(String key,String value)
    {
        // The key must be 1 to 50 letters or digits; the regex union equals [a-zA-Z0-9]+. Because
        // size is checked before put, at 20 entries even an existing key can't be updated, and a
        // 21st key is dropped.
        if( userDefinedParams != null && key != null && value != null && key.length() <= 50 && userDefinedParams.size() < 20 &&
                key.matches("[a-zA-Z[0-9]]+")
                )
        {
            String real_value = value;

            // A 250-character value keeps only its first 200 characters.
            if(value != null && value.length() > 200)
                real_value = real_value.substring(0,200);
            userDefinedParams.put(key,real_value);
        }
    }

    public String getChannel() {
        return channel;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserTag() {
        return userTag;
    }

    public String getScene() {
        return scene;
    }

    public String getTrackLog() {
        return trackLog;
    }


    private static String buildLogPrefix()
    {
        StringBuilder sb = new StringBuilder();

        String format = "MM-dd HH:mm:ss";
        SimpleDateFormat df = new SimpleDateFormat(format);
        String date = df.format(new Date());

        int pid = Process.myPid();
        int tid = Process.myTid();
        sb
                .append(date)
                .append(" ")
                .append(pid)
                .append(" ")
                .append(tid)
                .append(" I bugrpt:");
        return sb.toString();
    }

    public void appendTrackLog(String logstr) {
        StringBuilder sb = new StringBuilder();
        String prex = buildLogPrefix();
        sb.append(prex);
        sb.append(logstr);
        String logstr_f = sb.toString();

        // Entries are appended in call order, and each ends with a newline.
        if (trackLog != null && !trackLog.equals("")) {
            trackLog = trackLog + logstr_f;
        } else {
            trackLog = logstr_f;
        }
        trackLog = trackLog + "\n";
    }

    /**
     * Builds a new JSONObject on each call; if a put throws, the entries added before it are still
     * returned.
     */
    public JSONObject getUserDefineParam()
    {
        JSONObject jo = new JSONObject();
        try {

            if(userDefinedParams != null)
            {
                for (Map.Entry entry : (Set<Map.Entry>) userDefinedParams.entrySet()) {
                    new StringBuilder("Key = ").append((String)entry.getKey()).append(", Value = ").append((String)entry.getValue());
                    jo.put((String)entry.getKey(), entry.getValue());
                }
            }
        }catch (Exception e)
        {
            //ignore
        }
        return jo;
    }
    public String getAppVersion() {
        return appVersion;
    }

    public String getAppId() {
        return appId;
    }

    public String getVersionSuffix() {
        return versionSuffix;
    }

    public void setChannel(String channel) {
        if(channel != null)
            this.channel = channel;
    }

    public void setUserId(String userId) {
        if(userId != null) {
            this.userId = userId;
            //顺便放入部级参数表
            addUserDefinedParam("UserID",userId);
        }
    }

    public void setScene(String scene) {
        if(scene != null)
            this.scene = scene;
    }

    /**
     * Unlike the other setters, this stores null as well.
     */
    public void setVersionSuffix(String versionSuffix) { this.versionSuffix = versionSuffix; }

    public void setAppVersion(String version) {
        if(version != null)
            this.appVersion = version;
    }

    public void setAppId(String appid) {
        if(appid != null)
            this.appId = appid;
    }

    public boolean getAnrMonitorStatus() {
        return anrMonitorEnabled;
    }

    public void setAnrMonitorStatus(boolean anrMonitorStatus) {
        this.anrMonitorEnabled = anrMonitorStatus;
    }

    public void setDelayTime(long timeInSecond) {
        // Converts seconds to milliseconds: 30 becomes 30000.
        LogFileManager.getInstance().delayTime = timeInSecond * 1000;
    }

    public void setUserTag(String userTag) {
        // Tags are separated by spaces, and a tag is skipped when it already appears as a
        // substring, so "ab" isn't added after "abc".
        if (this.userTag != null && !this.userTag.equals(""))
        {
            if (!this.userTag.contains(userTag))
            {
                this.userTag += " " + userTag;
            }
        }
        else
        {
            this.userTag = userTag;
        }
    }

}
