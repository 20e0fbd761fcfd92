/*
 * Makes per-tick handling optional on Android's CountDownTimer, so a subclass supplies only
 * onFinish.
 */
package com.norvorix.singlelead.listener;

import android.os.CountDownTimer;

/**
 * 倒计时，只需重写 onFinish
 */
public abstract class NorvorixCountDownTimer extends CountDownTimer {

    /**
     * Both values are in milliseconds and go unchanged to CountDownTimer.
     */
    public NorvorixCountDownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }
}
