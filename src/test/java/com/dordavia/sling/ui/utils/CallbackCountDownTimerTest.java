package com.dordavia.sling.ui.utils;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallbackCountDownTimerTest {

    private final List<String> calls = new ArrayList<>();

    private final CallbackCountDownTimer.Listener listener = new CallbackCountDownTimer.Listener() {
        @Override
        public void onTick(long millisUntilFinished) {
            calls.add("tick " + (millisUntilFinished + 500) / 1000);
        }

        @Override
        public void onFinish() {
            calls.add("finish");
        }
    };

    @Test
    public void ticksEachSecondThenFinishesOnce() {
        new CallbackCountDownTimer(3000, 1000, listener).start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(Arrays.asList("tick 3", "tick 2"), calls);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(Arrays.asList("tick 3", "tick 2", "tick 1", "finish"), calls);
    }

    @Test
    public void aCancelledTimerStopsCallingBack() {
        CallbackCountDownTimer timer = new CallbackCountDownTimer(3000, 1000, listener);
        timer.start();
        timer.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertTrue(calls.isEmpty());
    }
}
