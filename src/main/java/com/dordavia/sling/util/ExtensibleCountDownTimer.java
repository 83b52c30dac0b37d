package com.dordavia.sling.util;

import android.os.CountDownTimer;
import android.util.Log;

public abstract class ExtensibleCountDownTimer {

    private CountDownTimer timer;
    private long millisRemaining;
    private long millisTotal;
    private long countDownInterval;

    public ExtensibleCountDownTimer(long millisInFuture, long countDownInterval) {
        this.millisRemaining = millisInFuture;
        this.millisTotal = millisInFuture;
        this.countDownInterval = countDownInterval;
        recreateCounter(millisInFuture, this.countDownInterval);
    }

    private void recreateCounter(long millisInFuture, long countDownInterval) {
        if ( timer != null) {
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
                ExtensibleCountDownTimer.this.onTick2(millisRemaining);
            }

            @Override
            public void onFinish() {
               ExtensibleCountDownTimer.this.onFinish2();
            }
        };
    }

    private void setMillisRemaining(long millisRemaining) {
        this.millisRemaining = millisRemaining;
    }

    public void cancel2() {
        timer.cancel();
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

    public void addMillis(long timeToAdd) {
        millisTotal += timeToAdd;
        millisRemaining += timeToAdd;
        recreateCounter(millisRemaining, this.countDownInterval);
        this.timer.start();
    }

    public void start() {
        timer.start();
    }

    public abstract void onTick2(long millisUntilFinished);

    public abstract void onFinish2();
}
