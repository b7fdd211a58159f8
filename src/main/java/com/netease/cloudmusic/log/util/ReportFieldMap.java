/*
 * Maps report parts to their text. As an EnumMap it holds each part at most once, and its entries
 * iterate in ReportField's declaration order.
 */
package com.netease.cloudmusic.log.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.EnumMap;
import java.util.Map;

/**
 * The collected report, written as JSON in ReportField's order.
 */
public class ReportFieldMap extends EnumMap<ReportField, String> {

    public ReportFieldMap() {
        super(ReportField.class);
    }

    /**
     * Keys are the constant names, such as PHONE_MODEL.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<ReportField, String> entry : entrySet()) {
            json.put(entry.getKey().name(), entry.getValue());
        }
        return json;
    }
}
