/*
 * Static getters and setters for the alarm clock's settings, each reading or writing one key of a
 * single private shared-preferences file. Getters return a fixed or computed default while a key
 * has never been written. Setters use apply(), which updates the in-memory values at once and
 * writes them to disk in the background.
 */
package com.netease.cloudmusic.utils;

import android.content.SharedPreferences;
import android.media.RingtoneManager;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.module.alarm.AlarmManagerHelper;

/**
 * Settings about alarm
 */
public class AlarmSettings {

    /**
     * Every accessor below goes through this file. Calling it each time is cheap, because the
     * platform caches SharedPreferences instances by name.
     */
    public static SharedPreferences getAlarmPreferences() {
        return getPreferences("com.netease.cloudmusic.alarmpreferences");
    }

    /**
     * Opened from the application context in MODE_PRIVATE, so only this app can read the file.
     */
    public static SharedPreferences getPreferences(String name) {
        SharedPreferences pf = NeteaseMusicApplication.getInstance().getSharedPreferences(
                name, android.content.Context.MODE_PRIVATE);
        return pf;
    }

    public static int getAlarmMinute() {
        // Until a value is saved, hour and minute each fall back to AlarmManagerHelper's default
        // on their own, so one may be saved while the other still uses the default.
        return getAlarmPreferences().getInt("alarmClockMinute", AlarmManagerHelper.getDefaultAlarmMinute());
    }

    public static void setAlarmMinute(int minute) {
        getAlarmPreferences().edit().putInt("alarmClockMinute", minute).apply();
    }

    public static int getAlarmHour() {
        return getAlarmPreferences().getInt("alarmClockHour", AlarmManagerHelper.getDefaultAlarmHour());
    }

    public static void setAlarmHour(int hour) {
        getAlarmPreferences().edit().putInt("alarmClockHour", hour).apply();
    }

    public static String getAlarmMusicName() {
        // While unset, the default is the official bell's name, read from string resources on each
        // call.
        return getAlarmPreferences().getString("alarmClockChooseMusicName", NeteaseMusicApplication.getInstance().getResources().getString(R.string.alarmClockOfficalBellMusicName));
    }

    public static void setAlarmMusicName(String musicName) {
        getAlarmPreferences().edit().putString("alarmClockChooseMusicName", musicName).apply();
    }

    public static int getAlarmMusicId() {
        // -1 means no music id has been saved yet.
        return getAlarmPreferences().getInt("alarmClockMusicId", -1);
    }

    public static void setAlarmMusicId(int musicId) {
        getAlarmPreferences().edit().putInt("alarmClockMusicId", musicId).apply();
    }

    public static String getAlarmMusicUrl() {
        // While unset, this returns the system's default alarm ringtone URI as a string.
        return getAlarmPreferences().getString("alarmClockMusicURL", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString());
    }

    public static void setAlarmMusicUrl(String musicUrl) {
        getAlarmPreferences().edit().putString("alarmClockMusicURL", musicUrl).apply();
    }

    public static String getAlbumCoverUrl() {
        // Both cover URLs read as the empty string until one is saved.
        return getAlarmPreferences().getString("alarmMusicAlbumCoverUrl", "");
    }

    public static void setAlbumCoverUrl(String albumCoverUrl) {
        getAlarmPreferences().edit().putString("alarmMusicAlbumCoverUrl", albumCoverUrl).apply();
    }

    public static void setBannerCoverUrl(String bannerCoverUrl) {
        getAlarmPreferences().edit().putString("alarmMusicBannerCoverUrl", bannerCoverUrl).apply();
    }

    public static String getBannerCoverUrl() {
        return getAlarmPreferences().getString("alarmMusicBannerCoverUrl", "");
    }

    public static boolean isRepeatSet() {
        return getAlarmPreferences().getBoolean("alarmClockHasSetRepeat", false);
    }

    public static void setRepeatSet(boolean isRepeatSet) {
        getAlarmPreferences().edit().putBoolean("alarmClockHasSetRepeat", isRepeatSet).apply();
    }

    public static boolean isAlarmOpen() {
        return getAlarmPreferences().getBoolean("alarmClockHasOpen", false);
    }

    public static void setAlarmOpen(boolean state) {
        getAlarmPreferences().edit().putBoolean("alarmClockHasOpen", state).apply();
    }

    public static String getRepeatDays() {
        // One string of seven true/false words separated by '#'; by default every word is true.
        return getAlarmPreferences().getString("alarmClockChooseDayInWeek", "true#true#true#true#true#true#true");
    }

    public static void setRepeatDays(String repeatDays) {
        getAlarmPreferences().edit().putString("alarmClockChooseDayInWeek", repeatDays).apply();
    }

    public static boolean isRandomChoose() {
        return getAlarmPreferences().getBoolean("isAlarmClockChooseRandom", false);
    }

    public static void setRandomChoose(boolean state) {
        getAlarmPreferences().edit().putBoolean("isAlarmClockChooseRandom", state).apply();
    }

    public static int getScreenHappenTimes() {
        // Starts at 0; the setter overwrites the stored count and nothing here increments it.
        return getAlarmPreferences().getInt("alarmClockInScreenHasHappenTimes", 0);
    }

    public static void setScreenHappenTimes(int times) {
        getAlarmPreferences().edit().putInt("alarmClockInScreenHasHappenTimes", times).apply();
    }

    public static boolean isRepeatHappen() {
        return getAlarmPreferences().getBoolean("alarmClockRepeatHappen", false);
    }

    public static void setRepeatHappen(boolean repeatHappen) {
        getAlarmPreferences().edit().putBoolean("alarmClockRepeatHappen", repeatHappen).apply();
    }

    public static void setOfficialBellMusic(boolean isOfficialBellMusic) {
        getAlarmPreferences().edit().putBoolean("alarmClockIsOfficalBellMusic", isOfficialBellMusic).apply();
    }

    public static boolean isOfficialBellMusic() {
        // Defaults to true, matching getAlarmMusicName, which returns the official bell's name
        // when nothing is saved.
        return getAlarmPreferences().getBoolean("alarmClockIsOfficalBellMusic", true);
    }
}
