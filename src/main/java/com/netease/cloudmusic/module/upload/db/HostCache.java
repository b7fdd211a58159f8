package com.netease.cloudmusic.module.upload.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.cloudmusic.NeteaseMusicApplication;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Upload hosts of the object store per bucket, as the host lookup (lbs) last returned them, with
 * the time of that lookup and the connection level (network type) it was made for.
 */
public class HostCache {

    private static SharedPreferences prefs() {
        return NeteaseMusicApplication.getInstance().getSharedPreferences("nos_upload_hosts", Context.MODE_PRIVATE);
    }

    public static int getType(String bucket) {
        return prefs().getInt(bucket + ".type", -1);
    }

    public static void setType(String bucket, int type) {
        prefs().edit().putInt(bucket + ".type", type).apply();
    }

    public static long getTime(String bucket) {
        return prefs().getLong(bucket + ".time", 0);
    }

    public static void setTime(String bucket, long time) {
        prefs().edit().putLong(bucket + ".time", time).apply();
    }

    /**
     * Before a first lookup: the lookup address that the system property cloudmusic.nos.lbs names, if any.
     */
    public static String getLbs(String bucket) {
        return prefs().getString(bucket + ".lbs", System.getProperty("cloudmusic.nos.lbs"));
    }

    public static void setLbs(String bucket, String lbs) {
        prefs().edit().putString(bucket + ".lbs", lbs).apply();
    }

    public static void setUploadJson(String bucket, String json) {
        prefs().edit().putString(bucket + ".upload", json).apply();
    }

    /**
     * Empty when nothing is stored or the stored list can't be read.
     */
    public static ArrayList<String> getUploadHosts(String bucket) {
        ArrayList<String> hosts = new ArrayList<String>();
        String json = prefs().getString(bucket + ".upload", null);
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    hosts.add(array.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return hosts;
    }
}
