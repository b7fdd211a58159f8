package com.zalrelor.uac.android.common.store;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The refresh ticket of an account, from which the server issues new tickets.
 */
public class RtktEntity {
    private final String uid;
    private final String rtkt;

    public RtktEntity(String uid, String rtkt) {
        this.uid = uid;
        this.rtkt = rtkt;
    }

    public String getUid() {
        return uid;
    }

    public String getRtkt() {
        return rtkt;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
            json.put("rtkt", rtkt);
        } catch (JSONException e) {
            // only null keys throw
        }
        return json.toString();
    }
}
