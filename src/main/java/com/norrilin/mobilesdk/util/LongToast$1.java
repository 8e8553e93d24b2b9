package com.norrilin.mobilesdk.util;

import android.os.CountDownTimer;

/**
 * Re-shows the toast on every tick until the timer finishes, then hides it.
 */
final class LongToast$1 extends CountDownTimer {
    LongToast val$longToast;

    LongToast$1(LongToast longToast, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        val$longToast = longToast;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Once cancelled is set, neither tick nor finish touches the toast.
        if (val$longToast.cancelled)
            return;

        // A null toast throws here.
        val$longToast.toast.show();
    }

    @Override
    public void onFinish() {
        if (val$longToast.cancelled)
            return;

        val$longToast.toast.cancel();

    }
}
