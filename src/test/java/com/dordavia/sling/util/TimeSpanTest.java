package com.dordavia.sling.util;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/**
 * A video link's start time is given in seconds or in hours, minutes and seconds.
 */
public class TimeSpanTest {

    private static long millis(String text) {
        return TimeSpan.parse(text).convertTo(TimeUnit.MILLISECONDS).getValue();
    }

    @Test
    public void startTimesAreReadInEveryForm() {
        assertEquals(90000, millis("90"));
        assertEquals(90000, millis("1m30s"));
        assertEquals(3723000, millis("1h2m3s"));
        assertEquals(45000, millis("45s&list=x"));
        assertEquals(0, millis(""));
    }
}
