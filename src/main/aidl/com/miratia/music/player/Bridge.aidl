package com.miratia.music.player;

import com.miratia.music.player.bean.Music;
import com.miratia.music.player.IMusicPlayListener;

/**
 * Binder of ERemotePlayerService. The names are the service's own; see the bodies there for what
 * each one does (PlayerController maps its methods onto them).
 */
interface Bridge {
    void setPlayList(in List<Music> playlist);
    List<Music> getPlayList();
    void playAt(int position);
    void play();
    void pause();
    void next();
    void setPlayMode(int position);
    void previous();
    Music getCurrentMusic();
    String getCurrentTitle();
    void loadPlayList(String musicId);
    void setCurrentMusic(in Music currentPlayId);
    void clearPlayList();
    void addMusic(in Music music);
    void removeMusic(in Music music);
    void appendMusics(in List<Music> musicList);
    int getPlayMode();
    void seekTo(long position);
    void registerListener(IMusicPlayListener l);
    void unregisterListener(IMusicPlayListener l);
    List<String> getMusicIds();
}
