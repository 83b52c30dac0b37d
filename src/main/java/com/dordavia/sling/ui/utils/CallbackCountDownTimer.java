package com.dordavia.sling.ui.utils;

import android.os.CountDownTimer;

/**
 * A CountDownTimer that hands its ticks and its finish to a Listener, such as an offer's count-down
 * on a screen.
 */
public class CallbackCountDownTimer extends CountDownTimer {

    public interface Listener {
        void onTick(long millisUntilFinished);

        void onFinish();
    }

    private final Listener listener;

    public CallbackCountDownTimer(long millisInFuture, long countDownInterval, Listener listener) {
        super(millisInFuture, countDownInterval);
        this.listener = listener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        listener.onTick(millisUntilFinished);
    }

    @Override
    public void onFinish() {
        listener.onFinish();
    }
}
