/*
 * Turns the broadcasts fired by the notification buttons into player calls. The state action
 * toggles playback and the next action skips ahead. The cancel action stops playback and then
 * removes the notification. Any other action is ignored.
 */
package com.miratia.music.player.player.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miratia.music.player.base.App;
import com.miratia.music.player.player.PlayerController;

public class MusicNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.android.process.player.state")) {
            PlayerController.getInstance().togglePlay();
        } else if (action.equals("com.android.process.player.next")) {
            PlayerController.getInstance().playNext();
        } else if (action.equals("com.android.process.player.cancel")) {
            PlayerController.getInstance().stop();
            // The application context is used here rather than the receiver's context.
            MusicNotifier.getInstance().cancel(App.getInstance());
        }
    }
}
