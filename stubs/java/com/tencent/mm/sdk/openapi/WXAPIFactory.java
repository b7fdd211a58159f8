package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * Stand-in for the WeChat SDK's factory. The API it makes looks for the WeChat app among the installed packages;
 * no WeChat app can take a request here, so every request is refused. The answer that WeChat sends back comes in
 * the intent that starts the app's entry activity, in the SDK's extras (_wxapi_command_type 1 sign-in, 2 share or 5 payment,
 * _wxapi_baseresp_errcode, _wxapi_baseresp_errstr, _wxapi_baseresp_transaction, and for a sign-in
 * _wxapi_sendauth_resp_token and _wxapi_sendauth_resp_state): handleIntent hands that answer to the handler, and
 * refuses an intent when no WeChat app is installed or the intent carries no answer it knows.
 */
public final class WXAPIFactory {
    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            /** The level that the installed WeChat declares in its meta-data, as the SDK reads it. */
            @Override
            public int getWXAppSupportAPI() {
                try {
                    ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.tencent.mm", PackageManager.GET_META_DATA);
                    return info.metaData != null ? info.metaData.getInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0) : 0;
                } catch (PackageManager.NameNotFoundException e) {
                    return 0;
                }
            }

            @Override
            public boolean sendReq(BaseReq req) {
                return false;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                Bundle extras = intent != null ? intent.getExtras() : null;
                if (!isWXAppInstalled() || extras == null || handler == null) {
                    return false;
                }
                BaseResp resp;
                switch (extras.getInt("_wxapi_command_type", 0)) {
                    case 1:
                        SendAuth.Resp auth = new SendAuth.Resp();
                        auth.code = extras.getString("_wxapi_sendauth_resp_token");
                        auth.state = extras.getString("_wxapi_sendauth_resp_state");
                        resp = auth;
                        break;
                    case 2:
                        resp = new SendMessageToWX.Resp();
                        break;
                    case 5:
                        // a payment's answer: the SDK's pay response carries no more than its base here
                        resp = new BaseResp() {
                            @Override
                            public int getType() {
                                return 5;
                            }
                        };
                        break;
                    default:
                        return false;
                }
                resp.errCode = extras.getInt("_wxapi_baseresp_errcode");
                resp.errStr = extras.getString("_wxapi_baseresp_errstr");
                resp.transaction = extras.getString("_wxapi_baseresp_transaction");
                handler.onResp(resp);
                return true;
            }
        };
    }
}
