/*
 * Builds one video resolution entry from a JSONObject and writes it back out under the same keys.
 * The code, free and fee fields inherited from UrlInfo are neither read by parse nor written by
 * toJson.
 */
package com.netease.cloudmusic.meta.virtual;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One resolution of an MV: br is the resolution (240, 480, 720, 1080), point what its download
 * costs, url where it plays from once asked for.
 */
public class VideoInfo extends UrlInfo {
    private static final long serialVersionUID = 1L;

    private long id;
    private int br;
    private long size;
    private int point;
    private String url;
    private boolean payDownloadResource;

    /**
     * Each opt call falls back to 0 or false when its key is missing, so a partial object still
     * parses; only url keeps null rather than an empty string.
     */
    public static VideoInfo parse(JSONObject json) {
        VideoInfo info = new VideoInfo();
        info.id = json.optLong("id");
        info.br = json.optInt("br");
        info.size = json.optLong("size");
        info.point = json.optInt("point");
        info.url = json.optString("url", null);
        info.payDownloadResource = json.optBoolean("payDownloadResource");
        return info;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("br", br);
            json.put("size", size);
            json.put("point", point);
            // JSONObject.put with a null value drops the key, so a null url is left out here and
            // parse later restores it as null.
            json.put("url", url);
            json.put("payDownloadResource", payDownloadResource);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getBr() {
        return br;
    }

    public void setBr(int br) {
        this.br = br;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isPayDownloadResource() {
        return payDownloadResource;
    }

    public void setPayDownloadResource(boolean payDownloadResource) {
        this.payDownloadResource = payDownloadResource;
    }
}
