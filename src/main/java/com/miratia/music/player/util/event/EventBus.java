/*
 * Process-wide list of playlist listeners. Screens register and unregister, and any thread may
 * call notifyChanged, which copies the list under the lock and posts one task to the main thread
 * that calls reload on each. Every method holds the instance lock, so edits and copies never
 * interleave.
 */
package com.miratia.music.player.util.event;

import com.miratia.music.player.util.MainHandler;

import java.util.ArrayList;

/**
 * Tells the registered screens that the song lists changed, so they reload them.
 */
public final class EventBus {
    private static EventBus instance;
    private final ArrayList<PlaylistChangeListener> listeners = new ArrayList<>();

    private EventBus() {
    }

    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public synchronized void register(PlaylistChangeListener listener) {
        // contains uses equals, so a listener registered twice still gets one reload per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unregister(PlaylistChangeListener listener) {
        // Removing an absent listener does nothing.
        listeners.remove(listener);
    }

    /**
     * Calls reload on each listener registered at this moment, on the main thread.
     */
    public synchronized void notifyChanged() {
        // Copied now, so a listener unregistered before the task runs is still called and one
        // registered after is not. Iterating the copy also lets reload register or unregister
        // without breaking the loop.
        final ArrayList<PlaylistChangeListener> targets = new ArrayList<>(listeners);
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                for (PlaylistChangeListener listener : targets) {
                    listener.reload();
                }
            }
        });
    }

    public interface PlaylistChangeListener {
        void reload();
    }
}
