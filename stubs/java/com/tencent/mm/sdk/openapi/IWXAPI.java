package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/** Stand-in for the WeChat SDK's entry point: talks to the WeChat app, which this machine doesn't have. */
public interface IWXAPI {
    boolean isWXAppInstalled();

    /** The API level of the installed WeChat app, 0 when there is none. */
    int getWXAppSupportAPI();

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
