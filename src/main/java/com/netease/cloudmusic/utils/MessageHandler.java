package com.netease.cloudmusic.utils;

import android.os.Looper;

/** The application's global TaskHandler under the name the application keeps it by. */
public class MessageHandler extends TaskHandler {
	public MessageHandler(Looper looper) {
		super(looper);
	}
}
