/*
 * Holds a toast and a countdown timer. ToastTimer, bound to one LongToast, calls show on that
 * toast at every tick and cancel when the countdown ends. It does both only while the cancelled
 * flag is unset.
 */
package com.norrilin.mobilesdk.util;

import android.os.CountDownTimer;
import android.widget.Toast;

public class LongToast {
    Toast toast = null;
    private CountDownTimer timer = null;
    boolean cancelled;

    static final class ToastTimer extends CountDownTimer {
        LongToast longToast;

        ToastTimer(LongToast longToast, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.longToast = longToast;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (longToast.cancelled)
                return;

            // toast must be assigned before the timer starts, or this tick throws
            // NullPointerException.
            longToast.toast.show();
        }

        @Override
        public void onFinish() {
            if (longToast.cancelled)
                return;

            longToast.toast.cancel();

        }
    }
}
