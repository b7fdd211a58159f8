package com.netease.cloudmusic.module.poststatus;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An uploaded picture: the ids of the original, square and oblong crops and the picture's format. Sent with a shared post's request, and kept in the pending posts' database.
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
     * The id used in the picture's URL: the original's id.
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
     * The picture parameter of a share request: a JSON array of the pictures; null without pictures, and the request leaves it out.
     */
    public static String toRequestParam(List<LyricsSource> pictures) {
        return pictures == null || pictures.isEmpty() ? null : listToJson(pictures);
    }
}
