package com.dordavia.sling.util;

import java.util.concurrent.TimeUnit;

/**
 * A duration as a video link's start time gives it: plain seconds ("90") or hours, minutes and
 * seconds ("1h2m3s", "1m30s", "45s").
 */
public class TimeSpan {
    private final long value;
    private final TimeUnit unit;

    public TimeSpan(long value, TimeUnit unit) {
        this.value = value;
        this.unit = unit;
    }

    /**
     * Text that is no duration, such as "" or "abc", gives 0 seconds.
     */
    public static TimeSpan parse(String text) {
        long seconds = 0;
        long number = 0;
        for (char c : text.trim().toLowerCase().toCharArray()) {
            if (Character.isDigit(c)) {
                number = number * 10 + (c - '0');
            } else if (c == 'h') {
                seconds += TimeUnit.HOURS.toSeconds(number);
                number = 0;
            } else if (c == 'm') {
                seconds += TimeUnit.MINUTES.toSeconds(number);
                number = 0;
            } else if (c == 's') {
                seconds += number;
                number = 0;
            } else {
                break;
            }
        }
        return new TimeSpan(seconds + number, TimeUnit.SECONDS);
    }

    public TimeSpan convertTo(TimeUnit unit) {
        return new TimeSpan(unit.convert(value, this.unit), unit);
    }

    public long getValue() {
        return value;
    }
}
