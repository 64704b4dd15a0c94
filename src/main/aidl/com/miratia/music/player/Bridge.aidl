package com.miratia.music.player;

import com.miratia.music.player.bean.Music;
import com.miratia.music.player.IMusicPlayListener;

/**
 * Binder of ERemotePlayerService; PlayerController is its client.
 */
interface Bridge {
    void setPlayList(in List<Music> playlist);
    List<Music> getPlayList();
    void playAt(int position);
    void playPrevious();
    void playNext();
    void togglePlay();
    void seekTo(int position);
    void stop();
    Music getCurrentMusic();
    String getPlayState();
    void setPlayMode(String mode);
    void removeMusic(in Music music);
    void clearPlayList();
    void addNext(in Music music);
    void addMusic(in Music music);
    void appendMusics(in List<Music> musicList);
    int getAudioSessionId();
    void setFadeDuration(long durationMillis);
    void registerListener(IMusicPlayListener l);
    void unregisterListener(IMusicPlayListener l);
    List<String> getMusicIds();
}
