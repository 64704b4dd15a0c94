/*
 * Fans the service's playback callbacks out to any number of in-process listeners through one
 * registered stub, so the service only ever knows one remote listener. Listeners may join and
 * leave at any time from any thread. The list is copied on write, so a dispatch loop never sees a
 * half-changed list.
 */
package com.miratia.music.player.player;

import com.miratia.music.player.IMusicPlayListener;
import com.miratia.music.player.bean.Music;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the screens that follow the player. One IMusicPlayListener is registered with the service
 * (by PlayerController) and hands each callback to every listener. Callbacks arrive on the
 * service's thread; listeners post their view work to MainHandler themselves.
 */
public final class PlayerListenerManager {
    private static PlayerListenerManager instance = null;

    /**
     * Copy-on-write lets a listener remove itself, or a screen register, while a dispatch loop is
     * iterating, without a ConcurrentModificationException.
     */
    private final List<PlayerListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Package-private so that PlayerController can register it with the Bridge when the connection
     * comes up.
     */
    final IMusicPlayListener.Stub remoteListener = new IMusicPlayListener.Stub() {
        @Override
        public void onProgressChanged(int progress, int total) {
            for (PlayerListener l : listeners) {
                l.onProgressChanged(progress, total);
            }
        }

        @Override
        public void onStateChanged(String state) {
            for (PlayerListener l : listeners) {
                l.onStateChanged(state);
            }
        }

        @Override
        public void onMusicChanged(Music music) {
            for (PlayerListener l : listeners) {
                l.onMusicChanged(music);
            }
        }

        @Override
        public void onAudioSessionChanged(int audioSessionId) {
            for (PlayerListener l : listeners) {
                l.onAudioSessionChanged(audioSessionId);
            }
        }
    };

    private PlayerListenerManager() {
    }

    public static PlayerListenerManager getInstance() {
        if (instance == null) {
            synchronized (PlayerListenerManager.class) {
                if (instance == null) {
                    instance = new PlayerListenerManager();
                }
            }
        }
        return instance;
    }

    public void addListener(PlayerListener listener) {
        // Null and repeated listeners are ignored, so each listener receives each event exactly
        // once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(PlayerListener listener) {
        // Removing a listener that was never added does nothing.
        listeners.remove(listener);
    }

    /**
     * The four events the service broadcasts.
     */
    public interface PlayerListener {
        void onProgressChanged(int progress, int total);

        void onStateChanged(String state);

        void onMusicChanged(Music music);

        void onAudioSessionChanged(int audioSessionId);
    }
}
