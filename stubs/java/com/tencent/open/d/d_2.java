package com.tencent.open.d;

import android.content.Context;

/** Stand-in for the QQ SDK's global context holder; the app's context is handed in by e_2's caller or set here. */
public final class d_2 {
    private static Context context;

    private d_2() {
    }

    public static void a(Context appContext) {
        context = appContext == null ? null : appContext.getApplicationContext();
    }

    public static Context a() {
        return context;
    }
}
