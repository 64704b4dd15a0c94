/*
 * Player events a listener hears: error, completion, start, pause and stop.
 */
package com.miratia.music.player.player.basic;

/**
 * Events of MediaPlayerWrapper.
 */
public interface MediaPlayerListener {
    void onError();

    void onCompletion();

    void onStarted();

    void onPaused();

    void onStopped();
}
