package com.netease.httpdns.cache.model;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The ips of one host as the HTTP-DNS server answered them, with their ttl (seconds) and the time
 * they were received. The server's entries have no "time": they are stamped when parsed.
 */
public class DnsRecord {
    /** Past this share of the ttl a record is EXPIRING. */
    private static final float EXPIRING_RATIO = 0.75f;

    private String host;
    private List<String> ips;
    private long ttl;
    private long time;

    public DnsRecord(String host, List<String> ips, long ttl, long time) {
        this.host = host;
        this.ips = ips;
        this.ttl = ttl;
        this.time = time;
    }

    public static DnsRecord fromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return fromJson(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /** Returns null for an entry without host or ips. */
    public static DnsRecord fromJson(JSONObject object) {
        if (object == null) {
            return null;
        }
        String host = object.optString("host");
        JSONArray array = object.optJSONArray("ips");
        if (TextUtils.isEmpty(host) || array == null || array.length() == 0) {
            return null;
        }
        List<String> ips = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            String ip = array.optString(i);
            if (!TextUtils.isEmpty(ip)) {
                ips.add(ip);
            }
        }
        if (ips.isEmpty()) {
            return null;
        }
        return new DnsRecord(host, ips, object.optLong("ttl", 0), object.optLong("time", System.currentTimeMillis()));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("host", host);
        object.put("ips", new JSONArray(ips));
        object.put("ttl", ttl);
        object.put("time", time);
        return object;
    }

    public CacheStatus getStatus() {
        long elapsed = System.currentTimeMillis() - time;
        long ttlMillis = ttl * 1000;
        if (elapsed >= ttlMillis) {
            return CacheStatus.EXPIRED;
        }
        if (elapsed >= ttlMillis * EXPIRING_RATIO) {
            return CacheStatus.EXPIRING;
        }
        return CacheStatus.CACHED;
    }

    public String getHost() {
        return host;
    }

    /** The record's own list: removing from it removes the ip from the cache. */
    public List<String> getIps() {
        return ips;
    }

    /** A copy for callers outside the cache. */
    public List<String> getAddresses() {
        return new ArrayList<>(ips);
    }

    public long getTtl() {
        return ttl;
    }

    public long getTime() {
        return time;
    }
}
