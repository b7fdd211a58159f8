package com.zalrelor.uac.android.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows the SDK's messages to the user as toasts, from any thread.
 */
public class MessageHelper {
    private static final MessageHelper instance = new MessageHelper();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static MessageHelper getInstance() {
        return instance;
    }

    public void showMessage(final Context context, final String message) {
        if (context == null || StringUtils.isEmpty(message)) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
