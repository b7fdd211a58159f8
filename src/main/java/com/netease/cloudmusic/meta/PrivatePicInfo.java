/*
 * Describes a picture attached to a private message and moves it to and from JSON.
 * toJSONObject(false) writes only picId, width, height and format. toJSONObject(true) also writes
 * url, path and orginalpath, and fromJsonString reads all seven back. progress is written and read
 * by neither method, so it is lost in a round trip.
 */
package com.netease.cloudmusic.meta;

import com.netease.cloudmusic.utils.StringUtils;
import java.io.Serializable;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivatePicInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String picIdStr;
    /**
     * Set and read only through its accessors. Because the JSON methods skip it, a restored object
     * starts at 0.
     */
    private int progress;
    private String path;
    private int width;
    private int height;
    private String format;
    private String orginalpath;
    private String url;

    /**
     * Reads what toJSONObject(true) wrote; a blank or broken text gives null.
     */
    public static PrivatePicInfo fromJsonString(String json) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            PrivatePicInfo info = new PrivatePicInfo();
            // optString with a null fallback turns a missing key into null rather than an empty
            // string, so callers can test whether the value was absent.
            info.picIdStr = object.optString("picId", null);
            info.url = object.optString("url", null);
            info.path = object.optString("path", null);
            info.orginalpath = object.optString("orginalpath", null);
            // optInt gives 0 when the key is absent or not numeric. A picture saved without a size
            // therefore reads back as 0 by 0.
            info.width = object.optInt("width");
            info.height = object.optInt("height");
            info.format = object.optString("format", null);
            return info;
        } catch (JSONException e) {
            // Reached when the text is not a valid JSON object. The trace is printed and the
            // caller gets null, the same result as for blank input.
            e.printStackTrace();
            return null;
        }
    }

    public void setPicIdStr(String picIdStr) {
        this.picIdStr = picIdStr;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getPath() {
        return path;
    }
    /**
     * The server gets the uploaded picture's id, size and format; withLocalPaths adds where the
     * picture lies on this device, for the local message store.
     */
    public JSONObject toJSONObject(boolean withLocalPaths) {
        JSONObject object = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key instead of writing it. A null
            // picIdStr or format is simply left out, and fromJsonString then reads it back as
            // null.
            object.put("picId", picIdStr);
            object.put("width", width);
            object.put("height", height);
            object.put("format", format);
            if (withLocalPaths) {
                object.put("url", url);
                object.put("path", path);
                object.put("orginalpath", orginalpath);
            }
        } catch (JSONException e) {
            // The object is still returned after a failure, so the method never returns null.
            e.printStackTrace();
        }
        return object;
    }

    public String getPicIdStr() {
        return picIdStr;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getOrginalpath() {
        return orginalpath;
    }

    public String getFormat() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The comparison ignores case, so "GIF" and "gif" both count. A null format gives false.
     */
    public boolean isGif() {
        return "gif".equalsIgnoreCase(format);
    }

    public int getProgress() {
        return progress;
    }

    public void setOrginalpath(String orginalpath) {
        this.orginalpath = orginalpath;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
