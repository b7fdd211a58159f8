package com.tencent.connect;

import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.b.e_2;

/** Stand-in for the QQ SDK's base of its web APIs: holds the token and builds the common request parameters. */
public class a_2 {
    protected final Context c;
    protected final e_2 d;

    public a_2(Context context, e_2 token) {
        c = context;
        d = token;
    }

    /** The parameters every QQ web API call carries. */
    protected Bundle b() {
        Bundle params = new Bundle();
        params.putString("format", "json");
        if (d != null) {
            params.putString("oauth_consumer_key", d.getAppId());
            params.putString("access_token", d.getAccessToken());
            params.putString("openid", d.getOpenId());
        }
        return params;
    }
}
