/*
 * Parses H:mm style times and measures how long until their next occurrence. millisUntil puts the
 * hour and minute on today's date at second 0 and moves that moment one day later once it has
 * passed, so the result is at most one day. isWithinSixHours compares that result against six
 * hours.
 */
package com.miterix.batteryguard.pub;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScheduleUtil {
    private static final Pattern timePattern = Pattern.compile("^(\\d{1,2}):(\\d{1,2})$");

    public static TimeOfDay parseSchedule(String schedule) {
        if (TextUtils.isEmpty(schedule)) return null;
        return new TimeOfDay(schedule);
    }

    public static boolean isWithinSixHours(TimeOfDay times) {
        // A null time returns false before millisUntil runs. Example: at 22:00 an 08:00 target is
        // ten hours away, so false; at 03:00 it is five hours away, so true.
        if (null == times) return false;
        long diff = millisUntil(times);

        return diff < 6 * 60 * 60 * 1000;
    }

    public static long millisUntil(TimeOfDay times) {
        if (null == times) {
            return 0;
        }

        final Time now = new Time();
        now.setToNow();

        Time taskTime = new Time();
        taskTime.set(0, times.getMinute(), times.getHour(), now.monthDay, now.month, now.year);

        if (now.after(taskTime)) {
            taskTime.set(taskTime.toMillis(true) + DateUtils.DAY_IN_MILLIS);
        }

        return taskTime.toMillis(true) - now.toMillis(true);
    }

    public static class TimeOfDay {
        int hour;
        int minute;

        public TimeOfDay(int hour, int minute) {
            this.hour = hour;
            this.minute = minute;
        }

        public TimeOfDay(String str) {
            // Accepts one or two digits on each side with no range check, so 25:99 passes; any
            // other text sets both fields to -1.
            Matcher matcher = timePattern.matcher(str);
            if (matcher.matches()) {
                hour = Integer.parseInt(matcher.group(1));
                minute = Integer.parseInt(matcher.group(2));
            } else {
                hour = minute = -1;
            }
        }

        public int getHour() {
            return hour;
        }

        public int getMinute() {
            return minute;
        }
    }
}
