/*
 * Formats epoch-millisecond timestamps and second counts into display strings: durations, calendar
 * dates, and relative labels such as just-now, minutes-ago or yesterday. It also answers simple
 * questions about today's date. Formatters whose patterns come from string resources are held per
 * thread in ThreadLocal fields, because SimpleDateFormat keeps mutable state; fixed-pattern
 * formatters are built anew on each call. The relative-label methods derive the start of today,
 * yesterday and this year from the current default-time-zone clock, then pick a branch by
 * comparing the input against those bounds. All resource reads go through the application
 * instance, so it must exist before this class is initialized.
 */
package com.netease.cloudmusic.utils;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    /**
     * Each formatter field reads its pattern from resources once, during class initialization, and
     * keeps it for the life of the process.
     */
    private static final ThreadLocal<SimpleDateFormat> yearMonthDayFormatter =
            newThreadLocalFormat(NeteaseMusicApplication.getInstance().getResources().getString(R.string.yearMonthDayFormat));

    private static final ThreadLocal<SimpleDateFormat> yearMonthDayDotFormatter =
            newThreadLocalFormat(
                    NeteaseMusicApplication.getInstance().getResources().getString(R.string.yearMonthDayFormatWithDot));

    private static final ThreadLocal<SimpleDateFormat> yearMonthDayDashFormatter =
            newThreadLocalFormat(
                    NeteaseMusicApplication.getInstance().getResources().getString(R.string.yearMonthDayFormatWithDash));

    private static final ThreadLocal<SimpleDateFormat> monthDayFormatter =
            newThreadLocalFormat(NeteaseMusicApplication.getInstance().getResources().getString(R.string.monthDayFormat));

    private static final ThreadLocal<SimpleDateFormat> yearMonthDayAnyFormatter = newThreadLocalFormat(
            NeteaseMusicApplication.getInstance().getResources().getString(R.string.yearMonthDayFormatWithAnyThing));


    /**
     * Wraps a pattern in a ThreadLocal whose initialValue builds a new SimpleDateFormat the first
     * time a thread calls get(); later calls on that thread reuse that instance, so no formatter
     * instance is shared between threads.
     */
    private static ThreadLocal<SimpleDateFormat> newThreadLocalFormat(final String pattern) {
        return new ThreadLocal<SimpleDateFormat>() {
            @Override
            protected SimpleDateFormat initialValue() {
                return createFormat();
            }

            protected SimpleDateFormat createFormat() {
                return new SimpleDateFormat(pattern);
            }
        };
    }


    /**
     * Input is in seconds, and minutes are not folded into hours, so 125 gives 02:05 and 3725
     * gives 62:05.
     */
    public static String formatDuration(long duration) {
        long seconds = duration;
        long m = seconds / 60;
        long s = seconds % 60;
        return String.format("%02d:%02d", m, s);
    }

    /**
     * 3725 seconds splits into 1 hour, 2 minutes and 5 seconds, giving 01:02:05; under 3600
     * seconds the hour count is 0 and the result falls back to the minutes:seconds form.
     */
    public static String formatDurationWithHours(long duration) {
        long hours = duration / 3600;
        long minutes = (duration % 3600) / 60;
        long seconds = (duration % 3600) % 60;

        String time = hours != 0 ? String.format("%02d:%02d:%02d", hours, minutes, seconds)
                : formatDuration(duration);

        return time;
    }

    /**
     * Input is in milliseconds and is truncated to whole seconds first; every unit is always
     * written, even when zero, so 90061000 gives 1天1小时1分1秒.
     */
    public static String formatElapsedChinese(long elapsed) {
        elapsed /= 1000;
        StringBuilder sb = new StringBuilder();
        sb.append(elapsed / 86400).append("天");
        elapsed %= 86400;
        sb.append(elapsed / 3600).append("小时");
        elapsed %= 3600;
        sb.append(elapsed / 60).append("分");
        sb.append(elapsed % 60).append("秒");
        return sb.toString();
    }

    /**
     * 与当前时间相距的天数, 不足一天按一天; time 为 0 时返回 -1
     */
    public static long getDaysUntil(long time) {
        // Rounds the signed day difference up, so 36 hours ahead gives 2 and 12 hours in the past
        // gives 0; times further in the past give negative counts.
        long days = (time != 0) ? (long) Math.ceil((double) (time - System.currentTimeMillis()) / (24 * 60 * 60 * 1000)) : -1;
        return days;
    }

    public static String formatYearMonthDay(long time) {
        return yearMonthDayFormatter.get().format(new Date(time));
    }

    public static String formatYearMonthDayDash(long time) {
        return yearMonthDayDashFormatter.get().format(new Date(time));
    }

    public static String formatYearMonthDayDot(long time) {
        return yearMonthDayDotFormatter.get().format(new Date(time));
    }

    public static String formatMonthDay(long time) {
        return monthDayFormatter.get().format(new Date(time));
    }

    public static String formatDotDate(long time) {
        // The regex removes a zero that directly follows a dot, which drops the leading zeros of
        // month and day: 03 and 05 become 3 and 5, while 10 stays because its zero does not follow
        // the dot.
        return new SimpleDateFormat("yyyy.MM.dd").format(new Date(time)).replaceAll("\\.0", ".");
    }

    /**
     * Same as formatRecentTime, except that older items are never collapsed into the seven-day
     * label.
     */
    public static String formatRelativeTime(long time) {
        return formatRecentTime(time, false);
    }

    // 格式化最近时间显示格式
    public static String formatRecentTime(long time, boolean needRecent) {
        String showTime = "";
        // The calendar is mutated step by step: clearing hour, minute and second yields the start
        // of today, and moving that truncated value to January 1 then yields the start of the
        // year, so these sets must stay in this order.
        Calendar calendar = Calendar.getInstance();
        long timeNow = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        long timeToday = calendar.getTimeInMillis();
        // Yesterday begins exactly 86,400,000 ms before today's start.
        long timeYesterday = timeToday - 24 * 3600000;
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        long timeThisYear = calendar.getTimeInMillis();

        // Future timestamps are shown as just-now rather than as a negative age.
        if (timeNow - time < 0) {// 超前
            showTime = NeteaseMusicApplication.getInstance().getString(R.string.justNow);
        } else if (time >= timeToday) {// 今天
            if (timeNow - time >= 0 && timeNow - time < 60000) {// 一分钟之内刚刚
                showTime = NeteaseMusicApplication.getInstance().getString(R.string.justNow);
            } else if ((timeNow - time) < 3600000) {// 一小时内
                // Whole minutes, truncated: 125,000 ms ago gives 2 followed by the minute suffix.
                showTime = ((timeNow - time) / 60000) + NeteaseMusicApplication.getInstance().getString(R.string.timeFormatMin);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                showTime = sdf.format(new Date(time));
            }
        } else if (time >= timeYesterday) {// 昨天
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            String m = sdf.format(new Date(time));
            showTime = NeteaseMusicApplication.getInstance().getString(R.string.yesterday) + m;
        } else {// 昨天以前
            // The int product 24 * 3600000 * 7 is 604,800,000, within int range; the cutoff is
            // seven days before today's start, not seven days before now.
            if (needRecent && time < (timeToday - 24 * 3600000 * 7)) {// 7天以前
                showTime = NeteaseMusicApplication.getInstance().getString(
                        R.string.rcmdTrackRecent);
            } else if (time >= timeThisYear) {// 今年以内
                SimpleDateFormat sdf = new SimpleDateFormat(
                        NeteaseMusicApplication.getInstance().getString(
                                R.string.timeFormatMonthDay));
                String m = sdf.format(new Date(time));
                // Assumes the resource pattern yields a two-digit month, one separator character
                // and a two-digit day, read from characters 0-1 and 3-4; a shorter result throws
                // StringIndexOutOfBoundsException.
                String month_tmp = m.substring(0, 2);
                String day_tmp = m.substring(3, 5);
                // Leading zeros are dropped, so 03 and 05 become 3 and 5 before the month and day
                // labels are appended.
                String month = month_tmp.startsWith("0") ? month_tmp
                        .substring(1) : month_tmp;
                String day = day_tmp.startsWith("0") ? day_tmp.substring(1)
                        : day_tmp;
                showTime = month
                        + NeteaseMusicApplication.getInstance().getString(R.string.month)
                        + day
                        + NeteaseMusicApplication.getInstance().getString(R.string.day);
            } else {// 今年以前
                showTime = yearMonthDayFormatter.get().format(new Date(time));
            }
        }
        return showTime;
    }

    /**
     * The caller supplies the reference times and the formatters, so many calls can share one
     * clock reading and one pair of formatters; sdf_MM_dd_EEEE must begin with a two-digit month,
     * one separator and a two-digit day, because the substring cuts below rely on that layout.
     */
    public static String formatRelativeTimeWithFormats(long time, long timeNow, long timeToday, long timeThisYear,
                                                       SimpleDateFormat sdf_HH_mm, SimpleDateFormat sdf_MM_dd_EEEE) {
        String showTime = "";
        long timeYesterday = timeToday - 24 * 3600000;

        if (time - timeNow > 0) // 超前
        {
            showTime = NeteaseMusicApplication.getInstance().getString(R.string.justNow);
        } else if (time >= timeToday) {// 今天
            if (timeNow - time >= 0 && timeNow - time < 60000) {// 一分钟之内刚刚
                showTime = NeteaseMusicApplication.getInstance().getString(R.string.justNow);
            } else if ((timeNow - time) < 3600000) {// 一小时内
                showTime = ((timeNow - time) / 60000) + NeteaseMusicApplication.getInstance().getString(R.string.timeFormatMin);
            } else {
                showTime = sdf_HH_mm.format(new Date(time));
            }
        } else if (time >= timeYesterday) {// 昨天
            String m = sdf_HH_mm.format(new Date(time));
            showTime = NeteaseMusicApplication.getInstance().getString(R.string.yesterday) + m;
        } else {// 昨天以前
            if (time >= timeThisYear) {// 今年以内
                String m = sdf_MM_dd_EEEE.format(new Date(time));
                String month_tmp = m.substring(0, 2);
                String day_tmp = m.substring(3, 5);
                String month = month_tmp.startsWith("0") ? month_tmp.substring(1) : month_tmp;
                String day = day_tmp.startsWith("0") ? day_tmp.substring(1) : day_tmp;
                showTime = month + NeteaseMusicApplication.getInstance().getString(R.string.month) + day
                        + NeteaseMusicApplication.getInstance().getString(R.string.day);
            } else {// 今年以前
                // If the shared formatter throws ArrayIndexOutOfBoundsException, the trace is
                // printed and the empty string is returned.
                try {
                    showTime = yearMonthDayFormatter.get().format(new Date(time));
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
        return showTime;
    }

    /**
     * Returns a two-element array. Index 0 is the date with a Chinese weekday name, including the
     * year only for times before this year. Index 1 is HH:mm, or just-now when the time is less
     * than a minute before now; this includes any future time, since the difference is then
     * negative.
     */
    public static String[] formatDateTimeParts(long time) {
        Calendar current = Calendar.getInstance();
        long timeNow = current.getTimeInMillis();
        current.set(Calendar.HOUR_OF_DAY, 0);
        current.set(Calendar.MINUTE, 0);
        current.set(Calendar.SECOND, 0);
        long timeToday = current.getTimeInMillis();
        current.set(Calendar.MONTH, 0);
        current.set(Calendar.DAY_OF_MONTH, 1);
        long timeThisYear = current.getTimeInMillis();

        String[] timeStr = new String[]{"", ""};
        SimpleDateFormat dateFormatter = new SimpleDateFormat("MM-dd E", Locale.CHINA);
        if (time >= timeThisYear) {
            dateFormatter = new SimpleDateFormat("MM-dd E", Locale.CHINA);
        } else {
            dateFormatter = new SimpleDateFormat("yyyy-MM-dd E", Locale.CHINA);
        }
        Date msgDate = new Date(time);
        timeStr[0] = dateFormatter.format(msgDate);
        if (timeNow - time < 60000) {// 一分钟之内刚刚
            timeStr[1] = NeteaseMusicApplication.getInstance().getString(R.string.justNow);
        } else {
            timeStr[1] = new SimpleDateFormat("HH:mm").format(msgDate);
        }
        return timeStr;
    }

    public static String formatHourMinute(long time) {
        Date msgDate = new Date(time);
        return new SimpleDateFormat("HH:mm").format(msgDate);
    }

    /**
     * The start is rendered with date, time and a trailing dash and the expiry with HH:mm alone,
     * giving a string of the form yyyy.MM.dd HH:mm - HH:mm, optionally prefixed by the label.
     */
    public static String formatTimeRange(boolean appendLabel, long start, long expire) {
        Date time1 = new Date(start);
        Date time2 = new Date(expire);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm - ");
        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
        String showTime = sdf.format(time1) + sdf2.format(time2);
        if (appendLabel) {
            showTime = NeteaseMusicApplication.getInstance().getString(R.string.timeLabel) + showTime;
        }
        return showTime;
    }

    public static String getWeekDayName() {
        String[] weekName = NeteaseMusicApplication.getInstance().getResources().getStringArray(R.array.weekInfo);
        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so index 0 is Sunday and the
        // weekInfo array needs seven entries in that order.
        int weekIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        weekIndex = weekIndex < 0 ? 0 : weekIndex;
        return weekName[weekIndex];
    }

    public static String getYesterdayDay() {
        Calendar calendar = Calendar.getInstance();
        // add rolls over month and year boundaries, so on the first of a month this gives the last
        // day of the previous month.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar.get(Calendar.DAY_OF_MONTH) + "";
    }

    public static String getTodayDay() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.DAY_OF_MONTH) + "";
    }

    public static String getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR) + "";
    }

    // 获取今天的日期,以整数的形式返回
    public static int getTodayDateInt() {
        // The resource pattern must produce only digits, or parseInt throws NumberFormatException.
        final SimpleDateFormat formatter = yearMonthDayAnyFormatter.get();
        String date = formatter.format(new Date());
        return Integer.parseInt(date);
    }

    public static boolean isSameDay(long addTime) {
        // Zero and negative timestamps count as not today; both calendars use the default time
        // zone, so the comparison is by local calendar date.
        if (0 < addTime) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(addTime);
            int year1 = cal.get(Calendar.YEAR);
            int month1 = cal.get(Calendar.MONTH);
            int day1 = cal.get(Calendar.DAY_OF_MONTH);

            Calendar calendar = Calendar.getInstance();
            int year2 = calendar.get(Calendar.YEAR);
            int month2 = calendar.get(Calendar.MONTH);
            int day2 = calendar.get(Calendar.DAY_OF_MONTH);

            return year1 == year2 && month1 == month2 && day1 == day2;
        }

        return false;
    }

    public static long daysToMillis(int days) {
        // Casting before multiplying keeps the product in long: 30 days is 2,592,000,000 ms,
        // beyond the int maximum of 2,147,483,647.
        return ((long) days * 24 * 60 * 60 * 1000);
    }

    public static String getCurrentYearMonth() {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        // Calendar.MONTH is zero-based and unpadded, so the month part runs from 0 to 11 and is
        // joined to the year with no separator.
        return now.get(Calendar.YEAR) + "" + now.get(Calendar.MONTH);
    }

    public static String formatDate(long time) {
        return formatYearMonthDay(time);
    }

    public static long getDaysLeft(long time) {
        return getDaysUntil(time);
    }
}
