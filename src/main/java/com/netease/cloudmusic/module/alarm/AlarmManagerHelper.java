package com.netease.cloudmusic.module.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.utils.AlarmSettings;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The alarm clock: settings (kept in the AlarmSettings preferences), scheduling, ringing, snoozing.
 * When it is time AlarmManager opens AlarmAlertScreenActivity, whose onAlarmShown starts the ringing.
 */
public class AlarmManagerHelper {

    public interface AlarmListener {
        void onAlarmTriggered();

        void onAlarmDismissed();
    }

    /** The official ring */
    public static final String LOCAL_RING_PATH = "alarm_official_ring.mp3";
    public static final int MAX_SNOOZE_COUNT = 3;
    public static final int SNOOZE_MINUTES = 5;

    /** the ringing screen, opened by the alarm */
    static final String ALARM_SCREEN = "com.netease.cloudmusic.activity.AlarmAlertScreenActivity";

    static final int REQUEST_ALARM = 0;
    static final int REQUEST_SNOOZE = 1;

    /** Monday to Sunday */
    private static final int[] DAY_CODES = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
            Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

    public static boolean[] days = new boolean[7];

    private static AlarmListener listener;
    private static boolean triggeredWithLocalRing;

    private static SharedPreferences prefs() {
        return AlarmSettings.getAlarmPreferences();
    }

    public static void init() {
        loadDays();
    }

    /**
     * At app start: an alarm that is on but has nothing scheduled any more (after a reboot, say) is scheduled again
     */
    public static void init(Context context) {
        loadDays();
        if (isAlarmOn() && !isAlarmScheduled(context)) {
            scheduleAlarm(context);
        }
    }

    public static int getDefaultAlarmHour() {
        return 8;
    }

    public static int getDefaultAlarmMinute() {
        return 0;
    }

    public static int getHour() {
        return AlarmSettings.getAlarmHour();
    }

    public static void setHour(int hour) {
        AlarmSettings.setAlarmHour(hour);
    }

    public static int getMinute() {
        return AlarmSettings.getAlarmMinute();
    }

    public static void setMinute(int minute) {
        AlarmSettings.setAlarmMinute(minute);
    }

    public static String getTimeText() {
        return String.format(Locale.US, "%02d:%02d", getHour(), getMinute());
    }

    public static boolean isAlarmOn() {
        return AlarmSettings.isAlarmOpen();
    }

    public static void setAlarmOn(boolean on) {
        AlarmSettings.setAlarmOpen(on);
    }

    public static boolean isAlarmDisabled() {
        return !isAlarmOn();
    }

    public static boolean isRepeatOn() {
        return AlarmSettings.isRepeatSet();
    }

    public static void setRepeat(boolean repeat) {
        AlarmSettings.setRepeatSet(repeat);
    }

    public static void loadDays() {
        String[] values = AlarmSettings.getRepeatDays().split("#");
        for (int i = 0; i < days.length; i++) {
            days[i] = i < values.length && Boolean.parseBoolean(values[i]);
        }
    }

