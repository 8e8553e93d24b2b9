/*
 * Tracks a shared active flag: stop() clears it at once, while start() sets it back only after a
 * 1500 ms delay on a new Timer thread, so a stop() within that window keeps it false.
 */
package com.norrilin.mobilesdk;

import java.util.Timer;
import java.util.TimerTask;

public class BackgroundStateListener {
  /**
   * Starts true, so it reads active before either method runs; volatile because the timer thread
   * writes it.
   */
  public volatile boolean active = true;
  private final long delayMillis = 1500;
  private TimerTask timerTask;
  private Timer timer;
  private static BackgroundStateListener instance;

  private BackgroundStateListener() {
  }

  public static BackgroundStateListener getInstance() {
    if (instance == null) {
      instance = new BackgroundStateListener();
    }

    return instance;
  }

  /**
   * A new Timer is made on every call, and the previous one is cancelled first.
   */
  public void start() {
    if (timer != null) {
      timer.cancel();
    }
    timer = new Timer();

    timerTask = new TimerTask() {
      @Override
      public void run() {
        active = true;
      }
    };

    timer.schedule(timerTask, delayMillis);
  }

  public void stop() {
    if(timerTask != null){
      timerTask.cancel();
    }
    if(timer != null) {
      timer.cancel();
    }
    active = false;
  }
}
