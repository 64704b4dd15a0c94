/*
 * Gives the process one lazily created Handler bound to the main looper.
 */
package com.miratia.music.player.util;

import android.os.Handler;
import android.os.Looper;

/**
 * One Handler on the main looper, shared by the whole process, so posted work runs on the UI
 * thread.
 */
public final class MainHandler extends Handler {
    private static MainHandler instance = null;

    private MainHandler() {
        // Naming the main looper explicitly lets getInstance be called first from any thread.
        super(Looper.getMainLooper());
    }

    public static MainHandler getInstance() {
        if (instance == null) {
            synchronized (MainHandler.class) {
                if (instance == null) {
                    instance = new MainHandler();
                }
            }
        }
        return instance;
    }
}
