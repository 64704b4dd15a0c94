/*
 * Follows the player through PlayerListenerManager while the service runs. Play and pause redraw
 * the notification, and a track change rewrites it. A screen-off broadcast may open the lock
 * screen. The receivers and the listener are registered in onCreate and dropped in onDestroy, so
 * all of them live exactly as long as the service does.
 */
package com.miratia.music.player.player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.miratia.music.player.LockScreenActivity;
import com.miratia.music.player.bean.Music;
import com.miratia.music.player.player.notification.MusicNotificationReceiver;
import com.miratia.music.player.player.notification.MusicNotifier;
import com.miratia.music.player.util.AppSettings;

/**
 * Started by ERemotePlayerService. Keeps the playback notification in step with the player,
 * receives the notification's buttons, and opens the lock screen when the screen goes off while
 * a track plays.
 */
public class PlayNannyService extends Service implements PlayerListenerManager.PlayerListener {

    private MusicNotificationReceiver notificationReceiver = new MusicNotificationReceiver();

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All three must hold: the screen just went off, the player reports playing, and the
            // lock-screen setting is on, which it is until another value is stored.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())
                    && PlayerController.getInstance().getPlayState().equals("_music_playing_")
                    && AppSettings.getBoolean(context, "_key_lock_screen_", true)) {
                // A service is not an activity context, so the new-task flag is needed for the
                // launch to be accepted.
                startActivity(new Intent(context, LockScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered, so clients reach this service only by starting it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // the actions MusicNotifier puts on the notification's buttons
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.process.player.state");
        filter.addAction("com.android.process.player.next");
        filter.addAction("com.android.process.player.cancel");
        registerReceiver(notificationReceiver, filter);
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        PlayerListenerManager.getInstance().addListener(this);
    }

    @Override
    public void onDestroy() {
        // The listener is removed first so that no player callback reaches the notifier while the
        // receivers are being torn down.
        PlayerListenerManager.getInstance().removeListener(this);
        unregisterReceiver(screenReceiver);
        unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    @Override
    public void onProgressChanged(int progress, int total) {
    }

    /**
     * A stopped state leaves the notification as it is; the cancel button removes it.
     */
    @Override
    public void onStateChanged(String state) {
        if (state.equals("_music_playing_") || state.equals("_music_paused_")) {
            MusicNotifier.getInstance().refresh(this);
        }
    }

    @Override
    public void onMusicChanged(Music music) {
        MusicNotifier.getInstance().updateMusic(this, music);
    }

    @Override
    public void onAudioSessionChanged(int audioSessionId) {
    }
}
