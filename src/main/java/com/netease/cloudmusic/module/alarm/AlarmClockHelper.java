package com.netease.cloudmusic.module.alarm;

import android.content.Context;

import com.netease.cloudmusic.coolpad.R;

/**
 * Text of the drawer's alarm entry: the time of the next ring, or "off".
 */
public class AlarmClockHelper {

    public static CharSequence getNextAlarmText(Context context) {
        if (!AlarmManagerHelper.isAlarmOn()) {
            return context.getString(R.string.alarmClockOff);
        }
        return AlarmManagerHelper.getTimeText();
    }
}
