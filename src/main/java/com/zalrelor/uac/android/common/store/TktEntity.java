package com.zalrelor.uac.android.common.store;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ticket of a signed-in account. toString() is the stored form, a JSON object.
 */
public class TktEntity {
    private final String uid;
    private final String tkt;
    private final String account;
    private final String loginSource;
    private final String inputAccount;

    public TktEntity(String uid, String tkt, String account, String loginSource, String inputAccount) {
        this.uid = uid;
        this.tkt = tkt;
        this.account = account;
        this.loginSource = loginSource;
        this.inputAccount = inputAccount;
    }

    /** A ticket needs its uid and tkt. */
    public static boolean isValid(TktEntity entity) {
        return entity != null && !TextUtils.isEmpty(entity.uid) && !TextUtils.isEmpty(entity.tkt);
    }

    public String getUid() {
        return uid;
    }

    public String getTkt() {
        return tkt;
    }

    public String getAccount() {
        return account;
    }

    public String getLoginSource() {
        return loginSource;
    }

    public String getInputAccount() {
        return inputAccount;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
            json.put("tkt", tkt);
            json.put("username", account);
            json.put("loginsource", loginSource);
            json.put("inputaccount", inputAccount);
        } catch (JSONException e) {
            // only null keys throw
        }
        return json.toString();
    }
}
