/*
 * Counts down to a single scheduled stop on the main thread; setDuration chooses the length and
 * start arms it.
 */
package com.miratia.music.player.util;

import com.miratia.music.player.player.PlayerController;

/**
 * Sleep timer: stops playback once the chosen duration has passed. The duration stays readable
 * while the timer runs, so CustomTimerDialog can show the chosen option; it is 0 when off.
 */
public final class SleepTimer {
    private static SleepTimer instance = null;

    private long duration = 0L;

    private Runnable stopper = new Runnable() {
        @Override
        public void run() {
            PlayerController.getInstance().stop();
            // Reset after stopping so that getDuration reads 0 once the timer has fired.
            duration = 0L;
        }
    };

    private SleepTimer() {
    }

    public static SleepTimer getInstance() {
        if (instance == null) {
            synchronized (SleepTimer.class) {
                if (instance == null) {
                    instance = new SleepTimer();
                }
            }
        }
        return instance;
    }

    public void setDuration(long durationMillis) {
        duration = durationMillis;
    }

    public long getDuration() {
        return duration;
    }

    public void start() {
        // Any pending stop is dropped first, so starting again restarts the countdown rather than
        // scheduling two stops.
        MainHandler.getInstance().removeCallbacks(stopper);
        // A duration of 0 or less only clears the pending stop; 1,800,000 ms stops playback after
        // 30 minutes.
        if (duration > 0) {
            MainHandler.getInstance().postDelayed(stopper, duration);
        }
    }

    public void cancel() {
        MainHandler.getInstance().removeCallbacks(stopper);
        duration = 0L;
    }
}
