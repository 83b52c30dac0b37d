/*
 * Lets an Android CountDownTimer be lengthened while it runs. CountDownTimer's duration is fixed,
 * so addMillis cancels the inner timer and builds a new one for the remaining time plus the extra
 * time. The wrapper keeps the total and remaining milliseconds so the elapsed time stays correct
 * across extensions, and it forwards ticks and finish to the subclass's abstract callbacks.
 * Constructing the timer does not start it; start must be called.
 */
package com.dordavia.sling.util;

import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.Log;

public abstract class ExtensibleCountDownTimer {

    private CountDownTimer timer;
    private long millisRemaining;
    private long millisTotal;
    private long countDownInterval;
    /**
     * Duration of the current inner timer, read by start to compute the deadline.
     */
    private long counterMillis;
    /**
     * The deadline on the elapsedRealtime clock, which lets addMillis compute the exact time left
     * rather than relying on the last tick, which may be up to one interval stale.
     */
    private long stopTimeInFuture;
    private boolean running;

    public ExtensibleCountDownTimer(long millisInFuture, long countDownInterval) {
        this.millisRemaining = millisInFuture;
        this.millisTotal = millisInFuture;
        this.countDownInterval = countDownInterval;
        recreateCounter(millisInFuture, this.countDownInterval);
    }

    private void recreateCounter(long millisInFuture, long countDownInterval) {
        counterMillis = millisInFuture;
        if ( timer != null) {
            // The old timer is cancelled before it is replaced, so it cannot keep firing
            // callbacks. A failing cancel is only logged, so the replacement is still built.
            try {
                timer.cancel();
            } catch (Exception e) {
                Log.e("ExtensibleCDT", "Exception in recreateCounter :" + e.getMessage());
            }
        }
         timer = new CountDownTimer(millisInFuture, countDownInterval) {
            @Override
            public void onTick(long millisRemaining) {
                setMillisRemaining(millisRemaining);
                ExtensibleCountDownTimer.this.onTick(millisRemaining);
            }

            @Override
            public void onFinish() {
               // The state is cleared before the subclass callback runs, so onFinish sees the
               // timer as stopped with nothing remaining.
               running = false;
               setMillisRemaining(0);
               ExtensibleCountDownTimer.this.onFinish();
            }
        };
    }

    private void setMillisRemaining(long millisRemaining) {
        this.millisRemaining = millisRemaining;
    }

    /**
     * millisRemaining keeps the value from the last tick, so elapsed time stays frozen after a
     * cancel.
     */
    public void cancel() {
        timer.cancel();
        running = false;
    }

    public long getMillisRemaining() {
        return millisRemaining;
    }

    /**
     * The time counted down so far, added time included in the total.
     */
    public long getElapsedMillis() {
        return millisTotal - millisRemaining;
    }

    /**
     * For example, a 10000 ms timer extended by 5000 ms after 3000 ms gives remaining 7000, then
     * total 15000 and remaining 12000, and the new 12000 ms counter leaves elapsed at 3000. start
     * runs unconditionally, so the timer is running afterwards even if it was stopped or
     * cancelled.
     */
    public void addMillis(long timeToAdd) {
        if (running) {
            millisRemaining = Math.max(0, stopTimeInFuture - SystemClock.elapsedRealtime());
        }
        millisTotal += timeToAdd;
        millisRemaining += timeToAdd;
        recreateCounter(millisRemaining, this.countDownInterval);
        start();
    }

    public void start() {
        stopTimeInFuture = SystemClock.elapsedRealtime() + counterMillis;
        running = true;
        timer.start();
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();
}
