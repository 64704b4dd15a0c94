/*
 * Callbacks through which a player reports state strings, progress, track changes and audio
 * session ids.
 */
package com.miratia.music.player.player.e_player;

public interface PlaybackListener<K> {
    void onStateChanged(String state);
    void onProgress(int position , int duration);
    void onMusicChanged(K newMusic);
    void onAudioSessionChanged(int newSessionId);
}
