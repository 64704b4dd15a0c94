/*
 * Keeps a static handle to the application object for the main process and enables multidex before
 * the application starts. attachBaseContext installs multidex first; onCreate then looks up the
 * current process name and stores the instance only when that name differs from the player process
 * name.
 */
package com.miratia.music.player.base;

import android.app.ActivityManager;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import java.util.List;

/**
 * Application
 */

public class App extends MultiDexApplication {
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The player process does not keep the application instance
        if (getProcessName(this).equals("com.neuntech.music.player:player")) {
            return;
        }
        instance = this;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    private String getProcessName(Context context) {
        List<ActivityManager.RunningAppProcessInfo> info = ((ActivityManager) context.getSystemService
                (Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (info == null) {
            return "";
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : info) {
            if (processInfo.pid == android.os.Process.myPid() && !TextUtils.isEmpty
                    (processInfo.processName)) {
                return processInfo.processName;
            }
        }
        return "";
    }
}
