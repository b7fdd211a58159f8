package com.netease.cloudmusic.module.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;

import com.netease.cloudmusic.CoreTestApp;
import com.netease.cloudmusic.NeteaseMusicApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApp.class)
public class AlarmManagerHelperTest {

    private Context context;

    @Before
    public void setUp() {
        context = NeteaseMusicApplication.getInstance();
        AlarmManagerHelper.setHour(7);
        AlarmManagerHelper.setMinute(30);
    }

    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    @Test
    public void nextRingIsTodayOrTomorrowWithoutRepeat() {
        AlarmManagerHelper.setRepeat(false);
        // Wednesday 2026-12-16
        assertEquals(at(2026, Calendar.DECEMBER, 16, 7, 30),
                AlarmManagerHelper.getNextAlarmTime(at(2026, Calendar.DECEMBER, 16, 6, 0)));
        assertEquals(at(2026, Calendar.DECEMBER, 17, 7, 30),
                AlarmManagerHelper.getNextAlarmTime(at(2026, Calendar.DECEMBER, 16, 7, 30)));
    }

    @Test
    public void repeatSkipsToTheNextChosenDay() {
        AlarmManagerHelper.setRepeat(true);
        Arrays.fill(AlarmManagerHelper.days, false);
        AlarmManagerHelper.days[0] = true; // Monday
        AlarmManagerHelper.saveDays();
        AlarmManagerHelper.loadDays();
        assertEquals("1", AlarmManagerHelper.getDaysSummary());
        assertEquals(at(2026, Calendar.DECEMBER, 21, 7, 30),
                AlarmManagerHelper.getNextAlarmTime(at(2026, Calendar.DECEMBER, 16, 6, 0)));

        AlarmManagerHelper.setDayEnabled(Calendar.WEDNESDAY, true);
        assertEquals(at(2026, Calendar.DECEMBER, 16, 7, 30),
                AlarmManagerHelper.getNextAlarmTime(at(2026, Calendar.DECEMBER, 16, 6, 0)));
    }

    @Test
    public void scheduleOnlyWhileOnAndCancelRemovesIt() {
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        AlarmManagerHelper.setAlarmOn(false);
        AlarmManagerHelper.scheduleAlarm(context);
        assertFalse(AlarmManagerHelper.isAlarmScheduled(context));

        AlarmManagerHelper.setAlarmOn(true);
        AlarmManagerHelper.scheduleAlarm(context);
        assertTrue(AlarmManagerHelper.isAlarmScheduled(context));
        assertEquals(1, alarms.getScheduledAlarms().size());

        AlarmManagerHelper.cancelAlarm(context);
        assertFalse(AlarmManagerHelper.isAlarmScheduled(context));
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void snoozeCountsAndStopEndsAOneShotAlarm() {
        AlarmManagerHelper.setRepeat(false);
        AlarmManagerHelper.setAlarmOn(true);
        AlarmManagerHelper.setSnoozeCount(0);
        AlarmManagerHelper.setSnoozed(true);
        AlarmManagerHelper.setSnoozed(true);
        assertEquals(2, AlarmManagerHelper.getSnoozeCount());
        assertTrue(AlarmManagerHelper.isSnoozed());

        AlarmManagerHelper.stopRinging(context);
        assertEquals(2, AlarmManagerHelper.getSnoozeCount());
        assertFalse(AlarmManagerHelper.isAlarmOn());
    }

    @Test
    public void shownAlarmRingsOnceAndRetriesTheLocalRingOnlyOnce() {
        final int[] triggered = {0};
        AlarmManagerHelper.AlarmListener listener = new AlarmManagerHelper.AlarmListener() {
            @Override
            public void onAlarmTriggered() {
                triggered[0]++;
            }

            @Override
            public void onAlarmDismissed() {
            }
        };
        AlarmManagerHelper.setOfficialBell(true);
        AlarmManagerHelper.onAlarmShown(listener);
        assertEquals(1, triggered[0]);
        assertTrue(AlarmManagerHelper.isUseLocalRing());
        assertFalse(AlarmManagerHelper.isAlarmClosed());
        // the local ring failed too: no endless retry
        AlarmManagerHelper.onAlarmShown(listener);
        assertEquals(1, triggered[0]);
        AlarmManagerHelper.stopRinging(context);
    }
}
