package com.netease.cloudmusic.log.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.EnumMap;
import java.util.Map;

/**
 * 收集到的报告内容, 按 ReportField 的顺序输出为 JSON.
 */
public class ReportFieldMap extends EnumMap<ReportField, String> {

    public ReportFieldMap() {
        super(ReportField.class);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<ReportField, String> entry : entrySet()) {
            json.put(entry.getKey().name(), entry.getValue());
        }
        return json;
    }
}
