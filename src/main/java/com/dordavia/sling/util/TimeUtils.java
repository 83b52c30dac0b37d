/*
 * Formats times, dates and durations as text and counts whole days between two millisecond
 * timestamps. formatDateOrTime combines now, daysBetween and formatMillis to show a clock time for
 * today and a day and month otherwise. The duration formatters build zero-padded h:mm:ss-style
 * strings from milliseconds.
 */
package com.dordavia.sling.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
    /**
     * Uses the default locale, so month names and the am/pm marker follow the device setting.
     */
    public static String formatMillis(String format, long time) {
        return new SimpleDateFormat(format).format(time);
    }

    public static long now() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Counts whole 86,400,000 ms days and truncates, so 36 hours gives 1. Returns -1 when end is
     * not after start.
     */
    public static int daysBetween(long start, long end) {
        if (end - start > 0) {
            return (int) ((end - start) / (24 * 3600 * 1000));
        }
        return -1;
    }

    public static String formatDate(String format, Date date) {
        return new SimpleDateFormat(format, Locale.ENGLISH).format(date);
    }

    /**
     * Formats with an English locale, parses the text back with the Date(String) constructor and
     * returns Date.toString, so format must produce text that this constructor accepts.
     */
    public static String normalizeDate(String format, Date date) {
        String newDate = formatDate(format, date);
        Date d = new Date(newDate);
        try {
            newDate = d.toString();
        } catch (AssertionError ae) {
        }
        return newDate;
    }

    /**
     * days is 0 when time is less than a day ago and -1 when it is now or later, and only then is
     * the day of month compared. So 23:00 yesterday, seen at 08:00, still shows as dd MMM because
     * the days of month differ.
     */
    public static String formatDateOrTime(long time) {
        long now = TimeUtils.now();
        int days = TimeUtils.daysBetween(time, now);
        String pattern = "dd MMM";

        if (days <= 0) {
            Calendar d = Calendar.getInstance();
            Calendar n = Calendar.getInstance();

            d.setTimeInMillis(time);
            n.setTimeInMillis(now);

            if (d.get(Calendar.DAY_OF_MONTH) == n.get(Calendar.DAY_OF_MONTH)) {
                pattern = "h:mm aa";
            }
        }

        return formatMillis(pattern, time);
    }

    public static String formatDuration(long millis) {
        return formatDurationHours(millis, true);
    }

    /**
     * With hours true the hour field is always shown, padded to two digits: 3,725,000 ms gives
     * 01:02:05. With hours false it appears only from one hour up, so 125,000 ms gives 02:05.
     */
    public static String formatDurationHours(long millis, boolean hours) {
        String dur = hours ? "00:" : "";
        int l = (int) (millis / (60 * 60000));
        if (hours ? l >= 0 : l > 0) {
            dur = String.format(Locale.US, "%d", l);
            dur = (dur.length() == 1 ? "0" + dur : dur) + ":";
        }
        dur += formatMinutesSeconds(millis);
        return dur;
    }

    public static String formatMinutesSeconds(long millis) {
        String dur;
        // m and s are only the parts within the hour and within the minute, and each is padded to
        // two digits.
        int m = (int) (millis / 60000) % 60;
        int s = (int) (millis / 1000) % 60;
        if (m > 0 || s > 0) {
            dur = String.format("%d", m);
            String sec = String.format("%d", s);
            dur = (dur.length() == 1 ? "0" + dur : dur) + ":" + (sec.length() == 1 ? "0" + sec : sec);
        } else {
            dur = "00:00";
        }
        return dur;
    }

    public static int toSeconds(long millis) {
        return (int) (millis / 1000);
    }

    /**
     * Shows only the seconds within the current minute: 65,000 ms gives (05s), while a whole
     * minute gives 00s without parentheses.
     */
    public static String formatSecondsLabel(long millis) {
        String dur;
        int s = (int) (millis / 1000) % 60;

        if (s > 0) {
            dur = String.format("%d", s);
            dur = "(" + (dur.length() == 1 ? "0" + dur : dur) + "s)";
        } else {
            dur = "00s";
        }
        return dur;
    }
}
