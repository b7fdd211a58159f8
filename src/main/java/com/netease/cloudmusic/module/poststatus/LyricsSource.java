package com.netease.cloudmusic.module.poststatus;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 已上传图片的信息：原图、方形和长方形裁剪图的 id 以及图片格式。分享动态时随请求发送，也存进待发动态的数据库。
 * (Added by the server-API part because ApiClient and MusicRepository name it; the poststatus part owns it.)
 */
public class LyricsSource implements Serializable {
    private static final long serialVersionUID = 1L;

    private long originId;
    private long squareId;
    private long rectangleId;
    private String format;

    public LyricsSource(long originId, long squareId, long rectangleId, String format) {
        this.originId = originId;
        this.squareId = squareId;
        this.rectangleId = rectangleId;
        this.format = format;
    }

    public static LyricsSource fromJson(JSONObject json) {
        return new LyricsSource(json.optLong("originId"), json.optLong("squareId"), json.optLong("rectangleId"), json.optString("format", "jpg"));
    }

    public long getOriginId() {
        return originId;
    }

    public long getSquareId() {
        return squareId;
    }

    public long getRectangleId() {
        return rectangleId;
    }

    public String getFormat() {
        return format;
    }

    /**
     * 图片地址里用的 id：原图的 id。
     */
    public String getPictureId() {
        return String.valueOf(originId);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("originId", originId);
            json.put("squareId", squareId);
            json.put("rectangleId", rectangleId);
            json.put("format", format);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static String listToJson(List<LyricsSource> pictures) {
        JSONArray array = new JSONArray();
        if (pictures != null) {
            for (LyricsSource picture : pictures) {
                array.put(picture.toJson());
            }
        }
        return array.toString();
    }

    /**
     * 分享请求里的图片参数：各图片信息的 JSON 数组；没有图片时为 null，请求里就不带这一项。
     */
    public static String toRequestParam(List<LyricsSource> pictures) {
        return pictures == null || pictures.isEmpty() ? null : listToJson(pictures);
    }
}
