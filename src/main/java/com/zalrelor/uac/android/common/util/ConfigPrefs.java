/*
 * Holds one shared instance that, on its first init call, opens the private "uacConfig"
 * preferences through the application context; later calls keep that handle.
 */
package com.zalrelor.uac.android.common.util;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigPrefs {
	
	private static final ConfigPrefs INSTANCE = new ConfigPrefs();
	
	private SharedPreferences prefs;
	
	public static ConfigPrefs getInstance() {
		return INSTANCE;
	}
	
	public synchronized void init(Context context) {
		if (null == prefs) {
			prefs = context.getApplicationContext().getSharedPreferences(
					"uacConfig", Context.MODE_PRIVATE);
		}
	}
	
}
