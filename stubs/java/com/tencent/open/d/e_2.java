package com.tencent.open.d;

import android.content.Context;
import android.os.Bundle;



import org.json.JSONObject;

import java.io.IOException;

/** Stand-in for the QQ SDK's web request helper. The QQ server can't be reached from here, so a request fails. */
public final class e_2 {
    private e_2() {
    }

    public static JSONObject a(com.tencent.connect.b.e_2 token, Context context, String graphPath, Bundle params, String method) throws IOException {
        throw new IOException("The QQ server is not reachable: " + method + " " + graphPath);
    }
}
