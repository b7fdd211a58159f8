/*
 * Handler bound to a caller-chosen Looper. For messages whose what is 4 it runs
 * HandlerTasks.runTask on that looper's thread, and it ignores all other messages.
 */
package com.netease.cloudmusic.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class TaskHandler extends Handler {

	public TaskHandler(Looper looper) {
		super(looper);
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 4:
			HandlerTasks.runTask();
			break;
		default:
			break;
		}
	}
}
