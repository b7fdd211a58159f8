package com.netease.cloudmusic.utils;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts between string lists and org.json arrays.
 */
public class JsonUtils {

    public static JSONArray stringListToJson(List<String> list) {
        JSONArray array = new JSONArray();
        if (list != null) {
            for (String s : list) {
                array.put(s);
            }
        }
        return array;
    }

    /** An empty array or null gives an empty list; JSON null items are skipped */
    public static ArrayList<String> jsonToStringList(JSONArray array) {
        ArrayList<String> list = new ArrayList<String>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                if (!array.isNull(i)) {
                    list.add(array.optString(i));
                }
            }
        }
        return list;
    }

    public static ArrayList<String> toStringList(JSONArray array) {
        return jsonToStringList(array);
    }
}