    public static void saveDays() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < days.length; i++) {
            if (i > 0) {
                sb.append('#');
            }
            sb.append(days[i]);
        }
        AlarmSettings.setRepeatDays(sb.toString());
    }

    public static int getDayCode(int index) {
        return DAY_CODES[index];
    }

    public static void setDayEnabled(int dayCode, boolean enabled) {
        for (int i = 0; i < DAY_CODES.length; i++) {
            if (DAY_CODES[i] == dayCode) {
                days[i] = enabled;
            }
        }
        saveDays();
    }

    public static boolean isNoDaySelected() {
        for (boolean day : days) {
            if (day) {
                return false;
            }
        }
        return true;
    }

    /**
     * The chosen weekdays, 1 (Monday) to 7 (Sunday), comma-separated
     */
    public static String getDaysSummary() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < days.length; i++) {
            if (days[i]) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(i + 1);
            }
        }
        return sb.toString();
    }

    /**
     * The next ring's time: today if this time of day hasn't come yet, else a later day; repeating, only the chosen weekdays
     */
    public static long getNextAlarmTime(long now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.HOUR_OF_DAY, getHour());
        calendar.set(Calendar.MINUTE, getMinute());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= now) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        if (isRepeatOn() && !isNoDaySelected()) {
            for (int i = 0; i < 7 && !isDayEnabled(calendar.get(Calendar.DAY_OF_WEEK)); i++) {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
        return calendar.getTimeInMillis();
    }

    private static boolean isDayEnabled(int dayCode) {
        for (int i = 0; i < DAY_CODES.length; i++) {
            if (DAY_CODES[i] == dayCode) {
                return days[i];
            }
        }
        return false;
    }

    private static PendingIntent createAlarmIntent(Context context, int requestCode, int flags) {
        Intent intent = new Intent().setClassName(context, ALARM_SCREEN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void setAlarm(Context context, int requestCode, long triggerAt) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = createAlarmIntent(context, requestCode, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= 19) {
            am.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        }
    }

    private static void cancel(Context context, int requestCode) {
        PendingIntent pi = createAlarmIntent(context, requestCode, PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
            pi.cancel();
        }
    }

    public static void scheduleAlarm(Context context) {
        loadDays();
        if (!isAlarmOn()) {
            return;
        }
        setAlarm(context, REQUEST_ALARM, getNextAlarmTime(System.currentTimeMillis()));
    }

    public static void cancelAlarm(Context context) {
        cancel(context, REQUEST_ALARM);
        cancel(context, REQUEST_SNOOZE);
    }

    public static boolean isAlarmScheduled(Context context) {
        return createAlarmIntent(context, REQUEST_ALARM, PendingIntent.FLAG_NO_CREATE) != null;
    }

    // ----- rings -----

    public static boolean isOfficialBell() {
        return AlarmSettings.isOfficialBellMusic();
    }

    public static void setOfficialBell(boolean official) {
        AlarmSettings.setOfficialBellMusic(official);
    }

    public static boolean isDefaultBell() {
        return isOfficialBell();
    }

    public static boolean isRandomBell() {
        return AlarmSettings.isRandomChoose();
    }

    public static void setRandomBell(boolean random) {
        AlarmSettings.setRandomChoose(random);
    }

    /**
     * The choice is an online ring or a local song, and its file is still there
     */
    public static boolean isLocalBell() {
        String path = getBellMusicPath();
        return path != null && path.length() > 0 && new File(path).isFile();
    }

    /**
     * 1 online ring, 2 local song, 3 official ring, 4 random; -1 not chosen yet
     */
    public static int getBellType() {
        if (isRandomBell()) {
            return 4;
        }
        if (!prefs().contains("alarmClockIsOfficalBellMusic")) {
            return -1;
        }
        if (isOfficialBell()) {
            return 3;
        }
        if (getBellId() > 0) {
            return 1;
        }
        String path = getBellMusicPath();
        return path != null && path.length() > 0 ? 2 : -1;
    }

    /**
     * With no local songs: a chosen local song no longer counts, and random takes its place
     */
    public static void setLocalBellEnabled(boolean enabled) {
        prefs().edit().putBoolean("alarmLocalBellEnabled", enabled).apply();
        if (!enabled && getBellType() == 2) {
            setRandomBell(true);
        }
    }

    public static String getBellUrl() {
        return AlarmSettings.getBannerCoverUrl();
    }

    public static void setBellUrl(String url) {
        AlarmSettings.setBannerCoverUrl(url);
    }

    public static String getCoverUrl() {
        return getBellUrl();
    }

    public static String getBellName() {
        return AlarmSettings.getAlarmMusicName();
    }

    public static void setBellName(String name) {
        AlarmSettings.setAlarmMusicName(name);
    }

    public static int getBellId() {
        return AlarmSettings.getAlarmMusicId();
    }

    public static void setBellId(int id) {
        AlarmSettings.setAlarmMusicId(id);
    }

    public static String getBellMusicName() {
        return prefs().getString("alarmBellSubtitle", "");
    }

    public static void setBellSubtitle(String subtitle) {
        prefs().edit().putString("alarmBellSubtitle", subtitle).apply();
    }

    public static String getBellMusicPath() {
        return prefs().getString("alarmBellFilePath", "");
    }

    public static void setBellFilePath(String path) {
        prefs().edit().putString("alarmBellFilePath", path).apply();
    }

    public static void setBellMusicPath(String path) {
        setBellFilePath(path);
    }

    public static int getRingId() {
        return getBellId();
    }

    public static int getRingType() {
        return getBellType();
    }

    /**
     * The URL to ring with: empty for the official ring or when none can be had (the local ring then)
     */
    public static String getRingUrl() {
        return prefs().getString("alarmRingUrl", "");
    }

    public static void setRingUrl(String url) {
        prefs().edit().putString("alarmRingUrl", url).apply();
    }

    public static boolean isUseLocalRing() {
        return prefs().getBoolean("alarmUseLocalRing", true);
    }

    public static void setUseLocalRing(boolean useLocal) {
        prefs().edit().putBoolean("alarmUseLocalRing", useLocal).apply();
    }

    public static boolean isRingAvailable() {
        return prefs().getBoolean("alarmRingAvailable", true);
    }

    public static void setRingAvailable(boolean available) {
        prefs().edit().putBoolean("alarmRingAvailable", available).apply();
    }

    /**
     * Settles this ring's sound: random picks among the local songs (paths the scan kept), the official ring when the file is gone
     */
    static void prepareRing() {
        String path = isOfficialBell() ? null : getBellMusicPath();
        if (isRandomBell()) {
            List<LocalMusicInfo> songs = LocalMusicManager.getInstance().queryLocalMusics(false, null);
            path = songs.isEmpty() ? null : songs.get(new Random().nextInt(songs.size())).getFilePath();
        }
        if (path != null && path.length() > 0 && new File(path).isFile()) {
            setRingUrl(path);
            setUseLocalRing(false);
        } else {
            setRingUrl("");
            setUseLocalRing(true);
        }
        setRingAvailable(true);
    }

    // ----- ringing and snoozing -----

    public static int getSnoozeCount() {
        return AlarmSettings.getScreenHappenTimes();
    }

    public static void setSnoozeCount(int count) {
        AlarmSettings.setScreenHappenTimes(count);
    }

    public static boolean isSnoozed() {
        return AlarmSettings.isRepeatHappen();
    }

    /**
     * true: rings again in 5 minutes, and the snooze count goes up by one
     */
    public static void setSnoozed(boolean snoozed) {
        AlarmSettings.setRepeatHappen(snoozed);
        Context context = NeteaseMusicApplication.getInstance();
        if (snoozed) {
            setSnoozeCount(getSnoozeCount() + 1);
            setAlarm(context, REQUEST_SNOOZE, System.currentTimeMillis() + SNOOZE_MINUTES * 60 * 1000L);
        } else {
            cancel(context, REQUEST_SNOOZE);
        }
    }

    public static boolean isAlarmClosed() {
        return prefs().getBoolean("alarmClosed", true);
    }

    public static void closeAlarm(Context context) {
        prefs().edit().putBoolean("alarmClosed", true).apply();
    }

    /**
     * The ringing screen is up: keeps the listener, schedules a repeating alarm's next time, then starts ringing.
     * No more retries once the local ring failed too.
     */
    public static void onAlarmShown(AlarmListener alarmListener) {
        boolean retry = alarmListener == listener;
        if (retry && triggeredWithLocalRing) {
            return;
        }
        if (!retry) {
            listener = alarmListener;
            // A ring that no snooze set starts a new count. The snooze that brought this ring has
            // happened, so leaving the screen may set the next one.
            if (!isSnoozed()) {
                setSnoozeCount(0);
            }
            AlarmSettings.setRepeatHappen(false);
            prefs().edit().putBoolean("alarmClosed", false).apply();
            prepareRing();
            if (isRepeatOn()) {
                scheduleAlarm(NeteaseMusicApplication.getInstance());
            }
        }
        triggeredWithLocalRing = isUseLocalRing();
        alarmListener.onAlarmTriggered();
    }

    /**
     * Stops the ringing; a one-time alarm that has rung is switched off. The snooze count and the
     * pending snooze stay, so that each ring left alone counts towards MAX_SNOOZE_COUNT.
     */
    public static void stopRinging(Context context) {
        AlarmListener l = listener;
        listener = null;
        triggeredWithLocalRing = false;
        if (!isRepeatOn()) {
            setAlarmOn(false);
        }
        if (l != null && isAlarmClosed()) {
            l.onAlarmDismissed();
        }
    }
}
