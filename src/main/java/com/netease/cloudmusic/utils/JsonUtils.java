package com.netease.cloudmusic.utils;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * 字符串列表与 org.json 数组的转换.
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

    /** 空数组或 null 得到空列表; JSON null 项跳过 */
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
