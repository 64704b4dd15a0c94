/*
 * Forwards every playback command and query to the player service through the Bridge interface.
 * The binding starts once, in the private constructor, on the application context. When the
 * connection comes up, the shared listener is registered and the stored play mode and fade length
 * are pushed before bridge is set. Each method checks bridge for null and swallows RemoteException
 * after printing it, so callers never see a failure.
 */
package com.miratia.music.player.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.miratia.music.player.Bridge;
import com.miratia.music.player.base.App;
import com.miratia.music.player.bean.Music;
import com.miratia.music.player.player.e_player.ERemotePlayerService;
import com.miratia.music.player.util.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Client side of ERemotePlayerService. The first getInstance() binds to the service; until the
 * connection is up, commands do nothing and queries answer "_music_stopped_", null or -1.
 */
public final class PlayerController {
    private static PlayerController instance = null;

    private Bridge bridge = null;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The Bridge stays in a local until setup is done, so commands cannot reach the field
            // before the listener and settings are applied.
            Bridge b = Bridge.Stub.asInterface(service);
            try {
                b.registerListener(PlayerListenerManager.getInstance().remoteListener);
                // play mode and fade length as stored by MainActivity and FadeActivity
                b.setPlayMode(AppSettings.getString(App.getInstance(), "_music_mode_", "_music_mode_cycle_"));
                // A 2000 ms fade is used when no length has been stored.
                b.setFadeDuration(AppSettings.getInt(App.getInstance(), "_key_music_fade_duration_", 2000));
            } catch (RemoteException e) {
                // After a failure here the Bridge is still published, so commands work but the
                // listener or stored settings may be missing.
                e.printStackTrace();
            }
            bridge = b;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, every command is a no-op and every query returns its fallback
            // until onServiceConnected runs again.
            bridge = null;
        }
    };

    private PlayerController() {
        Context context = App.getInstance();
        // The application context keeps the binding from being tied to any one activity's
        // lifetime.
        context.bindService(new Intent(context, ERemotePlayerService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public static PlayerController getInstance() {
        if (instance == null) {
            synchronized (PlayerController.class) {
                // The second check inside the lock makes two threads that both passed the first
                // check still bind only once.
                if (instance == null) {
                    instance = new PlayerController();
                }
            }
        }
        return instance;
    }

    public void setPlaylist(List<Music> playlist) {
        try {
            if (bridge != null) bridge.setPlayList(playlist);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a copy, as a remote call would: callers edit and release the list they get.
     */
    public List<Music> getPlayingList() {
        try {
            if (bridge != null) {
                List<Music> list = bridge.getPlayList();
                // A null list from the service stays null rather than becoming an empty list.
                return list == null ? null : new ArrayList<>(list);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void clearPlayingList() {
        try {
            if (bridge != null) bridge.clearPlayList();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void playAt(int position) {
        try {
            if (bridge != null) bridge.playAt(position);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void playPrevious() {
        try {
            if (bridge != null) bridge.playPrevious();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void playNext() {
        try {
            if (bridge != null) bridge.playNext();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses while playing, resumes while paused, restarts the current track while stopped.
     */
    public void togglePlay() {
        try {
            if (bridge != null) bridge.togglePlay();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void seekTo(int position) {
        try {
            if (bridge != null) bridge.seekTo(position);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        try {
            if (bridge != null) bridge.stop();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public String getPlayState() {
        try {
            if (bridge != null) return bridge.getPlayState();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Stopped is the answer both before the connection exists and after a remote failure.
        return "_music_stopped_";
    }

    public Music getCurrentMusic() {
        try {
            if (bridge != null) return bridge.getCurrentMusic();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setPlayMode(String mode) {
        try {
            if (bridge != null) bridge.setPlayMode(mode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void remove(Music music) {
        try {
            if (bridge != null) bridge.removeMusic(music);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The no-argument overload skips ahead, while this one hands a track to the service's addNext.
     */
    public void playNext(Music music) {
        try {
            if (bridge != null) bridge.addNext(music);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the track to addMusic; like every command here, it is silently dropped while unbound.
     */
    public void addToQueue(Music music) {
        try {
            if (bridge != null) bridge.addMusic(music);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public int getAudioSessionId() {
        try {
            if (bridge != null) return bridge.getAudioSessionId();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // -1 means no session is known, either because the service is unbound or because the call
        // failed.
        return -1;
    }

    /**
     * Reaches only the running service; on each new connection the stored length from AppSettings
     * is pushed again.
     */
    public void setFadeDuration(long durationMillis) {
        try {
            if (bridge != null) bridge.setFadeDuration(durationMillis);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
