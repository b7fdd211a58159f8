/*
 * Holds one data-package status snapshot and turns it into the JSON that DataPackageManager saves
 * and later parses back.
 */
package com.netease.cloudmusic.module.datapackage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are package-private so DataPackageManager can update them directly while holding its
 * lock.
 */
public class DataPackageStatus {
    // 0 telecom, 1 unicom
    int spType;
    int status;
    long expireTime;
    String cellphone;
    String packageName;

    DataPackageStatus(int spType, int status) {
        this.spType = spType;
        this.status = status;
    }

    public DataPackageStatus(int spType, int status, long expireTime, String cellphone, String packageName) {
        this.spType = spType;
        this.status = status;
        this.expireTime = expireTime;
        this.cellphone = cellphone;
        this.packageName = packageName;
    }

    /**
     * JSONObject.put with a null value removes the key, so a null cellphone or package name is
     * left out and loadStatus reads it back as null.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", status);
            jsonObject.put("spType", spType);
            jsonObject.put("expireTime", expireTime);
            jsonObject.put("cellphone", cellphone);
            jsonObject.put("packageName", packageName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
