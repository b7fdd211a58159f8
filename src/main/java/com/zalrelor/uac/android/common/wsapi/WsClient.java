package com.zalrelor.uac.android.common.wsapi;

import android.content.Context;
import android.net.Uri;

import com.zalrelor.uac.android.common.net.BaseAgent;
import com.zalrelor.uac.android.common.net.GetAgent;
import com.zalrelor.uac.android.common.net.HostConfig;
import com.zalrelor.uac.android.common.net.PostAgent;
import com.zalrelor.uac.android.common.util.DeviceInfo;
import com.zalrelor.uac.android.common.util.StringUtils;

/**
 * Builds the requests of the passport web service: each is a POST of a gzipped JSON body to
 * /uac/m/&lt;action&gt; on the passport hosts (the captcha image is a GET), with the device facts
 * as query parameters. Callers run the returned agent.
 */
public class WsClient {
    private static WsClient instance = null;

    private final Context context;
    private final String[] hosts;
    private final String appKey;

    private WsClient(Context context, String[] hosts, String appKey) {
        this.context = context;
        this.hosts = hosts;
        this.appKey = appKey;
    }

    public static WsClient getInstance(Context context) {
        return getInstance(context, null, null);
    }

    /**
     * hosts replace the configured passport hosts and appKey is sent with each request; null
     * leaves either out. Only the first call's values are kept.
     */
    public static synchronized WsClient getInstance(Context context, String[] hosts, String appKey) {
        if (instance == null) {
            instance = new WsClient(context.getApplicationContext(), hosts, appKey);
        }
        return instance;
    }

    private String[] hosts() {
        return hosts != null ? hosts : HostConfig.PassportHosts.getPassportHosts();
    }

    private Uri uri(String action) {
        Uri.Builder builder = new Uri.Builder().path("/uac/m/" + action);
        builder.appendQueryParameter("clientype", DeviceInfo.getClientType());
        builder.appendQueryParameter("devid", DeviceInfo.getDeviceId(context));
        builder.appendQueryParameter("devmodel", DeviceInfo.getDeviceModel());
        builder.appendQueryParameter("netype", DeviceInfo.getNetworkType(context));
        if (!StringUtils.isEmpty(appKey)) {
            builder.appendQueryParameter("appkey", appKey);
        }
        return builder.build();
    }

    /** keyValues are pairs of name and value; empty values are left out. */
    private BaseAgent post(String action, String... keyValues) {
        BaseAgent.ParamsBuilder params = new BaseAgent.ParamsBuilder();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return new PostAgent(uri(action), hosts(), params.build());
    }

    public BaseAgent smsChannels(String imsi, String ccid, String appId) {
        return post("sms/channels", "imsi", imsi, "ccid", ccid, "appid", appId);
    }

    public BaseAgent login(String account, String pwd, String appId) {
        return post("login", "account", account, "pwd", pwd, "appid", appId);
    }

    public BaseAgent dynamicLogin(String account, String code, String appId) {
        return post("login/dynamic", "account", account, "code", code, "appid", appId);
    }

    public BaseAgent bindIdCard(String uid, String tkt, String devid, String idcard, String name) {
        return post("user/idcard/bind", "uid", uid, "tkt", tkt, "devid", devid, "idcard", idcard, "name", name);
    }

    public BaseAgent appInfo(String appId) {
        return post("app/info", "appid", appId);
    }

    public BaseAgent basicUserInfo(String uid, String tkt, String appId) {
        return post("user/info", "uid", uid, "tkt", tkt, "appid", appId);
    }

    public BaseAgent token(String uid, String tkt, String appId, String scope) {
        return post("oauth/token", "uid", uid, "tkt", tkt, "appid", appId, "scope", scope);
    }

    public BaseAgent authCode(String uid, String tkt, String appId, String scope) {
        return post("oauth/authcode", "uid", uid, "tkt", tkt, "appid", appId, "scope", scope);
    }

    public BaseAgent checkPresentOnActivate(String ccid, String imsi, String appId) {
        return post("activate/present", "ccid", ccid, "imsi", imsi, "appid", appId);
    }

    public BaseAgent pollingOnActivate(String simId, String appId) {
        return post("activate/polling", "simid", simId, "appid", appId);
    }

    public BaseAgent dynamicLoginGetActivateCode(String phone, String appId, String encryptStr) {
        return post("login/dynamic/code", "phone", phone, "appid", appId, "sign", encryptStr);
    }

    public BaseAgent registerPhone(String phone, String code, String pwd, String nickname, String appId) {
        return post("register/phone", "phone", phone, "code", code, "pwd", pwd, "nickname", nickname, "appid", appId);
    }

    public BaseAgent findPwdPhoneSetPwd(String phone, String code, String pwd, String appId) {
        return post("findpwd/phone/setpwd", "phone", phone, "code", code, "pwd", pwd, "appid", appId);
    }

    public BaseAgent getCaptchaImg(String appId, String captchaKey, String width, String height, String length) {
        Uri uri = uri("captcha/img").buildUpon().appendQueryParameter("appid", appId)
                .appendQueryParameter("key", captchaKey).appendQueryParameter("width", width)
                .appendQueryParameter("height", height).appendQueryParameter("length", length).build();
        return new GetAgent(uri, hosts());
    }

    public BaseAgent registerPhoneGetActivateCodeSafe(String phone, String appId, String captchaKey, String captchaCode) {
        return post("register/phone/code", "phone", phone, "appid", appId, "captchakey", captchaKey, "captchacode", captchaCode);
    }

    public BaseAgent findPwdPhoneGetActivateCodeSafe(String phone, String appId, String captchaKey, String captchaCode) {
        return post("findpwd/phone/code", "phone", phone, "appid", appId, "captchakey", captchaKey, "captchacode", captchaCode);
    }
}
