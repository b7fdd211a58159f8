package com.netease.httpdns.cache.util;

import com.netease.httpdns.cache.model.DnsRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Map;

public class JsonSerializer {

    /**
     * The stored cache: one key per network whose value is a JSON string of host to record JSON
     * string, the form DnsCache.loadCache reads. Null when a record can't be written.
     */
    public static String toJson(Map<String, Map<String, DnsRecord>> recordsByNetwork) {
        try {
            JSONObject wrapper = new JSONObject();
            for (Map.Entry<String, Map<String, DnsRecord>> network : recordsByNetwork.entrySet()) {
                JSONObject hosts = new JSONObject();
                for (Map.Entry<String, DnsRecord> entry : network.getValue().entrySet()) {
                    hosts.put(entry.getKey(), entry.getValue().toJson().toString());
                }
                wrapper.put(network.getKey(), hosts.toString());
            }
            return wrapper.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /** The query for the HTTP-DNS server: {"domains":[...]}. Null when there are no hosts. */
    public static String toJson(Collection<String> hosts) {
        if (hosts == null || hosts.isEmpty()) {
            return null;
        }
        try {
            JSONObject object = new JSONObject();
            object.put("domains", new JSONArray(hosts));
            return object.toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
