/*
 * Keeps the playlist, current index, play mode and the two players, which take turns. Each
 * playMusic() fades out the active player, resets and loads the track on the other one, and flips
 * activePlayer. Pause, resume, seek and stop go to the player active at the time. Next and
 * previous choose an index from the mode string. onTrackFinished(), called by the players, either
 * moves on or stops after a run of failed loads. setPlayers() must run before any playback call.
 */
package com.miratia.music.player.player.e_player;

import com.miratia.music.player.bean.Music;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public final class PlayQueue {

    /**
     * -1 means no track has been chosen yet.
     */
    private int currentIndex = -1;
    // the two players take turns so tracks can cross-fade
    private int activePlayer = 1 ;
    private ArrayList<Music> playlist = new ArrayList<>();
    private BasePlayer playerA = null , playerB = null ;
    private String playMode = "_music_mode_cycle_";
    private Music currentMusic = null ;
    private Random random = new Random();
    /**
     * Tracks that failed to open one after another; leaving a track that started, or stop(),
     * begins the count again.
     */
    private int failedLoads = 0;

    /**
     * The array needs at least two entries: index 0 becomes playerA and index 1 becomes playerB.
     */
    public void setPlayers(BasePlayer[] players) {
        playerA = players[0];
        playerB = players[1];
    }

    /**
     * Null or empty lists are ignored. The contents are copied into the queue's own list, and
     * currentIndex is left as it was unless it lies past the new list's end.
     */
    public void setPlaylist(ArrayList<Music> newPlaylist) {
        if (newPlaylist == null) return;
        if (newPlaylist.size() == 0) return;
        playlist.clear();
        playlist.addAll(newPlaylist);
        if (currentIndex >= playlist.size()) currentIndex = -1;
    }

    public ArrayList<Music> getPlaylist() {
        return playlist;
    }

    public void setPlayMode(String playMode) {
        this.playMode = playMode;
    }

    /**
     * Resuming goes through start(), so playback fades back in from silence.
     */
    public void resume() {
        if (activePlayer == 1) {
            if (playerA != null) {
                playerA.start();
            }
        }else if (activePlayer == 2) {
            if (playerB != null) {
                playerB.start();
            }
        }
    }


    /**
     * Example with activePlayer 1: playerA fades out without a stop event, playerB is reset and
     * loads the track, the new track is announced, and activePlayer becomes 2. The track is
     * announced right after load is issued, before preparation finishes.
     */
    public void playMusic(Music music) {
        currentMusic = music ;
        // If the outgoing player had started playback, the run of failed loads ends here.
        if ((activePlayer == 1 ? playerA : playerB).playing) failedLoads = 0;
        if (activePlayer == 1) {
            if (playerA != null) {
                playerA.stop(false);
            }
            if (playerB != null) {
                resetPlayer(playerB);
                playerB.load(music.url);
                playerB.notifyMusicChanged(music);
            }
            activePlayer = 2;
        }else if (activePlayer == 2) {
            if (playerB != null) {
                playerB.stop(false);
            }
            if (playerA != null) {
                resetPlayer(playerA);
                playerA.load(music.url);
                playerA.notifyMusicChanged(music);
            }
            activePlayer = 1;
        }
    }

    private void resetPlayer(BasePlayer player) {
        player.resetPlayer();
    }

    /**
     * An index outside the list is ignored and leaves currentIndex unchanged.
     */
    public void playIndex(int newPosition) {
        final ArrayList<Music> lists = playlist ;
        if (lists == null) return;
        if (lists.size() == 0) return ;
        if (newPosition < 0) return ;
        if (newPosition >= lists.size()) return ;
        currentIndex = newPosition;
        playMusic(lists.get(currentIndex));
    }

    /**
     * In cycle mode the index wraps, so with 5 tracks index 4 goes to 0, and -1 goes to 0. Single
     * mode replays the current track, or does nothing at -1. Random mode can pick the same track
     * again. Any other mode string does nothing.
     */
    public void playNext() {
        final ArrayList<Music> lists = playlist ;
        if (lists == null) return;
        if (lists.size() == 0) return;
        if (playMode.equals("_music_mode_cycle_")) {
            if (currentIndex + 1 < lists.size()) {
                currentIndex += 1;
            }else{
                currentIndex = 0 ;
            }
            playMusic(lists.get(currentIndex));
        }else if (playMode.equals("_music_mode_single_")) {
            if (currentIndex != -1) {
                playMusic(lists.get(currentIndex));
            }
        }else if (playMode.equals("_music_mode_random_")) {
            currentIndex = random.nextInt(lists.size());
            playMusic(lists.get(currentIndex));
        }
    }

    /**
     * Moves on when a player's track ends. A track that never started could not be opened: once
     * every track of the list has failed so one after another, or single mode's track has,
     * playback stops until a track is played again.
     */
    public void onTrackFinished(BasePlayer player) {
        // failedLoads is only counted up when the player never started. Example with a cycle list
        // of 3 missing files: counts 1 and 2 move on, and count 3 reaches the size and stops. An
        // empty list stops at once.
        if (!player.playing && (++failedLoads >= playlist.size() || playMode.equals("_music_mode_single_"))) {
            stop();
        } else {
            playNext();
        }
    }

    /**
     * Cycle mode does not wrap backwards: at index 0 or -1 it plays index 0.
     */
    public void playPrevious() {
        final ArrayList<Music> lists = playlist ;
        if (lists == null) return;
        if (lists.size() == 0) return;
        if (playMode.equals("_music_mode_cycle_")) {
            if (currentIndex - 1 >= 0) {
                currentIndex -= 1;
            }else{
                currentIndex = 0 ;
            }
            playMusic(lists.get(currentIndex));
        }else if (playMode.equals("_music_mode_single_")) {
            if (currentIndex != -1) {
                playMusic(lists.get(currentIndex));
            }
        }else if (playMode.equals("_music_mode_random_")) {
            currentIndex = random.nextInt(lists.size());
            playMusic(lists.get(currentIndex));
        }
    }

    public void pause() {
        if (activePlayer == 1) {
            if (playerA != null) {
                playerA.pause();
            }
        }else if (activePlayer == 2) {
            if (playerB != null) {
                playerB.pause();
            }
        }
    }

    public void stop() {
        // Stopping begins the failure count again, and stop(true) lets listeners see the stopped
        // state.
        failedLoads = 0;
        if (activePlayer == 1) {
            if (playerA != null) {
                playerA.stop(true);
            }
        }else if (activePlayer == 2) {
            if (playerB != null) {
                playerB.stop(true);
            }
        }
    }

    public void seekTo(int position) {
        if (activePlayer == 1) {
            if (playerA != null) {
                playerA.seekTo(position);
            }
        }else if (activePlayer == 2) {
            if (playerB != null) {
                playerB.seekTo(position);
            }
        }
    }

    /**
     * Both players get the duration, so the outgoing fade and the incoming fade last the same
     * time.
     */
    public void setFadeDuration(long durationMillis) {
        if (playerA != null)
            playerA.setFadeDuration(durationMillis);
        if (playerB != null)
            playerB.setFadeDuration(durationMillis);
    }

    /**
     * Returns the active player's audio session id.
     */
    public int getAudioSessionId() {
        if (activePlayer == 1) {
            if (playerA != null) {
                return playerA.getAudioSessionId();
            }
        }else if (activePlayer == 2) {
            if (playerB != null) {
                return playerB.getAudioSessionId();
            }
        }
        return -1;
    }

    public Music getCurrentMusic() {
        return currentMusic;
    }

    /**
     * The queue cannot be used after this: playlist is null, so any later list operation throws.
     */
    public void release() {
        currentMusic = null;
        playlist.clear();
        playlist = null;
        random = null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Example with current index 3: removing index 1 makes it 2. Removing index 3, the current
     * track, also makes it 2, so the next track is the one that followed the removed track.
     * Playback of a removed track is not stopped.
     */
    public void removeMusic(Music music) {
        if (music == null) return ;
        try {
            int index = 0;
            for (Iterator<Music> it = playlist.iterator(); it.hasNext(); index++) {
                final Music model = it.next() ;
                // Only the first match by id is removed. currentIndex moves back with the tracks
                // after it, so next and previous still step from the current track.
                if (model.id.equals(music.id)) {
                    it.remove();
                    if (index <= currentIndex) currentIndex--;
                    break;
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Playback is stopped only if there was something to clear.
     */
    public void clearPlaylist() {
        if (playlist.size() >0) {
            playlist.clear();

            stop();
        }

    }

    /**
     * The track is inserted right after the current one; with current index -1 on a list that is
     * not empty, it goes first. On an empty queue it becomes the only track and starts playing.
     */
    public void addNext(Music music) {
        try {
            if (playlist.size() >0) {
                playlist.add(currentIndex+1 , music);

            }else{
                playlist.add(music);
                currentIndex = 0;
                playMusic(music);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends to the end. On an empty queue it becomes track 0 and starts playing.
     */
    public void addMusic(Music music) {
            if (playlist.size() >0) {
                playlist.add(music);
            }else{
                playlist.add(music);
                currentIndex = 0;
                playMusic(music);
            }
    }

    /**
     * On an empty queue the first new track starts playing. A null or empty list throws inside and
     * is ignored without a log.
     */
    public void addMusics(List<Music> datas) {
        try {
            if (playlist.size() >0) {
                playlist.addAll(datas);
            }else{
                playlist.addAll(datas);
                playMusic(datas.get(0));
            }
        }catch (Exception ex) {

        }
    }
}
