package com.norrilin.mobilesdk.util;

import android.os.CountDownTimer;
import android.widget.Toast;

public class LongToast {
    /**
     * Package-private so the timer class can show and cancel it.
     */
    Toast toast = null;
    private CountDownTimer timer = null;
    boolean cancelled;
}
